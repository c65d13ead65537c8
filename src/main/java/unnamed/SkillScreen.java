/*
 * Presents a player character on the skill, stone and equipment screens. It builds the layered
 * character sprites from the equipped appearance codes, lays out and draws either a four-column
 * skill grid or a four-slot stone diamond, and moves a cursor over them from keys and touches.
 * Lists such as lskil, pets, itask and rskil are filled lazily from the state's record tables
 * through addWatcher, and computeValue hands them to forms along with many display keys. setMode
 * must run before drawing or input, because it picks activeGrid and the paging depth; the first
 * draw then measures the tskill0 element and builds all slot positions.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts both as a GameCharacter whose Walker is animated through onAction and isActionLocked, and
 * as an InputHandler that receives key and pointer events through onKeyEvent and onPointerEvent.
 */
public final class SkillScreen extends GameCharacter implements InputHandler {
    /**
     * Shared screen whose stats and job are read by draw, canLearnSkill and openSkillMenu, and
     * against which loadImageFor, enterWith and refreshActive compare or act.
     */
    public static SkillScreen instance;
    /**
     * Six caches created together by initCaches and emptied together by clearCaches; clearCaches
     * tests only equipMap to decide whether all of them exist.
     */
    public static Hashtable equipMap;
    public static Hashtable propMap;
    public static Hashtable skillMap;
    public static Hashtable stoneMap;
    public static Hashtable lvskMap;
    public static Hashtable fmlaMap;
    /**
     * Layer prefixes that loadImageFor serves from the grouped resource cache. An entry with &x
     * applies only when x matches the variant character of the file name, and the first qualifying
     * entry in this order wins.
     */
    public final static String[] keyNames = {"role_00&1", "role_00&2", "role_01&1", "role_01&2",
            "role_02&1", "role_02&2", "role_03", "role_04&1", "role_04&2", "role_05&0", "role_05&1",
            "role_05&2", "role_06", "role_10", "role_11", "role_12", "role_13", "role_14", "role_15",
            "role_16", "role_17", "role_18", "role_19", "role_20", "role_21", "role_24"};
    /**
     * Images are loaded once when the class initializes and are shared by every screen.
     * skillBgImage marks an open, empty stone slot and noStoneImage a locked one in
     * loadSkillSlots.
     */
    private static Image skillBgImage = MainMIDlet.getResource(false, "ui_skbg.cpng").getImageObject();
    private static Image noStoneImage = MainMIDlet.getResource(false, "ui_wkqbg.cpng").getImageObject();
    /**
     * Vertical gap between grid rows, recomputed on every buildSlotPositions call from the first
     * icon's height. It is static, so the last layout built sets it for all screens, and drag
     * scrolling divides by it.
     */
    private static int slotSpacing = 0;
    /**
     * Background drawn under each stone slot of the mode 2 diamond before its icon or empty
     * overlay.
     */
    private static Image slotBgImage = MainMIDlet.getResource(false, "ui_skbg.cpng").getImageObject();
    private static Image itemBgImage = MainMIDlet.getResource(false, "ui_itbg.cpng").getImageObject();
    /**
     * selectImage frames the cursor on large screens, in the xuet grid and on the stone diamond;
     * selectImageAlt frames it in the paged grid on the other screen sizes.
     */
    private static Image selectImage = MainMIDlet.getResource(false, "ui_chobd01.cpng").getImageObject();
    private static Image selectImageAlt = MainMIDlet.getResource(false, "ui_chobd02.cpng").getImageObject();
    /**
     * Backing drawn behind the currn/curra counter beside the selected skill.
     */
    private static Image countBgImage = MainMIDlet.getResource(false, "ui_sk.cpng").getImageObject();
    /**
     * arrowImage is repeated every 2 pixels to form the link line above a skill that has a
     * prerequisite, and arrowImageAlt caps its lower end.
     */
    private static Image arrowImage = MainMIDlet.getResource(false, "ui_tarr1.cpng").getImageObject();
    private static Image arrowImageAlt = MainMIDlet.getResource(false, "ui_tarr2.cpng").getImageObject();
    /**
     * Sprite of the pet that is out. enterWith creates it the first time and afterwards refreshes
     * it in place by copying state into it; setPetInfo also writes into it.
     */
    public MonsterCharacter petScreen;
    public AnimatedSprite bodyAnim;
    public AnimatedSprite faceAnim;
    public PlayerData petDummy;
    public String[] slotNames;
    /**
     * Item groups: [0] and [1] become the grids for modes 0 and 1 through groupByRow, and [2]
     * holds the stone slots drawn as a diamond in mode 2. draw reads [1] and [2] only when there
     * is more than one group.
     */
    public GameModule[][] slotItems;
    /**
     * Per-slot stone state read by openSkillMenu: -1 offers the open option, 0 the mosa option,
     * and any other value the mes and shift options.
     */
    public byte[] slotStones;
    /**
     * Three stone slot states kept by loadSkillSlots, replaceSkill, liveStoneReset and
     * resetSkillStone: -1 locked, 0 open and empty, 1 filled.
     */
    public byte[] stoneLevels;
    /**
     * Stone slot 0 to 3 chosen in mode 2. It is also the index used for stoneLevels and for the
     * idx lookup behind getSelectedSkill; setMode resets it to 0.
     */
    public int selectedIndex;
    /**
     * When true, the next setMode regroups slotItems into rowGrid and altRowGrid and then clears
     * the flag.
     */
    public boolean needsReload;
    /**
     * Texts returned by computeValue for the keys rmes, samt, skmes and skna; samt loads emptyText
     * as a resource name.
     */
    public String message = "";
    public String emptyText = "";
    public String skillMessage = "";
    public String skillName = "";
    /**
     * Preview template built once from role_qita plus the job pose; bodyAnim plays a copy of it
     * and both receive the same rebuilt images.
     */
    private AnimatedSprite animPlayer;
    /**
     * Items grouped into rows by werey. activeGrid points at one of these per mode, and
     * navigation, drawing, hit testing and canLearnSkill all read activeGrid.
     */
    private GameModule[][] rowGrid;
    private GameModule[][] altRowGrid;
    private GameModule[][] activeGrid;
    /**
     * Filled overlays: bigCursor covers an empty stone slot, and smallCursor covers a grid skill
     * that canLearnSkill rejects.
     */
    private FixedGrid bigCursor;
    private FixedGrid smallCursor;
    /**
     * Drag state: the y where the press began, and how many whole slotSpacing steps have already
     * moved the cursor during this drag.
     */
    private int touchStartY;
    private int scrollSteps;
    /**
     * Layouts from buildSlotPositions for rowGrid and altRowGrid; listPos holds flat x,y pairs for
     * the four stone slots.
     */
    private int[][] slotPos;
    private int[][] altSlotPos;
    private int[] listPos;
    private AnimatedSprite currentTask;
    /**
     * Hand role codes chosen in refreshCharacterAnim from the weapon pair, with - for an empty
     * hand. roleImageName uses them as the prefixes of the leftt and rigtt layers, so they must be
     * set before images are built.
     */
    private String rightRole;
    private String leftRole;
    /**
     * Number of opened stone slots, read from lsnm and written back by resetSkillStone, which
     * never raises it past 3.
     */
    private int stoneCount = 0;
    /**
     * Grid cursor as {werex, werey}, a column from 0 to 3 and an item row. Navigation and drawing
     * compare these against each item's own werex and werey, not against array indices.
     */
    private int[] cursorPos = new int[2];
    /**
     * 0 and 1 show rowGrid and altRowGrid; 2 shows the stone diamond.
     */
    private int mode = 0;
    /**
     * Rows kept in view before the grid starts to scroll, set by setMode: 1 on small screens, 2 on
     * medium or large, 3 otherwise.
     */
    private int pageRows = 0;
    /**
     * Absolute position of the tskill0 element, taken on the first draw and added to layout
     * coordinates when touches are hit-tested.
     */
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    /**
     * Size of tskill0. Both stay -1 until the first draw measures them, and draw redoes the whole
     * layout while both are zero or below.
     */
    public int screenWidth = -1;
    public int screenHeight = -1;
    private BitmapLabel numberFont = null;

    /**
     * Bare constructor used by duplicate: it marks the character initialized and builds no
     * sprites, leaving the state for the caller to set.
     */
    public SkillScreen() {
        initialized = true;
    }

    /**
     * Builds the screen for the given player at once through enterWith.
     */
    public SkillScreen(PlayerData player) {
        enterWith(player);
    }

    /**
     * Stops the shared screen's walker, but only when instance exists and isReady2 holds for it.
     */
    public static void refreshActive() {
        if ((instance != null)
                && (instance.isReady2()))
            instance.getCharacter().stopMoving();
    }

    /**
     * Inclusive test, so a rectangle of width rw accepts rw + 1 columns: with rx 10 and rw 16,
     * every px from 10 to 26 is inside.
     */
    private static boolean isInsideRect(int px, int py, int rx, int ry, int rw, int rh) {
        return (px >= rx)
                && (px <= rx + rw) &&
                (py >= ry)
                && (py <= ry + rh);
    }

    /**
     * Returns the row (werey) of the first grid item, in array order, whose id matches, or -1 when
     * none does. draw uses it to find how many rows a prerequisite link spans.
     */
    private static int findSlotRow(GameModule[][] grid, int id) {
        for (int i = 0; i < grid.length; i++)
            for (int j = 0; j < grid[i].length; j++)
                if (grid[i][j].getId() == id)
                    return grid[i][j].getByteValue("werey");
        return -1;
    }

    /**
     * Draws the vertical link from a skill up through the rows toward its prerequisite. It draws
     * nothing for rows of 0 or less; otherwise it draws a cap at the raised y and then length/2
     * arrow segments, 2 pixels apart, starting 14 pixels above the cap.
     */
    private static void drawScrollBar(Graphics g, int rows, int x, int y) {
        if (rows > 0) {
            // Raises the start above the icon centre: by 22 pixels on large screens and by 8
            // elsewhere.
            if (MainMIDlet.isLargeScreen())
                y -= 22;
            else
                y -= 8;
            SymmetryTables.drawSafe(g, arrowImageAlt, 0, x, y, 33);
            int length = 0;
            // The length covers the row gaps and the icons in between. A large screen with
            // slotSpacing 34 and rows 2 gives 68 - 28 + 30 = 70 pixels, or 35 segments; a small
            // one with slotSpacing 32 and rows 1 gives 14 pixels, or 7 segments.
            if (MainMIDlet.isLargeScreen())
                length = slotSpacing * rows - 28 + 30 * (rows - 1);
            else
                length = slotSpacing * rows - 18 + 14 * (rows - 1);
            int step = 0;
            while (step < length / 2) {
                SymmetryTables.drawSafe(g, arrowImage, 0, x, y - 14 - (step << 1), 33);
                step++;
            }
        }
    }

    /**
     * Replaces all six maps with new empty ones, dropping anything cached before.
     */
    public static void initCaches() {
        equipMap = new Hashtable();
        propMap = new Hashtable();
        skillMap = new Hashtable();
        stoneMap = new Hashtable();
        lvskMap = new Hashtable();
        fmlaMap = new Hashtable();
    }

    /**
     * Empties the six maps in place, so holders of the map objects see them empty.
     */
    public static void clearCaches() {
        // a connection lost before the first map entry returns to the menu before the caches are made
        if (equipMap == null) {
            return;
        }
        equipMap.clear();
        propMap.clear();
        skillMap.clear();
        stoneMap.clear();
        lvskMap.clear();
        fmlaMap.clear();
    }

