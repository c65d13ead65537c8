/*
 * Handles the skill screens of the game client. It turns UI action codes into outgoing packets,
 * and it turns incoming packets into updates of SkillScreen's data and of the loaded pages. The
 * action handler first checks for the "goskil" code and then branches on the current screen's name
 * ("skli", "talt", "live", "flst", "risk"); each branch reads the focused component's context and
 * then shows a message, opens an option form or sends a packet through the shared PacketChannel.
 * Crafting links the methods in a set order: "innm" stores the target count on makeItem,
 * startLoadTimer schedules timer 513, run advances the bar, and onRemoved counts one finished
 * item, sends the make packet and restarts the timer. Shortcut bindings live in the static
 * shortcutMap, and the whole set of four keys is pushed to the server after each change.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Hashtable;

/**
 * The class plays three callback roles: timer task (activate, run, onRemoved), action handler
 * (handle with an action code and arguments) and packet handler (accepts and handle with a
 * Packet). Its instance fields carry state from one action call to a later one. For example,
 * selectedStone is set by "cnmo" and later read by "insr", "enter", "subs" and "mess", so those
 * codes expect a "cnmo" first.
 */
public final class SkillMenuHandler implements WorkerTask, FrameHandler, PacketHandler {
    /**
     * Read once when the class is initialised, so a later reassignment of MainMIDlet.gameTab is
     * not seen here. Every outgoing packet in this class is created with newPacket(group, code),
     * written in a fixed field order and sent in one chain.
     */
    private static PacketChannel packetFactory = MainMIDlet.gameTab;
    /**
     * The single shared instance. The static helpers in this class need no instance, but the
     * instance state (selected stone, skill, craft item, paging) belongs to this object.
     */
    public static SkillMenuHandler INSTANCE = new SkillMenuHandler();
    /**
     * Keys are Integer key numbers from SHORTCUT_KEYS and values are strings of the form "s_" plus
     * a skill id. This class only adds or overwrites entries, and a later binding to the same key
     * replaces the earlier one.
     */
    public static Hashtable shortcutMap = new Hashtable();
    // 可设置快捷技能的数字键
    public static final int[] SHORTCUT_KEYS = new int[]{1, 3, 7, 9};
    /**
     * Assigned only by packet 1541 when the "talt" page is loaded. The "onpg0" to "onpg2" and
     * "nextp" actions dereference it, so they rely on that packet having arrived first.
     */
    private RootScreen liveScreen; // 天赋技能页面
    /**
     * Set by the "shift", "mosa", "lean" and "tran" actions from SkillScreen's selected talent
     * item. "cnmo" reads its done flag to choose between "insr" and "subs", and "leand" and
     * "trand" send it and then reset it to null.
     */
    private GameModule selectedSkill;
    /**
     * Holds the stone chosen through "cnmo". It is never cleared here, so later stone actions
     * reuse the last choice.
     */
    private ItemSlot selectedStone;
    /**
     * Progress value of the crafting bar. startLoadTimer resets it to 10 and run adds 3 per tick
     * until it passes 100, so one item takes 31 ticks (10 + 3 × 31 = 103).
     */
    private int timerCount = 10;
    /**
     * The recipe node focused by the "flst" menu action. During crafting it also carries "mkmn"
     * (target count, stored as a string), "mkcu" (current item number), "mess" (progress text) and
     * "load" (bar value).
     */
    private DataNode makeItem = null;
    /**
     * Set from args[0] by "fmlst". The sort actions treat a null value as "no list requested yet"
     * and send nothing.
     */
    private String fname = null; // 过滤方式
    /**
     * Reset to "mrpx" by "fmlst". Each sort action then stores its own action code here.
     */
    private String action_pm = null; // 排序方式
    /**
     * Start offset sent with each recipe list request. pageOffset computes it, and "fmlst" resets
     * it to 0.
     */
    private short fpage = 0; // 列表的开始位置
    /**
     * Picks which level-sort option the menu offers. "djpx" sets it to false so the next menu
     * shows "djdx", and "djdx" sets it back to true.
     */
    private boolean inc = true; // 排序的方式
    /**
     * Index of the talent page shown. It is used to build component names such as "tskill1" and is
     * passed to SkillScreen.setMode.
     */
    private int currentStoneSlot = 0;
    // 技能职业描述
    private String[] stoneDescriptions = new String[]{ //
            "武士职业分为两大类别→<span style=\"color:#FFCC00\">狂暴系</span>和<span style=\"color:#FFCC00\">防御系</span>,具体介绍请点中键查看详细信息", //
            "游侠职业分为两大类别→<span style=\"color:#FFCC00\">射击系</span>和<span style=\"color:#FFCC00\">刺杀系</span>,具体介绍请点中键查看详细信息", //
            "祭祀职业分为两大类别→<span style=\"color:#FFCC00\">魔法系</span>和<span style=\"color:#FFCC00\">治愈系</span>,具体介绍请点中键查看详细信息"}; //

    /**
     * Sends group 6 code 13 with the two ints written in the order given.
     */
    public static void sendSkillRequest(int first, int second) {
        packetFactory.newPacket((byte) 6, (byte) 13).writeInt(first).writeInt(second).send();
    }

    /**
     * Finds the position of the key number in SHORTCUT_KEYS (key 7 gives position 2), then walks
     * the "pkeys" list and sets "pico" on the node at that position. A key not in the array ends
     * the search at position 4, past the four shortcut entries.
     */
    private static void showShortcutIcon(int index, GameItem item) {
        int keyIndex;
        // Empty-bodied search loop: it stops either at the matching index or at the array length.
        for (keyIndex = 0; keyIndex < SHORTCUT_KEYS.length && SHORTCUT_KEYS[keyIndex] != index; keyIndex++) {
        }
        LinkedNodeList iconList = SkillScreen.instance.getAttribute("pkeys");
        ListNode item1 = iconList.getHead();
        int count = 0;
        // Counts nodes while walking so that only the node whose position equals keyIndex gets the
        // icon name (the item's "icon" field plus ".cpng").
        while (item1 != null) {
            if (count == keyIndex) {
                ((DataNode) item1).setValue("pico", item.getStringField("icon") + ".cpng");
            }
            item1 = item1.getNext();
            count++;
        }
    }

    /**
     * 发送选中的生活技能的配方列表请求
     *
     * @param item
     */
    private void sendSkillSelect(GameItem item) {
        // Writes the skill id, filter, sort code and start offset in that order. Callers must set
        // fname, action_pm and fpage before calling, because the current field values are what get
        // sent.
        packetFactory.newPacket((byte) 6, (byte) 7).writeInt(item.getId()) // 技能id
                .writeString(fname) // 过滤方式
                .writeString(action_pm) // 排序方式
                .writeShort(fpage) // 开始的位置
                .send();
    }

    /**
     * 发送装备石板
     *
     * @param selectedItem
     */
    private static void sendStoneSelect(ItemSlot selectedItem) {
        // Group 6 code 4 carries a leading 0 byte, then the stone's "index" as a short, then its
        // level, then SkillScreen.selectedIndex narrowed to a byte as the target slot.
        packetFactory.newPacket((byte) 6, (byte) 4)
                .writeByte((byte) 0)
                .writeShort(selectedItem.getShortValue("index")) // 石板的位置
                .writeInt(selectedItem.getItemLevel()) // 石板的等级
                .writeByte((byte) (SkillScreen.instance.selectedIndex)) // 目标栏位
                .send();
    }

