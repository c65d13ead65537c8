/*
 * Drives two views of the game world from one class: the live map around the player and the world
 * map of all regions. getInstance builds the live singleton, and getWorldMap builds the world-map
 * one and loads its icon pack; the active flag picks the branch of draw and of the input handlers.
 * loadMap must run before the add, remove and update methods, since it creates the entity tables
 * and schedules the timers that run dispatches by id; unloadMap clears the tables and cancels
 * them. The world map needs initWorldMap, loadMapEntry for each slot, initPaths with setPath, and
 * selectMap before its first paint.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapCanvas implements WorkerTask, InputHandler {
    /**
     * The live-map singleton, built with active set to true by getInstance. Timer 2 also reads it
     * to find the current map.
     */
    public static MapCanvas instance;
    /**
     * The world-map singleton from getWorldMap, whose active flag is false.
     */
    public static MapCanvas mapInstance;
    /**
     * Lines the pet may say; timer 99 picks one of them at random.
     */
    public static Object[] cachedItems;
    public static DataNode options;
    /** Maps to walk through to a target (a "map" list of names, then "x", "y"), set by TaskHandler. */
    public static DataNode mapRef;
    /**
     * Pack read once in getWorldMap. loadMapEntry takes each map icon from it, and unloadWorldMap
     * drops it.
     */
    private static PackageModel mapArchive;
    /**
     * Together with showRedAlert, this is set from outside. draw paints the matching icon, and
     * touch taps on that icon act only while the flag is set.
     */
    public static boolean showEquip = false;
    public static boolean showRedAlert = false;
    /**
     * Holds at most one direction bit. A pad press writes it, and a release or cancel clears it;
     * draw reads it to pick the highlighted arrow.
     */
    public static byte touchFlags = 0;
    /**
     * Static, so input on either instance resets the same count that timer 0 raises.
     */
    private static int idleTicks = 0;
    /**
     * Gates both the status panels in draw and the role and pet tap boxes in handleHudTap.
     */
    public static boolean canTapRole = true;
    public static boolean showMinimap = true;
    /**
     * Both levels stay within 0 to 3 through the change and cycle methods, and the matching apply
     * method turns each level into what is shown.
     */
    public static int overlayLevel = 0;
    public static int layerLevel = 0;
    public static boolean showPlayers = true;
    public static boolean showNpcs = true;
    public static boolean showMonsters = true;
    /**
     * These static images load when the class is initialised, so the first use of MapCanvas reads
     * all of them.
     */
    private static Image swordIcon = MainMIDlet.getResource(false, "ui_sw.cpng").getImageObject();
    private static Image shieldIcon = MainMIDlet.getResource(false, "ui_sg.cpng").getImageObject();
    private static Image equipAlertIcon = MainMIDlet.getResource(true, "equ_116.cpng").getImageObject();
    private static Image redAlertIcon = MainMIDlet.getResource(false, "ui_mured.cpng").getImageObject();
    private static Image numberFrame = MainMIDlet.getResource(false, "ui_num.cpng").getImageObject();
    private static Image levelFrame = MainMIDlet.getResource(false, "ui_rlv.cpng").getImageObject();
    private static Image hpFrame = MainMIDlet.getResource(false, "ui_rhp.cpng").getImageObject();
    private static Image mpFrame = MainMIDlet.getResource(false, "ui_rmp.cpng").getImageObject();
    private static Image expFrame = MainMIDlet.getResource(false, "ui_rexp.cpng").getImageObject();
    private static Image hpBar = MainMIDlet.getResource(false, "ui_rhpg.cpng").getImageObject();
    private static Image mpBar = MainMIDlet.getResource(false, "ui_rmpg.cpng").getImageObject();
    private static Image expBar = MainMIDlet.getResource(false, "ui_rexpg.cpng").getImageObject();
    private static Image petLevelFrame = MainMIDlet.getResource(false, "ui_plv.cpng").getImageObject();
    private static Image petHpBar = MainMIDlet.getResource(false, "ui_php.cpng").getImageObject();
    private static Image petMpBar = MainMIDlet.getResource(false, "ui_pmp.cpng").getImageObject();
    private static Image petExpBar = MainMIDlet.getResource(false, "ui_pexp.cpng").getImageObject();
    private static Image titleFrame = MainMIDlet.getResource(false, "ui_tbd.cpng").getImageObject();
    private static AnimatedSprite emoteAnim = (AnimatedSprite) MainMIDlet.getResource(false, "biaoqing.anmt");
    /**
     * The four frame pieces load lazily in drawFrame; handleHudTap uses bgLeft's width only once
     * it is set.
     */
    private static Image bgLeft = null;
    private static Image bgWave = null;
    private static Image bgTile = null;
    private static Image bgRight = null;
    /**
     * -1 marks a limit not yet read. updatePlayers fills it on its first call and keeps it
     * afterwards.
     */
    private static int maxPlayers = -1;
    /**
     * One shared animation for every bubble, so each drawBubble call advances the same frame
     * count.
     */
    private static AnimatedSprite bubbleAnim = new AnimatedSprite((AnimatedSprite) MainMIDlet.getResource(false, "qipao.anmt"), false);
    /**
     * Id of the map under the world-map cursor, changed by arrow keys, taps and selectMap.
     */
    private int currentMapId;
    /**
     * The id last passed to selectMap; the own avatar is drawn only on this map.
     */
    private int compareId;
    /**
     * One row per entry of maps, at the same index, holding x, y, width and height in map pixels.
     * selectMap rebuilds it.
     */
    private int[][] mapRects;
    /**
     * Rows of a from-id and a to-id; each row is one road drawn between two maps.
     */
    private int[][] pathPairs;
    /**
     * Icons parallel to maps, filled by loadMapEntry.
     */
    private Image[] mapIcons;
    private Image cursorIcon;
    private Image iconFrame;
    private Image closedIcon;
    private FixedGrid headerStrip;
    /**
     * Map size in pixels, read from the camera's tile counts in initWorldMap.
     */
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * Either 0 or shakeStep, toggled by timer 101. It spreads the cursor corners apart and bobs
     * the avatar.
     */
    private int shakeOffset;
    private int tickerWidth;
    private String titleText;
    /**
     * Size of the player marker on the minimap: 0 after loadMap, then 3 or 4 on each run of timer
     * 1.
     */
    private int markerFrame;
    private String speechText;
    private int tickerX;
    private int tickerY;
    /**
     * Scene behind the world map, assigned by the caller before initWorldMap and cleared by
     * unloadMap.
     */
    public MapScreen camera;
    /**
     * Other players keyed by role id as an Integer. updatePlayers never requests the own role id,
     * and arrangeTeam handles the own role apart from this table.
     */
    public Hashtable players;
    private GameModule currentMap;
    private GameModule[] maps;
    private ResourceModel minimap;
    private Hashtable objects;
    private Hashtable npcs;
    private Hashtable monsters;
    private Hashtable templates;
    private Hashtable effects;
    private Hashtable respawnTimers;
    /**
     * True for the live map and false for the world map; it is fixed at construction.
     */
    private boolean active = true;
    private int shakeStep = 2;
    private boolean tapConsumed = false;
    private boolean showTitle = false;
    private int alertTicks = 0;
    private Slider alertBuilder = null;
    private Dialog alertBox = null;
    /**
     * Canvas size captured once at construction, so the pad and ticker positions do not follow
     * later changes to the canvas size.
     */
    private int screenWidth = GameContext.getCanvas().getWidth();
    private int screenHeight = GameContext.getCanvas().getHeight();
    private int minimapX;
    private int minimapY;
    /**
     * Digit font for the level numbers in paintStatus.
     */
    private BitmapLabel numberFont;
    private Image redIcon;
    private Image greenIcon;

    /**
     * The minimap anchor depends on the layout: bottom centre in the bottom layout, top right
     * otherwise.
     */
    private MapCanvas(boolean active) {
        if (MainMIDlet.isBottomLayout()) {
            minimapX = screenWidth >> 1;
            minimapY = screenHeight;
        } else {
            minimapX = screenWidth;
            minimapY = 0;
        }
        if (numberFont == null) {
            numberFont = new BitmapLabel();
            // Property 4 sets the glyph image and 56 sets the glyph order. The order starts at
            // "1", so the glyph for 0 is last.
            numberFont.applyAttribute(4, "ui_num7.cpng");
            numberFont.applyAttribute(56, "1234567890");
        }
        // The pad arrows load only on touch screens, and every use of redIcon and greenIcon sits
        // behind a touch-screen test.
        if (MainMIDlet.isTouchScreen()) {
            if (redIcon == null) {
                redIcon = MainMIDlet.getResource(false, "ui_red.cpng").getImageObject();
            }
            if (greenIcon == null) {
                greenIcon = MainMIDlet.getResource(false, "ui_green.cpng").getImageObject();
            }
        }
        this.active = active;
    }

    // Scales the current value of a stat to a bar of the given length.
    private static int scaleStat(Object entity, String key, String maxKey, int length) {
        int value = 0;
        int max;
        // An entity that is neither type keeps both value and max at 0, so the final test returns
        // the full length.
        if (entity instanceof SkillScreen) {
            value = ((SkillScreen) entity).getInt(key);
            max = ((SkillScreen) entity).getInt(maxKey);
        } else {
            max = 0;
        }
        if (entity instanceof MonsterCharacter) {
            value = ((MonsterCharacter) entity).getInt(key);
            max = ((MonsterCharacter) entity).getInt(maxKey);
        }
        // Integer arithmetic: the value is scaled by 100 before dividing by max and then by 100
        // again, so 37 of 120 on a 51 pixel bar gives 3700*51/120/100 = 15. A max of 0 skips the
        // division and gives the full length.
        int scaled = max != 0 ? value * 100 * length / max / 100 : length;
        // A value at or above max fills the whole bar, so overflow never draws past the bar
        // length.
        return value >= max ? length : scaled;
    }

    /**
     * Builds the live-map instance on the first call and returns that same object afterwards.
     */
    public static MapCanvas getInstance() {
        if (instance == null) {
            instance = new MapCanvas(true);
        }
        return instance;
    }

    // Returns the candidate if it lies closer to the origin than the current best, else null.
    private static GameModule closerTo(GameModule best, GameModule from, GameModule candidate) {
        // Distances are Manhattan distances in map coordinates. For example, from (10,10) a best
        // at (13,14) gives 7, and a candidate at (12,12) gives 4, so the candidate wins.
        int distance = Math.abs(best.getInt("mapx") - from.getInt("mapx")) + Math.abs(best.getInt("mapy") - from.getInt("mapy"));
        // On a tie this returns null, so the candidate found first stays selected.
        return Math.abs(candidate.getInt("mapx") - from.getInt("mapx")) + Math.abs(candidate.getInt("mapy") - from.getInt("mapy")) < distance ? candidate : null;
    }

    /**
     * Fills a 3 by 3 square in the given colour and redraws its right column and bottom row in
     * colour 0. It then restores the previous colour, so callers keep theirs.
     */
    private static void drawDot(Graphics g, int x, int y, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, 3, 3);
        g.setColor(0);
        g.drawLine(x + 2, y, x + 2, y + 2);
        g.drawLine(x, y + 2, x + 2, y + 2);
        g.setColor(oldColor);
    }

    /**
     * Fills the inside one pixel in from each side and draws the four border lines one pixel short
     * of the corners, so the corner pixels stay unpainted. For a size of 5, the fill is 3 by 3 at
     * x+1, y+1 and the top line runs from x+1 to x+3.
     */
    private static void drawMarker(Graphics g, int x, int y, int size, int fillColor, int borderColor) {
        int oldColor = g.getColor();
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, size - 2, size - 2);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + size - 2, y);
        g.drawLine(x + 1, y + size - 1, x + size - 2, y + size - 1);
        g.drawLine(x, y + 1, x, y + size - 2);
        g.drawLine(x + size - 1, y + 1, x + size - 1, y + size - 2);
        g.setColor(oldColor);
    }

    /**
     * Each call advances the bubble by one frame before drawing it, so its speed follows the paint
     * rate. The text sits 30 pixels to the right of the given point and 30 pixels above it.
     */
    public static void drawBubble(Graphics g, String text, int x, int y) {
        if (bubbleAnim != null) {
            bubbleAnim.advanceFrame();
            bubbleAnim.drawAt(g, x, y);
        }
        g.setColor(16331147);
        g.drawString(text, x + 30, y - 30, 17);
    }

    /**
     * Draws an outline one pixel outside the bar and fills the track. It then hands
     * drawTransformed a source region of the bar image that starts at its left edge and is
     * fillWidth wide.
     */
    private static void drawBar(Graphics g, Image bar, int fillWidth, int x, int y) {
        g.setColor(0);
        g.drawRect(x - 1, y - 1, bar.getWidth() + 1, bar.getHeight() + 1);
        g.setColor(2368548);
        g.fillRect(x - 1, y, bar.getWidth() + 1, bar.getHeight());
        SymmetryTables.drawTransformed(g, bar, 0, 0, fillWidth, bar.getHeight(), 0, x, y, 20);
    }

    // The pet follows the player only while the player walks alone.
    public static void attachPet(SkillScreen player) {
        // With more than one team member the pet sprite is removed from the scene. With none, any
        // follower link is cleared.
        if (player.stateData.elements.size() == 1) {
            if (player.getPetScreen() != null) {
                // The containment check lets attachPet run again for the same player, as
                // updatePlayers and arrangeTeam both do, without adding the pet twice.
                if (!MapScreen.instance.containsActor(player.getPetScreen().getCharacter())) {
                    player.getCharacter().setFollower(player.getPetScreen().getCharacter());
                    // The pet starts on its owner's position, so it does not appear at its old
                    // coordinates.
                    player.getPetScreen().getCharacter().setPosition(player.getCharacter().posX, player.getCharacter().posY);
                    MapScreen.instance.addActor(player.getPetScreen().getCharacter());
                }
            } else {
                player.getCharacter().setFollower((Walker) null);
            }
        } else if (player.getPetScreen() != null) {
            MapScreen.instance.removeActor(player.getPetScreen().getCharacter());
        }
    }

    private static void setTitle(String name, int minLevel, int maxLevel) {
        // For example, the name Forest with levels 10 and 20 gives Forest(10-20), while a zero on
        // either side leaves the bare name.
        String title = minLevel > 0 && maxLevel > 0
                ? new StringBuffer().append(name).append("(").append(minLevel).append("-").append(maxLevel).append(")").toString() : name;
        MenuController.instance.mapData.setValue("title", title);
    }

    private static void setVisible(Hashtable table, boolean visible) {
        // A null table, as before loadMap or after unloadMap, is skipped, so level changes at
        // those times do nothing.
        if (table != null) {
            Enumeration enumeration = table.elements();
            while (enumeration.hasMoreElements()) {
                GameCharacter entity = (GameCharacter) enumeration.nextElement();
                entity.getCharacter().setVisible(visible);
                if (entity instanceof SkillScreen && ((SkillScreen) entity).getPetScreen() != null) {
                    ((SkillScreen) entity).getPetScreen().getCharacter().setVisible(visible);
                }
            }
        }
    }

    private boolean handleHudTap(int x, int y) {
        int offset;
        // bgLeft stays null until drawFrame has run, and draw calls drawFrame only in the framed
        // touch layout, so the offset is 0 otherwise.
        if (bgLeft != null) {
            offset = bgLeft.getWidth();
        } else {
            offset = 0;
        }
        boolean handled;
        // The role hit box is the status frame plus 10 pixels, offset by the frame's left image
        // once drawFrame has loaded it.
        if (canTapRole && x > offset && y > 0 && x < titleFrame.getWidth() + offset + 10 && y < titleFrame.getHeight()) {
            RoleManager.instance.handle("gorole", new String[]{"rlif"});
            handled = true;
        } else if (canTapRole && SkillScreen.instance.getActivePet() != null && x > titleFrame.getWidth() + offset + 51 + 30 && y > 0
                && x < offset + titleFrame.getWidth() * 2 + 51 + 40 && y < titleFrame.getHeight()) {
            GameContext.post(new FunctionCall("petMsg"));
            handled = true;
        } else if (minimap != null && minimap.getImageObject() != null && x > minimapX - minimap.getImageObject().getWidth() && x < minimapX
                && y > minimapY && y < minimapY + minimap.getImageObject().getHeight()) {
            MenuController.instance.handle("gommap", new String[]{"0"});
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * World coordinates are relative to the map centre, so half the map size is added and the
     * camera view is subtracted.
     */
    private int[] toScreen(GameModule map) {
        // For example, mapx -100 on a 640 pixel wide map with cameraX 50 gives -100 + 320 - 50 =
        // 170 on screen.
        return new int[]{map.getInt("mapx") + (mapPixelWidth >> 1) - camera.cameraX, map.getInt("mapy") + (mapPixelHeight >> 1) - camera.cameraY};
    }

    public static MapCanvas getWorldMap() {
        if (mapInstance == null) {
            mapInstance = new MapCanvas(false);
            // The debug flag is raised only while the pack loads and is lowered right after.
            ResourceCache.debugEnabled = true;
            mapArchive = ResourceCache.INSTANCE.loadPack("mmap.pack");
            ResourceCache.debugEnabled = false;
        }
        return mapInstance;
    }

    /**
     * Paints a border frame over the scene from four images that load on first use and are cached
     * in static fields. The third argument of each drawSafe call picks a transform of the same
     * piece, so one corner image and one edge image serve every side. The right-hand panel and its
     * wave strip are drawn first, then the top wave strip, the left column and the edges around
     * the right panel.
     */
    public static void drawFrame(Graphics g) {
        if (bgLeft == null) {
            bgLeft = MainMIDlet.getResource(true, "ui_bgj.cpng").getImageObject();
        }
        if (bgWave == null) {
            bgWave = MainMIDlet.getResource(true, "ui_wl.cpng").getImageObject();
        }
        if (bgTile == null) {
            bgTile = MainMIDlet.getResource(true, "ui_bgb.cpng").getImageObject();
        }
        if (bgRight == null) {
            bgRight = MainMIDlet.getResource(true, "ui_bn.cpng").getImageObject();
        }
        // Corner pieces use the width of bgLeft as their size, and the tile counts round down, so
        // a leftover gap of less than one tile stays unfilled.
        int tiles = (bgRight.getWidth() - bgLeft.getWidth() * 2) / bgTile.getWidth();
        // Rows are rounded up so the wave strip covers the full height, for example 4 rows for a
        // height of 300 with a 80 pixel image.
        int rows = GameContext.getCanvas().getHeight() % bgWave.getWidth() != 0
                ? GameContext.getCanvas().getHeight() / bgWave.getWidth() + 1 : GameContext.getCanvas().getHeight() / bgWave.getWidth();
        for (int row = 0; row < rows; row++) {
            // Rows are stepped by the wave image's width, so the strip uses that width as its row
            // height.
            SymmetryTables.drawSafe(g, bgWave, 7, GameContext.getCanvas().getWidth() - bgRight.getWidth() + 3, bgWave.getWidth() * row, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 0, GameContext.getCanvas().getWidth() - bgRight.getWidth(), 0, 20);
        for (int n = 0; n < tiles; n++) {
            SymmetryTables.drawSafe(g, bgTile, 0, GameContext.getCanvas().getWidth() - bgLeft.getWidth() * 2 + bgTile.getWidth() * n, 0, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 2, GameContext.getCanvas().getWidth() - bgLeft.getWidth(), 0, 20);
        // Side tiles fill the height between the top and bottom corners, again rounding down.
        int sideTiles = (GameContext.getCanvas().getHeight() - bgLeft.getWidth() * 2) / bgTile.getWidth();
        for (int n = 0; n < sideTiles; n++) {
            SymmetryTables.drawSafe(g, bgTile, 7, GameContext.getCanvas().getWidth() - bgRight.getWidth(), bgLeft.getWidth() + bgTile.getWidth() * n, 20);
            SymmetryTables.drawSafe(g, bgTile, 4, GameContext.getCanvas().getWidth() - 3, bgLeft.getWidth() + bgTile.getWidth() * n, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 1, GameContext.getCanvas().getWidth() - bgRight.getWidth(), GameContext.getCanvas().getHeight() - bgLeft.getWidth(), 20);
        for (int n = 0; n < tiles; n++) {
            SymmetryTables.drawSafe(g, bgTile, 2, GameContext.getCanvas().getWidth() - bgLeft.getWidth() * 2 + bgTile.getWidth() * n, GameContext.getCanvas().getHeight() - 3, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 7, GameContext.getCanvas().getWidth() - bgLeft.getWidth(), GameContext.getCanvas().getHeight() - bgLeft.getWidth(), 20);
        if ((GameContext.getCanvas().getWidth() - bgRight.getWidth()) % bgWave.getWidth() != 0) {
            GameContext.getCanvas().getWidth();
            bgRight.getWidth();
            bgWave.getWidth();
        } else {
            GameContext.getCanvas().getWidth();
            bgRight.getWidth();
            bgWave.getWidth();
        }
        // The top wave strip count rounds down, so a partial image at its right end is left out.
        for (int n = 0; n < (GameContext.getCanvas().getWidth() - bgRight.getWidth()) / bgWave.getWidth(); n++) {
            SymmetryTables.drawSafe(g, bgWave, 0, bgWave.getWidth() * n, 3, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 0, 0, 0, 20);
        for (int n = 0; n < tiles; n++) {
            SymmetryTables.drawSafe(g, bgTile, 7, 0, bgLeft.getWidth() + bgTile.getWidth() * n, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 1, 0, bgRight.getWidth() - bgLeft.getWidth(), 20);
        // Edge tiles across the top panel span the width between both corners and the right panel.
        int topTiles = (GameContext.getCanvas().getWidth() - bgLeft.getWidth() * 2 - bgRight.getWidth()) / bgTile.getWidth();
        // One extra tile covers the remainder of the top and bottom edges.
        for (int n = 0; n < topTiles + 1; n++) {
            SymmetryTables.drawSafe(g, bgTile, 0, bgLeft.getWidth() + bgTile.getWidth() * n, 0, 20);
            SymmetryTables.drawSafe(g, bgTile, 0, bgLeft.getWidth() + bgTile.getWidth() * n, bgRight.getWidth() - 3, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 2, GameContext.getCanvas().getWidth() - bgRight.getWidth() - bgLeft.getWidth() + 1, 0, 20);
        for (int n = 0; n < tiles; n++) {
            SymmetryTables.drawSafe(g, bgTile, 7, GameContext.getCanvas().getWidth() - bgRight.getWidth() - 2, bgLeft.getWidth() + bgTile.getWidth() * n, 20);
        }
        SymmetryTables.drawSafe(g, bgLeft, 7, GameContext.getCanvas().getWidth() - bgRight.getWidth() - bgLeft.getWidth() + 1, bgRight.getWidth() - bgLeft.getWidth(), 20);
    }

    /**
     * Names are toggled for every entry, but titles only for player entries and their pets, so the
     * titles of NPCs, objects and monsters are left as they are.
     */
    private static void setLabelsVisible(Hashtable table, boolean visible) {
        if (table != null) {
            Enumeration enumeration = table.elements();
            while (enumeration.hasMoreElements()) {
                GameCharacter entity = (GameCharacter) enumeration.nextElement();
                entity.getCharacter().setNameVisible(visible);
                if (entity instanceof SkillScreen) {
                    entity.getCharacter().setTitleVisible(visible);
                    if (((SkillScreen) entity).getPetScreen() != null) {
                        ((SkillScreen) entity).getPetScreen().getCharacter().setNameVisible(visible);
                        ((SkillScreen) entity).getPetScreen().getCharacter().setTitleVisible(visible);
                    }
                }
            }
        }
    }

    // Moves the world map selection to the nearest map in the pressed direction.
    private boolean handleWorldMapKey(byte type, int key) {
        // Keys 16 and 32 open the detail and task menu for the selected map, and the direction
        // search below still runs for them.
        if (type == 10) {
            // Only event type 10 is handled here, the same type that onKeyEvent treats as a press.
            switch (key) {
                case 16:
                case 32:
                    {
                        DataNode menu = new DataNode();
                        menu.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "mmsg"));
                        menu.addWatcher("opts", MainMIDlet.makeNamedOption("\u53ef\u63a5\u4efb\u52a1", "mtsk"));
                        MainMIDlet.loadForm("optn", menu, true);
                        break;
                    }
                default:
                    break;
            }
        }
        // If currentMapId matches no map, selected is null and the direction comparisons below
        // throw NullPointerException when an arrow key is pressed.
        GameModule selected = findMap(currentMapId);
        GameModule next = null;
        if (type == 10) {
            // Only maps strictly past the selected map along the pressed axis qualify. Among those
            // the Manhattan-nearest one is chosen, so the move may also drift along the other
            // axis.
            for (int index = 0; index < maps.length; index++) {
                // Key 1 searches maps with a smaller mapy, 2 a larger mapy, 4 a smaller mapx and 8
                // a larger mapx.
                switch (key) {
                    // For example, from a map at (100,100) with key 1, maps at (90,40) and
                    // (120,80) both qualify. The second is 40 away against 70 for the first, so it
                    // is chosen.
                    case 1:
                        if (maps[index].getInt("mapy") < selected.getInt("mapy")) {
                            if (next == null) {
                                next = maps[index];
                                // The first qualifying map only seeds the search. The break leaves
                                // the switch, not the for loop.
                                break;
                            }
                            GameModule closer = closerTo(next, selected, maps[index]);
                            if (closer != null) {
                                next = closer;
                            }
                        }
                        break;
                    case 2:
                        if (maps[index].getInt("mapy") > selected.getInt("mapy")) {
                            if (next == null) {
                                next = maps[index];
                                break;
                            }
                            GameModule closer = closerTo(next, selected, maps[index]);
                            if (closer != null) {
                                next = closer;
                            }
                        }
                        break;
                    case 4:
                        if (maps[index].getInt("mapx") < selected.getInt("mapx")) {
                            if (next == null) {
                                next = maps[index];
                                break;
                            }
                            GameModule closer = closerTo(next, selected, maps[index]);
                            if (closer != null) {
                                next = closer;
                            }
                        }
                        break;
                    case 8:
                        if (maps[index].getInt("mapx") > selected.getInt("mapx")) {
                            if (next == null) {
                                next = maps[index];
                                break;
                            }
                            GameModule closer = closerTo(next, selected, maps[index]);
                            if (closer != null) {
                                next = closer;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            next = null;
        }
        if (next != null) {
            // The new selection also moves the camera, because draw clamps the camera to the
            // selected map on the next paint.
            currentMapId = next.getId();
            setTitle(next.getName(), next.getInt("minl"), next.getInt("maxl"));
        }
        // Reports the keys read here (directions, fire, left soft key) as consumed, even when nothing
        // moved; the others (the right soft key: Back) go on to the page's buttons.
        return key < 64;
    }

    private static boolean isOnScreen(int x, int y) {
        // Only the top-left corner is tested, so an icon that starts past the right or bottom edge
        // still counts as on screen.
        return x >= 0 && y >= 0;
    }

    /**
     * Returns the live scene, not the world-map camera field.
     */
    public static MapScreen getCamera() {
        return MapScreen.instance;
    }

    /**
     * Linear scan over maps; an id with no entry gives null.
     */
    private GameModule findMap(int id) {
        GameModule map;
        for (int index = 0; index < maps.length; index++) {
            if (maps[index].getId() == id) {
                map = maps[index];
                return map;
            }
        }
        map = null;
        return map;
    }

    /**
     * Returns the mapRects row at the index where the id is found, so selectMap must have built
     * mapRects for the current maps.
     */
    private int[] findRect(int id) {
        int[] rect;
        for (int index = 0; index < maps.length; index++) {
            if (maps[index].getId() == id) {
                rect = mapRects[index];
                return rect;
            }
        }
        rect = null;
        return rect;
    }

    @Override
    public final void onRemoved(int id) {}

    /**
     * Calls made before initPaths has allocated the table are ignored.
     */
    public final void setPath(int index, int fromId, int toId) {
        if (pathPairs != null) {
            pathPairs[index][0] = fromId;
            pathPairs[index][1] = toId;
        }
    }

    @Override
    public final void draw(Graphics g) {
        // The live branch draws the scene, effects, minimap and HUD; the else branch draws the
        // world map.
        if (active) {
            // Nothing at all is drawn in live mode until the own player exists.
            if (SkillScreen.instance != null) {
                if (MapScreen.instance != null) {
                    // In control modes above 2 on touch screens, a 45 pixel margin is kept for the
                    // on-screen pad and the frame drawn by drawFrame.
                    if (MainMIDlet.isTouchScreen() && MainMIDlet.getControlMode() > 2) {
                        MapScreen.instance.setViewport(45, GameContext.getCanvas().getWidth() - 45, GameContext.getCanvas().getHeight() - 45);
                    }
                    // The scene is rendered before any overlay, so the bubble, pad and HUD lie on
                    // top of it.
                    MapScreen.instance.render(g);
                    // The bubble follows the pet and shows only while the team has at most one
                    // member. This matches attachPet, which keeps the pet in the scene only then.
                    if (speechText != null && SkillScreen.instance.getPetScreen() != null && SkillScreen.instance.stateData.elements.size() <= 1) {
                        drawBubble(g, speechText, SkillScreen.instance.getPetScreen().getCharacter().posX - MapScreen.instance.cameraX,
                                SkillScreen.instance.getPetScreen().getCharacter().posY - MapScreen.instance.cameraY + SkillScreen.instance.getPetScreen().getCharacter().sprite.data.offsetY);
                    }
                }
                // Touch direction pad: highlighted arrow for the pressed direction
                if (MainMIDlet.isTouchScreen() && MainMIDlet.getControlMode() > 2
                        && GameContext.getDisplay().getCurrentItem() == null) {
                    // touchFlags holds exactly one direction bit (16 up, 8 down, 4 left, 2 right),
                    // set by pointerEvent. Shifting until the value equals 1 tests for that single
                    // bit, not for any bit at or above it.
                    if (touchFlags >> 4 == 1) {
                        // The up arrow sits three arrow rows above the bottom margin, left and
                        // right two rows above it, and down one row above it.
                        SymmetryTables.drawSafe(g, redIcon, 3, redIcon.getWidth() - 10 + 20, screenHeight - 20 - (redIcon.getHeight() - 10) * 3, 20);
                    } else {
                        SymmetryTables.drawSafe(g, greenIcon, 6, greenIcon.getHeight() - 10 + 20, screenHeight - 20 - (greenIcon.getHeight() - 10) * 3, 20);
                    }
                    if (touchFlags >> 3 == 1) {
                        SymmetryTables.drawSafe(g, redIcon, 0, redIcon.getWidth() - 10 + 20, screenHeight - 20 - (redIcon.getHeight() - 10), 20);
                    } else {
                        SymmetryTables.drawSafe(g, greenIcon, 5, greenIcon.getHeight() - 10 + 20, screenHeight - 20 - (greenIcon.getHeight() - 10), 20);
                    }
                    if (touchFlags >> 2 == 1) {
                        SymmetryTables.drawSafe(g, redIcon, 5, 20, screenHeight - 20 - (redIcon.getHeight() - 10) * 2, 20);
                    } else {
                        SymmetryTables.drawSafe(g, greenIcon, 3, 20, screenHeight - 20 - (greenIcon.getHeight() - 10) * 2, 20);
                    }
                    if (touchFlags >> 1 == 1) {
                        SymmetryTables.drawSafe(g, redIcon, 6, (greenIcon.getHeight() - 10) * 2 + 20, screenHeight - 20 - (redIcon.getHeight() - 10) * 2, 20);
                    } else {
                        SymmetryTables.drawSafe(g, greenIcon, 0, (greenIcon.getHeight() - 10) * 2 + 20, screenHeight - 20 - (greenIcon.getHeight() - 10) * 2, 20);
                    }
                }
                // Face and pet effects advance one frame per paint and are dropped once they end,
                // so each plays only once.
                if (SkillScreen.instance != null && SkillScreen.instance.faceAnim != null) {
                    SkillScreen.instance.faceAnim.advanceFrame();
                    if (!SkillScreen.instance.faceAnim.isAnimationEnd()) {
                        int x = SkillScreen.instance.getCharacter().posX - MapScreen.instance.cameraX;
                        int y = SkillScreen.instance.getCharacter().posY - MapScreen.instance.cameraY;
                        SkillScreen.instance.faceAnim.drawAt(g, x, y);
                    } else {
                        SkillScreen.instance.faceAnim = null;
                    }
                }
                if (SkillScreen.instance.petScreen != null && SkillScreen.instance.petScreen.effect != null) {
                    SkillScreen.instance.petScreen.effect.advanceFrame();
                    if (!SkillScreen.instance.petScreen.effect.isAnimationEnd()) {
                        int x = SkillScreen.instance.petScreen.getCharacter().posX - MapScreen.instance.cameraX;
                        int y = SkillScreen.instance.petScreen.getCharacter().posY - MapScreen.instance.cameraY;
                        SkillScreen.instance.petScreen.effect.drawAt(g, x, y);
                    } else {
                        SkillScreen.instance.petScreen.effect = null;
                    }
                }
                // The frame is drawn after the scene and effects, so it covers them at the screen
                // edges.
                if (MainMIDlet.isTouchScreen() && MainMIDlet.getControlMode() > 2) {
                    drawFrame(g);
                }
                if (minimap != null && minimap.getImageObject() != null && showMinimap) {
                    int width = minimap.getImageObject().getWidth();
                    int height = minimap.getImageObject().getHeight();
                    // Tile counts are shifted left by 4, which makes tiles 16 pixels. Positions
                    // are scaled by minimap size over map size, so a sprite at x 320 on a 640
                    // pixel map with an 80 pixel minimap lands at dot 40.
                    int mapWidth = MapScreen.instance.mapWidth << 4;
                    int mapHeight = MapScreen.instance.mapHeight << 4;
                    // In the framed touch layout the dot origin moves 45 pixels right to match the
                    // frame margin.
                    int left = MainMIDlet.isTouchScreen() && MainMIDlet.getControlMode() > 2
                            ? MapScreen.instance.getViewWidth() - width + 45 : MapScreen.instance.getViewWidth() - width;
                    int top;
                    if (MainMIDlet.isBottomLayout()) {
                        // In the bottom layout the dot origin is the centred minimap position, not
                        // the right-aligned one computed above.
                        left = screenWidth - width >> 1;
                        // top leaves one pixel below the minimap for the outline drawn next.
                        top = screenHeight - height - 1;
                        SymmetryTables.drawSafe(g, minimap.getImageObject(), 0, minimapX, minimapY - 1, 33);
                    } else {
                        SymmetryTables.drawSafe(g, minimap.getImageObject(), 0, minimapX - 1, minimapY + 1, 24);
                        top = 0;
                    }
                    g.setColor(0);
                    g.drawRect(left - 1, top - 1, width + 1, height + 1);
                    // NPCs whose icon is ques or sigh show the sword or shield image, and all
                    // other NPCs get a plain dot.
                    if (npcs != null) {
                        Enumeration enumeration = npcs.elements();
                        while (enumeration.hasMoreElements()) {
                            GameCharacter npc = (GameCharacter) enumeration.nextElement();
                            int dotX = npc.getCharacter().posX * width / mapWidth;
                            int dotY = npc.getCharacter().posY * height / mapHeight;
                            if ("ques".equals(npc.getString("icon"))) {
                                g.drawImage(swordIcon, dotX + left, dotY + top, 3);
                                continue;
                            }
                            if ("sigh".equals(npc.getString("icon"))) {
                                g.drawImage(shieldIcon, dotX + left, dotY + top, 3);
                                continue;
                            }
                            drawDot(g, left + dotX, top + dotY, 65535);
                        }
                    }
                    // A killed monster waiting to respawn is still in the table, so its dot stays
                    // on the minimap.
                    if (monsters != null) {
                        Enumeration enumeration = monsters.elements();
                        while (enumeration.hasMoreElements()) {
                            GameCharacter monster = (MonsterCharacter) enumeration.nextElement();
                            drawDot(g, monster.getCharacter().posX * width / mapWidth + left, monster.getCharacter().posY * height / mapHeight + top, 16724736);
                        }
                    }
                    if (MapScreen.instance.waypointList != null) {
                        for (int index = 0; index < MapScreen.instance.waypointList.size(); index++) {
                            FrameDescriptor portal = (FrameDescriptor) MapScreen.instance.waypointList.elementAt(index);
                            // Portal tile coordinates are turned into pixels by the shift and then
                            // scaled the same way as sprite positions.
                            drawMarker(g, (portal.tileX << 4) * width / mapWidth + left, top + (portal.tileY << 4) * height / mapHeight, 5, 16764159, 6684927);
                        }
                    }
                    // The player marker size alternates between 3 and 4 on timer 1, which makes it
                    // blink every 500 ms.
                    drawMarker(g, left + SkillScreen.instance.getCharacter().posX * width / mapWidth, SkillScreen.instance.getCharacter().posY * height / mapHeight + top, markerFrame, 16776960, 0);
                }
                if (canTapRole) {
                    // Returning here skips the title ticker, alerts and HUD panels for this frame
                    // as well.
                    if (numberFont == null || SkillScreen.instance == null) {
                        return;
                    }
                    // The pet argument may be null, in which case paintStatus draws only the
                    // player's panel.
                    paintStatus(g, SkillScreen.instance, SkillScreen.instance.getPetScreen());
                }
                if (showTitle && titleText != null) {
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    // The ticker is clipped to a band tickerWidth wide, and the previous clip is
                    // restored so later HUD drawing is not cut off.
                    g.setClip(31, 29, tickerWidth, ChatView.font.getHeight());
                    SymmetryTables.drawWithNeighbors(g, titleText, tickerX, tickerY, 20, 14079, 16777215, null);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                if (MainMIDlet.isTouchScreen()) {
                    // On touch screens the icons sit at x 200 and 250, the same bands that the tap
                    // boxes in onPointerEvent test.
                    if (showRedAlert) {
                        SymmetryTables.drawSafe(g, redAlertIcon, 0, 200, 8, 20);
                    }
                    if (showEquip) {
                        SymmetryTables.drawSafe(g, equipAlertIcon, 0, 250, 8, 20);
                    }
                } else {
                    if (showEquip) {
                        SymmetryTables.drawSafe(g, equipAlertIcon, 0, MainMIDlet.screenWidth - 5, MainMIDlet.screenHeight - 55, 40);
                    }
                    if (showRedAlert) {
                        SymmetryTables.drawSafe(g, redAlertIcon, 0, MainMIDlet.screenWidth - 5, MainMIDlet.screenHeight - 75, 40);
                    }
                }
                // Chat bars are drawn last in live mode, on top of everything else.
                if (MainMIDlet.isTouchScreen()) {
                    ChatView.instance.drawMiddleBar(g);
                } else {
                    ChatView.instance.drawTopBar(g);
                }
                ChatView.instance.drawBottomBar(g);
                ChatView.instance.drawSystemBar(g);
                ChatView.instance.drawBanner(g);
            }
        } else {
            if (MainMIDlet.isTouchScreen()) {
                // MapScreen.instance must be non-null here in world-map mode on touch devices.
                MapScreen.instance.setViewport(0, GameContext.getCanvas().getWidth(), GameContext.getCanvas().getHeight());
            }
            // The scene behind the world map is drawn first, so roads and icons lie over it.
            if (this.camera != null) {
                this.camera.render(g);
            }
            // Roads between connected maps
            for (int index = 0; index < pathPairs.length; index++) {
                // The rects give the road ends, while the icon positions only decide whether the
                // road is drawn.
                int[] fromRect = findRect(pathPairs[index][0]);
                int[] toRect = findRect(pathPairs[index][1]);
                int[] fromPos = toScreen(findMap(pathPairs[index][0]));
                int[] toPos = toScreen(findMap(pathPairs[index][1]));
                // A road is drawn when either end is on screen, so roads that leave the view are
                // still painted.
                if ((!isOnScreen(fromPos[0], fromPos[1]) && !isOnScreen(toPos[0], toPos[1]) ? 0 : 1) != 0) {
                    // Road ends are the centres of the 25 by 25 map rectangles set up in
                    // selectMap, shifted by the camera.
                    int x1 = fromRect[0] + (fromRect[2] >> 1) - this.camera.cameraX;
                    int x2 = toRect[0] + (toRect[2] >> 1) - this.camera.cameraX;
                    int fromTop = fromRect[1];
                    int y1 = (fromRect[3] >> 1) + fromTop - this.camera.cameraY;
                    int toTop = toRect[1];
                    int y2 = (toRect[3] >> 1) + toTop - this.camera.cameraY;
                    // A road that is purely horizontal or vertical skips the sign test and gets
                    // the same offsets as the opposite-sign case. For example, x1 equal to x2 goes
                    // to the last branch.
                    if (x1 != x2 && y1 != y2) {
                        // When both deltas have the same sign the line runs down-right or up-left,
                        // and the light edge lines are offset diagonally on opposite sides.
                        // Otherwise both are shifted by the same step, which reads as a thicker
                        // line.
                        if (x1 - x2 < 0 && y1 - y2 < 0 || x1 - x2 > 0 && y1 - y2 > 0) {
                            g.setColor(16771584);
                            g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
                            g.setColor(15106341);
                            g.drawLine(x1, y1, x2, y2);
                            g.setColor(16771584);
                            y1++;
                            y2++;
                            g.drawLine(x1 - 1, y1, x2 - 1, y2);
                        } else {
                            g.setColor(16771584);
                            g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
                            g.setColor(15106341);
                            g.drawLine(x1, y1, x2, y2);
                            g.setColor(16771584);
                            x1++;
                            y1++;
                            x2++;
                            y2++;
                            g.drawLine(x1, y1, x2, y2);
                        }
                    } else {
                        g.setColor(16771584);
                        g.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
                        g.setColor(15106341);
                        g.drawLine(x1, y1, x2, y2);
                        g.setColor(16771584);
                        x1++;
                        y1++;
                        x2++;
                        y2++;
                        g.drawLine(x1, y1, x2, y2);
                    }
                }
            }
            for (int index = 0; index < maps.length; index++) {
                int[] pos = toScreen(maps[index]);
                // A map whose top-left corner lies off the top or left edge draws no frame, icon
                // or cursor, and the camera is then not clamped to it.
                if (isOnScreen(pos[0], pos[1])) {
                    SymmetryTables.drawSafe(g, iconFrame, 0, pos[0], pos[1], 20);
                    // A map whose open byte is 0 shows the closed icon inside the frame; any other
                    // map shows its own icon from the pack.
                    if (maps[index].getByteValue("open") == 0) {
                        SymmetryTables.drawSafe(g, closedIcon, 0, pos[0], pos[1], 20);
                    } else {
                        SymmetryTables.drawSafe(g, mapIcons[index], 0, pos[0], pos[1], 20);
                    }
                    if (maps[index].getId() == currentMapId) {
                        // The cursor origin is the icon position shifted up and left by half the
                        // cursor image.
                        int cursorX = pos[0] - (cursorIcon.getWidth() >> 1);
                        int cursorY = pos[1] - (cursorIcon.getHeight() >> 1);
                        // The four cursor corners use transforms 0, 5, 3 and 6 of one image and
                        // spread out by shakeOffset, which timer 101 toggles between 0 and
                        // shakeStep.
                        SymmetryTables.drawSafe(g, cursorIcon, 0, cursorX - shakeOffset, cursorY - shakeOffset, 20);
                        Image topRight = cursorIcon;
                        // The right and bottom corners sit the 25 pixel rect size past the cursor
                        // origin.
                        int right = mapRects[index][2] + cursorX;
                        SymmetryTables.drawSafe(g, topRight, 5, shakeOffset + right, cursorY - shakeOffset, 20);
                        Image bottomRight = cursorIcon;
                        int rightEdge = mapRects[index][2] + cursorX;
                        int bottomRightX = shakeOffset + rightEdge;
                        int bottom = mapRects[index][3] + cursorY;
                        SymmetryTables.drawSafe(g, bottomRight, 3, bottomRightX, shakeOffset + bottom, 20);
                        Image bottomLeft = cursorIcon;
                        int bottomLeftX = cursorX - shakeOffset;
                        int bottomEdge = mapRects[index][3] + cursorY;
                        SymmetryTables.drawSafe(g, bottomLeft, 6, bottomLeftX, shakeOffset + bottomEdge, 20);
                        // Re-centres the camera on the selected map on every paint, so a selection
                        // change takes effect on the next frame.
                        this.camera.clampCamera(mapRects[index][0], mapRects[index][1]);
                    }
                }
            }
            // The own avatar is drawn on the map whose id equals compareId, the value passed to
            // selectMap, and only when the player's "cmpid" matches it.
            if (SkillScreen.instance.bodyAnim != null && SkillScreen.instance.getInt("cmpid") == compareId) {
                int[] pos = toScreen(findMap(compareId));
                int[] rect = findRect(compareId);
                // The avatar is centred in the map's 25 pixel box and bobs down by shakeOffset.
                SkillScreen.instance.bodyAnim.drawAt(g, pos[0] + (rect[2] >> 1), pos[1] + (rect[3] >> 1) + shakeOffset);
            }
            // Enough 30 pixel header cells to cover the width plus one for the remainder. For
            // example, a width of 240 needs 9 cells.
            for (int index = 0; index < GameContext.getCanvas().getWidth() / 30 + 1; index++) {
                // The header strip is drawn last, over the top of the map.
                headerStrip.draw(g, index * 30, 0, 20);
            }
        }
    }

    /**
     * Draws the own status panel, then the pet panel to its right when a pet is given. Every part
     * sits at a fixed offset from a corner, which is 15,8 on touch screens and 0,0 otherwise.
     * Player bars are 51 pixels long and pet bars 29.
     */
    public final void paintStatus(Graphics g, SkillScreen player, MonsterCharacter pet) {
        int top;
        int left;
        if (MainMIDlet.isTouchScreen()) {
            top = 8;
            left = 15;
        } else {
            top = 0;
            left = 0;
        }
        // The same title frame image backs both the player's avatar and the pet's avatar.
        SymmetryTables.drawSafe(g, titleFrame, 0, left, top, 20);
        if (player.bodyAnim != null) {
            player.bodyAnim.drawAt(g, left + 14, top + 14);
        }
        int levelX = left + 31;
        int levelY = top + 10;
        SymmetryTables.drawSafe(g, numberFrame, 0, levelX, levelY, 20);
        String grade = Integer.toString(player.getState().getInt("grade"));
        // The level number is shifted left as it gains digits to stay inside the number frame.
        if (grade.length() == 1) {
            numberFont.drawText(g, grade, levelX + 7, levelY + 5);
        } else if (grade.length() == 2) {
            numberFont.drawText(g, grade, levelX + 4, levelY + 5);
        } else {
            numberFont.drawText(g, grade, levelX - 2, levelY + 5);
        }
        int barX = left + 29;
        int barY = top + 3;
        SymmetryTables.drawSafe(g, levelFrame, 0, barX, barY, 20);
        int hpX = barX + 15 + 1;
        SymmetryTables.drawSafe(g, hpFrame, 0, hpX, top + 4, 20);
        drawBar(g, hpBar, scaleStat(player, "hp", "maxhp", 51), hpX + 9, top + 5);
        int mpX = left + 47;
        int mpY = top + 10;
        SymmetryTables.drawSafe(g, mpFrame, 0, mpX, mpY + 1, 20);
        drawBar(g, mpBar, scaleStat(player, "mp", "maxmp", 51), mpX + 11, mpY + 2);
        int expX = left + 49;
        int expY = top + 16;
        SymmetryTables.drawSafe(g, expFrame, 0, expX, expY + 2, 20);
        int expBarX = expX + 13;
        drawBar(g, expBar, scaleStat(player, "exp", "mxexp", 51), expBarX, expY + 3);
        if (pet != null) {
            // The pet panel starts one pixel past the end of the 51 pixel exp bar.
            int petX = expBarX + 51 + 1;
            SymmetryTables.drawSafe(g, titleFrame, 0, petX, top, 20);
            // A pet with happiness below 20 shows the emote animation instead of its avatar.
            if (pet.getInt("happy") >= 20) {
                pet.petSprite.drawAt(g, petX + 14, top + 14);
            } else {
                emoteAnim.drawAt(g, petX + 14, top + 14 + 2);
            }
            // Moves 29 pixels right and 2 pixels down for the pet's level frame and bars.
            petX += 29;
            top += 2;
            SymmetryTables.drawSafe(g, petLevelFrame, 0, petX, top, 20);
            // The pet's level is drawn without the digit-count shift that the player's level uses.
            numberFont.drawText(g, Integer.toString(pet.getInt("grade")), petX + 14 + 1, top + 2);
            int petHpY = top + 10;
            drawBar(g, petHpBar, scaleStat(pet, "hp", "maxhp", 29), petX, petHpY);
            // Pet bars are stacked 5 pixels apart.
            int petMpY = petHpY + 2 + 3;
            drawBar(g, petMpBar, scaleStat(pet, "mp", "maxmp", 29), petX, petMpY);
            drawBar(g, petExpBar, scaleStat(pet, "exp", "mxexp", 29), petX, petMpY + 2 + 3);
        }
    }

    /**
     * Replaces each received team member with the matching known player object, so the team list
     * and the players table share one object per role. The own role is swapped for
     * SkillScreen.instance at its index. Members that match neither are left as received.
     */
    public final void arrangeTeam(ElementList team, int[][] path) {
        int size = team.elements.size();
        for (int index = 0; index < size; index++) {
            // The team's elements are cast to SkillScreen, so the list must hold only such
            // entries.
            SkillScreen member = (SkillScreen) team.getElement(index);
            SkillScreen known = (SkillScreen) players.get(new Integer(member.getRoleId()));
            if (known != null) {
                // The first two branches do the same thing, so only the received member's isReady2
                // decides the outcome. A ready member goes to slot 0 with the path, and any other
                // keeps its index without a path.
                if (known.isReady2() && member.isReady2()) {
                    known.getCharacter().setPath(path);
                    // A member that can move is placed at team slot 0 and follows the given path,
                    // so the last such member ends up first.
                    team.replaceElement(known, 0);
                    known.stateData = team;
                } else if (!known.isReady2() && member.isReady2()) {
                    known.getCharacter().setPath(path);
                    team.replaceElement(known, 0);
                    known.stateData = team;
                } else {
                    team.replaceElement(known, index);
                    known.stateData = team;
                }
                // Runs after stateData is set, because attachPet reads the team size from it.
                attachPet(known);
            } else if (member.getRoleId() == SkillScreen.instance.getRoleId()) {
                team.replaceElement(SkillScreen.instance, index);
                SkillScreen.instance.stateData = team;
                attachPet(SkillScreen.instance);
            }
        }
    }

    public final void addNpc(GameCharacter npc) {
        npcs.put(new Integer(npc.getRoleId()), npc);
        npc.getCharacter().setTile(npc.getInt("mapx"), npc.getInt("mapy"));
        String facing = npc.getString("chan");
        // A chan value of left gives facing 2, the same code the left key passes to startMoving;
        // any other value gives 6, the code for right.
        npc.getCharacter().setFacing("left".equals(facing) ? 2 : 6);
        MapScreen.instance.addActor(npc.getCharacter());
        String icon = npc.getString("icon");
        // A non-empty icon name loads name.anmt and wraps it in a new AnimatedSprite for this NPC,
        // while an empty name clears any previous icon.
        if (!"".equals(icon)) {
            AnimatedSprite animation = new AnimatedSprite((AnimatedSprite) MainMIDlet.getResource(false, new StringBuffer().append(icon).append(".anmt").toString()),
                    false);
            npc.getCharacter().setIcon(animation);
        } else {
            npc.getCharacter().setIcon((AnimatedSprite) null);
        }
    }

    public final void addObject(GatherMenu object) {
        // The object is placed by tile from its mapx and mapy and added to the scene; removeObject
        // undoes both steps.
        objects.put(new Integer(object.getRoleId()), object);
        object.getCharacter().setTile(object.getInt("mapx"), object.getInt("mapy"));
        MapScreen.instance.addActor(object.getCharacter());
    }

    public final void addTemplate(PlayerData template) {
        // createCreature copies from these templates, which are keyed by template id.
        templates.put(new Integer(template.getId()), template);
    }

    /**
     * Reads the map module from the stream and readies the entity tables for it. The steps run in
     * order: the scene swap in live mode, portal sprites, the minimap image, the timers, the
     * player table and finally fresh tables for objects, NPCs, monsters, templates, effects and
     * respawns.
     */
    public final void loadMap(DataInputStream stream) {
        AnimatedSprite portalAnim = (AnimatedSprite) MainMIDlet.getResource(true, "chuansong.anmt");
        AnimatedSprite portalAnim2 = (AnimatedSprite) MainMIDlet.getResource(false, "chuansong2.anmt");
        // In world-map mode MapScreen.instance is not replaced, so the portal loop below uses the
        // scene already set.
        currentMap = GameModule.createModule(stream, "map", null);
        if (active) {
            // The scene stored in the module under scne becomes the live scene; unloadMap later
            // removes that key.
            MapScreen.instance = (MapScreen) currentMap.getObject("scne");
            // the scene was read while the previous one was still set, so point the path search
            // at the new one
            PathFinder.getInstance().setGrid(MapScreen.instance);
        }
        // Each waypoint gets its own AnimatedSprite, built from one of the two animations loaded
        // above.
        for (int index = 0; index < MapScreen.instance.waypointList.size(); index++) {
            FrameDescriptor portal = (FrameDescriptor) MapScreen.instance.waypointList.elementAt(index);
            // Only portals of type cj and cj1 get a sprite; other waypoint types are left as read.
            if (portal.type.equals("cj")) {
                portal.sprite = new AnimatedSprite(portalAnim, false);
            } else if (portal.type.equals("cj1")) {
                portal.sprite = new AnimatedSprite(portalAnim2, false);
            }
        }
        // A map with no mnmp value, or an empty one, leaves the minimap field as it already is.
        if (currentMap.getString("mnmp") != null && !"".equals(currentMap.getString("mnmp"))) {
            String file = currentMap.getString("mnmp");
            int indexOf = file.indexOf(".png");
            // A ".png" name from the map data is loaded as the matching ".cpng" resource.
            minimap = MainMIDlet.getResource(false,
                    indexOf != -1 ? new StringBuffer().append(file.substring(0, indexOf)).append(".cpng").toString() : file);
        }
        markerFrame = 0;
        // Timer ids select branches in onTimer: 1 blinks the marker, 9901 reports position, 225
        // updates the HUD, 25 restarts the ticker and 0 runs respawns and idle checks.
        TaskScheduler.primary.scheduleRepeating(this, 1, 3000L, 500L);
        TaskScheduler.primary.scheduleRepeating(this, 9901, 4000L, 4000L);
        TaskScheduler.primary.scheduleRepeating(this, 225, 7000L, 100L);
        TaskScheduler.primary.scheduleRepeating(this, 25, 5000L, 20000L);
        TaskScheduler.primary.scheduleRepeating(this, 0, 2000L, 50L);
        // Players from the last map are kept only if the table is non-empty. ElementList members with no
        // known entry are passed to remove, which keys by GameCharacter and not by id.
        if (players == null) {
            players = new Hashtable<>();
        } else if (players.size() <= 0) {
            players = new Hashtable<>();
        } else {
            for (int index = 0; index < SkillScreen.instance.stateData.elements.size(); index++) {
                GameCharacter member = SkillScreen.instance.stateData.getElement(index);
                if (member.getRoleId() != SkillScreen.instance.getRoleId() && !players.containsKey(new Integer(member.getRoleId()))) {
                    players.remove(member);
                }
            }
        }
        // These tables are rebuilt empty, so the previous map's entities are dropped. The add
        // calls for the new map must come after this method.
        objects = new Hashtable<>();
        npcs = new Hashtable<>();
        monsters = new Hashtable<>();
        templates = new Hashtable<>();
        effects = new Hashtable<>();
        respawnTimers = new Hashtable<>();
    }

    /**
     * Ignored until initWorldMap has created maps. The icon is looked up in the pack by the
     * entry's mico name, so getWorldMap must already have loaded the pack.
     */
    public final void loadMapEntry(DataInputStream stream, int index) {
        if (maps != null) {
            maps[index] = GameModule.createModule(stream, "mmap", null);
            mapIcons[index] = mapArchive.getModel(maps[index].getString("mico")).getImageObject();
        }
    }

    public final void removeEffect(String key) {
        // Unknown keys are ignored, and a known effect leaves both the table and the scene.
        TiledModel effect = (TiledModel) effects.get(key);
        if (effect != null) {
            effects.remove(key);
            MapScreen.instance.removeSpriteLayer(effect);
        }
    }

    public final void addEffect(String key, TiledModel effect) {
        effects.put(key, effect);
        // The same key replaces the table entry without removing the old effect from the scene.
        MapScreen.instance.addSpriteLayer(effect);
    }

    /**
     * Drops each player whose role id is not a key of the given table, and takes that player's
     * sprite and pet sprite out of the scene.
     */
    public final void retainPlayers(Hashtable visible) {
        Enumeration enumeration = players.keys();
        while (enumeration.hasMoreElements()) {
            SkillScreen player = (SkillScreen) players.get(enumeration.nextElement());
            if (player != null && visible.get(new Integer(player.getRoleId())) == null) {
                players.remove(new Integer(player.getRoleId()));
                MapScreen.instance.removeActor(player.getCharacter());
                if (player.getPetScreen() != null) {
                    MapScreen.instance.removeActor(player.getPetScreen().getCharacter());
                }
            }
        }
    }

    /**
     * Brings the players table in line with the teams now visible and asks the server for the data
     * of unknown ids. The passes run in order: members of the own team, unknown members of visible
     * teams within the limit, scene entry for known players, removal of players not in visibleIds,
     * and last a single request packet.
     */
    public final void updatePlayers(Hashtable teams, Vector visibleIds) {
        // The player limit is read once and cached. Outside the mobile platform and carrier builds
        // it is 50.
        if (maxPlayers == -1) {
            if (!MainMIDlet.isMobilePlatform() && !MainMIDlet.isMobileCarrier()) {
                maxPlayers = 50;
            } else {
                // The mobile limit comes from player_num in the mobile.bprp bundle.
                maxPlayers = ((PropertyBundle) ResourceCache.INSTANCE.getModel("mobile.bprp")).getInt("player_num");
            }
        }
        // Ids of players whose data still has to be requested from the server
        Vector missing = new Vector<>();
        // Unknown members of the own team are always requested, without the limit check.
        for (int index = 0; index < SkillScreen.instance.stateData.elements.size(); index++) {
            if (SkillScreen.instance.stateData.getElement(index).getRoleId() != SkillScreen.instance.getRoleId() && !players.containsKey(new Integer(SkillScreen.instance.stateData.getElement(index).getRoleId()))) {
                missing.addElement(new Integer(SkillScreen.instance.stateData.getElement(index).getRoleId()));
            }
        }
        // Each queued id raises both missing and added by one, so the left side stays fixed for a
        // whole team and a team is admitted all or none. With 40 known, 2 missing, a limit of 50
        // and a team of 4, the sum is 46, so every new member is queued; with 45 known it is 51,
        // so none is.
        Enumeration teamEnumeration = teams.elements();
        while (teamEnumeration.hasMoreElements()) {
            ElementList team = (ElementList) teamEnumeration.nextElement();
            int added = 0;
            for (int index = 0; index < team.elements.size(); index++) {
                if (team.getElement(index).getRoleId() != SkillScreen.instance.getRoleId()) {
                    Integer id = new Integer(team.getElement(index).getRoleId());
                    // An id is queued only once, only when it is unknown, and only while the limit
                    // check passes.
                    if (!missing.contains(id) && !players.containsKey(id)
                            && players.size() + missing.size() + team.elements.size() - added < maxPlayers) {
                        missing.addElement(id);
                        added++;
                    }
                }
            }
        }
        // Known players are put back into the scene if their sprite is missing, and their pet is
        // attached again.
        Enumeration knownEnumeration = teams.elements();
        while (knownEnumeration.hasMoreElements()) {
            ElementList team = (ElementList) knownEnumeration.nextElement();
            for (int index = 0; index < team.elements.size(); index++) {
                GameCharacter member = team.getElement(index);
                SkillScreen player = (SkillScreen) players.get(new Integer(member.getRoleId()));
                if (player != null && !MapScreen.instance.containsActor(player.getCharacter())) {
                    MapScreen.instance.addActor(player.getCharacter());
                    attachPet(player);
                }
            }
        }
        // Players not in visibleIds are removed during key enumeration, which relies on Hashtable
        // enumeration tolerating removal.
        Enumeration idEnumeration = players.keys();
        while (idEnumeration.hasMoreElements()) {
            // visibleIds must hold Integer objects, since contains compares them with the Integer
            // keys.
            Integer id = (Integer) idEnumeration.nextElement();
            if (!visibleIds.contains(id)) {
                SkillScreen player = (SkillScreen) players.get(id);
                MapScreen.instance.removeActor(player.getCharacter());
                if (player.getPetScreen() != null) {
                    MapScreen.instance.removeActor(player.getPetScreen().getCharacter());
                }
                players.remove(id);
            }
        }
        if (missing.size() > 0) {
            // The request carries the id count and then each id as an int, with no acknowledgement
            // asked.
            Packet packet = MainMIDlet.gameTab.newPacket((byte) 3, (byte) 11);
            packet.setNeedsAck(false);
            // The count is written as a byte, so more than 127 ids would wrap.
            packet.writeByte((byte) missing.size());
            for (int index = 0; index < missing.size(); index++) {
                packet.writeInt(((Integer) missing.elementAt(index)).intValue());
            }
            packet.send();
        }
    }

    /**
     * Steps the level by one within 0 to 3 and applies it. At either bound nothing changes and
     * applyLayerLevel is not called.
     */
    public final void changeLayerLevel(boolean up) {
        if (up) {
            if (layerLevel < 3) {
                layerLevel++;
                applyLayerLevel();
            }
        } else if (layerLevel > 0) {
            layerLevel--;
            applyLayerLevel();
        }
    }

    @Override
    public final boolean onKeyEvent(byte type, int key) {
        int found = 0;
        // In live mode any key resets the idle count, even while the player cannot move.
        if (active) {
            idleTicks = 0;
            // Movement keys act only while the player can move; the menu key below does not need
            // that.
            if (SkillScreen.instance.isReady2()) {
                if (type == 10) {
                    // A paused scene gets the player's character back before movement starts.
                    if (MapScreen.instance.isPaused()) {
                        MapScreen.instance.setPlayer(SkillScreen.instance.getCharacter());
                    }
                    // Keys start walking only when no tapped path is pending. Each direction
                    // accepts both a game-action code and a raw key code.
                    if (SkillScreen.instance.getCharacter().path.size() <= 0) {
                        // Direction codes match the touch pad: 0 for up, 4 for down, 2 for left
                        // and 6 for right.
                        switch (key) {
                            case 1:
                            case 2048:
                                SkillScreen.instance.getCharacter().startMoving((byte) 0);
                                break;
                            case 2:
                            case 131072:
                                SkillScreen.instance.getCharacter().startMoving((byte) 4);
                                break;
                            case 4:
                            case 8192:
                                SkillScreen.instance.getCharacter().startMoving((byte) 2);
                                break;
                            case 8:
                            case 32768:
                                SkillScreen.instance.getCharacter().startMoving((byte) 6);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (type == 11) {
                    // On type 11 any direction key stops walking, unless a tapped path is still
                    // being followed.
                    switch (key) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 2048:
                        case 8192:
                        case 32768:
                        case 131072:
                            if (MapScreen.instance != null && SkillScreen.instance.getCharacter().path.size() == 0) {
                                SkillScreen.instance.getCharacter().stopMoving();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The player menu opens even when the player cannot move, and it is the only live key
            // that returns true; every other live key returns false.
            if (type == 10) {
                switch (key) {
                    case 16:
                    case 16384:
                        {
                            // Menu of nearby players
                            DataNode menu = new DataNode();
                            Enumeration enumeration = players.elements();
                            while (enumeration.hasMoreElements()) {
                                DataNode option = new DataNode();
                                GameCharacter player = (SkillScreen) enumeration.nextElement();
                                // Only players within 3 tiles on both axes are offered. The action
                                // string embeds id, name and grade for the "!Crmrl" command.
                                if (Math.abs(player.getCharacter().tileX - SkillScreen.instance.getCharacter().tileX) < 4
                                        && Math.abs(player.getCharacter().tileY - SkillScreen.instance.getCharacter().tileY) < 4) {
                                    option.setValue("name", player.getName());
                                    // For example, role 7 named Ann at grade 12 gives the action
                                    // !Crmrl(7,Ann,12).
                                    option.setValue("action",
                                            new StringBuffer().append("!Crmrl(").append(player.getRoleId()).append(",")
                                            .append(player.getName()).append(",").append(player.getInt("grade")).append(")").toString());
                                    menu.addWatcher("opts", option);
                                    found = 1;
                                }
                            }
                            // found is an int that is used as a flag.
                            if (found != 0) {
                                SkillScreen.instance.getCharacter().stopMoving();
                                // The player's character is unset from the scene before the menu
                                // loads.
                                MapScreen.instance.setPlayer(null);
                                MainMIDlet.loadForm("optn", menu, true);
                            } else {
                                // When no player is near, the NO_PLAYER message shows and the
                                // method still returns true.
                                MainMIDlet.showMessage(GameContext.getMessage("NO_PLAYER"));
                            }
                            return true;
                        }
                    default:
                        break;
                }
            }
        } else {
            return handleWorldMapKey(type, key);
        }
        return false;
    }

    @Override
    public final boolean onPointerEvent(byte type, int x, int y) {
        // Type 20 is the press, and 21 and 23 are the release and the cancel. A press that
        // something handles arms tapConsumed, and the following release or cancel either clears it
        // or starts a walk.
        boolean result;
        // An open popup takes all pointer input, so nothing here reacts.
        if (GameContext.getDisplay().getCurrentItem() != null) {
            result = false;
        } else {
            if (active) {
                if (!SkillScreen.instance.isReady2()) {
                    // While the player cannot move, pointer input is swallowed entirely.
                    return true;
                }
                if (MainMIDlet.isTouchScreen()) {
                    if (type == 20) {
                        if (MapScreen.instance.isPaused()) {
                            // A press on a paused scene first gives the player's character back,
                            // as a key press does.
                            MapScreen.instance.setPlayer(SkillScreen.instance.getCharacter());
                        }
                        boolean handled;
                        check: {
                            // The four pad boxes are tested in the order left, right, up, down,
                            // and the first hit wins.
                            if (MainMIDlet.getControlMode() > 2) {
                                // Pad hit boxes are derived from the icon sizes and match the
                                // positions paint uses for the arrows. Each press first clears
                                // touchFlags and then stores the single bit for its direction.
                                if (x > 0 && y > screenHeight - 20 - (redIcon.getHeight() - 10) * 2 && x < redIcon.getWidth() + 40
                                        && y < screenHeight - 20 - (redIcon.getHeight() - 10) * 2 + redIcon.getHeight()) {
                                    touchFlags = 0;
                                    touchFlags = 4;
                                    SkillScreen.instance.getCharacter().startMoving((byte) 2);
                                    handled = true;
                                    break check;
                                }
                                if (x > (greenIcon.getHeight() - 10) * 2 && y > screenHeight - 20 - (redIcon.getHeight() - 10) * 2
                                        && x < (greenIcon.getHeight() - 10) * 2 + redIcon.getWidth() + 40
                                        && y < screenHeight - 20 - (redIcon.getHeight() - 10) * 2 + redIcon.getHeight()) {
                                    touchFlags = 0;
                                    touchFlags = 2;
                                    SkillScreen.instance.getCharacter().startMoving((byte) 6);
                                    handled = true;
                                    break check;
                                }
                                if (x > redIcon.getWidth() - 10 + 10 && y > screenHeight - 40 - (redIcon.getHeight() - 10) * 3
                                        && x < redIcon.getWidth() - 10 + 10 + redIcon.getWidth() + 20
                                        && y < screenHeight - 40 - (redIcon.getHeight() - 10) * 3 + redIcon.getHeight() + 20) {
                                    touchFlags = 0;
                                    touchFlags = 16;
                                    SkillScreen.instance.getCharacter().startMoving((byte) 0);
                                    handled = true;
                                    break check;
                                }
                                if (x > redIcon.getWidth() - 10 + 10 && y > screenHeight - 20 - (redIcon.getHeight() - 10)
                                        && x < redIcon.getWidth() - 10 + 10 + redIcon.getWidth() + 20
                                        && y < screenHeight - 20 - (redIcon.getHeight() - 10) + redIcon.getHeight() + 20) {
                                    touchFlags = 0;
                                    touchFlags = 8;
                                    SkillScreen.instance.getCharacter().startMoving((byte) 4);
                                    handled = true;
                                    break check;
                                }
                            }
                            // Without a pad hit, the HUD boxes are tested first, then the two
                            // alert boxes, which act only while their alert is shown.
                            if (handleHudTap(x, y)) {
                                handled = true;
                            } else if (x > 200 && y > 8 && x < 250 && y < 38 && showRedAlert) {
                                // The red alert opens "pomo" or "poma" depending on the "port"
                                // byte of the player's info.
                                if (SkillScreen.instance.getState().getByteValue("port") == 0) {
                                    MenuController.instance.handle("pomo", new String[0]);
                                } else {
                                    MenuController.instance.handle("poma", new String[0]);
                                }
                                handled = true;
                            } else if (x > 250 && y > 8 && x < 300 && y < 38 && showEquip) {
                                ShopPanel.instance.handle("gorequ", new String[]{"reql"});
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                        // tapConsumed stays set from the press so that the matching release or
                        // cancel does not also start a walk to the tapped point.
                        if (!tapConsumed) {
                            tapConsumed = handled;
                        }
                    }
                    if (type == 21) {
                        // Releasing over any pad arrow stops walking, except in control mode 2.
                        // Releasing elsewhere keeps the current path.
                        if (MainMIDlet.getControlMode() != 2 && (x > redIcon.getWidth() - 10 + 10 && y > screenHeight - 40 - (redIcon.getHeight() - 10) * 3
                                && x < redIcon.getWidth() - 10 + 10 + redIcon.getWidth() + 20 && y < screenHeight - 40 - (redIcon.getHeight() - 10) * 3 + redIcon.getHeight() + 20 || x
                                > redIcon.getWidth() - 10 + 10 && y > screenHeight - 20 - (redIcon.getHeight() - 10) && x < redIcon.getWidth() - 10 + 10 + redIcon.getWidth() + 20
                                && y < screenHeight - 20 - (redIcon.getHeight() - 10) + redIcon.getHeight() + 20 || x > 0 && y > screenHeight - 20 - (redIcon.getHeight() - 10) * 2
                                && x < redIcon.getWidth() + 40 && y < screenHeight - 20 - (redIcon.getHeight() - 10) * 2 + redIcon.getHeight() || x > (greenIcon.getHeight() - 10) * 2
                                && y > screenHeight - 20 - (redIcon.getHeight() - 10) * 2 && x < (greenIcon.getHeight() - 10) * 2 + redIcon.getWidth() + 40
                                && y < screenHeight - 20 - (redIcon.getHeight() - 10) * 2 + redIcon.getHeight())) {
                            SkillScreen.instance.getCharacter().stopMoving();
                        }
                        // Every release clears the pad highlight, even when walking goes on.
                        touchFlags = 0;
                    }
                    // A cancel always clears the pad state and stops walking, wherever it lands.
                    if (type == 23) {
                        touchFlags = 0;
                        SkillScreen.instance.getCharacter().stopMoving();
                    }
                    if (type == 21 || type == 23) {
                        if (tapConsumed) {
                            tapConsumed = false;
                        } else {
                            // An unconsumed release or cancel starts a walk toward the point; on a
                            // cancel this follows the stopMoving call above.
                            MapScreen.instance.setPlayer(SkillScreen.instance.getCharacter());
                            idleTicks = 0;
                            // The 45 pixel top margin of the framed layout is removed so the tap
                            // maps to scene coordinates.
                            int targetY = y - (MainMIDlet.getControlMode() > 2 ? 45 : 0);
                            MapScreen.instance.scrollToward(x, targetY);
                        }
                    }
                } else {
                    // Without a touch screen only the HUD boxes are tested, and no pad or alert
                    // box applies.
                    if (type == 20) {
                        boolean tapped = handleHudTap(x, y);
                        if (!tapConsumed) {
                            tapConsumed = tapped;
                        }
                    }
                    if (type == 21 || type == 23) {
                        if (tapConsumed) {
                            tapConsumed = false;
                        } else {
                            MapScreen.instance.setPlayer(SkillScreen.instance.getCharacter());
                            idleTicks = 0;
                            // Outside the framed layout no margin is removed from the tap.
                            MapScreen.instance.scrollToward(x, y);
                        }
                    }
                }
            } else {
                switch (type) {
                    // The world map reacts only to releases.
                    case 21:
                        for (int index = 0; index < maps.length; index++) {
                            int[] pos = toScreen(maps[index]);
                            // Tapping the already selected map opens its menu. Tapping another one
                            // only selects it, so choosing a map takes two taps.
                            if (isOnScreen(pos[0], pos[1]) && x > pos[0] && x < pos[0] + mapRects[index][2] && y > pos[1]
                                    && y < pos[1] + mapRects[index][3]) {
                                if (maps[index].getId() == currentMapId) {
                                    DataNode menu = new DataNode();
                                    menu.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "mmsg"));
                                    menu.addWatcher("opts", MainMIDlet.makeNamedOption("\u53ef\u63a5\u4efb\u52a1", "mtsk"));
                                    MainMIDlet.loadForm("optn", menu, true);
                                } else {
                                    currentMapId = maps[index].getId();
                                    setTitle(maps[index].getName(), maps[index].getInt("minl"), maps[index].getInt("maxl"));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Apart from the swallowed case above, pointer events always report false.
            result = false;
        }
        return result;
    }

    public final void addMonster(GameCharacter monster) {
        GameCharacter previous = (GameCharacter) monsters.get(new Integer(monster.getRoleId()));
        // A monster with the same id replaces the old entry, and the old sprite leaves the scene
        // before the new one is added.
        monsters.put(new Integer(monster.getRoleId()), monster);
        // The tile comes from the entity's mapx and mapy, so a respawn puts the monster back at
        // its stored position.
        monster.getCharacter().setTile(monster.getInt("mapx"), monster.getInt("mapy"));
        if (previous != null) {
            MapScreen.instance.removeActorFrom(previous.getCharacter());
        }
        MapScreen.instance.addActorList(monster.getCharacter());
        // Only state of type mmnt carries the attack type and the move bound.
        if (monster.getState().isType("mmnt")) {
            String attackType = monster.getState().getStringField("attp");
            // Move bounds apply only to monsters whose attack type is "init" or "pass".
            if ("init".equals(attackType) || "pass".equals(attackType)) {
                int bounds = monster.getState().getIntValue("mvbd");
                monster.getCharacter().wanderRadius = bounds;
            }
        }
    }

    /**
     * Shows the line above the pet until timer 100 clears it; run returns true for that id after
     * setting speechText to null.
     */
    public final void say(String speechText) {
        this.speechText = speechText;
        // Cancelling first restarts the hide timer, so a new line always gets its full display
        // time.
        TaskScheduler.primary.cancelWithId(this, 100);
        TaskScheduler.primary.scheduleRepeating(this, 100, 4000L, 3000L);
    }

    /**
     * Same bounds and rules as changeLayerLevel, applied to the label level.
     */
    public final void changeOverlayLevel(boolean up) {
        if (up) {
            if (overlayLevel < 3) {
                overlayLevel++;
                applyOverlayLevel();
            }
        } else if (overlayLevel > 0) {
            overlayLevel--;
            applyOverlayLevel();
        }
    }

    /**
     * Dispatches this object's timers by id. Every id returns false except 100 and the final call
     * for id 2, which return true.
     */
    @Override
    public final boolean run(int id) {
        boolean done;
        switch (id) {
            case 0:
                {
                    // Count down monster respawns
                    Enumeration enumeration = this.respawnTimers.keys();
                    while (enumeration.hasMoreElements()) {
                        Integer key = (Integer) enumeration.nextElement();
                        Integer remaining = (Integer) this.respawnTimers.get(key);
                        // Each tick of timer 0 (every 50 ms) lowers the count by one. When it
                        // reaches zero the stored monster is re-added to the scene, and its entry
                        // stays in monsters while dead.
                        if (remaining.intValue() <= 0) {
                            // addMonster finds the old entry under the same id and removes its
                            // sprite before adding it again.
                            addMonster((MonsterCharacter) monsters.get(key));
                            // Removing and putting during key enumeration relies on Hashtable
                            // enumerations not failing on changes. A key may be skipped or seen
                            // twice in the same pass.
                            this.respawnTimers.remove(key);
                            continue;
                        }
                        // For example, a count of 3 goes to 2, 1 and 0 on the next three ticks,
                        // and the monster returns on the fourth.
                        int next = remaining.intValue() - 1;
                        this.respawnTimers.put(key, new Integer(next));
                    }
                    // After 200 idle ticks, about 10 seconds at 50 ms, the pet switches to
                    // animation state 3. Input resets idleTicks.
                    if (SkillScreen.instance.isReady2() && SkillScreen.instance.getPetScreen() != null && SkillScreen.instance.getPetScreen().getCharacter().sprite.animationIndex != 3 && ++idleTicks >= 200) {
                        idleTicks = 0;
                        SkillScreen.instance.getPetScreen().getCharacter().playAction(3);
                    }
                    done = false;
                    break;
                }
            case 1:
                // Alternates the marker size between 3 and 4; the first tick after loadMap turns 0
                // into 4.
                markerFrame = markerFrame == 3 ? 4 : 3;
                done = false;
                break;
            case 2:
                // The dialog text is formatted from alertTicks against 100.
                alertBuilder.applyAttribute(12, GameModule.formatFixed(alertTicks, 100, 4, 3));
                alertTicks++;
                // The progress counter runs from 0 to 100, so the dialog closes on the 102nd call.
                // The gather request is skipped while a map is loading.
                if (alertTicks > 100) {
                    if (!GameContext.screenLoading) {
                        // MapCanvas.instance and MenuController.gatherPoint must be set before
                        // showLoading schedules this timer.
                        SkillMenuHandler.sendSkillRequest(MenuController.gatherPoint.getRoleId(), MapCanvas.instance.currentMap.getId());
                    }
                    // The dialog is closed whether or not the request was sent.
                    alertBox.detach();
                    done = true;
                    break;
                }
                done = false;
                break;
            case 25:
                if (minimap != null && minimap.getImageObject() != null) {
                    showTitle = true;
                    // Restarts the ticker just left of the minimap at y 31 and shows it. Timer 25
                    // first fires at 5 seconds and timer 225 at 7 seconds, so the ticker is placed
                    // before it starts scrolling.
                    tickerX = screenWidth - minimap.getImageObject().getWidth();
                    tickerY = 31;
                }
                done = false;
                break;
            case 99:
                {
                    MapCanvas mainMap = MapCanvas.instance;
                    // Nothing is said when there is no pet or no list, yet the timer keeps
                    // running.
                    if (SkillScreen.instance.getPetScreen() != null && cachedItems != null) {
                        // cachedItems must hold Strings. An empty array makes the random index
                        // call fail.
                        int index = RandomUtil.nextIndex(cachedItems.length);
                        // The line goes to the live instance, whichever object this timer belongs
                        // to.
                        mainMap.say((String) cachedItems[index]);
                    }
                    done = false;
                    break;
                }
            case 100:
                speechText = null;
                done = true;
                break;
            case 101:
                // With shakeStep at 2, the offset toggles between 0 and 2 on each run.
                if (shakeOffset == 0) {
                    shakeOffset += shakeStep;
                } else {
                    shakeOffset = 0;
                }
                done = false;
                break;
            case 225:
                // The chat, system and task panels update on the same 100 millisecond timer as the
                // ticker.
                ChatView.instance.updateChat();
                ChatView.instance.updateSystem();
                ChatView.instance.updateTask();
                if (minimap != null && minimap.getImageObject() != null && currentMap != null) {
                    // For example, a 240 pixel screen with an 80 pixel minimap gives a 126 pixel
                    // band. From x 160 the ticker needs 43 steps, about 4.3 seconds, to reach -98,
                    // where -98 + 126 = 28 falls below 29 and it hides.
                    tickerWidth = screenWidth - minimap.getImageObject().getWidth() - 29 - 5;
                    // For example, tile 12, 34 on a map named Forest gives Forest(12,34).
                    titleText = new StringBuffer().append(currentMap.getName()).append("(").append(SkillScreen.instance.getCharacter().tileX).append(",").append(SkillScreen.instance.getCharacter().tileY)
                            .append(")").toString();
                    // The ticker scrolls left 6 pixels every 100 ms until its right end passes x
                    // 29. It is then hidden until timer 25 resets it about every 20 seconds.
                    if (tickerX + tickerWidth < 29) {
                        showTitle = false;
                    } else {
                        tickerX -= 6;
                    }
                }
                // The sad emote advances only while the pet's happiness is below 20, the same
                // threshold paintStatus uses to show it.
                if (SkillScreen.instance != null && SkillScreen.instance.petScreen != null && SkillScreen.instance.petScreen.getStat("happy") < 20) {
                    emoteAnim.advanceFrame();
                }
                done = false;
                break;
            case 9901:
                {
                    // Report the own position and pending path to the server
                    Packet packet = MainMIDlet.gameTab.newPacket((byte) 3, (byte) 10);
                    // The report is a background packet with no acknowledgement, and it starts
                    // with the player's cmpid.
                    packet.background = true;
                    packet.setNeedsAck(false);
                    Walker sprite = SkillScreen.instance.getCharacter();
                    // Each path node is an int pair of x and y, and each value is sent as a short.
                    Vector nodes = sprite.getPathNodes();
                    packet.writeInt(SkillScreen.instance.getState().getInt("cmpid"));
                    if (SkillScreen.instance.isReady2()) {
                        // The count includes the current position written after the nodes, so n
                        // pending nodes send n+1 points. A byte count limits this to 127 points
                        // before the value turns negative.
                        packet.writeByte((byte) (nodes.size() + 1));
                        for (int index = 0; index < nodes.size(); index++) {
                            int[] node = (int[]) nodes.elementAt(index);
                            packet.writeShort((short) node[0]);
                            packet.writeShort((short) node[1]);
                        }
                        // The current pixel position follows the path nodes as the final point.
                        packet.writeShort((short) sprite.posX);
                        packet.writeShort((short) sprite.posY);
                    } else {
                        // A count of 0 means no path points follow, and the tile position is still
                        // sent.
                        packet.writeByte((byte) 0);
                    }
                    // The tile position closes every report, with or without path points.
                    packet.writeShort((short) sprite.tileX);
                    packet.writeShort((short) sprite.tileY);
                    packet.send();
                    // Pending nodes are cleared once sent, so each report carries only the nodes
                    // added since the previous one.
                    sprite.clearPathNodes();
                    done = false;
                    break;
                }
            default:
                done = false;
                break;
        }
        return done;
    }

    /**
     * Prepares the world map for count entries. It allocates maps and the header strip once, loads
     * the cursor, frame and closed icons, recreates mapIcons and starts timer 101.
     */
    public final void initWorldMap(int count) {
        if (maps == null) {
            // maps is sized only on the first call. Later calls keep the old array, even when
            // count differs, but mapIcons is re-created with the new count.
            headerStrip = FixedGrid.filled(30, ChatView.font.getHeight(), -1890687507);
            // camera must be assigned before this call. The map extent in pixels centres world
            // coordinates in toScreen and selectMap.
            mapPixelWidth = camera.mapWidth << 4;
            mapPixelHeight = camera.mapHeight << 4;
            maps = new GameModule[count];
        }
        // These three images load on every call, even when maps was already sized.
        cursorIcon = MainMIDlet.getResource(false, "ui_sel.cpng").getImageObject();
        iconFrame = MainMIDlet.getResource(false, "ui_gqbd.cpng").getImageObject();
        closedIcon = MainMIDlet.getResource(false, "mic_24.cpng").getImageObject();
        mapIcons = new Image[count];
        // Timer 101 starts at once and toggles shakeOffset every 200 milliseconds.
        TaskScheduler.primary.scheduleRepeating(this, 101, 0L, 200L);
    }

    /**
     * Empties the table but keeps the object, so the next loadMap finds it empty and builds a new
     * one.
     */
    public final void clearPlayers() {
        if (players != null) {
            Enumeration enumeration = players.keys();
            while (enumeration.hasMoreElements()) {
                players.remove(enumeration.nextElement());
            }
        }
    }

    public final void initPaths(int count) {
        if (pathPairs == null) {
            // The path table is allocated once. Later calls with another count keep the old size,
            // so setPath indexes must stay below the first count.
            int[] dimensions = {count, 2};
            // Equivalent to new int[count][2].
            pathPairs = (int[][]) Array.newInstance(int.class, dimensions);
        }
    }

    public final void clearNpcOptions() {
        if (npcs != null) {
            Enumeration enumeration = npcs.elements();
            while (enumeration.hasMoreElements()) {
                ((GameCharacter) enumeration.nextElement()).removeAttribute("opts");
            }
        }
    }

    /**
     * Sets compareId, resets the camera to 0,0 and, when the id is known, moves the cursor and the
     * title to that map; draw then clamps the camera to the selected rect. An unknown id still
     * becomes compareId but leaves the cursor where it was.
     */
    public final void selectMap(int id) {
        compareId = id;
        camera.cameraX = 0;
        camera.cameraY = 0;
        GameModule map = findMap(id);
        if (map != null) {
            currentMapId = map.getId();
            setTitle(map.getName(), map.getInt("minl"), map.getInt("maxl"));
        }
        // mapRects is rebuilt on every selection, and maps must already be filled or the loop
        // throws.
        int[] dimensions = {maps.length, 4};
        mapRects = (int[][]) Array.newInstance(int.class, dimensions);
        for (int index = 0; index < mapRects.length; index++) {
            // For example, mapx -100 on a 640 pixel wide map gives a rect at x 220; toScreen
            // subtracts the camera from the same sum.
            mapRects[index][0] = maps[index].getInt("mapx") + (mapPixelWidth >> 1);
            mapRects[index][1] = maps[index].getInt("mapy") + (mapPixelHeight >> 1);
            // Every map icon is treated as a 25 by 25 hit and cursor box.
            mapRects[index][2] = 25;
            mapRects[index][3] = 25;
        }
    }

    /**
     * Opens a progress dialog whose text timer 2 updates from alertTicks until the gather request
     * is sent and the dialog is closed.
     */
    public final void showLoading() {
        alertBuilder = new Slider((byte) 0);
        alertBuilder.setStyleClass("make");
        // alertBuilder and alertBox are the content and the dialog that timer 2 later updates and
        // closes.
        alertBox = GameContext.showDialog("alertdefault", -1, alertBuilder, null, null, null, null, false);
        // Timer 2 is started with schedule rather than scheduleRepeating, and run returns false
        // for it until the count passes 100.
        TaskScheduler.primary.schedule(this, 2);
        alertTicks = 0;
    }

    /**
     * Unknown ids are ignored, and a known NPC leaves both the scene and the table.
     */
    public final void removeNpc(int id) {
        GameCharacter npc = getNpc(id);
        if (npc != null) {
            MapScreen.instance.removeActor(npc.getCharacter());
            npcs.remove(new Integer(npc.getRoleId()));
        }
    }

    /**
     * Needs the table from loadMap, since unloadMap sets npcs to null.
     */
    public final GameCharacter getNpc(int id) {
        return (GameCharacter) npcs.get(new Integer(id));
    }

    public final GameModule[] getMaps() {
        return maps;
    }

    public final GatherMenu getObject(int id) {
        return (GatherMenu) objects.get(new Integer(id));
    }

    public final GameModule getCurrentMap() {
        return currentMap;
    }

    public final void removeObject(int id) {
        // The object must exist, or getObject returns null and this line throws.
        MapScreen.instance.removeActor(getObject(id).getCharacter());
        objects.remove(new Integer(id));
    }

    public final int[][] getPaths() {
        return pathPairs;
    }

    public final int getSelectedMapId() {
        return currentMapId;
    }

    /**
     * Unlike killMonster, this also deletes the table entry, so the monster's dot leaves the
     * minimap too.
     */
    public final void removeMonster(int id) {
        GameCharacter monster = (GameCharacter) monsters.get(new Integer(id));
        if (monster != null) {
            monsters.remove(new Integer(id));
            MapScreen.instance.removeActorFrom(monster.getCharacter());
        }
    }

    /**
     * Each level hides one more group: 1 hides other players, 2 also monsters and 3 also NPCs.
     * Objects and the own character are never touched here.
     */
    public final void applyLayerLevel() {
        switch (layerLevel) {
            case 0:
                setVisible(players, true);
                setVisible(monsters, true);
                setVisible(npcs, true);
                break;
            case 1:
                setVisible(players, false);
                setVisible(monsters, true);
                setVisible(npcs, true);
                break;
            case 2:
                setVisible(players, false);
                setVisible(monsters, false);
                setVisible(npcs, true);
                break;
            case 3:
                setVisible(players, false);
                setVisible(monsters, false);
                setVisible(npcs, false);
                break;
            default:
                break;
        }
    }

    // Hides a killed monster and starts its respawn countdown.
    public final void killMonster(int id) {
        GameCharacter monster = (MonsterCharacter) monsters.get(new Integer(id));
        if (monster != null) {
            // The respawn time in "rftm" is converted to timer ticks. For example, 5000 at a 50
            // interval gives 100 ticks, and a remainder is dropped.
            int ticks = monster.getInt("rftm") / TaskScheduler.getTickMillis();
            respawnTimers.put(new Integer(monster.getRoleId()), new Integer(ticks));
            // The entry stays in monsters, so timer 0 can find it and re-add it when the count
            // runs out.
            MapScreen.instance.removeActorFrom(monster.getCharacter());
        }
    }

    /**
     * Unknown ids are ignored, and the pet sprite leaves the scene together with its owner.
     */
    public final void removePlayer(int id) {
        SkillScreen player = getPlayer(id);
        if (player != null) {
            players.remove(new Integer(id));
            MapScreen.instance.removeActor(player.getCharacter());
            if (player.getPetScreen() != null) {
                MapScreen.instance.removeActor(player.getPetScreen().getCharacter());
            }
        }
    }

    public final SkillScreen getPlayer(int id) {
        return (SkillScreen) players.get(new Integer(id));
    }

    /**
     * Wraps from 3 back to 0 and applies the new level.
     */
    public final void cycleLayerLevel() {
        if (layerLevel == 3) {
            layerLevel = 0;
            applyLayerLevel();
        } else {
            layerLevel++;
            applyLayerLevel();
        }
    }

    /**
     * Ids of 0 or below give null; others build a MonsterCharacter from a new PlayerData filled
     * from the stored template.
     */
    public final GameCharacter createCreature(int id) {
        MonsterCharacter creature;
        if (id <= 0) {
            creature = null;
        } else {
            PlayerData template = new PlayerData();
            // Ids with no stored template pass null to copyFrom.
            template.copyFrom((PlayerData) templates.get(new Integer(id)));
            creature = new MonsterCharacter(template);
        }
        return creature;
    }

    /**
     * Level 0 shows every label, 1 hides the labels of the own character and other players, 2 also
     * monster names, and 3 also NPC and object names. The own pet's title is never changed here,
     * only its name.
     */
    public final void applyOverlayLevel() {
        switch (overlayLevel) {
            case 0:
                setLabelsVisible(npcs, true);
                setLabelsVisible(objects, true);
                setLabelsVisible(monsters, true);
                setLabelsVisible(players, true);
                SkillScreen.instance.getCharacter().setNameVisible(true);
                SkillScreen.instance.getCharacter().setTitleVisible(true);
                if (SkillScreen.instance.getPetScreen() != null) {
                    SkillScreen.instance.getPetScreen().getCharacter().setNameVisible(true);
                }
                break;
            case 1:
                SkillScreen.instance.getCharacter().setNameVisible(false);
                SkillScreen.instance.getCharacter().setTitleVisible(false);
                if (SkillScreen.instance.getPetScreen() != null) {
                    SkillScreen.instance.getPetScreen().getCharacter().setNameVisible(false);
                }
                setLabelsVisible(npcs, true);
                setLabelsVisible(objects, true);
                setLabelsVisible(monsters, true);
                setLabelsVisible(players, false);
                break;
            case 2:
                SkillScreen.instance.getCharacter().setNameVisible(false);
                SkillScreen.instance.getCharacter().setTitleVisible(false);
                if (SkillScreen.instance.getPetScreen() != null) {
                    SkillScreen.instance.getPetScreen().getCharacter().setNameVisible(false);
                }
                setLabelsVisible(players, false);
                setLabelsVisible(monsters, false);
                setLabelsVisible(npcs, true);
                setLabelsVisible(objects, true);
                break;
            case 3:
                SkillScreen.instance.getCharacter().setNameVisible(false);
                SkillScreen.instance.getCharacter().setTitleVisible(false);
                if (SkillScreen.instance.getPetScreen() != null) {
                    SkillScreen.instance.getPetScreen().getCharacter().setNameVisible(false);
                }
                setLabelsVisible(players, false);
                setLabelsVisible(monsters, false);
                setLabelsVisible(npcs, false);
                setLabelsVisible(objects, false);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps from 3 back to 0 in the same way as cycleLayerLevel.
     */
    public final void cycleOverlayLevel() {
        if (overlayLevel == 3) {
            overlayLevel = 0;
            applyOverlayLevel();
        } else {
            overlayLevel++;
            applyOverlayLevel();
        }
    }

    /**
     * Restarts timer 99, first after 30 minutes and then every 100 minutes. Without a pet nothing
     * is scheduled, and any timer already running keeps going.
     */
    public final void startPetChatter() {
        if (SkillScreen.instance.getPetScreen() != null) {
            TaskScheduler.primary.cancelWithId(this, 99);
            TaskScheduler.primary.scheduleRepeating(this, 99, 1800000L, 6000000L);
        }
    }

    /**
     * Disposes the scene, clears the map data, world-map data and entity tables, then cancels
     * every timer of this object. The players table is kept, so loadMap can reuse it.
     */
    public final void unloadMap() {
        if (MapScreen.instance != null) {
            MapScreen.instance.dispose();
        }
        // currentMap must be non-null here, or unloading throws after the scene has been disposed.
        currentMap.values2.remove("scne");
        currentMap = null;
        maps = null;
        camera = null;
        minimap = null;
        objects = null;
        npcs = null;
        monsters = null;
        templates = null;
        effects = null;
        respawnTimers = null;
        TaskScheduler.primary.cancel(this);
    }

    /**
     * Drops the pack and icons and cancels this object's timers, while maps, mapRects and
     * pathPairs stay set.
     */
    public final void unloadWorldMap() {
        mapArchive = null;
        mapIcons = null;
        cursorIcon = null;
        iconFrame = null;
        closedIcon = null;
        TaskScheduler.primary.cancel(this);
    }
}