    /**
     * Builds the lskil list on the first call and returns the cached list afterwards, or an empty
     * list if nothing was cached. Only the first lsnm stone slots are open. With lsnm 2, slots 0
     * and 1 take the lives record at their own index, or an empty background if there is none, and
     * slot 2 is locked with stoneLevels -1.
     */
    private LinkedNodeList loadSkillSlots() {
        if (getAttribute("lskil") == null) {
            stoneLevels = new byte[3];
            stoneCount = getState().getByteValue("lsnm");
            int slot = 0;
            // Counts down the open slots still to fill; the byte cast keeps only the low 8 bits of
            // stoneCount.
            int remaining = (byte) stoneCount;
            int i = 0;
            // even entries are stone slots, odd entries are unfocusable spacers
            while (i < 6) {
                GameItem entry = new GameItem();
                if (i % 2 == 0) {
                    entry.setInt("idx", slot);
                    if (remaining > 0) {
                        // Walks the lives records up to the one at position slot. If there are
                        // fewer records than that, live ends as null and the slot shows as empty.
                        NodeIterator lives = ((RecordTable) getState().getModule("lives")).getRecords().iterator((KeyFunction) null);
                        GameModule live = null;
                        for (int m = 0; m < lives.size(); m++) {
                            live = (GameItem) lives.next();
                            if (slot == m)
                                break;
                            live = null;
                        }
                        // An absent or done record leaves an open, empty slot at level 0.
                        // Otherwise the slot copies the record's fields, loads its icon and counts
                        // as filled at level 1.
                        if ((live == null) || (live.done)) {
                            entry.setValue("pic", skillBgImage);
                            entry.setFlag("fous", true);
                            stoneLevels[slot] = 0;
                        } else {
                            entry.copyFrom(live);
                            String icon = live.getString("icon");
                            if ((icon != null) && (!"".equals(icon)))
                                entry.setValue("pic", MainMIDlet.getResource(true, new StringBuffer().append(icon).append(".cpng").toString()).getImageObject());
                            entry.setFlag("fous", true);
                            stoneLevels[slot] = 1;
                        }
                        remaining--;
                    } else {
                        entry.setFlag("fous", true);
                        entry.setValue("pic", noStoneImage);
                        stoneLevels[slot] = -1;
                    }
                    slot++;
                } else {
                    entry.setFlag("fous", false);
                }
                // Every entry, spacers included, goes into lskil, so the list holds six entries in
                // order and stone slot n sits at position 2n.
                addWatcher("lskil", entry);
                i++;
            }
        }
        LinkedNodeList slots = getAttribute("lskil");
        return slots == null ? new LinkedNodeList() : slots;
    }

    /**
     * Returns fresh copies of the rskil skills whose type is not bdjn. It appends copies rather
     * than the originals, so the cached rskil nodes and their links are left untouched.
     */
    private LinkedNodeList copyBasicSkills() {
        LinkedNodeList skills = new LinkedNodeList();
        ListNode node = loadRemovableSkills().getHead();
        while (node != null) {
            GameModule skill = (GameItem) node;
            if (!"bdjn".equals(skill.getString("type"))) {
                GameModule copy = new GameItem();
                copy.copyFrom(skill);
                skills.append((ListNode) copy);
            }
            node = node.getNext();
        }
        return skills;
    }