    public static void setSkillNameText(String skill_name) {
        // Writes "skng" into the current screen's context, not into SkillScreen, so the value goes
        // to whichever page is on top.
        GameContext.getCurrentScreen().getContext().setValue("skng", skill_name);
    }

    /**
     * Turns a 1-based page number into the index of the first row on that page: (target - 1) ×
     * size. Any target of 1 or less, including 0 and negative values, gives 0. For example, target
     * 3 with size 16 gives 32, and target 1 gives 0. The result is narrowed to a short.
     */
    private static short pageOffset(int target, int size) {
        int page = 0;
        if (target - 1 > 0) {
            page = target - 1;
        }
        short fpage = 0;
        if (page != 0) {
            fpage = (short) (page * size);
        }
        return fpage;
    }

    public static void sendShortcutKeys() {
        // Group 2 code 19 carries the key count, then one pair per key (key number, bound target
        // string), then a trailing false.
        Packet packet = packetFactory.newPacket((byte) 2, (byte) 19);
        packet.writeInt(SHORTCUT_KEYS.length);
        for (int i = 0; i < SHORTCUT_KEYS.length; i++) {
            packet.writeInt(SHORTCUT_KEYS[i]);
            Object target = shortcutMap.get(new Integer(SHORTCUT_KEYS[i]));
            // A missing entry and an empty-string entry are both sent as "", so every key number
            // has a string after it.
            if (target != null && !"".equals(target)) {
                packet.writeString((String) target);
            } else {
                packet.writeString("");
            }
        }
        packet.writeBoolean(false).send();
    }

    private static void sendSkillLearn(GameModule skill) {
        // Group 6 code 3 carries the skill id and a fixed short value of 1.
        packetFactory.newPacket((byte) 6, (byte) 3).writeInt(skill.getId()).writeShort((short) 1).send();
    }

    public static void setSkillNote(String text) {
        // Unlike setSkillNameText, this writes "sknt" on SkillScreen itself.
        SkillScreen.instance.setValue("sknt", text);
    }

    private String buildMakeInfo(String count) {
        // Builds two HTML lines for the progress form: the "name" of makeItem, and the count text
        // such as "2/5".
        StringBuffer buffer = new StringBuffer();
        buffer.append("制作物品").append(":").append(makeItem.getValue("name")).append("<br/>");
        buffer.append("制作数量").append(":").append(count).append("<br/>");
        return buffer.toString();
    }

    // 启动读条
    private void startLoadTimer() {
        // The reset happens on every start, so each item's bar begins again at 10 rather than
        // continuing from the previous item.
        this.timerCount = 10;
        // The bar value is stored as a dot followed by the count, for example ".10" at the start.
        makeItem.setValue("load", "." + timerCount);
        // The "mlod" form uses makeItem as its context, which is why "load" is seeded on makeItem
        // before the form opens.
        MainMIDlet.loadForm("mlod", makeItem, true);
        // Timer 513 drives the progress bar: run advances timerCount by 3 per tick
        // and onRemoved handles completion of one item.
        TaskScheduler.primary.scheduleRepeating(this, 513, 1000L, 50L);
    }

    // 把当前选中的技能设置到快捷键
    private static boolean assignShortcut(int key) {
        // Reads the focused component from the "slist" CardPanel in net mode 1, and from the
        // screen's own focus owner otherwise. It returns false and shows a message when nothing is
        // focused, when the item is done, or when its type is "bdjn"; otherwise it binds the key
        // and returns true.
        Component node = null;
        if (MainMIDlet.isNetMode1()) {
            CardPanel proot = (CardPanel) GameContext.getCurrentScreen().findByName("slist");
            node = proot.getFocusOwner().getFocus();
        } else {
            node = GameContext.getCurrentScreen().getFocusOwner().getFocus();
        }
        boolean assigned;
        if (node == null) {
            MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_1"));
            assigned = false;
        } else {
            GameItem item = (GameItem) node.getContext();
            if (item.done) {
                MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_1"));
                assigned = false;
            } else if ("bdjn".equals(item.getStringField("type"))) {
                MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_2"));
                assigned = false;
            } else {
                // For example, binding key 3 to the skill with id 1203 stores "s_1203" under
                // Integer 3. Nothing stops the same skill from being bound to several keys.
                shortcutMap.put(new Integer(key), "s_" + item.getId());
                // The whole key set is sent again, not just the changed key.
                sendShortcutKeys();
                if (MainMIDlet.isNetMode1()) {
                    // Net mode 1 shows the binding as an icon on the key bar. Other modes show a
                    // formatted message with the key number and the skill name.
                    showShortcutIcon(key, item);
                } else {
                    MainMIDlet.showMessage(GameContext.formatString("SHORTKEY_SET_3", new String[]{key + "", item.getName()}));
                }
                assigned = true;
            }
        }
        return assigned;
    }

    @Override
    public final void activate() {
    }

    @Override
    public final void onRemoved(int timerId) {
        // 读条计数
        switch (timerId) {
            // Both counters are parsed from their string form because "innm" stores "mkmn" with
            // setValue and a string. A target of 0 means "stop" has ended crafting, so the method
            // returns without sending anything.
            case 513:
                int num = Integer.parseInt(makeItem.getValue("mkcu").toString());
                int imks = Integer.parseInt(makeItem.getValue("mkmn").toString());
                if (imks == 0) { // 已经制作完毕
                    return;
                }
                // While items remain, the next item number is recorded and a new timer round
                // starts; the make packet below is still sent for the item that just finished. For
                // a target of 3, the rounds go mkcu 1→2 (restart, send), 2→3 (restart, send), then
                // 3 (send only), which gives three sends.
                if (num < imks) {
                    num++;
                    makeItem.setInt("mkcu", num);
                    makeItem.setValue("mess", buildMakeInfo(num + "/" + imks));
                    startLoadTimer();
                }
                // 发送制作
                packetFactory.newPacket((byte) 6, (byte) 9).writeInt(Integer.parseInt(makeItem.getValue("id").toString())).send();
                return;
            default:
                return;
        }
    }

    /**
     * Fills "z1" on the current screen's context. Only items whose "wheta" field is "xttf" and
     * whose id is 10095, 10096 or 10097 get text, taken from stoneDescriptions at index 0, 1 or 2;
     * any other item, or null, clears the field.
     */
    public final void refreshDescription(GameModule item) {
        DataNode n = GameContext.getCurrentScreen().getContext();
        if (item == null) {
            n.setValue("z1", "");
            return;
        }
        if ("xttf".equals(item.getStringField("wheta"))) {
            if (item.getId() == 10095) {
                n.setValue("z1", stoneDescriptions[0]);
            } else if (item.getId() == 10096) {
                n.setValue("z1", stoneDescriptions[1]);
            } else if (item.getId() == 10097) {
                n.setValue("z1", stoneDescriptions[2]);
            } else {
                n.setValue("z1", "");
            }
        } else {
            n.setValue("z1", "");
        }
    }