    /**
     * Opens the option form for the selected stone slot once getSelectedTaleItem finds an item.
     * Slot 3 needs a grade of 40 on the shared screen; below that, only a message is shown. The
     * options follow slotStones: open for -1, mosa for 0, mes and shift otherwise, and the form
     * carries pid ptskill.
     */
    private void openSkillMenu() {
        if (getSelectedTaleItem() != null) {
            if ((instance.getStat("grade") < 40) && (selectedIndex == 3)) {
                MainMIDlet.showMessage(GameContext.getMessage("SKILL_STONE_MES"));
                return;
            }
            DataNode options = new DataNode();
            PropertyBundle bundle = PropertyBundle.load("tskill");
            if (slotStones[selectedIndex] == -1) {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "open"));
            } else if (slotStones[selectedIndex] == 0) {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mosa"));
            } else {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mes"));
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "shift"));
            }
            options.setValue("pid", "ptskill");
            MainMIDlet.loadForm("optn", options, true);
        }
    }

    /**
     * Draws currn/curra beside the selected skill on every screen size except small. If the
     * backing would pass the right edge of tskill0, it is drawn with the third argument 2 and the
     * text goes to x - 28; otherwise the text goes to x + 28. With screenWidth 240, a 60-pixel
     * backing at x 200 takes the left-hand form.
     */
    private void drawSkillCounter(Graphics g, GameModule skill, int x, int y) {
        if (MainMIDlet.isSmallScreen())
            return;
        g.setColor(0);
        int textY = y + 10;
        int leftX = x - 28;
        if (countBgImage.getWidth() + x > screenWidth) {
            SymmetryTables.drawSafe(g, countBgImage, 2, x, y, 10);
            g.drawString(new StringBuffer().append(skill.getShortValue("currn")).append("/").append(skill.getShortValue("curra")).toString(), leftX, textY, 33);
        } else {
            SymmetryTables.drawSafe(g, countBgImage, 0, x, y, 6);
            g.drawString(new StringBuffer().append(skill.getShortValue("currn")).append("/").append(skill.getShortValue("curra")).toString(), x + 28, textY, 33);
        }
    }

    /**
     * Computes pixel centres for every cell of a four-column grid with as many rows as grid. Entry
     * 2*index holds x and entry 2*index+1 holds y in column 0, with index = row*4 + col, and
     * column 1 records the item's werex and werey where a cell exists. Example on a medium 240 by
     * 300 screen: columnWidth is 60, top 100 and left 15, and with 16-pixel icons slotSpacing is
     * 24, so row 1, col 2 sits at x 135, y 140.
     */
    private int[][] buildSlotPositions(GameModule[][] grid) {
        int columnWidth;
        int top;
        if (MainMIDlet.isLargeScreen()) {
            columnWidth = screenWidth / 6;
        } else {
            columnWidth = screenWidth >> 2;
        }
        if (MainMIDlet.isMediumScreen()) {
            top = screenHeight / 3;
        } else {
            top = screenHeight >> 2;
        }
        int left;
        int iconHeight;
        if (MainMIDlet.isLargeScreen()) {
            left = screenWidth >> 2;
        } else if (MainMIDlet.isSmallScreen()) {
            left = columnWidth >> 2;
        } else if (MainMIDlet.isMediumScreen()) {
            left = columnWidth >> 2;
        } else {
            left = (columnWidth >> 2) + 10;
        }
        // A single-row grid is placed further in: left moves to a third of the width on large
        // screens and a quarter elsewhere, and small and medium screens lower top by 10 pixels.
        if (grid.length == 1) {
            if (MainMIDlet.isLargeScreen()) {
                left = screenWidth / 3;
            } else {
                left = screenWidth >> 2;
            }
            if ((MainMIDlet.isSmallScreen()) || (MainMIDlet.isMediumScreen())) {
                top = (screenHeight >> 2) + 10;
            } else {
                top = screenHeight >> 2;
            }
        }
        int[] dimensions = new int[2];
        dimensions[0] = (4 * grid.length * 2);
        dimensions[1] = 2;
        // Array.newInstance with Integer.TYPE and {rows*8, 2} creates an int[rows*8][2].
        int[][] positions = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        int rows = grid.length;
        // Row spacing comes from the first item's icon height, so grid[0] must hold an item whose
        // loadIcon returns an image: 1.5 times that height on medium screens, equal to it on large
        // screens, double elsewhere.
        iconHeight = grid[0][0].loadIcon().getHeight();
        if (MainMIDlet.isMediumScreen()) {
            slotSpacing = (iconHeight * 3 / 2);
        } else if (MainMIDlet.isLargeScreen()) {
            slotSpacing = iconHeight;
        } else {
            slotSpacing = (iconHeight * 2);
        }
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 4; col++) {
                positions[(index << 1)][0] = (left + col * columnWidth);
                positions[((index << 1) + 1)][0] = (top + iconHeight * row + slotSpacing * row);
                // Cells past the end of a short row keep 0 in column 1.
                if (col < grid[row].length) {
                    positions[(index << 1)][1] = grid[row][col].getByteValue("werex");
                    positions[((index << 1) + 1)][1] = grid[row][col].getByteValue("werey");
                }
                index++;
            }
        }
        return positions;
    }

    /**
     * Splits items into rows by werey. The row count is the last item's werey plus one, so the
     * array must end with an item from the highest row, and an empty array throws. Rows with no
     * items become empty arrays, and items keep their input order within a row: werey values 0, 0,
     * 2 give rows of 2, 0 and 1 items.
     */
    private static GameModule[][] groupByRow(GameModule[] items) {
        GameModule[][] rows = new GameModule[items[(items.length - 1)].getByteValue("werey") + 1][];
        for (int k = 0; k < rows.length; k++) {
            Vector rowItems = new Vector();
            for (int j = 0; j < items.length; j++) {
                GameModule item = items[j];
                if (k == item.getByteValue("werey"))
                    rowItems.addElement(item);
            }
            rows[k] = new GameModule[rowItems.size()];
            for (int i = 0; i < rowItems.size(); i++)
                rows[k][i] = ((GameModule) rowItems.elementAt(i));
        }
        return rows;
    }

    /**
     * Rewrites each template layer name in names to the concrete file for the current appearance
     * and loads it, returning images index-aligned with names. Each layer is matched by prefix and
     * renamed prefix + code + suffix. The suffix is the job pose for body-following layers and 0
     * for the face, low head codes and hand equipment. A null name leaves that layer's image null.
     * names is changed in place.
     */
    private Image[] buildCharacterImages(String[] names) {
        String hair = getEquipValue("hair");
        String face = getEquipValue("face");
        String complexion = getEquipValue("cplx");
        String head = getEquipValue("ehead");
        String cloth1 = getState().getString("eclk1");
        // A missing first cloth falls back to code 01 so the body layer always has an image.
        if ((cloth1 == null) || ("".equals(cloth1))) {
            cloth1 = "01";
        }
        String cloth2 = getEquipValue("eclk2");
        String leftEquip = getEquipValue("eleft");
        String rightEquip = getEquipValue("erigt");
        String hairPrefix = roleImageName("hair");
        String facePrefix = roleImageName("face");
        // The complexion definition's pos holds two prefixes separated by '|', one for each
        // complexion layer.
        String[] complexionParts = StringSplitter.split(GameModule.loadDef("role").getValue("cplx", "pos").toString(), '|');
        String complexionPrefix1 = new StringBuffer().append("role_").append(complexionParts[0]).toString();
        String complexionPrefix2 = new StringBuffer().append("role_").append(complexionParts[1]).toString();
        String headPrefix = roleImageName("ehead");
        String cloth1Prefix = roleImageName("eclk1");
        String cloth2Prefix = roleImageName("eclk2");
        String leftPrefix = roleImageName("leftt");
        String rightPrefix = roleImageName("rigtt");
        String weaponLight = getEquipValue("weal");
        String pose = ResourceKey.resourceCpop.lookup(getState().getJob(), "pos");
        Image[] images = new Image[names.length];
        int hairIndex = -1;
        for (int k = 0; k < names.length; k++) {
            // Records the hair layer so that a later a-prefixed headgear can hide it; a hair layer
            // listed after the head layer is not hidden.
            if (names[k].startsWith(hairPrefix)) {
                names[k] = new StringBuffer().append(hairPrefix).append(hair).append(pose).append(".cpng").toString();
                hairIndex = k;
            } else if (names[k].startsWith(facePrefix)) {
                names[k] = new StringBuffer().append(facePrefix).append(face).append("0").append(".cpng").toString();
            } else if (names[k].startsWith(complexionPrefix1)) {
                names[k] = new StringBuffer().append(complexionPrefix1).append(complexion).append(pose).append(".cpng").toString();
            } else if (names[k].startsWith(complexionPrefix2)) {
                names[k] = new StringBuffer().append(complexionPrefix2).append(complexion).append(pose).append(".cpng").toString();
            } else if (names[k].startsWith(headPrefix)) {
                // With an a-prefixed head but no hair layer recorded yet, names[k] keeps its
                // template name and that file is loaded as is.
                if ("".equals(head)) {
                    names[k] = null;
                } else if (head.startsWith("a")) {
                    // this headgear hides the hair layer
                    if (hairIndex != -1) {
                        names[hairIndex] = null;
                        images[hairIndex] = null;
                        names[k] = new StringBuffer().append(headPrefix).append(head).append("0").append(".cpng").toString();
                    }
                } else if (Integer.parseInt(head) < 50) {
                    // Any other head code must be numeric: codes below 50 use the fixed 0 image,
                    // and 50 and above follow the pose.
                    names[k] = new StringBuffer().append(headPrefix).append(head).append("0").append(".cpng").toString();
                } else {
                    names[k] = new StringBuffer().append(headPrefix).append(head).append(pose).append(".cpng").toString();
                }
            } else if (names[k].startsWith(cloth1Prefix)) {
                if ("".equals(cloth1)) {
                    names[k] = null;
                } else {
                    names[k] = new StringBuffer().append(cloth1Prefix).append(cloth1).append(pose).append(".cpng").toString();
                }
            } else if (names[k].startsWith(cloth2Prefix)) {
                if ("".equals(cloth2)) {
                    names[k] = null;
                } else {
                    names[k] = new StringBuffer().append(cloth2Prefix).append(cloth2).append(pose).append(".cpng").toString();
                }
            } else if (names[k].startsWith(leftPrefix)) {
                if ("".equals(leftEquip)) {
                    names[k] = null;
                } else {
                    // The left-hand image prefix comes from the imgp of its weapon type, with qtao
                    // used when no type is set; the right hand below does the same.
                    String leftImage = new StringBuffer().append("role_").append(ResourceKey.resourceCeqp.lookup((getEquipValue("leftt").equals("") ? "qtao" : getEquipValue("leftt")), "imgp")).toString();
                    names[k] = new StringBuffer().append(leftImage).append(leftEquip).append("0").append(".cpng").toString();
                }
            } else if (names[k].startsWith(rightPrefix)) {
                if ("".equals(rightEquip)) {
                    names[k] = null;
                } else {
                    String rightImage = new StringBuffer().append("role_").append(ResourceKey.resourceCeqp.lookup((getEquipValue("rigtt").equals("") ? "qtao" : getEquipValue("rigtt")), "imgp")).toString();
                    names[k] = new StringBuffer().append(rightImage).append(rightEquip).append("0").append(".cpng").toString();
                }
            } else if (names[k].startsWith("role_24")) {
                // Weapon light layer: a role state takes its colour from getWeaponColorCode and
                // other states use the stored weal code. The file name is the parm entry for that
                // colour.
                if ("".equals(weaponLight)) {
                    names[k] = null;
                } else {
                    String colorCode;
                    if (getState().isType("role")) {
                        colorCode = getWeaponColorCode();
                    } else {
                        colorCode = weaponLight;
                    }
                    if ((colorCode == null) || ("".equals(colorCode))) {
                        names[k] = null;
                    } else {
                        names[k] = new StringBuffer().append(ResourceKey.resourceCeqp.lookup(colorCode, "parm")).append(".cpng").toString();
                    }
                }
            }
            // Only non-empty names are loaded, so skipped layers keep a null image.
            if ((names[k] != null) && (!"".equals(names[k])))
                images[k] = loadImageFor(names[k]);
        }
        return images;
    }

    /**
     * Moves the cursor to the nearest row above or below that has an item in the cursor's column,
     * skipping rows without one. If no such row exists in that direction, the cursor stays put.
     * Example: with the cursor at column 1, row 0, and column 1 items only at rows 0 and 3, moving
     * down lands on row 3.
     */
    private void moveCursorVertical(boolean down) {
        int row;
        if (down)
            row = cursorPos[1] + 1;
        else
            row = cursorPos[1] - 1;
        // Search bounds: moving down scans up to activeGrid.length, and moving up scans down to
        // row 0.
        while (((!down) || (row <= activeGrid.length)) && ((down) || (row >= 0))) {
            int found = 0;
            for (int k = 0; k < activeGrid.length; k++)
                for (int m = 0; m < activeGrid[k].length; m++) {
                    int col = activeGrid[k][m].getByteValue("werex");
                    if ((row == activeGrid[k][m].getByteValue("werey")) && (col == cursorPos[0])) {
                        cursorPos[1] = row;
                        found = 1;
                        break;
                    }
                }
            if (found != 0)
                break;
            if (down)
                row++;
            else
                row--;
        }
    }

    /**
     * Moves to the nearest column left or right, within 0 to 3, that has an item in the cursor's
     * row; if none exists, the cursor stays put.
     */
    private void moveCursorHorizontal(boolean right) {
        int col;
        if (right)
            col = cursorPos[0] + 1;
        else
            col = cursorPos[0] - 1;
        while (((!right) || (col <= 3)) && ((right) || (col >= 0))) {
            int found = 0;
            for (int k = 0; k < activeGrid.length; k++)
                for (int m = 0; m < activeGrid[k].length; m++) {
                    int itemCol = activeGrid[k][m].getByteValue("werex");
                    int itemRow = activeGrid[k][m].getByteValue("werey");
                    if ((itemCol == col) && (itemRow == cursorPos[1])) {
                        cursorPos[0] = col;
                        cursorPos[1] = itemRow;
                        found = 1;
                        break;
                    }
                }
            if (found != 0)
                break;
            if (right)
                col++;
            else
                col--;
        }
    }

    /**
     * Builds the role_ prefix for a layer: leftt and rigtt use the hand roles chosen in
     * refreshCharacterAnim, and every other key takes pos from the role definition.
     */
    private String roleImageName(String key) {
        return "leftt".equals(key) ? new StringBuffer().append("role_").append(leftRole).toString()
                : "rigtt".equals(key) ? new StringBuffer().append("role_").append(rightRole).toString()
                : new StringBuffer().append("role_").append(GameModule.loadDef("role").getValue(key, "pos")).toString();
    }

    /**
     * Maps a key such as rhand1 to the rhand part of equipment set 1: the last character selects
     * the set from the state's skill list and the rest names the part. The part is tagged with its
     * name, and an empty (done) part gets the cglb value for that part as its icon.
     */
    private Object loadItemPart(String key) {
        String part = key.substring(0, key.length() - 1);
        String setIndex = key.substring(key.length() - 1, key.length());
        GameModule item = ((GameModule) getState().getSkillList().nodeAt(Byte.parseByte(setIndex))).getModule(part);
        item.setValue("part", (Object) part);
        if (item.done) {
            item.setStringValue("icon", ResourceKey.resourceCglb.lookup(part, "value"));
        }
        return item;
    }

    /**
     * Resolves a layer file. The first keyNames entry that matches the prefix and fits the variant
     * is loaded through the grouped cache; any other name is loaded as a plain resource. For an
     * entry with &, the character just before the last '.' (char 46) is the variant: 0 needs an
     * entry ending in &0, and any other value needs the entry's variant to equal the job pose.
     * With pose 1, a role_00 name ending in 1.cpng matches role_00&1.
     */
    private Image loadImageFor(String s) {
        for (int i = 0; i < keyNames.length; i++) {
            String keyName = keyNames[i];
            int sep = keyName.indexOf("&");
            if (s.startsWith(sep != -1 ? keyName.substring(0, sep) : keyName)) {
                if (sep == -1) {
                    // The last argument is true for any screen other than the shared instance.
                    return ResourceCache.INSTANCE.getGroupModel(keyName, s, !this.equals(instance)).getImageObject();
                }
                String pose = ResourceKey.resourceCpop.lookup(this.getState().getJob(), "pos");
                String variant = s.substring(s.lastIndexOf(46) - 1, s.lastIndexOf(46));
                if (variant.equals("0")) {
                    String group = keyName;
                    ++sep;
                    if (group.substring(sep).equals("0")) {
                        return ResourceCache.INSTANCE.getGroupModel(keyName, s, !this.equals(instance)).getImageObject();
                    }
                } else {
                    String group = keyName;
                    ++sep;
                    if (pose.equals(group.substring(sep))) {
                        return ResourceCache.INSTANCE.getGroupModel(keyName, s, !this.equals(instance)).getImageObject();
                    }
                }
            }
        }
        return MainMIDlet.getResource(false, s).getImageObject();
    }

    /**
     * Builds the preview animation. The role_qita template for the job pose is loaded once into
     * animPlayer, and the rebuilt images go to both animPlayer and bodyAnim, which restarts at
     * animation 0.
     */
    public final void buildPreviewSprite() {
        String animName = new StringBuffer().append("role_qita").append(ResourceKey.resourceCpop.lookup(getState().getJob(), "pos")).toString();
        if (animPlayer == null) {
            animPlayer = new AnimatedSprite((AnimatedSprite) MainMIDlet.getResource(false,
                    new StringBuffer().append(animName).append(".anmt").toString()), true);
        }
        // Copies the template names because buildCharacterImages rewrites its array; without the
        // copy, the next rebuild would see concrete file names instead of the prefixes it matches.
        String[] names = new String[animPlayer.data.imageNames.length];
        System.arraycopy(animPlayer.data.imageNames, 0, names, 0, names.length);
        Image[] images = buildCharacterImages(names);
        animPlayer.setImages(images);
        if (bodyAnim == null) {
            bodyAnim = new AnimatedSprite(animPlayer, true);
        }
        bodyAnim.setAnimation(0);
        bodyAnim.setImages(images);
    }

    /**
     * Picks the body animation from the weapon pair, then rebuilds the walker's layers and the
     * preview. Without an efhin effect, the property keyed right_left lists the animation base and
     * then the hand roles. Three parts set both roles; two parts set the role of whichever hand is
     * filled and - for the other; any other count sets both to -. The roles must be set before
     * buildCharacterImages, which reads them through roleImageName.
     */
    public final void refreshCharacterAnim() {
        String effect = getEquipValue("efhin");
        AnimatedSprite baseSprite;
        if (("".equals(effect)) || (effect == null)) {
            String left = getEquipValue("leftt");
            if (left == null) {
                left = "";
            }
            String right = getEquipValue("rigtt");
            if (right == null) {
                right = "";
            }
            String weaponKey = new StringBuffer().append(right).append("_").append(left).toString();
            String[] roleParts = MainMIDlet.gameProperties.getStringArray(weaponKey);
            if (roleParts.length == 3) {
                rightRole = roleParts[1];
                leftRole = roleParts[2];
            } else if (roleParts.length == 2) {
                if ("".equals(left)) {
                    rightRole = roleParts[1];
                    leftRole = "-";
                } else {
                    leftRole = roleParts[1];
                    rightRole = "-";
                }
            } else {
                rightRole = "-";
                leftRole = "-";
            }
            // The animation file is the base followed by the job pose and the .anmt extension.
            String animName = new StringBuffer().append(roleParts[0]).append(ResourceKey.resourceCpop.lookup(getState().getJob(), "pos")).toString();
            baseSprite = (AnimatedSprite) MainMIDlet.getResource(false,
                    new StringBuffer().append(animName).append(".anmt").toString());
        } else {
            baseSprite = null;
        }
        // The first call creates the walker; later calls swap in a new sprite only when one was
        // loaded, so with an efhin effect the current sprite stays.
        if (character == null) {
            character = new Walker(getName(), new AnimatedSprite(baseSprite, true));
        } else if (baseSprite != null) {
            character.sprite = baseSprite;
        }
        character.sprite.setImage(MainMIDlet.getResource(false, "s4.cpng").getImageObject());
        // Copies the names for the same reason as in buildPreviewSprite.
        String[] names = new String[getCharacter().sprite.data.imageNames.length];
        System.arraycopy(getCharacter().sprite.data.imageNames, 0, names, 0, names.length);
        Image[] images = buildCharacterImages(names);
        character.sprite.setImages(images);
        buildPreviewSprite();
    }

    /**
     * Picks the weapon light colour from the current equipment set. A hand counts only while its
     * wearcur is above 0 and its stonm is at least 7; among counting hands, the larger ceqp sort
     * wins and a tie goes to the left. Example: right sort 3 with the left not counting (-1) gives
     * the right colour. When neither counts, both sorts are -1 and the empty left colour is
     * returned; null means there is no set or neither hand holds an item.
     */
    public final String getWeaponColorCode() {
        String colorCode = null;
        GameModule equipSet = (GameModule) getState().getSkillList().nodeAt(getEquipId());
        if (equipSet == null) {
            colorCode = null;
        } else {
            GameModule rightHand = (GameItem) equipSet.getModule("rhand");
            GameModule leftHand = (GameItem) equipSet.getModule("lhand");
            if (((rightHand == null) || (rightHand.done)) && ((leftHand == null) || (leftHand.done))) {
                colorCode = null;
            } else {
                int leftSort = -1;
                int rightSort = -1;
                String rightColor = "";
                String leftColor = "";
                if ((rightHand != null) && (!rightHand.done)) {
                    int wear = rightHand.getInt("wearcur");
                    byte stones = rightHand.getByteValue("stonm");
                    if ((wear > 0) && (stones >= 7)) {
                        rightColor = rightHand.getString("color");
                        rightSort = Integer.parseInt(ResourceKey.resourceCeqp.lookup(rightColor, "sort"));
                    }
                }
                if ((leftHand != null) && (!leftHand.done)) {
                    int wear = leftHand.getInt("wearcur");
                    byte stones = leftHand.getByteValue("stonm");
                    if ((wear > 0) && (stones >= 7)) {
                        leftColor = leftHand.getString("color");
                        leftSort = Integer.parseInt(ResourceKey.resourceCeqp.lookup(leftColor, "sort"));
                    }
                }
                colorCode = leftSort >= rightSort ? leftColor : rightColor;
            }
        }
        return colorCode;
    }

    /**
     * Rebuilds pkeys with one node per shortcut key, in SHORTCUT_KEYS order. Each node carries the
     * key id and an icon file: the bound skill's icon, or the icon of the item in the bound slot.
     * It falls back to ui_bn1.cpng when the key is unbound or resolves to nothing or to an empty
     * entry.
     */
    public final void refreshKeyButtons() {
        removeAttribute("pkeys");
        for (int i = 0; i < SkillMenuHandler.SHORTCUT_KEYS.length; i++) {
            DataNode keyNode = new DataNode();
            String binding = (String) SkillMenuHandler.shortcutMap.get(new Integer(SkillMenuHandler.SHORTCUT_KEYS[i]));
            if ((binding != null) && (!"".equals(binding))) {
                GameModule entry = BattleController.resolveEntry(SkillMenuHandler.SHORTCUT_KEYS[i]);
                if ((entry == null) || (entry.done)) {
                    keyNode.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    keyNode.setValue("pico", "ui_bn1.cpng");
                } else {
                    GameModule item = null;
                    if (entry.isType("skil")) {
                        item = (GameItem) entry;
                    } else {
                        item = (GameItem) ((ItemSlot) entry).getItem();
                    }
                    keyNode.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                    if (item.done) {
                        keyNode.setValue("pico", "ui_bn1.cpng");
                    } else {
                        keyNode.setValue("pico", new StringBuffer().append(item.getStringField("icon")).append(".cpng").toString());
                    }
                }
            } else {
                keyNode.setInt("id", SkillMenuHandler.SHORTCUT_KEYS[i]);
                keyNode.setValue("pico", "ui_bn1.cpng");
            }
            addWatcher("pkeys", keyNode);
        }
    }

    /**
     * Creates the bitmap digit label once, from ui_num1.cpng and the glyph order 1234567890/;
     * later calls keep it.
     */
    public final void initNumberFont() {
        if (numberFont == null) {
            numberFont = new BitmapLabel();
            numberFont.applyAttribute(4, "ui_num1.cpng");
            numberFont.applyAttribute(56, "1234567890/");
        }
    }

    /**
     * Builds a detached copy: a new bare SkillScreen, a PlayerData copied from state, and the
     * battle counters and revive flag copied field by field. The bare constructor builds no
     * sprites for the copy.
     */
    @Override
    public final GameCharacter duplicate() {
        PlayerData copyState = new PlayerData();
        copyState.copyFrom(state);
        GameCharacter copy = new SkillScreen();
        // The copy shares the equipment, packs, items and skills containers with this state, and
        // not copies of them: copyFrom copies values2 by reference (equipment, items, skills);
        // the packs list lives outside values2 and is shared here.
        copyState.setSkills(getState().getSkillsList());
        copy.setState(copyState);
        copy.attackCount = attackCount;
        copy.defenseCount = defenseCount;
        copy.hitCount = hitCount;
        copy.skillCount = skillCount;
        copy.itemCount = itemCount;
        copy.moveCount = moveCount;
        copy.rewardCount = rewardCount;
        copy.reviveFlag = reviveFlag;
        return copy;
    }

    /**
     * Linear search of the itask list, filling it first if needed; returns null when no task has
     * the id.
     */
    public final TaskDetail findTaskById(int taskId) {
        TaskDetail task = (TaskDetail) loadTaskList().getHead();
        while (task != null) {
            if (taskId == task.getId())
                return task;
            task = (TaskDetail) task.getNext();
        }
        return null;
    }

    /**
     * Acts on a frame only while isReady2 holds. cj and cj1 frames send a packet carrying the
     * shared screen's cmpid and the frame's three arguments. jb frames run their script's onStep,
     * creating and attaching a ScriptRunner bound to this screen the first time. The result is
     * always null.
     */
    @Override
    public final Object transform(int code, Object data) {
        if (!isReady2())
            return null;
        FrameDescriptor frame = (FrameDescriptor) data;
        if (frame != null) {
            if ((frame.type.equals("cj")) || (frame.type.equals("cj1"))) {
                MainMIDlet.gameTab.newPacket((byte) 3, (byte) 1).writeInt(instance.getStat("cmpid")).writeInt(frame.arg1).writeInt(frame.arg2).writeInt(frame.arg3).send();
            } else if (frame.type.equals("jb")) {
                if (frame.getRunner() == null) {
                    ScriptRunner runner = new ScriptRunner(frame.script, frame);
                    runner.setPlayer(this);
                    frame.setRunner(runner);
                }
                ((ScriptRunner) frame.getRunner()).execute("onStep", new Vector());
            }
        }
        return null;
    }

    /**
     * Puts pet in place of the pets entry with the same id. The new node is bound with the old one
     * as reference before the old one is removed, so the reference is still in the list at that
     * point. Listeners are notified even when no id matched.
     */
    public final void replacePet(int petId, PlayerData pet) {
        PlayerData current = (PlayerData) loadPetList().getHead();
        while (current != null) {
            if (petId == current.getId()) {
                addBinding("pets", pet, current, true);
                removeWatcher("pets", current);
                break;
            }
            current = (PlayerData) current.getNext();
        }
        notifyChanged("pets");
    }

    /**
     * Draws the current mode and does nothing until slotItems and rowGrid exist. The first draw
     * measures tskill0 and builds every layout, and later draws reuse them.
     */
    @Override
    public final void draw(Graphics g) {
        if (slotItems == null)
            return;
        if (rowGrid == null) {
            return;
        }
        if ((screenWidth <= 0) && (screenHeight <= 0)) {
            scrollOffsetX = GameContext.getCurrentScreen().findByName("tskill0").getAbsoluteX();
            scrollOffsetY = GameContext.getCurrentScreen().findByName("tskill0").getAbsoluteY();
            screenWidth = GameContext.getCurrentScreen().findByName("tskill0").getWidth();
            screenHeight = GameContext.getCurrentScreen().findByName("tskill0").getHeight();
            slotPos = buildSlotPositions(rowGrid);
            if (slotItems.length > 1) {
                altSlotPos = buildSlotPositions(altRowGrid);
                // The stone diamond is centred on tskill0. With width 240 and height 300, centre x
                // is 120 and top is 75, so slot 0 sits at (120, 75), slots 1 and 2 at (63, 114)
                // and (177, 114), and slot 3 at (120, 153).
                int centerX = screenWidth >> 1;
                int top = screenHeight >> 2;
                int[] positions = new int[slotItems[2].length << 1];
                // four stone slots laid out as a diamond
                for (int k = 0; k < slotItems[2].length; k++) {
                    int y = 0;
                    int x = 0;
                    if (k == 3) {
                        x = centerX;
                        y = top + 78;
                    } else if ((k == 1) || (k == 2)) {
                        x = k == 1 ? centerX - 57 : centerX + 57;
                        y = top + 39;
                    } else {
                        x = centerX;
                        y = top;
                    }
                    positions[(k << 1)] = x;
                    positions[((k << 1) + 1)] = y;
                }
                listPos = positions;
            }
        }
        // Mode 2: each stone slot gets its background, then the big overlay when its item is null
        // or done, or its icon2 otherwise, and the selection frame on selectedIndex. Medium
        // screens draw all of it 10 pixels higher.
        if (mode == 2) {
            if (listPos != null) {
                if (MainMIDlet.isMediumScreen()) {
                    for (int i = 0; i < slotItems[2].length; i++) {
                        GameModule item = slotItems[2][i];
                        SymmetryTables.drawSafe(g, slotBgImage, 0, listPos[(i * 2)], listPos[(i * 2 + 1)] - 10, 3);
                        if ((item == null) || (item.done)) {
                            bigCursor.draw(g, listPos[(i * 2)], listPos[(i * 2 + 1)] - 10, 3);
                        } else {
                            SymmetryTables.drawSafe(g, (Image) item.getValue("icon2"), 0, listPos[(i * 2)], listPos[(i * 2 + 1)] - 10, 3);
                        }
                        if (selectedIndex == i)
                            SymmetryTables.drawSafe(g, selectImage, 0, listPos[(i * 2)], listPos[(i * 2 + 1)] - 10, 3);
                    }
                } else {
                    for (int i = 0; i < slotItems[2].length; i++) {
                        GameModule item = slotItems[2][i];
                        SymmetryTables.drawSafe(g, slotBgImage, 0, listPos[(i * 2)], listPos[(i * 2 + 1)], 3);
                        if ((item == null) || (item.done)) {
                            bigCursor.draw(g, listPos[(i * 2)], listPos[(i * 2 + 1)], 3);
                        } else {
                            SymmetryTables.drawSafe(g, (Image) item.getValue("icon2"), 0, listPos[(i * 2)], listPos[(i * 2 + 1)], 3);
                        }
                        if (selectedIndex == i)
                            SymmetryTables.drawSafe(g, selectImage, 0, listPos[(i * 2)], listPos[(i * 2 + 1)], 3);
                    }
                }

            }
        } else {
            int[][] positions;
            if (mode == 0) {
                positions = slotPos;
            } else {
                positions = altSlotPos;
            }
            // Grid modes: (row << 2) + col << 1 parses as ((row*4) + col)*2 because + binds
            // tighter than <<. x always comes from the item's own cell, while y may come from a
            // shifted cell once the page has scrolled.
            for (int i = 0; i < activeGrid.length; i++) {
                for (int j = 0; j < activeGrid[i].length; j++) {
                    Image icon = activeGrid[i][j].loadIcon();
                    byte col = activeGrid[i][j].getByteValue("werex");
                    byte row = activeGrid[i][j].getByteValue("werey");
                    if (MainMIDlet.isLargeScreen()) {
                        // The xuet job draws a plain grid with no paging, backgrounds, links, lock
                        // overlay or counter.
                        if ("xuet".equals(instance.getEquipValue("job"))) {
                            if (icon != null) {
                                SymmetryTables.drawSafe(g, icon, 0, positions[(row << 2) + col << 1][0], positions[((row << 2) + col << 1) + 1][0], 3);
                            }
                            if ((cursorPos[0] == col) && (cursorPos[1] == row))
                                SymmetryTables.drawSafe(g, selectImage, 0, positions[(row << 2) + col << 1][0], positions[((row << 2) + col << 1) + 1][0], 3);
                        } else {
                            // rows above the scrolled page are skipped (-2), the rest shift up
                            int posIndex;
                            // Example: with pageRows 2 and cursor row 3, the first drawn row is 1;
                            // row 1 takes row 0's y, row 3 takes row 2's y, and row 0 is skipped.
                            // While the cursor row is pageRows or less, nothing shifts.
                            if (cursorPos[1] - pageRows <= 0) {
                                posIndex = (row << 2) + col;
                            } else {
                                posIndex = cursorPos[1] - pageRows;
                            }
                            if ((cursorPos[1] - pageRows > 0) && (row < posIndex)) {
                                posIndex = -2;
                            } else if ((cursorPos[1] - pageRows > 0) && (row >= posIndex)) {
                                posIndex = (row - cursorPos[1] + pageRows << 2) + col;
                            }
                            if (posIndex >= 0) {
                                SymmetryTables.drawSafe(g, itemBgImage, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                                if (icon != null) {
                                    // A positive fron names the prerequisite, and the link spans
                                    // the rows between this skill and that one.
                                    int prerequisiteId = activeGrid[i][j].getInt("fron");
                                    if (prerequisiteId > 0) {
                                        int prerequisiteRow = findSlotRow(activeGrid, prerequisiteId);
                                        drawScrollBar(g, row - prerequisiteRow, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0]);
                                    }
                                    SymmetryTables.drawSafe(g, icon, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                                }
                                // Skills that cannot be learned right now are covered by the small
                                // overlay.
                                if (!canLearnSkill(activeGrid[i][j])) {
                                    smallCursor.draw(g, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                                }
                                if ((cursorPos[0] == col) && (cursorPos[1] == row)) {
                                    SymmetryTables.drawSafe(g, selectImage, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                                    drawSkillCounter(g, activeGrid[i][j], positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0]);
                                }
                            }
                        }
                    } else if ("xuet".equals(instance.getEquipValue("job"))) {
                        if (icon != null) {
                            SymmetryTables.drawSafe(g, icon, 0, positions[(row << 2) + col << 1][0], positions[((row << 2) + col << 1) + 1][0], 3);
                        }
                        if ((cursorPos[0] == col) && (cursorPos[1] == row))
                            SymmetryTables.drawSafe(g, selectImage, 0, positions[(row << 2) + col << 1][0], positions[((row << 2) + col << 1) + 1][0], 3);
                    } else {
                        int posIndex;
                        if (cursorPos[1] - pageRows <= 0) {
                            posIndex = (row << 2) + col;
                        } else {
                            posIndex = cursorPos[1] - pageRows;
                        }
                        if ((cursorPos[1] - pageRows > 0) && (row < posIndex)) {
                            posIndex = -2;
                        } else if ((cursorPos[1] - pageRows > 0) && (row >= posIndex)) {
                            posIndex = (row - cursorPos[1] + pageRows << 2) + col;
                        }
                        if (posIndex >= 0) {
                            SymmetryTables.drawSafe(g, itemBgImage, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                            if (icon != null) {
                                int prerequisiteId = activeGrid[i][j].getInt("fron");
                                if (prerequisiteId > 0) {
                                    int prerequisiteRow = findSlotRow(activeGrid, prerequisiteId);
                                    drawScrollBar(g, row - prerequisiteRow, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0]);
                                }
                                SymmetryTables.drawSafe(g, icon, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                            }
                            if (!canLearnSkill(activeGrid[i][j])) {
                                smallCursor.draw(g, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                            }
                            if ((cursorPos[0] == col) && (cursorPos[1] == row)) {
                                SymmetryTables.drawSafe(g, selectImageAlt, 0, positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0], 3);
                                drawSkillCounter(g, activeGrid[i][j], positions[(row << 2) + col << 1][0], positions[(posIndex << 1) + 1][0]);
                            }
                        }
                    }
                }
            }
            // Header strip across tskill0 with the unspent points (slpot) on the left and the
            // spent points (spota minus slpot) on the right; spota 30 with slpot 4 shows 26 spent.
            g.setColor(41409);
            g.fillRect(3, 0, screenWidth - 6, 20);
            g.setColor(16777215);
            String str = new StringBuffer().append("未用技能点:").append(instance.getStat("slpot")).toString();
            g.drawString(str, 5, 0, 20);
            str = new StringBuffer().append("已分配:").append(instance.getStat("spota") - instance.getStat("slpot")).toString();
            g.drawString(str, screenWidth - 6 - 5, 0, 24);
        }
    }

    /**
     * A finished task is bound through addBinding with the current list head as reference, and any
     * other task is added with addWatcher; itask listeners are then notified.
     */
    public final void updateTask(TaskDetail task) {
        TaskDetail first = (TaskDetail) loadTaskList().getHead();
        if ("fin".equals(task.getString("state"))) {
            addBinding("itask", task, first, false);
        } else {
            addWatcher("itask", task);
        }
        notifyChanged("itask");
    }

    /**
     * Fills the first open, empty stone slot (focusable and done) with a copy of skill. It keeps
     * the slot's idx, loads the skill's icon and sets that slot's level to 1. Only one slot is
     * filled; with no empty slot the list is unchanged, though lskil listeners are still notified.
     */
    public final void replaceSkill(GameItem skill) {
        GameItem slot = (GameItem) loadSkillSlots().getHead();
        GameItem nextSlot;
        while (slot != null) {
            // The next slot is read before any swap, so the walk does not rely on the replaced
            // node's links.
            nextSlot = (GameItem) slot.getNext();
            if ((slot.getBoolean("fous")) && (slot.done)) {
                GameItem filled = new GameItem();
                int index = Integer.parseInt(slot.getValue("idx").toString());
                filled.setInt("idx", index);
                filled.copyFrom(skill);
                filled.setFlag("fous", true);
                String icon = skill.getString("icon");
                if ((icon != null) && (!"".equals(icon))) {
                    filled.setValue("pic", MainMIDlet.getResource(true, new StringBuffer().append(icon).append(".cpng").toString()).getImageObject());
                }
                addBinding("lskil", filled, slot, true);
                removeWatcher("lskil", slot);
                stoneLevels[index] = 1;
                break;
            }
            slot = nextSlot;
        }
        notifyChanged("lskil");
    }

    /**
     * Attaches player as the state and builds the walker from it. The state is set first because
     * refreshCharacterAnim and the name and title refreshes all read it. The walker is placed at
     * 0,0 with speed 8 on large screens and 6 elsewhere. If a pet is out, a copy of it is shown in
     * petScreen, which is created once and refreshed on later calls.
     */
    public final void enterWith(PlayerData player) {
        state = player;
        refreshCharacterAnim();
        character.sprite.setImage(MainMIDlet.getResource(false, "s4.cpng").getImageObject());
        character.idleFacing = 2;
        character.name = getState().getName();
        refreshNameLabel();
        character.setListener(this);
        refreshTitle();
        character.setLevel((byte) 7);
        character.visible = true;
        Walker animator = character;
        animator.drawX = 0;
        animator.drawY = 0;
        if (MainMIDlet.isLargeScreen()) {
            character.setSpeed(8, 8);
        } else {
            character.setSpeed(6, 6);
        }
        character.setWaiting();
        PlayerData activePet = getActivePet();
        if (activePet != null) {
            PlayerData petCopy = new PlayerData();
            petCopy.copyFrom(activePet);
            if (petScreen == null) {
                if (instance != null) {
                    equals(instance);
                }
                petScreen = new MonsterCharacter(petCopy);
            } else {
                petScreen.getState().copyFrom(petCopy);
            }
            // Name colours: psrc 1 gets fixed values, and other pets use the petcl property parsed
            // as hexadecimal. Net modes 4 and 5 pass -1 as the last value.
            if (petScreen.getState().getByteValue("psrc") == 1) {
                if (!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5()) {
                    petScreen.getCharacter().setNameAndOffsets(petCopy.getName(), 14863871, 14090420);
                } else {
                    petScreen.getCharacter().setNameAndOffsets(petCopy.getName(), 14863871, -1);
                }
            } else if ((MainMIDlet.isNetMode4()) || (MainMIDlet.isNetMode5())) {
                petScreen.getCharacter().setNameAndOffsets(petCopy.getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("petcl"), 16), -1);
            } else {
                petScreen.getCharacter().setNameAndOffsets(petCopy.getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("petcl"), 16), 0);
            }
        }
    }

    /**
     * Forwards to notifyChanged, so any field name refreshes its listeners.
     */
    @Override
    public final void refreshField(String s) {
        this.notifyChanged(s);
    }

    /**
     * Updates the appearance codes and layers after slot s changes from oldItem to newItem. The
     * new look is newItem's amt1, or empty when there is no item or its wearcur is 0. head edits
     * layers directly in the sprite data, and bosom sets both cloth codes and refreshes their
     * layers. lhand and rhand store the weapon type and look, then rebuild the whole animation,
     * because the weapon pair decides the sprite.
     */
    public final void applyEquipChange(String s, GameItem newItem, GameItem oldItem) {
        String look = "";
        if (newItem == null) {
            look = "";
        } else if (newItem.getInt("wearcur") == 0) {
            look = "";
        } else {
            look = newItem.getString("amt1");
        }
        if (s.equals("head")) {
            String oldLook;
            if (oldItem == null) {
                oldLook = "";
            } else {
                if (oldItem.done) {
                    oldLook = "";
                } else {
                    oldLook = oldItem.getString("amt1");
                }
            }
            this.getState().setValue("ehead", look);
            String[] names = this.getCharacter().sprite.data.imageNames;
            String head = this.getEquipValue("ehead");
            String headPrefix = this.roleImageName("ehead");
            String pose = ResourceKey.resourceCpop.lookup(this.getState().getJob(), "pos");
            int i = 0;
            while (i < names.length) {
                // Hair (role_02) comes back when the old headgear started with a, and is removed
                // when the new one does.
                if (names[i].startsWith("role_02")) {
                    if (oldLook.startsWith("a")) {
                        String hairName = "role_02" + this.getEquipValue("hair");
                        this.getCharacter().sprite.data.images[i] = this.loadImageFor(hairName + pose + ".cpng");
                    } else {
                        if (head.startsWith("a")) {
                            this.getCharacter().sprite.data.images[i] = null;
                        }
                    }
                }
                if (names[i].startsWith(headPrefix)) {
                    if ("".equals(head)) {
                        this.getCharacter().sprite.data.images[i] = null;
                    } else if (head.startsWith("a")) {
                        String headName = headPrefix + head + "0";
                        this.getCharacter().sprite.data.images[i] = this.loadImageFor(headName + ".cpng");
                    } else if (Integer.parseInt(head) < 50) {
                        this.getCharacter().sprite.data.images[i] = this.loadImageFor(headPrefix + head + "0" + ".cpng");
                    } else {
                        this.getCharacter().sprite.data.images[i] = this.loadImageFor(headPrefix + head + pose + ".cpng");
                    }
                }
                ++i;
            }
            this.notifyChanged("amt");
        } else if (s.equals("bosom")) {
            this.getState().setValue("eclk1", look);
            this.getState().setValue("eclk2", ("".equals(look)) ? "" : newItem.getString("amt2"));
            this.refreshEquipSlot("eclk1");
            this.refreshEquipSlot("eclk2");
            this.notifyChanged("amt");
        }
        if (s.equals("lhand")) {
            this.getState().setValue("leftt", (newItem == null) ? "" : ((newItem.getInt("wearcur") <= 0) ? "" : newItem.getString("type")));
            this.getState().setValue("eleft", look);
            this.refreshCharacterAnim();
            this.notifyChanged("amt");
        } else if (s.equals("rhand")) {
            // A right-hand weapon with wearcur 0 or below records type qtao, while the left hand
            // records an empty type in that case; no item records an empty type for either hand.
            String weaponType = (newItem == null) ? "" : ((newItem.getInt("wearcur") <= 0) ? "qtao" : newItem.getString("type"));
            this.getState().setValue("rigtt", weaponType);
            this.getState().setValue("erigt", look);
            this.refreshCharacterAnim();
            this.notifyChanged("amt");
        }
    }

    /**
     * Handles only event type 10 and returns true when the key was used. In mode 2, keys 1 and 2
     * move around the diamond, so up from slot 2 reaches 0 and down from 1 reaches 3. Keys 4 and 8
     * step the index within 0 to 3, and 16 opens the stone menu. In the grid modes, keys 1, 2, 4
     * and 8 move up, down, left and right, 16 opens the skill options, and every move refreshes
     * the description and info text.
     */
    @Override
    public final boolean onKeyEvent(byte b, int n) {
        boolean result = false;
        if (b == 10) {
            switch (mode) {
                case 2:
                    switch (n) {
                        case 1:
                            if (selectedIndex > 0) {
                                if (selectedIndex == 2) {
                                    selectedIndex -= 2;
                                } else {
                                    selectedIndex--;
                                }
                                SkillMenuHandler.setSkillNameText(buildInfoText());
                            }
                            result = true;
                            break;
                        case 2:
                            if (selectedIndex < 3) {
                                if (selectedIndex == 1) {
                                    selectedIndex += 2;
                                } else {
                                    selectedIndex++;
                                }
                                SkillMenuHandler.setSkillNameText(buildInfoText());
                            }
                            result = true;
                            break;
                        case 4:
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                SkillMenuHandler.setSkillNameText(buildInfoText());
                            }
                            result = true;
                            break;
                        case 8:
                            if (selectedIndex < 3) {
                                selectedIndex++;
                                SkillMenuHandler.setSkillNameText(buildInfoText());
                            }
                            result = true;
                            break;
                        case 16:
                            openSkillMenu();
                            result = true;
                            break;
                    }
                    break;
                default:
                    switch (n) {
                        case 1:
                            moveCursorVertical(false);
                            SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                            SkillMenuHandler.setSkillNameText(buildInfoText());
                            result = true;
                            break;
                        case 2:
                            moveCursorVertical(true);
                            SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                            SkillMenuHandler.setSkillNameText(buildInfoText());
                            result = true;
                            break;
                        case 4:
                            moveCursorHorizontal(false);
                            SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                            SkillMenuHandler.setSkillNameText(buildInfoText());
                            result = true;
                            break;
                        case 8:
                            moveCursorHorizontal(true);
                            SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                            SkillMenuHandler.setSkillNameText(buildInfoText());
                            result = true;
                            break;
                        case 16:
                            showSkillOptions();
                            result = true;
                            break;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Ignores touches while there are no items or a form is open, reporting them as handled; every
     * other path returns false. Event 21 selects: a first touch on a cell moves the cursor or
     * selection there, and a touch on the cell already chosen opens its options. Events 20 and 23
     * start and end a drag, and 22 scrolls.
     */
    @Override
    public final boolean onPointerEvent(byte event, int x, int y) {
        if (slotItems == null)
            return true;
        if (GameContext.getCurrentScreen().getCurrentForm() != null)
            return true;
        if (event == 21) {
            int[][] positions;
            switch (mode) {
                case 0:
                case 1:
                    if (mode == 0) {
                        positions = slotPos;
                    } else {
                        positions = altSlotPos;
                    }
                    for (int i = 0; i < activeGrid.length; i++)
                        for (int j = 0; j < activeGrid[i].length; j++) {
                            byte col = activeGrid[i][j].getByteValue("werex");
                            byte row = activeGrid[i][j].getByteValue("werey");
                            int posIndex;
                            // Uses the same paging rule as draw, so the touch boxes line up with
                            // the drawn cells.
                            if (cursorPos[1] - pageRows <= 0) {
                                posIndex = (row << 2) + col;
                            } else {
                                posIndex = cursorPos[1] - pageRows;
                            }
                            if ((cursorPos[1] - pageRows > 0) && (row < posIndex)) {
                                posIndex = -2;
                            } else if ((cursorPos[1] - pageRows > 0) && (row >= posIndex)) {
                                posIndex = (row - cursorPos[1] + pageRows << 2) + col;
                            }
                            if (posIndex >= 0) {
                                int left = positions[(row << 2) + col << 1][0] - 8;
                                int top = positions[(posIndex << 1) + 1][0] - 9;
                                // Layout coordinates are relative to tskill0, so its absolute
                                // origin is added before comparing with the touch inside a 16 by
                                // 18 box around the cell.
                                if (isInsideRect(x, y, scrollOffsetX + left, top + scrollOffsetY, 16, 18)) {
                                    if ((cursorPos[0] == col) && (cursorPos[1] == row)) {
                                        showSkillOptions();
                                    } else {
                                        cursorPos[0] = col;
                                        cursorPos[1] = row;
                                        SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                                        SkillMenuHandler.setSkillNameText(buildInfoText());
                                    }
                                }
                            }
                        }
                    break;
                case 2:
                    int n = 0;
                    // Stone slots use a 38 by 39 box starting 19 pixels up and left of each listed
                    // centre; every slot is tested, not only the first hit.
                    while (n < listPos.length / 2) {
                        int left = listPos[(n * 2)] - 19 + scrollOffsetX;
                        int top = listPos[(n * 2 + 1)] - 19 + scrollOffsetY;
                        if (isInsideRect(x, y, left, top, 38, 39)) {
                            if (selectedIndex == n) {
                                openSkillMenu();
                            } else {
                                selectedIndex = n;
                            }
                        }
                        n++;
                    }
                    break;
            }
        }
        if (event == 20) {
            touchStartY = y;
            scrollSteps = 0;
        }
        if (event == 22) {
            int distance = Math.abs(y - touchStartY);
            // Each whole slotSpacing of travel since the press moves the cursor one row, at most
            // one row per event; dragging 50 pixels with slotSpacing 24 moves it two rows over the
            // drag. This relies on slotSpacing having been set by the first layout.
            if (distance / slotSpacing > scrollSteps) {
                scrollSteps = (distance / slotSpacing);
                if (touchStartY - y > 0) {
                    // Moving the finger up advances the cursor row while it is at most
                    // activeGrid.length - pageRows; moving down backs it toward row 0. Only the
                    // row changes, not the column.
                    if (cursorPos[1] <= activeGrid.length - pageRows) {
                        cursorPos[1] += 1;
                    }
                } else if (cursorPos[1] > 0) {
                    cursorPos[1] -= 1;
                }
                SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
                SkillMenuHandler.setSkillNameText(buildInfoText());
            }
        }
        if (event == 23) {
            touchStartY = 0;
            scrollSteps = 0;
        }
        return false;
    }

    /**
     * A skill can be learned only while the shared screen has unspent points, its row is unlocked,
     * and its prerequisite, if fron names one, is maxed (currn at least curra). Example: spota 30
     * and slpot 4 mean 26 spent points, so rows up to 2 are open. A fron id that is not found in
     * activeGrid makes the skill unlearnable.
     */
    public final boolean canLearnSkill(GameModule skill) {
        if (instance.getStat("slpot") <= 0)
            return false;
        // every 12 spent points unlock one more row
        int unlockedRows = (instance.getStat("spota") - instance.getStat("slpot")) / 12;
        if (skill.getByteValue("werey") > unlockedRows)
            return false;
        int prerequisiteId = skill.getInt("fron");
        boolean learnable = true;
        if (prerequisiteId != -1) {
            learnable = false;
            for (int k = 0; k < activeGrid.length; k++)
                for (int m = 0; m < activeGrid[k].length; m++) {
                    if (activeGrid[k][m].getId() == prerequisiteId) {
                        learnable = activeGrid[k][m].getShortValue("currn") >= activeGrid[k][m].getShortValue("curra");
                        break;
                    }
                }
        }
        return learnable;
    }

    /**
     * Answers the display keys used by forms, returns null when there is no state, and falls back
     * to the superclass for any other key. List keys return iterators over the lazily built lists,
     * and bag keys return the main slot after setting a key-specific mode.
     */
    @Override
    public final Object computeValue(String s) {
        if (getState() == null) {
            return null;
        }
        if ("amt".equals(s)) {
            // amt returns a new sprite built from the walker's sprite, with the s4 image set on
            // it.
            AnimatedSprite preview = new AnimatedSprite(getCharacter().sprite, false);
            preview.setImage(MainMIDlet.getResource(false, "s4.cpng").getImageObject());
            return preview;
        }
        if ("pets".equals(s)) {
            return loadPetList().iterator((KeyFunction) null);
        }
        PackModule bag;
        if ("pg".equals(s)) {
            // pg sets every pack to mode 1 before handing out the iterator.
            LinkedNodeList packs = getState().getSkillsList();
            ListNode node = packs.getHead();
            while (node != null) {
                ((PackModule) node).setMode(1);
                node = node.getNext();
            }
            return packs.iterator((KeyFunction) null);
        }
        if ("t3".equals(s)) {
            return getState().lookupAttr("team", "3").iterator((KeyFunction) null);
        }
        if ("pthp".equals(s)) {
            return GameModule.formatFixed(getStat("hp"), getStat("maxhp"), 4, 3);
        }
        if ("ptmp".equals(s)) {
            return GameModule.formatFixed(getStat("mp"), getStat("maxmp"), 4, 3);
        }
        if ("ptexp".equals(s)) {
            return GameModule.formatFixed(getStat("exp"), getStat("mxexp"), 4, 3);
        }
        // The quotient test is true once exp reaches mxexp, which caps the text at 100%; below
        // that, exp 45 of mxexp 60 gives 75%.
        if ("prcet".equals(s)) {
            String percent = "";
            if (getStat("exp") / getStat("mxexp") > 0) {
                percent = "100%";
            } else {
                percent = new StringBuffer().append(getStat("exp") * 100 / getStat("mxexp")).append("%").toString();
            }
            return percent;
        }
        if ("lskil".equals(s)) {
            return loadSkillSlots().iterator((KeyFunction) null);
        }
        if ("rmes".equals(s)) {
            return message;
        }
        if ("seq".equals(s)) {
            bag = getState().getMainSlot();
            bag.setMode(1);
            return bag;
        }
        if ("job".equals(s)) {
            return ResourceKey.resourceCpop.lookup(getEquipValue(s), "name");
        }
        if ("rbag".equals(s)) {
            bag = getState().getMainSlot();
            bag.setMode(1);
            return bag;
        }
        if ("bbg".equals(s)) {
            bag = getState().getMainSlot();
            bag.setMode(7);
            return bag;
        }
        // Equipment part keys: the trailing 0 or 1 picks the equipment set for loadItemPart.
        if (("rhand0".equals(s)) || ("lhand0".equals(s)) || ("head0".equals(s)) || ("shldr0".equals(s))
                || ("bosom0".equals(s)) || ("leg0".equals(s)) || ("glove0".equals(s)) || ("wrist0".equals(s))
                || ("neck0".equals(s)) || ("fash0".equals(s)) || ("lear0".equals(s)) || ("rear0".equals(s))
                || ("waist0".equals(s)) || ("feet0".equals(s)) || ("lring0".equals(s)) || ("rring0".equals(s))) {
            return loadItemPart(s);
        }
        if (("rhand1".equals(s)) || ("lhand1".equals(s)) || ("head1".equals(s)) || ("shldr1".equals(s))
                || ("bosom1".equals(s)) || ("leg1".equals(s)) || ("glove1".equals(s)) || ("wrist1".equals(s))
                || ("neck1".equals(s)) || ("fash1".equals(s)) || ("lear1".equals(s)) || ("rear1".equals(s))
                || ("waist1".equals(s)) || ("feet1".equals(s)) || ("lring1".equals(s)) || ("rring1".equals(s))) {
            return loadItemPart(s);
        }
        if ("itask".equals(s)) {
            return loadTaskList().iterator((KeyFunction) null);
        }
        if ("rskil".equals(s)) {
            return copyBasicSkills().iterator((KeyFunction) null);
        }
        // samt loads emptyText as a resource, and gives null while it is empty or only the .anmt
        // extension.
        if ("samt".equals(s)) {
            if (".anmt".equals(emptyText)) {
                return null;
            }
            if ("".equals(emptyText)) {
                return null;
            }
            return MainMIDlet.getResource(false, emptyText);
        }
        if ("skmes".equals(s)) {
            return skillMessage;
        }
        if ("skna".equals(s)) {
            return skillName;
        }
        if ("rston".equals(s)) {
            bag = getState().getMainSlot();
            bag.setMode(6);
            return bag;
        }
        // cpet copies point into cpoint and clears enbd on the pet before returning it; without a
        // pet it returns an empty node.
        if ("cpet".equals(s)) {
            DataNode pet = (PlayerData) getState().getModule("pet");
            if (pet != null) {
                pet.setValue("cpoint", pet.getValue("point"));
                pet.setFlag("enbd", false);
            }
            return pet != null ? pet : new DataNode();
        }
        return super.computeValue(s);
    }

    /**
     * Passes findTaskById's result, which is null when no task matches, straight to removeWatcher
     * for itask.
     */
    public final void removeTaskById(int taskId) {
        removeWatcher("itask", findTaskById(taskId));
    }

    /**
     * Adds skill to rskil through addWatcher, without calling loadRemovableSkills first.
     */
    public final void addSkill(GameItem skill) {
        addWatcher("rskil", skill);
    }

    /**
     * Puts pet into the first pets entry that is both done and marked open, then notifies
     * listeners; with no such entry, nothing is replaced.
     */
    public final void activateOpenPet(PlayerData pet) {
        PlayerData current = (PlayerData) loadPetList().getHead();
        while (current != null) {
            if (current.done && current.getBoolean("open")) {
                addBinding("pets", pet, current, true);
                removeWatcher("pets", current);
                break;
            }
            current = (PlayerData) current.getNext();
        }
        notifyChanged("pets");
    }

    /**
     * Searches lskil by id, building the list first if it is absent; returns null when nothing
     * matches.
     */
    public final GameItem findSkillById(int skillId) {
        LinkedNodeList slots = getAttribute("lskil");
        GameItem slot = (GameItem) (slots == null ? loadSkillSlots() : slots).getHead();
        while (slot != null) {
            if (skillId == slot.getId())
                return slot;
            slot = (GameItem) slot.getNext();
        }
        return null;
    }

    /**
     * Colours the name with plycl3 when rednm is positive and with plycl otherwise, both parsed as
     * hexadecimal. Net modes 4 and 5 pass -1 as the last value, and other modes pass 0.
     */
    public final void refreshNameLabel() {
        if (state.getIntValue("rednm") > 0) {
            if ((MainMIDlet.isNetMode4()) || (MainMIDlet.isNetMode5())) {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("plycl3"), 16), -1);
            } else {
                character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("plycl3"), 16), 0);
            }
        } else if ((MainMIDlet.isNetMode4()) || (MainMIDlet.isNetMode5())) {
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("plycl"), 16), -1);
        } else {
            character.setNameAndOffsets(getName(), Integer.parseInt(MainMIDlet.gameProperties.getString("plycl"), 16), 0);
        }
    }

    /**
     * Copies pet into petScreen's state. petScreen must already exist, and enterWith creates it
     * only when a pet was out.
     */
    public final void setPetInfo(PlayerData pet) {
        petScreen.getState().copyFrom(pet);
    }

    /**
     * Reloads the layers for one appearance key in the walker's sprite data. Most keys match
     * layers by roleImageName(s); cplx matches two layers from the definition's '|'-split pos;
     * eleft and erigt match by hand role and load with the weapon's imgp prefix. An empty value
     * clears the layer. The face, head codes below 50 and hand equipment use the fixed 0 image,
     * and everything else follows the job pose; an empty eclk1 falls back to 01.
     */
    public final void refreshEquipSlot(String s) {
        String[] names = this.getCharacter().sprite.data.imageNames;
        String value = this.getEquipValue(s);
        String[] prefixes = new String[2];
        String handPrefix;
        if ("cplx".equals(s)) {
            prefixes = StringSplitter.split(GameModule.loadDef("role").getValue(s, "pos").toString(), '|');
            prefixes[0] = "role_" + prefixes[0];
            prefixes[1] = "role_" + prefixes[1];
            handPrefix = "";
        } else if ("eclk1".equals(s)) {
            if (value == null || value.equals("")) {
                value = "01";
            }
            prefixes[0] = this.roleImageName(s);
            handPrefix = "";
        } else if ("eleft".equals(s)) {
            handPrefix = "role_" + this.leftRole;
            String imagePart = ResourceKey.resourceCeqp.lookup(this.getEquipValue("rigtt").equals("") ? "qtao" : this.getEquipValue("rigtt"), "imgp");
            prefixes[0] = "role_" + imagePart;
        } else if ("erigt".equals(s)) {
            handPrefix = "role_" + this.rightRole;
            String imagePart = ResourceKey.resourceCeqp.lookup(this.getEquipValue("rigtt").equals("") ? "qtao" : this.getEquipValue("rigtt"), "imgp");
            prefixes[0] = "role_" + imagePart;
        } else {
            prefixes[0] = this.roleImageName(s);
            handPrefix = "";
        }
        int i = 0;
        while (i < names.length) {
            String match = ("erigt".equals(s) || "eleft".equals(s)) ? handPrefix : prefixes[0];
            if (names[i].startsWith(match)) {
                if ("".equals(value)) {
                    this.getCharacter().sprite.data.images[i] = null;
                } else if ("face".equals(s) || ("ehead".equals(s) && Integer.parseInt(value) < 50) || "eleft".equals(s) || "erigt".equals(s)) {
                    this.getCharacter().sprite.data.images[i] = this.loadImageFor(prefixes[0] + value + "0" + ".cpng");
                } else {
                    String pose = ResourceKey.resourceCpop.lookup(this.getState().getJob(), "pos");
                    this.getCharacter().sprite.data.images[i] = this.loadImageFor(prefixes[0] + value + pose + ".cpng");
                }
            } else if (prefixes[1] != null) {
                // Only cplx sets a second prefix, so this branch serves its second complexion
                // layer.
                if (names[i].startsWith(prefixes[1])) {
                    String pose = ResourceKey.resourceCpop.lookup(this.getState().getJob(), "pos");
                    this.getCharacter().sprite.data.images[i] = this.loadImageFor(prefixes[1] + value + pose + ".cpng");
                }
            }
            ++i;
        }
    }

    /**
     * Returns the lskil entry whose idx equals index. Entries without idx, the spacers, fail the
     * null check and are passed over, and null comes back when no entry matches.
     */
    public final GameItem findSkillByIdx(int index) {
        NodeIterator slots = loadSkillSlots().iterator((KeyFunction) null);
        for (int i = 0; i < slots.size(); i++) {
            GameItem slot = (GameItem) slots.next();
            if ((slot.getValue("idx") != null) && (index == Integer.parseInt(slot.getValue("idx").toString()))) {
                return slot;
            }
        }
        return null;
    }

    /**
     * usetl takes priority over fana, and with neither set the title is cleared; the colour is
     * always plycl2 parsed as hexadecimal.
     */
    public final void refreshTitle() {
        String usedTitle = getEquipValue("usetl");
        String fameName = getEquipValue("fana");
        if (!"".equals(usedTitle))
            character.setTitle(usedTitle, Integer.parseInt(MainMIDlet.gameProperties.getString("plycl2"), 16));
        else if (!"".equals(fameName))
            character.setTitle(fameName, Integer.parseInt(MainMIDlet.gameProperties.getString("plycl2"), 16));
        else
            character.setTitle("", Integer.parseInt(MainMIDlet.gameProperties.getString("plycl2"), 16));
    }

    /**
     * Linear search of the pets list, placeholders included, building it first if needed.
     */
    public final PlayerData findPetById(int petId) {
        PlayerData pet = (PlayerData) loadPetList().getHead();
        while (pet != null) {
            if (petId == pet.getId())
                return pet;
            pet = (PlayerData) pet.getNext();
        }
        return null;
    }

    /**
     * Notifies the form keys for the team lists, the bars, the experience percent and the job, so
     * they are recomputed.
     */
    public final void refreshMenuSections() {
        notifyChanged("t1");
        notifyChanged("t2");
        notifyChanged("t3");
        notifyChanged("pthp");
        notifyChanged("ptmp");
        notifyChanged("ptexp");
        notifyChanged("prcet");
        notifyChanged("job");
    }

    /**
     * Searches rskil by id, filling the list first if needed; returns null when nothing matches.
     */
    public final GameItem findOwnedSkill(int skillId) {
        GameItem skill = (GameItem) loadRemovableSkills().getHead();
        while (skill != null) {
            if (skillId == skill.getId())
                return skill;
            skill = (GameItem) skill.getNext();
        }
        return null;
    }

    /**
     * Removes the matching rskil entry, and does nothing when there is none.
     */
    public final void removeSkillById(int skillId) {
        GameItem skill = findOwnedSkill(skillId);
        if (skill != null)
            removeWatcher("rskil", skill);
    }

    /**
     * Counts the packs in the state's skills list whose capc is above 0.
     */
    public final int countLearnable() {
        LinkedNodeList packs = getState().getSkillsList();
        int count = 0;
        for (int j = 0; j < packs.getSize(); j++)
            if (((PackModule) packs.nodeAt(j)).getInt("capc") > 0) {
                count++;
            }
        return count;
    }

    /**
     * Finds the worn item with itemId across PlayerData.slotNames in the current equipment set,
     * skipping null and done parts; returns null when that item is not worn.
     */
    public final GameItem getEquipItem(int itemId) {
        GameModule equipSet = (GameModule) getState().getSkillList().nodeAt(getEquipId());
        for (int i = 0; i < PlayerData.slotNames.length; i++) {
            GameModule part = equipSet.getModule(PlayerData.slotNames[i]);
            if ((part != null)
                    &&
                    (!part.done)) {
                GameItem item = (GameItem) part;
                if (item.getId() == itemId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Wraps below zero to the last set: with 3 sets, index 0 gives 2 and index 2 gives 1.
     */
    public final int prevIndex(int index) {
        return index - 1 < 0 ? getSkillCount() - 1 : index - 1;
    }

    /**
     * True when any worn item in the current set has wearcur at or below a tenth of wearmax, using
     * integer division: wearmax 95 gives a threshold of 9.
     */
    public final boolean hasLowDurability() {
        int count = PlayerData.slotNames.length;
        for (int j = 0; j < count; j++) {
            GameModule part = ((GameModule) getState().getSkillList().nodeAt(getState().getByteValue("eqiue"))).getModule(PlayerData.slotNames[j]);
            if ((part != null)
                    && (!part.done)) {
                GameModule item = (GameItem) part;
                if (item.getInt("wearcur") <= item.getInt("wearmax") / 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills itask once from the tasks records, in order, and returns it, or an empty list if it is
     * still unset. The next task is read before addWatcher, so the walk does not rely on the
     * node's links after it is added.
     */
    public final LinkedNodeList loadTaskList() {
        if (getAttribute("itask") == null) {
            DataNode task = (TaskDetail) ((RecordTable) getState().getModule("tasks")).getRecords().getHead();
            while (task != null) {
                DataNode nextTask = (TaskDetail) task.getNext();
                addWatcher("itask", task);
                task = nextTask;
            }
        }
        LinkedNodeList tasks = getAttribute("itask");
        return tasks == null ? new LinkedNodeList() : tasks;
    }

    /**
     * Switches mode and resets the grid cursor and stone selection to their first entries. It then
     * sets pageRows for the screen size, creates the overlays once, regroups the grids if
     * needsReload is set, and points activeGrid at the mode's grid; mode 2 keeps the previous
     * activeGrid. The info text and description are refreshed last, once the new selection is in
     * place.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        selectedIndex = 0;
        if (MainMIDlet.isSmallScreen()) {
            pageRows = 1;
        } else if (MainMIDlet.isMediumScreen()) {
            pageRows = 2;
        } else if (MainMIDlet.isLargeScreen()) {
            pageRows = 2;
        } else {
            pageRows = 3;
        }
        if (bigCursor == null) {
            bigCursor = (FixedGrid.filled(38, 39, 2130706432));
        }
        if (smallCursor == null) {
            if (MainMIDlet.isLargeScreen()) {
                smallCursor = (FixedGrid.filled(34, 34, 2130706432));
            } else {
                smallCursor = (FixedGrid.filled(16, 18, 2130706432));
            }
        }
        if (needsReload) {
            rowGrid = groupByRow(slotItems[0]);
            if (slotItems.length > 1) {
                altRowGrid = groupByRow(slotItems[1]);
            }
            needsReload = false;
        }
        if (this.mode == 0) {
            activeGrid = rowGrid;
        } else if (this.mode == 1) {
            activeGrid = altRowGrid;
        }
        SkillMenuHandler.setSkillNameText(buildInfoText());
        SkillMenuHandler.INSTANCE.refreshDescription(getSelectedTaleItem());
    }

    /**
     * Returns the first item with itemId across all groups, stone slots included, or null.
     */
    public final GameModule getSlotItem(int itemId) {
        for (int i = 0; i < slotItems.length; i++)
            for (int k = 0; k < slotItems[i].length; k++)
                if (itemId == slotItems[i][k].getId()) {
                    return slotItems[i][k];
                }
        return null;
    }

    /**
     * Empties the stone slot that holds the selected skill. A new open entry with the same idx and
     * the empty background replaces it, its level becomes 0 and a note is shown. This relies on
     * getSelectedSkill returning an entry, and listeners are notified either way.
     */
    public final void liveStoneReset() {
        GameItem slot = (GameItem) loadSkillSlots().getHead();
        GameItem nextSlot;
        while (slot != null) {
            nextSlot = (GameItem) slot.getNext();
            if (slot.getId() == getSelectedSkill().getId()) {
                DataNode cleared = new GameItem();
                int index = Integer.parseInt(slot.getValue("idx").toString());
                cleared.setInt("idx", index);
                cleared.setFlag("fous", true);
                cleared.setValue("pic", skillBgImage);
                addBinding("lskil", cleared, slot, true);
                removeWatcher("lskil", slot);
                stoneLevels[index] = 0;
                SkillMenuHandler.setSkillNote(GameContext.getMessage("SKILL_LIVE_STONE_MES"));
                break;
            }
            slot = nextSlot;
        }
        notifyChanged("lskil");
    }

    /**
     * Builds pets once. Owned pets, up to the first done one, get ids pe0, pe1 and so on, plus
     * flags from their resting and bound state; placeholders then fill the list to four. A
     * placeholder is open while its position is below plnm and locked beyond it: plnm 3 with one
     * pet gives open placeholders at positions 1 and 2 and a locked one at 3.
     */
    public final LinkedNodeList loadPetList() {
        if (getAttribute("pets") == null) {
            LinkedNodeList ownedPets = ((RecordTable) getState().getModule("pets")).getRecords();
            byte openSlots = getState().getByteValue("plnm");
            int i = 0;
            PlayerData pet = (PlayerData) ownedPets.getHead();
            while ((pet != null) && (!pet.done)) {
                PlayerData nextPet = (PlayerData) pet.getNext();
                pet.setValue("id", (Object) new StringBuffer().append("pe").append(i).toString());
                pet.setFlag("open", true);
                pet.setFlag("vopen", false);
                pet.setFlag("vfigt", !pet.isResting());
                pet.setFlag("vbind", pet.isBound());
                addWatcher("pets", pet);
                pet = nextPet;
                i++;
            }
            LinkedNodeList cached = getAttribute("pets");
            int j;
            if (cached != null) {
                j = cached.getSize();
            } else {
                j = 0;
            }
            // fill up to four slots with open or locked placeholders
            while (j < 4) {
                DataNode placeholder = new PlayerData();
                if (j <= openSlots - 1) {
                    placeholder.setFlag("open", true);
                    placeholder.setFlag("vopen", false);
                    placeholder.setFlag("vfigt", false);
                    placeholder.setFlag("vbind", false);
                } else {
                    placeholder.setFlag("open", false);
                    placeholder.setFlag("vopen", true);
                    placeholder.setFlag("vfigt", false);
                    placeholder.setFlag("vbind", false);
                }
                addWatcher("pets", placeholder);
                j++;
            }
        }
        LinkedNodeList pets = getAttribute("pets");
        return pets == null ? new LinkedNodeList() : pets;
    }

    /**
     * Plays the walker animation for an action unless isActionLocked refuses it. Action 6 saves
     * the current sprite, swaps in the ef_wing animation and suspends further actions; action 7
     * lifts the suspension and plays animation 0.
     */
    @Override
    public final void onAction(int action) {
        if (isActionLocked(action)) {
            return;
        }
        switch (action) {
            case 2:
                getCharacter().playAction(8);
                break;
            case 0:
                getCharacter().playAction(1);
                break;
            case 3:
                getCharacter().playAction(6);
                break;
            case 1:
                getCharacter().playAction(3);
                break;
            case 4:
                getCharacter().playAction(5);
                break;
            case 5:
                getCharacter().playAction(4);
                break;
            case 6:
                savedSprite = character.sprite;
                character.sprite = new AnimatedSprite((AnimatedSprite) MainMIDlet.getResource(false, "ef_wing.anmt"), false);
                suspended = true;
                break;
            case 7:
                suspended = false;
                getCharacter().playAction(0);
                break;
            case 8:
                getCharacter().playAction(2);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null while isReady holds. An srle state uses its epet module directly, and a role
     * state scans the pets list; any other state type gives null.
     */
    public final PlayerData getActivePet() {
        if (isReady()) {
            return null;
        }
        if (getState().isType("srle")) {
            return (PlayerData) getState().getModule("epet");
        }
        if (getState().isType("role")) {
            NodeIterator pets = loadPetList().iterator((KeyFunction) this);
            // Returns the first non-empty pet that is not resting (the one out with the player).
            while (pets.hasNext()) {
                PlayerData pet = (PlayerData) pets.next();
                if (pet.done) {
                    continue;
                }
                if (pet.isResting()) {
                    continue;
                }
                return pet;
            }
        }
        return null;
    }

    /**
     * Every action is locked while suspended. Otherwise an action is locked when its animation is
     * already the current one, so a repeat does not restart it. Action 7 first puts back the
     * sprite saved by action 6, and action 8 and unlisted actions are never locked.
     */
    @Override
    public final boolean isActionLocked(int action) {
        boolean locked = false;
        if (suspended) {
            return true;
        }
        switch (action) {
            case 2:
                locked = getCharacter().sprite.animationIndex == 8;
                break;
            case 0:
                locked = getCharacter().sprite.animationIndex == 1;
                break;
            case 3:
                locked = getCharacter().sprite.animationIndex == 6;
                break;
            case 1:
                locked = getCharacter().sprite.animationIndex == 3;
                break;
            case 4:
                locked = getCharacter().sprite.animationIndex == 5;
                break;
            case 5:
                locked = getCharacter().sprite.animationIndex == 4;
                break;
            case 6:
                locked = suspended;
                break;
            case 7:
                if (savedSprite != null) {
                    getCharacter().sprite = null;
                    getCharacter().sprite = savedSprite;
                }
                locked = getCharacter().sprite.animationIndex == 0;
                break;
        }
        return locked;
    }

    /**
     * Counts the pets entries that are not done, building the list first if needed.
     */
    public final int countPets() {
        LinkedNodeList pets = loadPetList();
        int count = 0;
        for (int j = 0; j < pets.getSize(); j++) {
            PlayerData pet = (PlayerData) pets.nodeAt(j);
            if (pet.done) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Fills rskil once from the skils records, in order, reading each next node before adding, and
     * returns it, or an empty list if it is still unset.
     */
    public final LinkedNodeList loadRemovableSkills() {
        LinkedNodeList skills = getAttribute("rskil");
        if (skills == null) {
            DataNode skill = (GameItem) ((RecordTable) getState().getModule("skils")).getRecords().getHead();
            DataNode nextSkill;
            while (skill != null) {
                nextSkill = (GameItem) skill.getNext();
                addWatcher("rskil", skill);
                skill = nextSkill;
            }
            skills = getAttribute("rskil");
        }
        return skills == null ? new LinkedNodeList() : skills;
    }

    /**
     * Index of the equipment set in use, read from eqiue and used with the state's skill list to
     * pick the set.
     */
    public final byte getEquipId() {
        return getState().getByteValue("eqiue");
    }

    public final int getSkillCount() {
        return getState().getSkillList().getSize();
    }

    public final MonsterCharacter getPetScreen() {
        return petScreen;
    }

    /**
     * Shows the selected stone slot as empty and opens it if it was locked (-1 becomes 0). It then
     * raises the opened count by one, up to 3, writes it back to lsnm and shows a note.
     */
    public final void resetSkillStone() {
        findSkillByIdx(selectedIndex).setValue("pic", skillBgImage);
        if (stoneLevels[selectedIndex] == -1) {
            stoneLevels[selectedIndex] = 0;
        }
        if (stoneCount < 3) {
            stoneCount += 1;
            getState().setIntValue("lsnm", stoneCount);
        }
        SkillMenuHandler.setSkillNote(GameContext.getMessage("SKILL_LIVE_STONE_MES"));
    }

    public final GameItem getSelectedSkill() {
        return findSkillByIdx(selectedIndex);
    }

    /**
     * Level -1, 0 or 1 of the selected stone slot.
     */
    public final int getSelectedStoneLevel() {
        return stoneLevels[selectedIndex];
    }

    /**
     * Opens options for the grid item under the cursor. mes is always offered; tran for a tale
     * item whose type is not other; otherwise lean, when the item is not a tale with wheta xttf
     * and currn is below curra; and smes for a tale of type other. The form carries pid ptalt.
     */
    public final void showSkillOptions() {
        GameModule skill = getSelectedTaleItem();
        if (skill != null) {
            DataNode options = new DataNode();
            PropertyBundle bundle = PropertyBundle.load("tskill");
            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mes"));
            if ((skill.isType("tale")) && (!skill.getString("type").equals("other"))) {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tran"));
            } else if (((!skill.isType("tale")) || (!"xttf".equals(skill.getString("wheta"))))
                    && (skill.getShortValue("currn") < skill.getShortValue("curra"))) {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "lean"));
            }
            if ((skill.isType("tale")) && (skill.getString("type").equals("other"))) {
                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "smes"));
            }
            options.setValue("pid", "ptalt");
            MainMIDlet.loadForm("optn", options, true);
        }
    }

    /**
     * In mode 2, returns slotItems[2][selectedIndex] if it is done or of type skil, and null
     * otherwise. In the grid modes, returns the tale item at the cursor's werex and werey,
     * ignoring items of other types.
     */
    public final GameModule getSelectedTaleItem() {
        if (mode == 2) {
            for (int i = 0; i < slotItems[2].length; i++) {
                GameModule item = slotItems[2][i];
                if (((!item.done) && (!item.isType("skil"))) || (selectedIndex != i))
                    continue;
                return item;
            }
        } else {
            for (int i = 0; i < activeGrid.length; i++) {
                for (int j = 0; j < activeGrid[i].length; j++) {
                    GameModule item = activeGrid[i][j];
                    if (!item.isType("tale"))
                        continue;
                    byte col = item.getByteValue("werex");
                    byte row = item.getByteValue("werey");
                    if ((col != cursorPos[0]) || (row != cursorPos[1]))
                        continue;
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Builds the one-line info text: empty for no item or a done one. A skil gives its name, the
     * lever label and its level. A tale gives its name and, once currn is non-zero, (currn/curra)
     * on small screens or the currn label and value elsewhere; on a small screen, a tale at 2 of 5
     * gives name,(2/5).
     */
    public final String buildInfoText() {
        GameModule item = getSelectedTaleItem();
        StringBuffer text = new StringBuffer();
        if ((item == null) || (item.done)) {
            text.append("");
        } else if (item.isType("skil")) {
            text.append(item.getString("name")).append(",").append(item.getStringAttr("lever", "name")).append(":").append(item.getInt("lever"));
        } else if (item.isType("tale")) {
            short current = item.getShortValue("currn");
            text.append(item.getString("name"));
            if (current != 0) {
                if (MainMIDlet.isSmallScreen()) {
                    text.append(",(").append(item.getShortValue("currn")).append("/").append(item.getShortValue("curra")).append(")");
                } else {
                    text.append(",").append(item.getStringAttr("currn", "name")).append(":").append(current);
                }
            }
        } else {
            text.append("");
        }
        return text.toString();
    }

    public final void clearCurrent() {
        currentTask = null;
    }

    /**
     * True when there is no stateData, when it has no elements, or when its first element has this
     * screen's role id.
     */
    public final boolean isReady2() {
        return (stateData == null) || (stateData.elements.size() <= 0) || (stateData.getElement(0).getRoleId() == getRoleId());
    }
}