    @Override
    public final boolean run(int timerId) {
        switch (timerId) {
            case 513:
                // The component is looked up on every tick because the load form may no longer be
                // on top; in that case only the counter moves.
                Component loading = GameContext.getCurrentScreen().findByName("load");
                timerCount += 3;
                if (loading != null) {
                    loading.getContext().setValue("load", "." + timerCount);
                }
                // Once the count passes 100 the load form is left for the home page; returning
                // true ends this timer round so onRemoved runs for the finished item.
                if (timerCount > 100) {
                    MainMIDlet.showHomePage();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * 按键事件处理
     *
     * @param actionCode 命令
     * @param args       参数
     */
    @Override
    public final boolean handle(Object actionCode, Object[] args) {
        // 全局按键响应与界面响应
        if ("goskil".equals(actionCode)) {
            // "goskil" is handled whatever screen is current. args[0] picks the target page, and
            // the character's movement is stopped before switching.
            SkillScreen.instance.getCharacter().stopMoving();
            String mark = (String) args[0]; // 技能系
            if ("talt".equals(mark)) {
                SkillScreen.instance.getCharacter().stopMoving();
                MapCanvas.getCamera().setPlayer(null);
                // Group 6 code 5 has no body. In this class the "talt" page is built only when
                // packet 1541 arrives, not here.
                packetFactory.newPacket((byte) 6, (byte) 5).send();
                return false;
            } else if ("skli".equals(mark)) {
                if (MainMIDlet.isNetMode1()) {
                    SkillScreen.instance.refreshKeyButtons();
                }
                // The cached "skli" page gets SkillScreen.instance as its context. The tutorial
                // guide is then given the same action.
                MainMIDlet.loadCachedPage("skli", SkillScreen.instance).show();
                TutorialGuide.instance.handle(actionCode, args);
                return false;
            } else if ("live".equals(mark)) {
                RootScreen rs = MainMIDlet.loadCachedPage("live", SkillScreen.instance);
                rs.show();
                // The option dialog is created from the "live" option list only the first time and
                // is then reused. "oact" later shows that same dialog as a popup.
                if (rs.getSelectedItem() == null) {
                    rs.setSelectedItem((Dialog) MainMIDlet.loadPage("optn.bxml", MainMIDlet.buildOptionList("live")));
                }
                return false;
            }
            return false;
        } else {
            // All other codes are routed by the current screen's name. Handled branches return
            // false, and codes that no branch matches return true.
            String act = GameContext.getCurrentScreen().getName();
            if ("skli".equals(act)) {
                // args[0] holds the key number as text, and it is parsed to an int before binding.
                if (MainMIDlet.isNetMode1() && "pkset".equals(actionCode)) {
                    // （手机版）快捷键设置
                    assignShortcut(Integer.parseInt(args[0].toString()));
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("sknam".equals(actionCode)) {
                    // Copies the focused skill's name, extra text and "amt" field into SkillScreen
                    // and refreshes the three matching fields. With no focus, all three are set to
                    // empty strings so old text does not linger.
                    Component node = null;
                    if (MainMIDlet.isNetMode1()) {
                        CardPanel proot = (CardPanel) GameContext.getCurrentScreen().findByName("slist");
                        node = proot.getFocusOwner().getFocus();
                    } else {
                        node = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                    }
                    if (node == null) { // 如果没有焦点
                        SkillScreen.instance.skillMessage = "";
                        SkillScreen.instance.emptyText = "";
                        SkillScreen.instance.skillName = "";
                    } else {
                        GameItem item = (GameItem) node.getContext();
                        String empty = item.getStringField("amt");
                        SkillScreen.instance.skillName = item.getName();
                        SkillScreen.instance.skillMessage = item.getExtra();
                        SkillScreen.instance.emptyText = empty;
                    }
                    SkillScreen.instance.refreshField("skna");
                    SkillScreen.instance.refreshField("skmes");
                    SkillScreen.instance.refreshField("samt");
                    return false;
                } else if ("mes".equals(actionCode)) {
                    // Shows the focused skill's tag text, but only for items that are not done.
                    GameItem item = (GameItem) GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                    if (item != null && !item.done) {
                        MainMIDlet.showMessage(item.getTag());
                    }
                    return false;
                } else if ("use".equals(actionCode)) {
                    GameModule cursor = (GameItem) GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                    if (cursor != null && !cursor.done) {
                        // Group 6 code 1 carries the id of the skill to use.
                        packetFactory.newPacket((byte) 6, (byte) 1).writeInt(cursor.getId()).send();
                    }
                    return false;
                } else if ("set1".equals(actionCode)) {
                    // "set1", "set3", "set7" and "set9" bind fixed key numbers. Each one then
                    // passes the action on to the tutorial guide.
                    assignShortcut(1);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("set3".equals(actionCode)) {
                    assignShortcut(3);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("set7".equals(actionCode)) {
                    assignShortcut(7);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("set9".equals(actionCode)) {
                    assignShortcut(9);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("kset".equals(actionCode)) {
                    // 按键映射设置，在选择按键之后执行
                    CardPanel panel = (CardPanel) GameContext.getCurrentScreen().findByName("slist");
                    Component node = panel.getFocusOwner().getFocus();
                    GameItem item = (GameItem) node.getContext();
                    if (item.done) { // 不可以放到快捷栏
                        MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_1"));
                        return false;
                    }
                    if ("bdjn".equals(item.getStringField("type"))) {
                        MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_2"));
                        return false;
                    }
                    int index = Integer.parseInt(args[0].toString());
                    shortcutMap.put(new Integer(index), "s_" + item.getId());
                    sendShortcutKeys(); // 设置快捷键
                    // 按键设置后的显示
                    if (MainMIDlet.isNetMode1()) {
                        showShortcutIcon(index, item);
                    } else {
                        MainMIDlet.showMessage(GameContext.formatString("SHORTKEY_SET_3", new String[]{index + "", item.getName()}));
                    }
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("keys".equals(actionCode)) { // 按键设置
                    // Builds one option per shortcut key (four in all). The label is the bound
                    // skill's or item's name, or a placeholder text when the key is unbound or
                    // when BattleController.resolveEntry returns null. Each option's action is
                    // "kset(" plus the key number plus ")".
                    DataNode context = new DataNode();
                    for (int i = 0; i < SHORTCUT_KEYS.length; i++) {
                        String targetId = (String) shortcutMap.get(new Integer(SHORTCUT_KEYS[i]));
                        if (targetId != null && !"".equals(targetId)) {
                            GameModule entry = BattleController.resolveEntry(SHORTCUT_KEYS[i]);
                            if (entry == null) {
                                context.addWatcher("opts", MainMIDlet.makeNamedOption("请点菜单项", "kset(" + SHORTCUT_KEYS[i] + ")"));
                            } else {
                                // An entry of type "skil" is used as the skill itself; any other
                                // entry is treated as an ItemSlot, and the item it holds supplies
                                // the name.
                                GameItem item1 = (entry.isType("skil") ? (GameItem) entry : (GameItem) ((ItemSlot) entry).getItem());
                                context.addWatcher("opts", MainMIDlet.makeNamedOption(item1.getStringField("name"), "kset(" + SHORTCUT_KEYS[i] + ")"));
                            }
                        } else {
                            context.addWatcher("opts", MainMIDlet.makeNamedOption("请点菜单项", "kset(" + SHORTCUT_KEYS[i] + ")"));
                        }
                    }
                    MainMIDlet.loadForm("optn", context, true);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                } else if ("menu".equals(actionCode)) {
                    // The menu always offers details ("mes") and shortcut setup ("keys"). "use" is
                    // added only when the focused skill's type is "zl".
                    Component selected = null;
                    if (MainMIDlet.isNetMode1()) {
                        CardPanel proot = (CardPanel) GameContext.getCurrentScreen().findByName("slist");
                        selected = proot.getFocusOwner().getFocus();
                    } else {
                        selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                    }
                    GameModule item = (GameItem) selected.getContext();
                    DataNode context = new DataNode();
                    context.addWatcher("opts", MainMIDlet.makeNamedOption("详细信息", "mes"));
                    if ("zl".equals(item.getStringField("type"))) {
                        context.addWatcher("opts", MainMIDlet.makeNamedOption("使用技能", "use"));
                    }
                    context.addWatcher("opts", MainMIDlet.makeNamedOption("设置快捷键", "keys"));
                    MainMIDlet.loadForm("optn", context, true);
                    TutorialGuide.instance.handle(actionCode, args);
                    return false;
                }
                return true;
            } else if ("talt".equals(act)) {
                // ////////////////////////
                // 天赋页面
                // ////////////////////////
                if ("onpg0".equals(actionCode)) {
                    // Switches to page 0. It gives the matching "tskill" shape node SkillScreen as
                    // its shape and sets the same mode index; "onpg1" and "onpg2" do the same for
                    // pages 1 and 2.
                    currentStoneSlot = 0;
                    ((ShapeNode) liveScreen.findByName("tskill" + currentStoneSlot)).setShape((InputHandler) SkillScreen.instance);
                    SkillScreen.instance.setMode(currentStoneSlot);
                    return false;
                }
                if ("onpg1".equals(actionCode)) {
                    currentStoneSlot = 1;
                    ((ShapeNode) liveScreen.findByName("tskill" + currentStoneSlot)).setShape((InputHandler) SkillScreen.instance);
                    SkillScreen.instance.setMode(currentStoneSlot);
                    return false;
                }
                if ("onpg2".equals(actionCode)) {
                    currentStoneSlot = 2;
                    ((ShapeNode) liveScreen.findByName("tskill" + currentStoneSlot)).setShape((InputHandler) SkillScreen.instance);
                    SkillScreen.instance.setMode(currentStoneSlot);
                    return false;
                }
                if ("nextp".equals(actionCode)) { // 切换到下一页
                    // Cycles through the pages and wraps to 0. With three pages (packet 1541 with
                    // type 2), the order is 0→1→2→0. The "tf" list item named by the new index is
                    // also selected.
                    currentStoneSlot++;
                    if (currentStoneSlot >= SkillScreen.instance.slotItems.length) {
                        currentStoneSlot = 0;
                    }
                    ((ShapeNode) liveScreen.findByName("tskill" + currentStoneSlot)).setShape((InputHandler) SkillScreen.instance);
                    ItemList focusRoot = (ItemList) GameContext.getCurrentScreen().findByName("tf");
                    ListItem item = (ListItem) GameContext.getCurrentScreen().findByName(currentStoneSlot + "");
                    focusRoot.setSelectedItem(item);
                    SkillScreen.instance.setMode(currentStoneSlot);
                    return false;
                }
                if ("tsme".equals(actionCode)) { // 中键
                    SkillScreen.instance.showSkillOptions();
                    return false;
                }
                if ("open".equals(actionCode)) { // 开启新石板
                    // Group 2 code 9 carries SkillScreen.selectedIndex as a byte.
                    packetFactory.newPacket((byte) 2, (byte) 9).writeByte((byte) SkillScreen.instance.selectedIndex).send();
                    return false;
                }
                if ("insr".equals(actionCode)) {
                    sendStoneSelect(selectedStone);
                    return false;
                }
                if ("shift".equals(actionCode)) {
                    // Closes any open "ptskill" window before remembering the selected talent item
                    // and opening the panel whose action is "cnmo(kpag)".
                    Component window = GameContext.getCurrentScreen().findByName("ptskill");
                    if (window != null) {
                        window.detach();
                    }
                    selectedSkill = SkillScreen.instance.getSelectedTaleItem();
                    ChatController.showPanel("cnmo(kpag)", 6);
                    return false;
                }
                if ("enter".equals(actionCode)) { // 装备
                    sendStoneSelect(selectedStone);
                    return false;
                }
                if ("subs".equals(actionCode)) { // 替换石板
                    // Asks for confirmation with "close" and "enter" as the two button actions.
                    // Confirming leads to the "enter" branch, which sends the stone selection.
                    GameModule sk = (GameItem) SkillScreen.instance.getSelectedTaleItem();
                    MainMIDlet.showMessageDialog(GameContext.formatString("SKILL_STONE_REP", new String[]{selectedStone.getItemText(), sk.getName()}), new String[]{"返回", "确定"},
                            new String[]{"close", "enter"});
                    return false;
                }
                if ("mess".equals(actionCode)) { // 详细信息
                    MainMIDlet.showMessage(selectedStone.getItem().getTag());
                    return false;
                }
                if ("cnmo".equals(actionCode)) {
                    // The stone comes from the focused item of the display's current view, and a
                    // done stone is ignored. The options come from the "skpag" bundle; this reads
                    // selectedSkill, so "shift" or "mosa" must have set it first.
                    selectedStone = (ItemSlot) GameContext.getDisplay().getCurrentItem().getFocusOwner().getFocus().getContext();
                    if (selectedStone.done) {
                        return false;
                    }
                    DataNode n = new DataNode();
                    PropertyBundle bundle = PropertyBundle.load("skpag");
                    n.addWatcher("opts", MainMIDlet.makeOption(bundle, "mess"));
                    if (selectedSkill.done) {
                        n.addWatcher("opts", MainMIDlet.makeOption(bundle, "insr"));
                    } else {
                        n.addWatcher("opts", MainMIDlet.makeOption(bundle, "subs"));
                    }
                    n.setValue("pid", "ps");
                    MainMIDlet.loadForm("optn", n, true);
                    return false;
                }
                if ("mosa".equals(actionCode)) {
                    selectedSkill = SkillScreen.instance.getSelectedTaleItem();
                    ChatController.showPanel("cnmo(kpag)", 6);
                    return false;
                }
                if ("smes".equals(actionCode)) {
                    MainMIDlet.showMessage(GameContext.getMessage("SKILL_ADD_RULE"));
                    return false;

                }
                if ("lean".equals(actionCode)) { // 学习技能
                    selectedSkill = SkillScreen.instance.getSelectedTaleItem();
                    // A skill that canLearnSkill rejects shows the rule text. Otherwise a confirm
                    // dialog appears whose confirm action is "leand".
                    if (!SkillScreen.instance.canLearnSkill(selectedSkill)) {
                        MainMIDlet.showMessage(GameContext.getMessage("SKILL_ADD_RULE"));
                    } else {
                        MainMIDlet.showMessageDialog(GameContext.formatString("SKILL_MES_LEAN", new String[]{selectedSkill.getName()}), new String[]{"返回", "确定"}, new String[]{
                                "close", "leand"});

                    }
                    return false;
                }

                if ("leand".equals(actionCode)) {
                    // The skill is cleared after sending, so a repeated "leand" without a new
                    // "lean" would pass null.
                    sendSkillLearn(selectedSkill);
                    selectedSkill = null;
                    return false;
                }
                // 转职
                if ("trand".equals(actionCode)) {
                    sendSkillLearn(selectedSkill);
                    selectedSkill = null;
                    // After the learn packet, the "!risk" action is passed to MenuController.
                    MenuController.instance.handle("!risk", new String[0]);
                    return false;
                }
                // 转职提示
                if ("tran".equals(actionCode)) {
                    selectedSkill = SkillScreen.instance.getSelectedTaleItem();
                    // The display name is looked up in resourceCpop by the skill's "type" field
                    // and placed into the confirm text. Confirming triggers "trand".
                    String name = ResourceKey.resourceCpop.lookup(selectedSkill.getStringField("type"), "name");
                    MainMIDlet.showMessageDialog(GameContext.formatString("SKILL_MES_TRN", new String[]{name}), new String[]{"返回", "确定"}, new String[]{ //
                                    "close", "trand"});
                    return false;
                }
                if ("mes".equals(actionCode)) {
                    GameModule taleItem = SkillScreen.instance.getSelectedTaleItem();
                    if (taleItem == null || taleItem.done) {
                        return false;
                    }
                    // Skills show their tag. Other items join "desc" and "desc1", each followed by
                    // "<br/>", and skip any that are empty; for example, only desc1 "x" gives
                    // "x<br/>".
                    StringBuffer buffer = new StringBuffer();
                    if (taleItem.isType("skil")) {
                        buffer.append(taleItem.getTag());
                    } else {
                        String desc = taleItem.getStringField("desc");
                        if (!"".equals(desc)) {
                            buffer.append(desc).append("<br/>");
                        }
                        String desc1 = taleItem.getStringField("desc1");
                        if (!"".equals(desc1)) {
                            buffer.append(desc1).append("<br/>");
                        }
                    }
                    MainMIDlet.showMessage(buffer.toString());
                    return false;
                }
            } else if ("live".equals(act)) {
                // ////////////////////////
                // 主生活技能
                // ////////////////////////
                if ("stop".equals(actionCode)) {
                    MainMIDlet.showHomePage(); // 返回首页
                    // Setting the target to 0 makes a still-pending timer tick return early in
                    // onRemoved, in addition to the timer being cancelled.
                    makeItem.setInt("mkmn", 0);
                    // Resetting "mkcu" to 1 leaves makeItem in the same start state that "innm"
                    // sets.
                    makeItem.setInt("mkcu", 1);
                    // Cancels this handler's scheduled task, so timer 513 stops driving the bar.
                    TaskScheduler.primary.cancel(this);
                    return false;
                }
                if ("selt".equals(actionCode)) { // 显示栏位的信息
                    // args[0] is the slot index. A stone level of 1 shows the slot's skill name
                    // and shows nothing when no skill is found; 0 and any other value show one of
                    // two fixed messages.
                    int index = Integer.parseInt(args[0].toString());
                    String text = null;
                    if (SkillScreen.instance.stoneLevels[index] == 1) {
                        GameModule item = SkillScreen.instance.findSkillByIdx(index);
                        if (item == null) {
                            return false;
                        }
                        text = item.getName();
                    } else if (SkillScreen.instance.stoneLevels[index] == 0) {
                        // 锁定的栏位
                        text = GameContext.getMessage("SKILL_LIVE_STONE_MES");
                    } else {
                        // 可开启的栏位
                        text = GameContext.getMessage("SKILL_LIVE_STONE_OPEN");
                    }
                    SkillScreen.instance.setValue("sknt", text);
                    return false;
                }
                if ("oact".equals(actionCode)) {
                    // Stores the chosen slot before the lookups, because getSelectedSkill and
                    // getSelectedStoneLevel depend on selectedIndex.
                    SkillScreen.instance.selectedIndex = Integer.parseInt(args[0].toString());
                    GameModule item = SkillScreen.instance.getSelectedSkill();
                    if (item == null || item.done) {
                        // When the slot has no usable skill and its stone level is -1, group 2
                        // code 11 is sent with no body. Any other level does nothing.
                        if (SkillScreen.instance.getSelectedStoneLevel() == -1) {
                            packetFactory.newPacket((byte) 2, (byte) 11).send();
                            return false;
                        }
                        return false;
                    }
                    if (SkillScreen.instance.getSelectedStoneLevel() == 1) {
                        Component root = GameContext.getCurrentScreen().getSelectedItem();
                        // Reuses the dialog created on the first "live" visit, or builds and
                        // attaches it when none exists yet.
                        if (root == null) {
                            Dialog dialog = (Dialog) MainMIDlet.loadPage("optn.bxml", MainMIDlet.buildOptionList("live"));
                            GameContext.getCurrentScreen().setSelectedItem(dialog);
                            root = dialog;
                        }
                        ListNode n = root.getContext().getAttribute("opts").getHead();
                        for (; n != null; n = n.getNext()) {
                            DataNode node = (DataNode) n;
                            String action = node.getValue("action").toString();
                            // Only the "msg", "mlst" and "fget" options get the "value" flag set
                            // to true; every other option is set to false before the popup is
                            // shown.
                            if ("msg".equals(action) || "mlst".equals(action) || "fget".equals(action)) {
                                node.setFlag("value", true);
                            } else {
                                node.setFlag("value", false);
                            }
                        }
                        ViewStack fp = GameContext.getDisplay();
                        fp.showPopup(root);
                        return false;
                    }
                    return false;
                } else if ("msg".equals(actionCode)) {
                    GameItem item = SkillScreen.instance.getSelectedSkill();
                    if (item == null || item.done) {
                        return false;
                    }
                    MainMIDlet.showMessage(item.getTag());
                    return false;
                } else if ("mlst".equals(actionCode)) {
                    GameModule item = SkillScreen.instance.getSelectedSkill();
                    if (item == null || item.done) {
                        return false;
                    }
                    // Group 6 code 12 carries the id of the selected life skill.
                    packetFactory.newPacket((byte) 6, (byte) 12).writeInt(item.getId()).send();
                    return false;
                } else if ("fget".equals(actionCode)) {
                    GameModule item = SkillScreen.instance.getSelectedSkill();
                    if (item == null || item.done) {
                        return false;
                    }
                    // Group 2 code 12 carries the id of the selected life skill.
                    packetFactory.newPacket((byte) 2, (byte) 12).writeInt(item.getId()).send();
                    return false;
                } else if ("fmlst".equals(actionCode)) {
                    GameItem item = SkillScreen.instance.getSelectedSkill();
                    if (item == null || item.done) {
                        return false;
                    }
                    fpage = 0; // 初始第一页
                    // args[0] is the type string carried by the "(fmlst,type)" options that packet
                    // 1548 builds.
                    fname = args[0].toString();
                    action_pm = "mrpx";
                    // The new page's context starts at page 1 of 1 with 16 rows per page. Packet
                    // 1543 later replaces the row count, page total and rows.
                    DataNode context = new GameModule();
                    context.setInt("mins", 16); // 每页显示数量
                    context.setInt("pf", 1); // 第一页
                    context.setValue("pfpn", "1/1"); // 初始化1页
                    sendSkillSelect(item);
                    MainMIDlet.loadCachedPage("flst", context).show();
                    return false;
                }
            } else if ("flst".equals(act)) {
                // These values are read once from the list page's context before dispatch. "mins"
                // is parsed with Byte.parseByte, so it must fit in a byte (-128 to 127).
                GameItem h_item = SkillScreen.instance.getSelectedSkill();
                DataNode n = GameContext.getCurrentScreen().getContext();
                Object pfobj = n.getValue("pf");
                Object pfpn = n.getValue("pn");
                int mins = Byte.parseByte(n.getValue("mins").toString());
                if ("menu".equals(actionCode)) { // 菜单项
                    // The focused recipe becomes makeItem even if the method then returns early.
                    makeItem = (GameModule) GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                    if (pfobj == null || pfpn == null || makeItem == null) {
                        return false;
                    }
                    byte pf = Byte.parseByte(pfobj.toString());
                    byte pn = Byte.parseByte(pfpn.toString());
                    DataNode context = new DataNode();
                    PropertyBundle html = PropertyBundle.load("live");
                    context.addWatcher("opts", MainMIDlet.makeOption(html, "msg"));
                    if (Integer.parseInt(makeItem.getValue("num").toString()) > 0) {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "make"));
                    }
                    // For example, with pf 2 and pn 5 the menu offers "prev", "next" and "turn".
                    // With pf 1 and pn 1 it offers none of the three.
                    if (pf > 1) {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "prev"));
                    }
                    if (pf > 0 && pf < pn) {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "next"));
                    }
                    if (pn > 3) {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "turn"));
                    }
                    context.addWatcher("opts", MainMIDlet.makeOption(html, "kzpx"));
                    // Only one of the two level-sort options is offered, chosen by inc.
                    if (inc) {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "djpx"));
                    } else {
                        context.addWatcher("opts", MainMIDlet.makeOption(html, "djdx"));
                    }
                    context.addWatcher("opts", MainMIDlet.makeOption(html, "pzpx"));
                    MainMIDlet.loadForm("optn", context, true);
                    return false;
                }
                if ("msg".equals(actionCode)) { // 显示制作物品的详细信息
                    if (makeItem == null) {
                        return false;
                    }
                    // Group 6 code 8 carries the recipe's "id".
                    packetFactory.newPacket((byte) 6, (byte) 8).writeInt(Integer.parseInt(makeItem.getValue("id").toString())).send();
                    return false;
                }
                if ("make".equals(actionCode)) {
                    if (makeItem == null) {
                        return false;
                    }
                    // When the selected skill's "adept" is below the recipe's "llev", the required
                    // level is shown instead. Otherwise the "innm" input opens and is given the
                    // recipe's "num".
                    int llev = makeItem.getInt("llev");
                    GameModule mk = SkillScreen.instance.getSelectedSkill();
                    if (mk.getInt("adept") < llev) {
                        MainMIDlet.showMessage(GameContext.formatString("SKILL_LIVE_MAKE", new String[]{Integer.toString(llev)}));
                        return false;
                    }
                    MainMIDlet.showInput("innm", Integer.parseInt(makeItem.getValue("num").toString()));
                    return false;
                }
                if ("innm".equals(actionCode)) { // 判断是否可以制作
                    if (makeItem == null) {
                        return false;
                    }
                    // Validates the typed count. An empty entry shows "NUM_MES", zero shows
                    // "NUM_MES2", and more than "num" shows "MAKE_NUMBER". A non-numeric entry
                    // makes Integer.parseInt throw.
                    int bupt = 1;
                    StyledText input = (StyledText) GameContext.getCurrentScreen().findByName("inp");
                    String count = input.getText();
                    if ("".equals(count) || Integer.parseInt(count) == 0) { // 空或零数量不制作
                        MainMIDlet.showMessage(GameContext.getMessage("".equals(count) ? "NUM_MES" : "NUM_MES2"));
                        return false;
                    }
                    int parseInt = Integer.parseInt(count);
                    if (parseInt > Integer.parseInt(makeItem.getValue("num").toString())) {
                        MainMIDlet.showMessage(GameContext.getMessage("MAKE_NUMBER"));
                        bupt = 0;
                    }
                    if (bupt == 0) {
                        return false;
                    }
                    // For count "5", this leaves mkmn "5", mkcu 1 and a progress text of "1/5".
                    // The "!back" call is posted before the load form opens.
                    makeItem.setValue("mkmn", count);
                    makeItem.setInt("mkcu", 1);
                    makeItem.setValue("mess", buildMakeInfo("1/" + count));
                    GameContext.post(new FunctionCall("!back"));
                    startLoadTimer();
                    return false;
                }
                // Sorting changes only action_pm and keeps the current fpage, so the same page is
                // requested again in the new order.
                if ("kzpx".equals(actionCode) || "djpx".equals(actionCode) || "djdx".equals(actionCode) || "pzpx".equals(actionCode)) {
                    if ("djpx".equals(actionCode)) { // 等级的方式
                        inc = false;
                    }
                    if ("djdx".equals(actionCode)) {
                        inc = true;
                    }
                    if (h_item == null || fname == null) {
                        return false;
                    }
                    action_pm = (String) actionCode;
                    sendSkillSelect(h_item);
                    return false;
                }
                if ("prev".equals(actionCode)) {
                    if (pfobj == null || makeItem == null) {
                        return false;
                    }
                    // For example, pf 3 with mins 16 gives page 2 and fpage 16. The new page
                    // number is written back before the request is sent.
                    int off = Integer.parseInt(pfobj.toString()) - 1;
                    fpage = pageOffset(off, mins);
                    n.setInt("pf", off);
                    sendSkillSelect(h_item);
                    return false;
                }
                if ("next".equals(actionCode)) {
                    if (pfobj == null || makeItem == null) {
                        return false;
                    }
                    // For example, pf 1 with mins 16 gives page 2 and fpage 16.
                    int off = Integer.parseInt(pfobj.toString()) + 1;
                    fpage = pageOffset(off, mins);
                    n.setInt("pf", off);
                    // 下一页
                    sendSkillSelect(h_item);
                    return false;
                }
                if ("turn".equals(actionCode)) { // 输入跳转的页数
                    // The "auct" input is started with 1, and the typed page number is handled by
                    // "inau".
                    MainMIDlet.showInput("auct", 1);
                    return false;
                }
                if ("inau".equals(actionCode)) {
                    StyledText input = (StyledText) GameContext.getCurrentScreen().findByName("inp");
                    String count = input.getText();
                    // The typed number is used as entered. For example, 4 with mins 16 gives fpage
                    // 48 and pf 4, with no check against pn.
                    int parseInt = Integer.parseInt(count);
                    fpage = pageOffset(parseInt, mins);
                    n.setInt("pf", parseInt);
                    sendSkillSelect(h_item);
                    return false;
                }
            } else if ("risk".equals(act)) {
                if ("slve".equals(actionCode)) {
                    // Group 2 code 13 carries the id from the "(slve,id)" options that packet 1547
                    // builds.
                    packetFactory.newPacket((byte) 2, (byte) 13) //
                            .writeInt(Integer.parseInt(args[0].toString())).send();
                    return false;
                }
                if ("colt".equals(actionCode)) {
                    MapCanvas.instance.showLoading();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final boolean accepts(Packet packet) {
        // Returns false for every packet.
        return false;
    }

    @Override
    public final boolean handle(Packet packet) {
        // Each case reads its fields in the order the server wrote them, so the read order must
        // not change. Handled codes return true, and unknown codes return false.
        switch (packet.getGroupCode()) {
            case 501: {
                // Re-dispatches count times through new packets that share the original buffer.
                // Each nested call therefore reads the next record from wherever the previous one
                // stopped.
                int count = packet.readInt();
                Packet duplicate;
                for (int i = 0; i < count; i++) {
                    duplicate = packetFactory.newPacket((byte) 2, (byte) -9);
                    duplicate.buffer = packet.buffer;
                    handle(duplicate);
                }
                return true;
            }
            case 502: {
                int skillid = packet.readInt();
                GameItem item = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                GameItem gameItem = SkillScreen.instance.findOwnedSkill(skillid);
                // Copies the fresh skill data into the owned skill but restores its old label
                // afterwards, so the label survives the copy.
                String name = gameItem.label;
                gameItem.copyFrom(item);
                gameItem.label = name;
                return true;
            }
            case 503: {
                int id = packet.readInt();
                SkillScreen.instance.removeSkillById(id);
                // The id is compared after the skill has been removed; the battle's chosen skill
                // is its own object, so it still reports the removed skill's id.
                if (BattleController.roleSkill != null && id == BattleController.roleSkill.getId()) {
                    BattleController.roleSkill = null;
                }
                return true;
            }
            case 504: {
                // The battle's chosen skill is matched by name here, not by id, and is updated in
                // place with copyFrom.
                GameItem updated = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                SkillScreen.instance.replaceSkill(updated);
                if (BattleController.roleSkill != null && updated.getName().equals(BattleController.roleSkill.getName())) {
                    BattleController.roleSkill.copyFrom(updated);
                }
                return true;
            }
            case 521: {
                byte b = packet.readByte();
                // The byte read is used as an index into slotStones, and that slot is set to 0.
                SkillScreen.instance.slotStones[b] = 0;
                return true;
            }
            case 524:
                SkillScreen.instance.liveStoneReset();
                return true;
            case 1534: {
                // Updates the "num" field of recipes already listed under "make" on the current
                // screen. Each record is an id and a short count, matched by a linear search that
                // stops at the first hit; ids with no match are skipped.
                DataNode context = GameContext.getCurrentScreen().getContext();
                if (context == null) {
                    return true;
                }
                LinkedNodeList node = context.getAttribute("make");
                short len = packet.readShort();
                for (int i = 0; i < len; i++) {
                    int id1 = packet.readInt();
                    short num = packet.readShort();
                    NodeIterator iterator = node.iterator((KeyFunction) null);
                    while (iterator.hasNext()) {
                        GameModule next = (GameModule) iterator.next();
                        if (id1 == Integer.parseInt(next.getValue("id").toString())) {
                            next.setInt("num", num);
                            break;
                        }
                    }
                }
                return true;
            }
            case 1535: {
                // The tale record is copied into the slot item with the same id; if no slot item
                // has that id, nothing changes.
                GameModule tale = GameModule.createModule(packet.buffer.input, "tale", null);
                GameModule slot1 = SkillScreen.instance.getSlotItem(tale.getId());
                if (slot1 != null) {
                    slot1.copyFrom(tale);
                }
                return true;
            }
            case 1538: {
                GameItem skill = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                // While MenuActionHandler has a pending task, the skill's tag goes to the accept
                // dialog instead of a plain message.
                if (MenuActionHandler.instance.task != null) {
                    MenuActionHandler.showAcceptDialog(skill.getTag());
                } else {
                    MainMIDlet.showMessage(skill.getTag());
                }
                return true;
            }
            case 1539:
                // The description is refreshed only when the "talt" page is on top; "rskil" is
                // refreshed in any case.
                if ("talt".equals(GameContext.getCurrentScreen().getName())) {
                    refreshDescription(SkillScreen.instance.getSelectedTaleItem());
                }
                SkillScreen.instance.refreshField("rskil");
                return true;
            case 1540: {
                GameItem skill_ = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                // Row 2 of slotItems is the stone page that packet 1541 builds. The new skill is
                // copied into the slot at SkillScreen.selectedIndex.
                SkillScreen.instance.slotItems[2][SkillScreen.instance.selectedIndex].copyFrom(skill_);
                return true;
            }
            case 1541: {
                // For example, type 2 makes three pages, two read from the packet plus the stone
                // page at index 2, while type 1 makes a single page. Each read page is a name, a
                // short count and that many "tale" records, and each record is copied into a fresh
                // GameModule.
                byte type = packet.readByte();
                // 多于一页时额外留出石板页
                SkillScreen.instance.slotNames = new String[type > 1 ? (type + 1) : (int) type];
                SkillScreen.instance.slotItems = new GameModule[type > 1 ? (type + 1) : (int) type][];
                for (int i = 0; i < type; i++) {
                    SkillScreen.instance.slotNames[i] = packet.readString(); // 翻页名称
                    short len1 = packet.readShort();
                    SkillScreen.instance.slotItems[i] = new GameModule[len1];
                    for (int j = 0; j < len1; j++) {
                        GameModule tale = GameModule.createModule(packet.buffer.input, "tale", null);
                        SkillScreen.instance.slotItems[i][j] = new GameModule();
                        SkillScreen.instance.slotItems[i][j].copyFrom(tale);
                    }
                }
                // After the pages comes a stone count byte. For each stone, a state byte is read,
                // and a "skil" record follows only when that byte is 1.
                byte len3 = packet.readByte(); // 石板的数量
                if (type > 1) {
                    currentStoneSlot = currentStoneSlot != 0 ? currentStoneSlot : 0;
                    SkillScreen.instance.slotNames[2] = "石板技能";
                    SkillScreen.instance.slotStones = new byte[4];
                    // The stone arrays have four entries. Slots whose state is not 1 keep an empty
                    // GameItem.
                    SkillScreen.instance.slotItems[2] = new GameModule[4];
                    for (int i = 0; i < len3; i++) {
                        SkillScreen.instance.slotStones[i] = packet.readByte();
                        SkillScreen.instance.slotItems[2][i] = new GameItem();
                        if (SkillScreen.instance.slotStones[i] == 1) {
                            GameItem tim = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                            SkillScreen.instance.slotItems[2][i].copyFrom(tim);
                        }
                    }
                } else {
                    currentStoneSlot = 0;
                }
                DataNode conte = new DataNode();
                for (int i = 0; i < SkillScreen.instance.slotNames.length; i++) {
                    conte.setValue("name" + i, SkillScreen.instance.slotNames[i]);
                }
                // A single page hides the page switcher and maps the middle key to "tsme". Several
                // pages map it to "nextp" and set a left soft key.
                if (SkillScreen.instance.slotNames.length == 1) {
                    conte.setValue("visi", "false"); // 单页处理
                    conte.setValue("soft", "tsme"); // 中间按钮功能为装备石板
                    conte.setValue("sz1", "true"); // 单一背景
                } else {
                    conte.setValue("visi", "true");
                    conte.setValue("soft", "nextp"); // 中间按钮功能为next page
                    conte.setValue("left", "softleft");
                    conte.setValue("sz1", "false"); // 多页背景
                }
                conte.setValue("skng", ""); // 技能名为空，仅描述部分显示
                // liveScreen is assigned here and then reused by the "talt" page actions. The
                // first page's shape node is attached before the mode is set and the page is
                // shown.
                liveScreen = MainMIDlet.loadCachedPage("talt", conte);
                ((ShapeNode) liveScreen.findByName("tskill0")).setShape((InputHandler) SkillScreen.instance);
                SkillScreen.instance.needsReload = true;
                SkillScreen.instance.screenWidth = -1;
                SkillScreen.instance.screenHeight = -1;
                if (MainMIDlet.isNetMode1()) {
                    SkillScreen.instance.initNumberFont();
                }
                SkillScreen.instance.setMode(currentStoneSlot);
                liveScreen.show();
                // After showing the page, the list item named "0" is selected in "tf".
                ListItem item = (ListItem) GameContext.getCurrentScreen().findByName("0");
                ((ItemList) liveScreen.findByName("tf")).setSelectedItem(item);
                return true;
            }
            case 1543: {
                // 生活技能的配方列表
                DataNode sgi = GameContext.getCurrentScreen().getContext();
                sgi.removeAttribute("make");
                // Reads the total row count and the rows per page, and returns false when the
                // per-page value is not positive. The page total is rounded up: 35 rows at 16 per
                // page give 3 pages, and 32 give 2.
                short mensum = packet.readShort();
                short fpag = packet.readShort();
                if (fpag <= 0 || sgi == null) {
                    return false;
                }
                // The current page number is kept from the context, so "pfpn" becomes text such as
                // "2/3".
                int flst = Integer.parseInt(sgi.getValue("pf").toString());
                int rt = mensum % fpag == 0 ? mensum / fpag : (mensum / fpag) + 1;
                sgi.setInt("pf", flst);
                sgi.setInt("pn", rt); // 总页数
                sgi.setValue("pfpn", flst + "/" + rt);
                sgi.setInt("mins", fpag); // 每页显示list数量
                short len = packet.readShort();
                for (int i = 0; i < len; i++) {
                    // Each recipe is an "fmla" record followed by a short count stored as "num".
                    // Each is flagged "tais" and appended under "make", replacing the list removed
                    // above.
                    GameItem skill_s = (GameItem) GameModule.createModule(packet.buffer.input, "fmla", null);
                    skill_s.setInt("num", packet.readShort());
                    skill_s.setFlag("tais", true);
                    sgi.addWatcher("make", skill_s);
                }
                return true;
            }
            case 1544: {
                String mes = packet.readString();
                if (MenuActionHandler.instance.task != null) {
                    MenuActionHandler.showAcceptDialog(mes);
                } else {
                    MainMIDlet.showMessage(mes);
                }
                return true;
            }
            case 1545:
                // The name and progress values follow only when the flag byte is 1, and they go to
                // the currently selected skill.
                if (packet.readByte() == 1) {
                    GameModule skill = SkillScreen.instance.getSelectedSkill();
                    skill.setValue("lname", packet.readString());
                    skill.setIntValue("adept", packet.readInt());
                    skill.setIntValue("admax", packet.readInt());
                }
                return true;
            case 1546: {
                // Posts "!back" first, then reads the slot number and the skill record.
                GameContext.post(new FunctionCall("!back"));
                short slot = packet.readShort();
                GameItem skill = (GameItem) GameModule.createModule(packet.buffer.input, "skil", null);
                // The skill is placed into petDummy only while it exists and is not done. Once
                // petDummy reports isDone, it is removed from SkillScreen's "pets" list and the
                // battle's pet skill is cleared.
                if (SkillScreen.instance.petDummy != null && !SkillScreen.instance.petDummy.done) {
                    SkillScreen.instance.petDummy.setSlotItem(slot, skill);
                    if (SkillScreen.instance.petDummy.isDone()) {
                        SkillScreen.instance.removeWatcher("pets", SkillScreen.instance.petDummy);
                    }
                    if (BattleController.petSkill != null) {
                        BattleController.petSkill = null;
                    }
                }
                return true;
            }
            case 1547: {
                // Builds one option per id and name pair. Each action is "(slve,id)", which the
                // "risk" screen turns back into a packet.
                short len = packet.readShort();
                DataNode context = new DataNode();
                for (int i = 0; i < len; i++) {
                    DataNode option = new DataNode();
                    int id = packet.readInt();
                    String name = packet.readString();
                    option.setInt("id", id);
                    option.setValue("name", name);
                    option.setValue("action", "(slve," + id + ")");
                    context.addWatcher("opts", option);
                }
                MainMIDlet.loadForm("optn", context, true);
                return true;
            }
            case 1548: {
                // A zero or negative count opens no form. Otherwise each type and name pair
                // becomes an option whose action is "(fmlst,type)".
                int len = packet.readShort();
                if (len <= 0) {
                    return true;
                }
                DataNode context = new DataNode();
                for (int i = 0; i < len; i++) {
                    String type = packet.readString();
                    String name = packet.readString();
                    DataNode pl = new DataNode();
                    pl.setValue("name", name);
                    pl.setValue("type", type);
                    pl.setValue("action", "(fmlst," + type + ")");
                    context.addWatcher("opts", pl);
                }
                MainMIDlet.loadForm("optn", context, true);
                return true;
            }
            case 1549: {
                int skillId = packet.readInt();
                // The skill progress fields are only present when the flag byte is 1; the gathered
                // items that follow are read in either case.
                if (packet.readByte() == 1) {
                    GameModule mlist = SkillScreen.instance.findSkillById(skillId);
                    mlist.setValue("lname", packet.readString());
                    mlist.setIntValue("adept", packet.readInt());
                    mlist.setIntValue("admax", packet.readInt());
                }
                // rw and size are read after the optional progress fields. Each item is a string
                // followed by a byte and is added to gatherPoint before any menu is shown.
                byte rw = packet.readByte();
                byte size = packet.readByte();
                for (int i = 0; i < size; i++) {
                    MenuController.gatherPoint.addItem(packet.readString(), packet.readByte());
                }
                // rw equal to 1 opens the collect menu and any other value opens the close menu.
                // The items are cleared only after that call.
                if (rw == 1) {
                    MenuController.gatherPoint.showCollectMenu();
                } else {
                    MenuController.gatherPoint.showCloseMenu();
                }
                MenuController.gatherPoint.clearItems();
                return true;
            }
            default:
                return false;
        }
    }

}
