/*
 * Handles role-related server packets and screen actions through one shared instance.
 * handle(Packet) dispatches server packets by group code. handle(Object, Object[]) dispatches UI
 * action strings, often split further by the current screen or form name. The two share instance
 * state: the role list and the selected slot, the appearance picked while creating a role,
 * faction-list paging, the member picked from its menu, and the line chosen for a switch, which
 * packet 536 later applies. Static helpers parse item lists, fill SkillScreen's item caches and
 * build suit tooltips from suits that an earlier packet cached.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 角色管理处理器，负责处理角色选择、角色属性、装备、帮派、声望、线路切换等相关的网络数据包和用户交互。
 */
public final class RoleManager implements FrameHandler, PacketHandler {

    /** 数据包发送通道（游戏通道） */
    private static PacketChannel sender = MainMIDlet.gameTab;

    /** 单例实例 */
    public static final RoleManager instance = new RoleManager();

    /** 属性名称数组 */
    private static final String[] attrNames = {"力量", "敏捷", "体质", "智力", "幸运"};

    /** 职业名称数组 */
    private static final String[] jobNames = {"学徒", "武士", "游侠", "祭祀"};

    /** 肤色键数组 */
    public static final String[] skinKeys = {"whte", "yelo", "blak"};

    /** 头发样式键数组 */
    public static final String[] hairKeys = {"rska", "rskb", "rskc", "rskd", "rske", "rskf"};

    /** 套装缓存 */
    private static Hashtable suitCache = new Hashtable();

    /** 登录时间（用于计算在线时长） */
    public long onlineSince;

    /** 声望列表分页偏移 */
    private int pageStart;

    /** 帮派成员排序条件（online/flevel/grade/bgong） */
    private String mailCategory;

    /** 当前页码 */
    private int currentPage;

    /** 总页数 */
    private int pageCount;

    /** 每页显示数量 */
    private int pageSize;

    /** 目标成员ID */
    private int targetId;

    /** 线路ID */
    private int lineId;

    /** 资源映射表 */
    public Hashtable resourceMap = null;

    /** 角色列表数据节点 */
    private DataNode roleList = null;

    /** 当前选中角色 */
    private SkillScreen selectedRole = null;

    /** 性别 */
    public String sex = "fmale";

    /** 发型 */
    public String hairStyle = "01";

    /** 肤色 */
    public String complexion = "01";

    /** 角色属性键数组 */
    private String[] attrKeys = {
            "hp", "maxhp", "mp", "maxmp", "vim", "mxvim",
            "strth", "agil", "habit", "gest", "luck",
            "miatt", "maatt", "def", "atpow", "power", "fastn", "rblow"
    };

    /**
     * 检查物品是否属于指定套装且已装备
     *
     * @param suitId 套装ID
     * @param owner  装备物品列表模块
     * @return 已装备返回1，否则返回0
     */
    private static int isSuitItemEquipped(int suitId, GameModule owner) {
        // Walks every equipment slot name of the given module and returns 1 at the first slot
        // whose srcid equals suitId. Slots that are absent or have done set are skipped, and 0
        // means no slot matched. The result is an int rather than a boolean, and its only caller
        // compares it with 1.
        for (int i = 0, len = PlayerData.slotNames.length; i < len; i++) {
            GameModule node = owner.getModule(PlayerData.slotNames[i]);
            if (null != node && !node.done) {
                if (suitId == node.getIntValue("srcid"))
                    return 1;
            }
        }
        return 0;
    }

    /**
     * 从数据包读取物品列表并构建PackModule
     *
     * @param packet 数据包
     * @param mId    模块ID
     * @return 构建的PackModule，总数为-1时不含物品
     */
    public static PackModule readItemList(Packet packet, short mId) {
        // The total is read first. A total of -1 means the list has no entries, so nothing more is
        // read for this list and the module is built with total -1.
        short total = packet.readShort();
        PackModule po = new PackModule(mId, total);
        if (total != -1) {
            // count entries follow, each read in the fixed order index (short), id (int), category
            // (string), quantity (short). Any change to this order misaligns every later read in
            // the same packet.
            int count = packet.readShort();
            for (int i = 0; i < count; i++) {
                short index = packet.readShort();
                int id = packet.readInt();
                String cate = packet.readString();
                short num = packet.readShort();
                // Each entry that was sent becomes a slot with done cleared (by newItem) and is
                // appended to the module's itmzs list in arrival order.
                ItemSlot mod = newItem(index, cate, id, num);
                po.addWatcher("itmzs", (DataNode) mod);
            }
            // Pads the list with blank slots until it holds total entries. Padding indexes
            // continue from count, whatever indices the sent entries carried: with total 20 and
            // count 3, slots indexed 3 to 19 are appended, 17 in all.
            if (count < total) {
                while (count < total) {
                    ItemSlot mod = new ItemSlot();
                    // Blank slots get only an index and an empty category. Unlike newItem, they
                    // leave done at whatever a new ItemSlot starts with.
                    mod.setIntValue("index", count);
                    mod.setStringValue("cate", "");
                    count++;
                    po.addWatcher("itmzs", (DataNode) mod);
                }
            }
        }
        // When count is already total or more, no padding happens and the module holds exactly the
        // entries that were sent.
        return po;
    }

    /**
     * 创建新的物品槽位模块
     *
     * @param index 槽位索引
     * @param cate  物品类型
     * @param id    物品ID
     * @param num   物品数量
     * @return 物品槽位模块
     */
    public static ItemSlot newItem(short index, String cate, int id, short num) {
        // Builds a filled slot. done is cleared, so code that tests done treats the slot as
        // holding an item. The index, category, id and quantity are stored under the keys that the
        // rest of the code reads back.
        ItemSlot mod = new ItemSlot();
        mod.done = false;
        mod.setIntValue("index", index);
        mod.setStringValue("cate", cate);
        mod.setIntValue("id", id);
        mod.setIntValue("num", num);
        return mod;
    }

    /**
     * 构建物品浮层提示内容
     *
     * @param object  GameItem对象
     * @param equiped 是否已装备
     * @return 浮层提示文本
     */
    public static String buildItemTooltip(GameItem object, boolean equiped) {
        // Returns the item's own tag unless the item belongs to a suit (suid non-zero) whose
        // definition is in suitCache. Only packet 498 fills suitCache, so before that packet, or
        // after clearSuitCache, suit items show their plain tag.
        String res;
        int suitId = object.getIntValue("suid");
        if (suitId == 0) {
            res = object.getTag();
        } else {
            if (!suitCache.containsKey(new Integer(suitId))) {
                res = object.getTag();
            } else {
                // For a cached suit the tooltip is built in this order: the item tag, the suit
                // name with a worn/total count in orange, the coloured piece list, a fixed effects
                // heading, the coloured effect list, and finally the suit description.
                String tag = object.getTag();
                StringBuffer sb = new StringBuffer();
                sb.append(tag);
                GameModule suitobj = (GameModule) suitCache.get(new Integer(suitId));
                if (null != suitobj) {
                    RecordTable reElement = ((RecordTable) suitobj.getModule("eidn"));
                    LinkedNodeList eidn = reElement.getRecords();
                    StringBuffer suitsb = new StringBuffer();
                    suitsb.append(suitobj.getStringField("name"));
                    Vector arr = buildSuitTooltipParts(suitobj, equiped);
                    // The Vector from buildSuitTooltipParts is read by position: element 0 is the
                    // worn count, 1 is the piece list and 2 is the effect list. The total is the
                    // number of eidn records, so 2 of 5 pieces worn shows as name(2/5).
                    int count = ((Integer) arr.elementAt(0)).intValue();
                    suitsb.append("(").append(count).append("/").append(eidn.getSize()).append(")");
                    sb.append(GameItem.colorSpan(suitsb.toString(), "FF5A00", null)).append("<br/>");
                    sb.append((String) arr.elementAt(1));
                    sb.append("套装效果:").append("<br/>");
                    sb.append((String) arr.elementAt(2));
                    sb.append(suitobj.getStringField("desc"));
                }
                res = sb.toString();
            }
        }
        return res;
    }

    /**
     * 构建套装浮层提示的各部分内容
     *
     * @param suit    套装模块
     * @param equiped 是否已装备
     * @return Vector包含：已装备件数(Integer) + 装备列表HTML(String) + 效果列表HTML(String)
     */
    private static Vector buildSuitTooltipParts(GameModule suit, boolean equiped) {
        // The three parts are added at the end in a fixed order, because buildItemTooltip reads
        // them by index.
        Vector vec = new Vector();
        // The equipment checked is the skill-list entry at SkillScreen's current equip id in the
        // player's own state. A piece therefore counts as worn only if the current player wears
        // it, whatever item the tooltip is for.
        GameModule eq = (GameModule) SkillScreen.instance.getState().getSkillList().nodeAt(SkillScreen.instance.getEquipId());
        StringBuffer sb = new StringBuffer();
        int count = 0;
        LinkedNodeList eidn = ((RecordTable) suit.getModule("eidn")).getRecords();
        // Each eidn record describes one suit piece: int0 is the piece id matched against slot
        // srcid values, and string1 is its display name. Worn pieces are counted and shown in
        // orange, the others in grey. When equiped is false nothing is counted, so every piece is
        // grey and the count stays 0.
        for (ListNode node = eidn.getHead(); null != node; node = node.getNext()) {
            GameModule mod = (GameModule) node;
            int id = mod.getIntValue("int0");
            String name = mod.getStringField("string1");
            String value;
            if (isSuitItemEquipped(id, eq) == 1 && equiped) {
                count++;
                value = GameItem.colorSpan(name, "FF5A00", null);
            } else {
                value = GameItem.colorSpan(name, "5c5b5e", null);
            }
            sb.append(value).append("<br/>");
        }
        StringBuffer effectsb = new StringBuffer();
        // Each sues record is a bonus tier: byte0 is the number of pieces it needs and string1 is
        // its text. A tier is orange when its requirement is at most the worn count. With 3 pieces
        // worn, tiers needing 2 and 3 are orange and a tier needing 4 is grey.
        for (ListNode node = ((RecordTable) suit.getModule("sues")).getRecords().getHead(); null != node; node = node.getNext()) {
            GameModule mod = (GameModule) node;
            byte num = mod.getByteValue("byte0");
            String content = mod.getStringField("string1");
            StringBuffer tmpsb = new StringBuffer();
            tmpsb.append(num).append("件效果:").append(content).append("<br/>");
            String value;
            if (num <= count) {
                value = GameItem.colorSpan(tmpsb.toString(), "FF5A00", null);
            } else {
                value = GameItem.colorSpan(tmpsb.toString(), "5c5b5e", null);
            }
            effectsb.append(value);
        }
        vec.addElement(new Integer(count));
        vec.addElement(sb.toString());
        vec.addElement(effectsb.toString());
        return vec;
    }

    /**
     * 根据当前页计算偏移位置
     *
     * @param current 当前页码
     * @param perNum  每页数量
     * @return 偏移位置
     */
    private static short pageOffset(int current, int perNum) {
        // Converts a 1-based page number to a row offset. Page 1 and below give 0; otherwise the
        // result is (current - 1) * perNum, so page 3 with 10 per page gives 20. The result is
        // cast to short, so offsets above 32767 wrap.
        short lineNum = 0;
        short CurPage = (short) (current - 1 > 0 ? current - 1 : 0);
        if (CurPage != 0) lineNum = (short) (perNum * CurPage);
        return lineNum;
    }

    /**
     * 发送帮派操作数据包
     *
     * @param b       操作编码
     * @param id      成员ID
     * @param content 附加内容
     */
    private static void sendFactionCommand(byte b, int id, String content) {
        // Builds a faction command packet: group 0x0c with the given code, then the member id and
        // a text argument. The callers use codes 8 and 9, each with a rank string such as elder or
        // memb.
        sender.newPacket((byte) 0x0c, b).writeInt(id).writeString(content).send();
    }

    /**
     * 发送离开/踢出帮派请求
     *
     * @param id 成员ID
     */
    private static void sendFactionRequest(int id) {
        // Sends group 0x0c code 7 with only a member id. It is used both with the player's own id
        // (leave) and with the menu's target member (kick).
        sender.newPacket((byte) 0x0c, (byte) 7).writeInt(id).send();
    }

    /**
     * 请求帮派成员列表
     *
     * @param lineNum 偏移位置
     * @param condi   排序条件，为空时使用online
     */
    private static void sendPlayerSelect(int lineNum, String condi) {
        // An empty sort key is replaced by online. The key and the row offset, cast to short, are
        // then sent as group 0x0c code 3.
        String con = "".equals(condi) ? "online" : condi;
        sender.newPacket((byte) 0x0c, (byte) 3).writeString(con).writeShort((short) lineNum).send();
    }

    /**
     * 缓存物品到对应Hashtable
     *
     * @param object GameItem对象
     * @param cate   物品类别编码
     */
    public static void cacheItem(GameItem object, String cate) {
        // Stores the item under its id in the SkillScreen map for its category. A repeated id
        // replaces the earlier entry, and an unknown category is ignored.
        if ("equp".equals(cate)) {
            SkillScreen.equipMap.put(new Integer(object.getId()), object);
        } else if ("prop".equals(cate)) {
            SkillScreen.propMap.put(new Integer(object.getId()), object);
        } else if ("skil".equals(cate)) {
            SkillScreen.skillMap.put(new Integer(object.getId()), object);
        } else if ("stone".equals(cate)) {
            SkillScreen.stoneMap.put(new Integer(object.getId()), object);
        } else if ("lvsk".equals(cate)) {
            SkillScreen.lvskMap.put(new Integer(object.getId()), object);
        } else if ("fmla".equals(cate)) {
            SkillScreen.fmlaMap.put(new Integer(object.getId()), object);
        }
    }

    /**
     * 读取物品并缓存到对应Hashtable
     *
     * @param packet 数据包
     * @param cate   物品类别编码
     */
    public static void readAndCacheItem(Packet packet, String cate) {
        // Parses one item of the named category straight from the packet's input stream and caches
        // it. The branches differ only in the type name passed to createModule. An unrecognised
        // category reads no bytes and caches nothing, so the list must carry only these six
        // category names.
        GameItem mod = null;
        if ("equp".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "equp", null);
            mod = (GameItem) temp;
        } else if ("prop".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "prop", null);
            mod = (GameItem) temp;
        } else if ("skil".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "skil", null);
            mod = (GameItem) temp;
        } else if ("stone".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "stone", null);
            mod = (GameItem) temp;
        } else if ("lvsk".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "lvsk", null);
            mod = (GameItem) temp;
        } else if ("fmla".equals(cate)) {
            GameModule temp = GameModule.createModule(packet.buffer.input, "fmla", null);
            mod = (GameItem) temp;
        }
        if (null != mod) {
            cacheItem(mod, cate);
        }
    }

    /**
     * 写入属性值并处理附加逻辑（升级动画、帮派菜单项、名称刷新等）
     *
     * @param field     属性名
     * @param packet    数据包
     * @param prevGrade 升级前的等级（仅grade字段需要；其他字段传任意值）
     */
    private static void applyStatUpdate(String field, Packet packet, int prevGrade) {

        // For pets, the current pet list is fetched before setValueFrom overwrites the field, so
        // the old list can be compared with the new records below. For any other field, listed
        // stays null and the pet step is skipped.
        LinkedNodeList listed = "pets".equals(field) ? SkillScreen.instance.loadPetList() : null;
        // The field's new value is read from the packet here. The 510 loop reads the next field
        // name straight after this call, so the call must consume exactly this field's value.
        SkillScreen.instance.getState().setValueFrom(field, packet);
        if (listed != null) {
            // The role's pets again (one caught): each past those listed takes the pet list's first open slot.
            int known = 0;
            // known counts the leading entries of the old list that are not done. With two live
            // pets listed first, known is 2.
            while (known < listed.getSize() && !((GameModule) listed.nodeAt(known)).done) {
                known++;
            }
            LinkedNodeList pets = ((RecordTable) SkillScreen.instance.getState().getModule("pets")).getRecords();
            // The added pets are the records past known in the refreshed pets list: 3 records with
            // known 2 give one added pet. Math.max keeps the array length from going negative when
            // the new list is shorter.
            PlayerData[] added = new PlayerData[Math.max(0, pets.getSize() - known)];
            for (int i = 0; i < added.length; i++) {
                added[i] = (PlayerData) pets.nodeAt(known + i);
            }
            // Each added pet gets the id pe plus its position (the third pet becomes pe2) and is
            // activated. The loop stops at the first added record that is done.
            for (int i = 0; i < added.length && !added[i].done; i++) {
                added[i].setValue("id", (Object) ("pe" + (known + i)));
                SkillScreen.instance.activateOpenPet(added[i]);
            }
        }

        // prevGrade is the grade read before the write, and callers pass it only for grade
        // updates. A higher new grade starts a fresh copy of the grup.anmt animation. For other
        // fields callers pass Integer.MAX_VALUE, which no int grade can exceed.
        if ("grade".equals(field)) {
            if (SkillScreen.instance.getInt("grade") > prevGrade) {
                SkillScreen.instance.faceAnim = new AnimatedSprite((AnimatedSprite) MainMIDlet.getResource(false, "grup.anmt"), false);
            }
        }
        // Menu risk values follow the faction fields. fans is true when fana is non-empty, and
        // dive is true only when faof equals boss.
        if ("fana".equals(field)) {
            if ("".equals(SkillScreen.instance.getString("fana"))) {
                MenuController.setRiskValue("fans", "false");
            } else {
                MenuController.setRiskValue("fans", "true");
            }
        }
        if ("faof".equals(field)) {
            if ("boss".equals(SkillScreen.instance.getString("faof"))) {
                MenuController.setRiskValue("dive", "true");
            } else {
                MenuController.setRiskValue("dive", "false");
            }
        }
        // Name fields refresh the name label and usetl refreshes the title. Both run after the
        // value is stored, so they show the new value.
        if ("rednm".equals(field) || "name".equals(field)) {
            SkillScreen.instance.refreshNameLabel();
        }
        if ("usetl".equals(field)) {
            SkillScreen.instance.refreshTitle();
        }
    }

    /**
     * 请求声望列表
     *
     * @param condi 偏移位置
     */
    private static void sendToggle(short condi) {
        // Sends the reputation list request: group 0x11 code 3 with the row offset from
        // pageOffset, or 0 for the first page.
        sender.newPacket((byte) 0x11, (byte) 3).writeShort(condi).send();
    }

    /**
     * 刷新角色动画
     */
    public static void refreshPlayer() {
        // Does nothing until SkillScreen.instance exists; the 516 handler here creates it.
        if (null != SkillScreen.instance) {
            SkillScreen.instance.getCharacter().reset();
        }
    }

    /**
     * 头发/性别/肤色变更后，保存并刷新角色相关属性与界面
     *
     * @param val 属性标识（hair/sex/cplx）
     */
    private void saveRoleAppearance(String val) {
        // Copies one appearance field (sex, hairStyle or complexion) into the selected role's
        // state and refreshes the matching view; sex also rebuilds the character animation.
        // selectedRole must already be set by an rsel action. For any field, the preview sprite is
        // then rebuilt and ryvw is cleared and refreshed.
        GameModule item = selectedRole.getState();
        if (null != item) {
            if (val.equals("hair")) {
                item.setStringValue("hair", hairStyle);
                selectedRole.refreshEquipSlot("hair");
            }
            if (val.equals("sex")) {
                item.setStringValue("sex", sex);
                selectedRole.refreshCharacterAnim();
                selectedRole.refreshField("amt");
            }
            if (val.equals("cplx")) {
                item.setStringValue("cplx", complexion);
                selectedRole.refreshEquipSlot("cplx");
            }
            selectedRole.buildPreviewSprite();
            selectedRole.setFlag("ryvw", false);
            selectedRole.refreshField("ryvw");
        }
    }

    /**
     * 清除套装缓存
     */
    public static void clearSuitCache() {
        // Empties the suit definitions stored by packet 498. Until that packet arrives again,
        // buildItemTooltip shows plain tags for suit items.
        suitCache.clear();
    }

    /**
     * 读取角色属性
     *
     * @param packet 数据包
     */
    private void readAttributes(Packet packet) {
        // Reads one int per entry of attrKeys in array order, storing and refreshing each. The
        // packet must carry exactly these 18 values in the same order. Menu sections are rebuilt
        // once, after all values are stored.
        int s = attrKeys.length;
        for (int i = 0; i < s; i++) {
            SkillScreen.instance.getState().setIntValue(attrKeys[i], packet.readInt());
            SkillScreen.instance.refreshField(attrKeys[i]);
        }
        SkillScreen.instance.refreshMenuSections();
    }

    /**
     * 获取当前页的起始索引
     *
     * @return 起始索引
     */
    private int pageStartIndex() {
        // Gives the row offset of the current faction-list page; page 3 with 16 rows per page
        // gives 32. pageSize comes from the last 3075 reply and is 0 before any reply.
        return (currentPage - 1) * pageSize;
    }

    /**
     * 同步金钱到当前页面数据（商店/修理页）
     */
    private static void syncMoneyToRole() {
        // Only screens named nbuy or nrep get the player's gold, slver and coper copied onto their
        // context after a money change, so the amounts shown there follow packets 507 and 508.
        // Other screens are left untouched.
        Component node = GameContext.getCurrentScreen();
        if (null != node) {
            String name = node.getName();
            if ("nbuy".equals(name) || "nrep".equals(name)) {
                DataNode item = node.getContext();
                item.setInt("gold", SkillScreen.instance.getInt("gold"));
                item.setInt("slver", SkillScreen.instance.getInt("slver"));
                item.setInt("coper", SkillScreen.instance.getInt("coper"));
            }
        }
    }

    /**
     * 获取皮肤图片名称
     *
     * @param key   资源键
     * @param index 索引
     * @return 图片文件名
     */
    public final String getSkinImageName(String key, int index) {
        // Looks up the String[] that loadResource stored for key and appends .cpng to the entry at
        // index, so index 1 of hair_1 names that array's second image. resourceMap is built only
        // when packet 513 lists a blank slot, so there is no map to read before that.
        return new StringBuffer().append(((String[]) resourceMap.get(key))[index]).append(".cpng").toString();
    }

    /**
     * 激活处理器（空实现）
     */
    @Override
    public final void activate() {
    }

    /**
     * 加载皮肤资源
     *
     * @param key 资源键
     */
    public final void loadResource(String key) {
        // Stores the named string array from the game properties. It does nothing until the 513
        // handler has created resourceMap.
        if (null != resourceMap) {
            resourceMap.put(key, MainMIDlet.gameProperties.getStringArray(key));
        }
    }


    /**
     * 分发处理网络数据包：属性刷新、装备变更、角色列表、进入游戏、套装缓存、帮派、声望、线路切换等。
     *
     * @param packet 数据包
     * @return 是否已处理
     */
    @Override
    public final boolean handle(Packet packet) {
        // Each recognised group code reads its own payload layout. Unrecognised codes return false
        // without reading anything.
        boolean res;
        switch (packet.getGroupCode()) {
            case 253:
            case 526: {
                String reason = null;
                // Only code 253 carries a reason string; code 526 returns to the main menu without
                // a tip.
                if (packet.getGroupCode() == 253) reason = packet.readString();
                GameHandler.instance.returnToMainMenu();
                if (null != reason) GameContext.showTip(reason);
                res = true;
                break;
            }
            case 497: {
                byte code1 = packet.readByte();
                byte code2 = packet.readByte();
                byte code3 = packet.readByte();
                // Three byte flags set map display switches. Only the value 1 turns a switch on;
                // any other byte turns it off.
                MapCanvas.canTapRole = code1 == 1;
                MapCanvas.showNpcs = code2 == 1;
                MapCanvas.showMonsters = code3 == 1;
                res = true;
                break;
            }
            case 498: {
                // A count of suit definitions follows. Each is parsed as a suit module and cached
                // by its id, replacing any earlier suit with the same id.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    GameModule suit = GameModule.createModule(packet.buffer.input, "suit", null);
                    suitCache.put(new Integer(suit.getId()), suit);
                }
                res = true;
                break;
            }
            case 499: {
                // Each entry is an int key and a string name, put into the shared name table; a
                // repeated key overwrites the earlier name. The count here is an int, unlike the
                // short counts in other cases.
                int count = packet.readInt();
                for (int i = 0; i < count; i++) {
                    int key = packet.readInt();
                    String value = packet.readString();
                    NameTable.names.put(new Integer(key), value);
                }
                res = true;
                break;
            }
            case 505: {
                // Bulk attribute refresh; see readAttributes for the fixed order of values.
                readAttributes(packet);
                res = true;
                break;
            }
            case 507: {
                // Subtracts the sent amount from the named int field, so gold 100 with 30 sent
                // becomes 70. The field is then redrawn and money is mirrored to an open nbuy or
                // nrep screen.
                String field = packet.readString();
                int minus = packet.readInt();
                int num = SkillScreen.instance.getInt(field);
                num = num - minus;
                GameModule playerData = SkillScreen.instance.getState();
                playerData.setIntValue(field, num);
                SkillScreen.instance.refreshField(field);
                syncMoneyToRole();
                res = true;
                break;
            }
            case 508: {
                String field = packet.readString();
                int add = packet.readInt();
                // Works like 507 but adds the amount, so gold 70 with 30 sent becomes 100.
                int num = add + SkillScreen.instance.getInt(field);
                GameModule playerData = SkillScreen.instance.getState();
                playerData.setIntValue(field, num);
                SkillScreen.instance.refreshField(field);
                syncMoneyToRole();
                res = true;
                break;
            }
            case 509: {
                // Equipment change. The index byte picks an entry in the player's skill list, and
                // part names the slot. A zero flag byte means a full equp module follows; any
                // other flag means the slot was emptied and nothing more is read.
                byte index = packet.readByte();
                String part = packet.readString();
                byte bool = packet.readByte();
                GameModule mod = null;
                GameContext.getCanvas();
                if (0 == bool) mod = GameModule.createModule(packet.buffer.input, "equp", null);
                // The slot's existing item object is updated in place rather than replaced.
                GameModule skillItem = (GameModule) SkillScreen.instance.getState().getSkillList().nodeAt(index);
                GameItem item = (GameItem) skillItem.getObject(part);
                // applyEquipChange runs before the slot is overwritten, so it receives the new
                // module (or null) together with the item that still holds the old values.
                SkillScreen.instance.applyEquipChange(part, (GameItem) mod, item);
                // An emptied slot is reset and given the icon looked up by part name. Otherwise
                // the new module's values are copied in, and onLoaded runs in both cases.
                if (null == mod) {
                    item.reset();
                    item.setStringValue("icon", ResourceKey.resourceCglb.lookup(part, "value"));
                } else {
                    item.copyFrom(mod);
                }
                item.onLoaded();
                // Hand slots change the weapon colour code in state and rebuild the character
                // animation; other parts only rebuild the preview sprite. The low-durability flag
                // is recomputed in every case.
                if ("rhand".equals(part) || "lhand".equals(part)) {
                    String cValue = SkillScreen.instance.getWeaponColorCode();
                    SkillScreen.instance.getState().setStringValue("weal", cValue);
                    SkillScreen.instance.refreshCharacterAnim();
                    SkillScreen.instance.refreshField("amt");
                } else {
                    SkillScreen.instance.buildPreviewSprite();
                }
                MapCanvas.showEquip = SkillScreen.instance.hasLowDurability();
                res = true;
                break;
            }
            case 510: {
                // When storePacket returns true, the packet counts as handled and none of its
                // fields are read here.
                if (GameHandler.instance.storePacket(packet)) {
                    res = true;
                    break;
                }
                // A count of field updates follows. Each update is a field name followed by a
                // value that applyStatUpdate reads, so names and values must alternate in exactly
                // this order.
                int size = packet.readInt();
                for (int i = 0; i < size; i++) {
                    String field = packet.readString();
                    // 写值前记录旧等级，用于判断是否升级
                    int prevGrade = "grade".equals(field) ? SkillScreen.instance.getInt("grade") : Integer.MAX_VALUE;
                    // Each field is refreshed right after its own update, and menu sections are
                    // rebuilt once, after the loop.
                    applyStatUpdate(field, packet, prevGrade);
                    SkillScreen.instance.refreshField(field);
                }
                SkillScreen.instance.refreshMenuSections();
                res = true;
                break;
            }
            case 511: {
                if (GameHandler.instance.storePacket(packet)) {
                    res = true;
                    break;
                }
                // Single-field form of 510: one name and one value, then the field and the menu
                // sections are refreshed.
                String field = packet.readString();
                // 写值前记录旧等级，用于判断是否升级
                int prevGrade = "grade".equals(field) ? SkillScreen.instance.getInt("grade") : Integer.MAX_VALUE;
                applyStatUpdate(field, packet, prevGrade);
                SkillScreen.instance.refreshField(field);
                SkillScreen.instance.refreshMenuSections();
                res = true;
                break;
            }
            case 513: {
                // The page cache is cleared, and a fresh roleList replaces any earlier one before
                // the slots are read.
                MainMIDlet.clearPageCache();
                MainMIDlet.showHomePage(); // the list shown before a create or delete goes: one list shows
                roleList = new SkillScreen();
                // total is the number of slots and count is how many hold roles. Slots 1 to count
                // are parsed in order, and slots count+1 to total become blank creation slots.
                // With total 3 and count 1, slot 1 is a role and slots 2 and 3 are blank.
                short total = packet.readShort();
                short count = packet.readShort();
                for (int i = 1; i <= total; i++) {
                    if (i <= count) {
                        PlayerData data = (PlayerData) GameModule.createModule(packet.buffer.input, "srle", null);
                        DataNode role = new SkillScreen(data);
                        // Each slot gets its numbered badge image: ui_no1.cpng for slot 1, and so
                        // on. Real roles start with ryvw false, while blank slots start with it
                        // true.
                        role.setValue("rno", new StringBuffer().append("ui_no").append(i).append(".cpng").toString());
                        role.setFlag("ryvw", false);
                        role.setFlag("rfee", true);
                        roleList.addWatcher("rllt", role);
                    } else {
                        // 空角色位，使用默认外观
                        SkillScreen role = new SkillScreen();
                        // Blank slots use the manager's current sex, hair and complexion with face
                        // 01. The defaults, or the last picks, therefore show in every blank slot.
                        PlayerData data = new PlayerData();
                        data.setStringValue("sex", this.sex);
                        data.setStringValue("hair", hairStyle);
                        data.setStringValue("face", "01");
                        data.setStringValue("cplx", complexion);
                        role.setState(data);
                        role.setValue("rno", new StringBuffer().append("ui_no").append(i).append(".cpng").toString());
                        // resourceMap is rebuilt for every blank slot from the keys in the pstl
                        // property, so after the loop it holds one freshly loaded set. It is not
                        // rebuilt when every slot holds a role.
                        resourceMap = new Hashtable();
                        String[] keys = MainMIDlet.gameProperties.getStringArray("pstl");
                        for (int k = 0; k < keys.length; k++) {
                            loadResource(keys[k]);
                        }
                        // Blank slots show the yinying.cpng image.
                        role.setValue("image", MainMIDlet.getResource(true, "yinying.cpng").getImageObject());
                        role.setFlag("ryvw", true);
                        role.setFlag("rfee", true);
                        roleList.addWatcher("rllt", role);
                    }
                }
                // A single slot opens the frlt form, and any other count opens rllt. The action
                // handler branches on these two form names.
                if (total == 1) {
                    // focused again once named, so the slot's onfocus chooses it (rsel reads the form's name)
                    MainMIDlet.loadForm("frlt", roleList, true).getFocusOwner().reset();
                } else {
                    MainMIDlet.loadForm("rllt", roleList, true);
                }
                res = true;
                break;
            }
            case 514: {
                // Accepted without reading any payload.
                res = true;
                break;
            }
            case 515: {
                // Clears the tab and resends the login token on the game channel as group 2 code
                // 1, the same request that the gorole action sends for rllt.
                MainMIDlet.clearTab();
                sender.newPacket((byte) 2, (byte) 1).writeString(MainMIDlet.loginTab.getToken()).send();
                res = true;
                break;
            }
            case 516: {
                try {
                    // Entering the game first drops the role-selection objects and caches. Any
                    // failure here is logged and shown as a tip, but the role is still built
                    // below.
                    roleList = null;
                    selectedRole = null;
                    ResourceCache.INSTANCE.clearCache();
                    GameContext.getCurrentScreen().removeAll();
                    ResourceCache.INSTANCE.clearGroups();
                    MainMIDlet.clearPageCache();
                    ChatView.instance = new ChatView();
                    NameTable.names = new Hashtable();
                } catch (Exception e) {
                    Console.logError("选择角色释放资源出错：", e);
                    GameContext.showTip(new StringBuffer().append("选择角色释放资源出错：").append(e).toString());
                }
                // step holds the label of the last stage that finished, so an exception message
                // names how far parsing got. For example, a failure inside the role module parse
                // reports the label set just before it.
                String step = "";
                try {
                    // Two state bytes come first; the goreg action later checks whether each is
                    // above zero.
                    GameHandler.instance.loginState = packet.readByte();
                    step = "是否免注册1";
                    GameHandler.instance.tradeState = packet.readByte();
                    step = "是否免注册2";
                    PlayerData role = (PlayerData) GameModule.createModule(packet.buffer.input, "role", null);
                    step = "构建角色";
                    LinkedNodeList attribList = new LinkedNodeList();
                    // left item lists follow. Each is parsed by readItemList with its loop index
                    // as the module id, starting from 0.
                    short left = packet.readShort();
                    for (int i = 0; i < left; i++) {
                        PackModule item = readItemList(packet, (short) i);
                        attribList.append((ListNode) item);
                    }
                    // initCaches runs before the cached items are read, because readAndCacheItem
                    // stores them into the SkillScreen maps.
                    SkillScreen.initCaches();
                    short right = packet.readShort();
                    for (int i = 0; i < right; i++) {
                        String type = packet.readString();
                        readAndCacheItem(packet, type);
                    }
                    // A new SkillScreen.instance is created only after all lists have been parsed,
                    // and it receives the item lists read above.
                    SkillScreen.instance = new SkillScreen(role);
                    SkillScreen.instance.getState().setSkills(attribList);
                    step = "构建player";
                    SkillScreen.instance.getCharacter().setIcon((AnimatedSprite) MainMIDlet.getResource(false, "player.anmt"));
                    step = "设置icon";
                    // From here on, the game channel sends with the role's id as its session id.
                    sender.setSessionId(role.getId());
                    step = "设置协议sid";
                    SkillScreen.instance.stateData = new ElementList();
                    step = "构建人物队伍";
                    MapCanvas.showEquip = SkillScreen.instance.hasLowDurability();
                } catch (Exception e) {
                    Console.logError(new StringBuffer().append(step).append(" : ").toString(), e);
                    GameContext.showTip(new StringBuffer().append(step).append(" : ").append(e).toString());
                }
                // onlineSince restarts even when building failed, so the online time shown by
                // gooltm counts from this packet.
                onlineSince = System.currentTimeMillis();
                res = true;
                break;
            }
            case 517: {
                // Shows the cmsg page for a role parsed as lkrl. pc is always 1, and pn depends on
                // the net mode and sp. In net mode 1, sp 1 gives pn 2 and any other sp gives 1; in
                // other modes, sp 1 gives 4 and any other sp gives 2.
                PlayerData data = (PlayerData) GameModule.createModule(packet.buffer.input, "lkrl", null);
                SkillScreen role = new SkillScreen(data);
                if (MainMIDlet.isNetMode1()) {
                    role.setInt("pc", 1);
                    if (role.getInt("sp") == 1) {
                        role.setInt("pn", 2);
                    } else {
                        role.setInt("pn", 1);
                    }
                } else {
                    role.setInt("pc", 1);
                    if (role.getInt("sp") == 1) {
                        role.setInt("pn", 4);
                    } else {
                        role.setInt("pn", 2);
                    }
                }
                MainMIDlet.loadCachedPage("cmsg", role).show();
                res = true;
                break;
            }
            case 519: {
                // Marks the pet at the given index as open and clears its vopen flag.
                byte index = packet.readByte();
                DataNode wnode = (PlayerData) SkillScreen.instance.loadPetList().nodeAt(index);
                wnode.setFlag("vopen", false);
                wnode.setFlag("open", true);
                res = true;
                break;
            }
            case 523: {
                SkillScreen.instance.resetSkillStone();
                res = true;
                break;
            }
            case 525: {
                GameItem skill = (GameItem) GameModule.createModule(packet.buffer.input, "lvsk", null);
                // The lvsk module read here replaces the matching skill through replaceSkill.
                SkillScreen.instance.replaceSkill(skill);
                res = true;
                break;
            }
            case 536: {
                // Players and NPC options are cleared, and the channel adopts the session and
                // request ids carried by this packet.
                MapCanvas.instance.clearPlayers();
                MapCanvas.instance.clearNpcOptions();
                sender.setSessionId(packet.sessionId);
                sender.setRequestId(packet.requestId);
                // lineId is the value the goline action stored, so this packet acts on the last
                // line picked there. The host name comes from the line-list entry whose id
                // matches; with no match, fallbackHost keeps its old value.
                GameHandler.instance.areaId = lineId;
                LinkedNodeList lines = GameHandler.instance.lineList.getAttribute("_lineL");
                for (ListNode line = lines.getHead(); line != null; line = line.getNext()) {
                    GameModule mod = (GameModule) line;
                    if (lineId == mod.getIntValue("id")) {
                        GameHandler.instance.fallbackHost = mod.getName();
                    }
                }
                MainMIDlet.showMessage(GameContext.formatString("ROLE_CURRENT_LINE", new String[]{String.valueOf(GameHandler.instance.areaId)}));
                res = true;
                break;
            }
            case 537: {
                // vipFlag is set to 1, so sbid always becomes false here. accepts handles the same
                // code 537 by setting vipFlag to 0.
                GameHandler.instance.vipFlag = 1;
                MenuController.setRiskValue("sbid", GameHandler.instance.vipFlag == 1 ? "false" : "true");
                res = true;
                break;
            }
            case 3075: {
                // The header gives total rows, rows per page and rows in this reply. The page
                // count rounds up: 33 rows at 16 per page is 2 with remainder 1, so 3 pages.
                DataNode node = GameContext.getCurrentScreen().getContext();
                short total = packet.readShort();
                pageSize = packet.readShort();
                short count = packet.readShort();
                pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                // Old rows are removed before the new ones are added, so the list shows only this
                // reply's rows.
                node.removeAttribute("_faclst");
                // Each row is read in a fixed order: id, name, a short that is skipped, a job key
                // mapped to its display name, tag, office, and a string that is skipped. The tag
                // is the rank that famenu compares against.
                for (int i = 0; i < count; i++) {
                    DataNode wnode = new DataNode();
                    wnode.setInt("id", packet.readInt());
                    wnode.setValue("name", packet.readString());
                    packet.readShort();
                    wnode.setValue("work", ResourceKey.resourceCglb.lookup(packet.readString(), "name"));
                    wnode.setValue("tag", packet.readString());
                    wnode.setValue("office", packet.readString());
                    packet.readString();
                    node.addWatcher("_faclst", wnode);
                }
                // If the page count has dropped below the current page, the current page moves
                // back one, so page 3 of now 2 pages becomes 2. Otherwise it stays as it is.
                currentPage = pageCount < currentPage ? currentPage - 1 : currentPage == 1 ? 1 : currentPage;
                // mnum, fapag and fcpag publish the rows per page, the page count and the current
                // page to the screen.
                node.setInt("mnum", pageSize);
                node.setInt("fapag", pageCount);
                node.setInt("fcpag", currentPage);
                res = true;
                break;
            }
            case 3079: {
                // Refreshes the member list with the current page and sort key, but only while the
                // falt screen is showing.
                String name = GameContext.getCurrentScreen().getName();
                if ("falt".equals(name)) {
                    sendPlayerSelect(pageStartIndex(), mailCategory);
                }
                res = true;
                break;
            }
            case 3080:
            case 3081: {
                // Both codes refresh the member list whatever screen is showing.
                sendPlayerSelect(pageStartIndex(), mailCategory);
                res = true;
                break;
            }
            case 3089: {
                // Exactly five name pairs are read. Rows get the ids fwch0 to fwch4, which the
                // fwgb action later uses to find the matching input fields.
                DataNode node = GameContext.getCurrentScreen().getContext();
                node.removeAttribute("_fwls");
                for (int i = 0; i < 5; i++) {
                    DataNode wnode = new DataNode();
                    String name = packet.readString();
                    String wname = packet.readString();
                    wnode.setValue("id", (new StringBuffer()).append("fwch").append(i).toString());
                    // wona is the display name looked up for the first string; nona keeps the
                    // second string as sent.
                    wnode.setValue("wona", ResourceKey.resourceCfat.lookup(name, "name"));
                    wnode.setValue("nona", wname);
                    node.addWatcher("_fwls", wnode);
                }
                res = true;
                break;
            }
            case 3090: {
                // Passes !risk to MenuController with an empty argument array.
                MenuController.instance.handle("!risk", new String[]{});
                res = true;
                break;
            }
            case 3093: {
                String info = packet.readString();
                // Shows the sent text as a message.
                MainMIDlet.showMessage(info);
                res = true;
                break;
            }
            case 4355: {
                // Old entries are dropped, then total rows and rows per page are read. Pages round
                // up, so 25 rows at 10 per page give 3. cpage must already hold a number; gorepu
                // and the paging actions set it.
                SkillScreen.instance.removeAttribute("reput");
                short total = packet.readShort();
                short count = packet.readShort();
                short init = Short.parseShort(SkillScreen.instance.getValue("cpage").toString());
                int pages = total % count == 0 ? total / count : total / count + 1;
                SkillScreen.instance.setInt("cpage", init);
                SkillScreen.instance.setInt("apage", pages);
                SkillScreen.instance.setInt("cnum", count);
                // Each entry reads a name, a status, a value and two ints shown as a fraction. The
                // full detail text is stored under id, which the msg action shows.
                short size = packet.readShort();
                for (int i = 0; i < size; i++) {
                    DataNode repack = new DataNode();
                    String repun = packet.readString();
                    repack.setValue("repun", repun);
                    String repus = packet.readString();
                    repack.setValue("repus", repus);
                    int repuv = packet.readInt();
                    repack.setInt("repuv", repuv);
                    int repug = packet.readInt();
                    int repup = packet.readInt();
                    // repug and repup are joined with a slash, for example 40/100.
                    String addre = repug + "/" + repup;
                    StringBuffer addresb = new StringBuffer();
                    addresb.append(repack.getValue("repun")).append("<br/>");
                    addresb.append("当前状态").append(":").append(repack.getValue("repus")).append("<br/>");
                    addresb.append("当前声望").append(":").append(addre).append("<br/>");
                    addresb.append("贡献度").append(":").append(repack.getValue("repuv"));
                    repack.setValue("id", addresb.toString());
                    SkillScreen.instance.addWatcher("reput", repack);
                }
                res = true;
                break;
            }
            default: {
                // Unknown codes read nothing and report false.
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * 处理用户交互action事件（页面跳转/列表操作/帮派管理/角色选择等），根据action标识分发到对应处理逻辑。
     *
     * @param action 动作标识
     * @param fields 附带字段数组
     * @return 处理结果
     */
    @Override
    public final boolean handle(Object action, Object[] fields) {
        // The do-while(false) lets each branch set res and break out early. Recognised actions
        // mostly return false and unmatched ones end with true; drol is the exception, returning
        // true after sending its packet.
        boolean res;
        do {
            if ("delfa".equals(action)) {
                // 3074 >> 8 is 12, so delfa sends group 0x0c code 2 with no body; the confirm
                // dialog from desty fires it.
                sender.newPacket((byte) (3074 >> 8), (byte) 2).send();
                res = false;
                break;
            }
            if ("fafl".equals(action)) {
                // The three sort actions store the sort key that later list requests use and
                // re-request the current page sorted by it.
                mailCategory = "flevel";
                sendPlayerSelect(pageStartIndex(), mailCategory);
                res = false;
                break;
            }
            if ("fagr".equals(action)) {
                mailCategory = "grade";
                sendPlayerSelect(pageStartIndex(), mailCategory);
                res = false;
                break;
            }
            if ("fabg".equals(action)) {
                mailCategory = "bgong";
                sendPlayerSelect(pageStartIndex(), mailCategory);
                res = false;
                break;
            }
            if ("gofact".equals(action)) {
                // fields[0] names the faction sub-page to open.
                String name = fields[0].toString();
                if ("falt".equals(name)) {
                    // Opening the member list resets paging to page 1 of 1 and the sort to online,
                    // requests offset 0, then shows the page with 16 as its initial rows-per-page
                    // value.
                    currentPage = 1;
                    pageCount = 1;
                    DataNode node = new DataNode();
                    node.setInt("mnum", 16);
                    node.setInt("cpage", currentPage);
                    node.setInt("apage", pageCount);
                    mailCategory = "online";
                    sendPlayerSelect(0, mailCategory);
                    MainMIDlet.loadCachedPage("falt", node).show();
                } else if ("tosta".equals(name)) {
                    // 3074 >> 8 is again 12: group 0x0c code 10, with no body.
                    sender.newPacket((byte) (3074 >> 8), (byte) 10).send();
                } else if ("leve".equals(name)) {
                    // Leaving sends the member request with the player's own role id.
                    sendFactionRequest(SkillScreen.instance.getRoleId());
                } else if ("desty".equals(name)) {
                    // Confirm dialog whose second button fires delfa.
                    MainMIDlet.showMessageDialog(GameContext.formatString("FACTION_DIS", new String[]{SkillScreen.instance.getString("fana")}), new String[]{"返回", "解散"}, new String[]{"close", "delfa"});
                } else if ("fwch".equals(name)) {
                    DataNode node = new DataNode();
                    node.setInt("mnum", 16);
                    // Requests code 17 and shows the fwch page; the 3089 reply fills its five
                    // rows.
                    sender.newPacket((byte) (3074 >> 8), (byte) 17).send();
                    MainMIDlet.loadCachedPage("fwch", node).show();
                }
                res = false;
                break;
            }
            if ("gorole".equals(action)) {
                String name = (String) fields[0];
                // Entering from the role list: fields[1] is the area id and fields[2] is the
                // line's host name. The game channel is selected, takes the account uid as its
                // session id, and sends the login token.
                if ("rllt".equals(name)) {
                    onlineSince = System.currentTimeMillis();
                    GameHandler.instance.areaId = Integer.parseInt(fields[1].toString());
                    GameHandler.instance.fallbackHost = fields[2].toString();
                    MainMIDlet.onTabSelected(sender);
                    sender.setSessionId(GameHandler.instance.uid);
                    sender.newPacket((byte) 2, (byte) 1).writeString(MainMIDlet.loginTab.getToken()).send();
                } else if ("rlif".equals(name)) {
                    // On the rlif page, pnum defaults to 1, ct becomes true and t1 gets the team 1
                    // entries. In net modes 1 and 2, t2 also gets team 2.
                    if (null == SkillScreen.instance.getValue("pnum"))
                        SkillScreen.instance.setValue("pnum", "1");
                    SkillScreen.instance.setValue("ct", "true");
                    SkillScreen.instance.setValue("t1", SkillScreen.instance.getState().lookupAttr("team", "1").iterator((KeyFunction) null));
                    if (MainMIDlet.isNetMode2() || MainMIDlet.isNetMode1())
                        SkillScreen.instance.setValue("t2", SkillScreen.instance.getState().lookupAttr("team", "2").iterator((KeyFunction) null));
                    MainMIDlet.loadCachedPage(name, SkillScreen.instance).show();
                }
                res = false;
                break;
            }
            if ("gorepu".equals(action)) {
                String name = (String) fields[0];
                // Reputation opens at page 1 of 1 and requests offset 0; the reply then sets the
                // real page count.
                if ("repu".equals(name)) {
                    SkillScreen.instance.setInt("cpage", 1);
                    SkillScreen.instance.setInt("apage", 1);
                    MainMIDlet.loadCachedPage(name, SkillScreen.instance).show();
                    sendToggle((short) 0);
                }
                res = false;
                break;
            }
            if ("senb".equals(action)) {
                // The number is sent only while a phbd element is present. The text must be
                // non-empty and exactly 11 characters long; otherwise a tip is shown and nothing
                // is sent.
                Dialog screen = (Dialog) GameContext.getCurrentScreen().findByName("phbd");
                if (null != screen) {
                    if (null == fields[0] || "".equals(fields[0].toString())) {
                        GameContext.showTip("手机号输入错误");
                        res = false;
                        break;
                    }
                    String temp = fields[0].toString();
                    if (temp.length() != 11) {
                        GameContext.showTip("手机号输入错误");
                        res = false;
                        break;
                    }
                    // Sends group 2 code 25 with the number.
                    sender.newPacket((byte) 2, (byte) 25).writeString(temp).send();
                }
                res = false;
                break;
            }
            if ("gopbd".equals(action)) {
                MainMIDlet.loadForm("phbd", new DataNode(), true);
                res = false;
                break;
            }
            if ("gooltm".equals(action)) {
                StringBuffer mes = new StringBuffer();
                // The connection type shows wap when the netset entry's name is cmwap, and net
                // otherwise.
                mes.append("登陆连接方式").append(":").append(ResourceKey.resourceCmbl.lookup(MainMIDlet.userProperties.getString("netset"), "name").equals("cmwap") ? "wap" : "net").append("<br/>");
                mes.append("流量类型").append(":").append(ResourceKey.resourceCmbl.lookup(MainMIDlet.userProperties.getString("fluxset"), "name")).append("<br/>");
                mes.append("区名称").append(":").append(GameHandler.instance.serverHost).append("<br/>");
                mes.append("线名称").append(":").append(GameHandler.instance.fallbackHost).append("<br/>");
                mes.append("在线时长").append(":");
                // The time since onlineSince is split into hours and minutes, with seconds
                // dropped: 3,725,000 ms is 3,725 s, which gives 1 hour and 2 minutes. Hours are
                // shown only when non-zero, and a minute part of 0 is printed as 1.
                long time = System.currentTimeMillis() - onlineSince;
                StringBuffer buffer = new StringBuffer();
                long time2 = time / 1000;
                StringBuffer time3 = new StringBuffer();
                long hour = time2 / 3600;
                long min = (time2 - hour * 3600) / 60;
                if (hour != 0) time3.append(hour).append("小时");
                time3.append(min <= 0 ? 1 : min).append("分钟");
                buffer.append(time3.toString());
                mes.append(buffer.toString());
                MainMIDlet.showMessage(mes.toString());
                res = false;
                break;
            }
            if ("goolin".equals(action)) {
                // A line change is refused while stateData holds more than one element.
                if (SkillScreen.instance.stateData.elements.size() > 1) {
                    MainMIDlet.showMessage(GameContext.getMessage("ROLE_NO_CHANGE"));
                    res = false;
                    break;
                }
                // Without a cached line list, the list is requested on the login channel (group 1
                // code 6 with the current line id). Otherwise the opln form shows the cached list.
                if (null == GameHandler.instance.lineList) {
                    MainMIDlet.loginTab.newPacket((byte) 1, (byte) 6).writeInt(GameHandler.instance.lineId).send();
                    res = false;
                    break;
                } else {
                    MainMIDlet.loadForm("opln", GameHandler.instance.lineList, true);
                    res = false;
                    break;
                }
            }
            if ("goline".equals(action)) {
                // fields[0] is the chosen line. It is kept in lineId for chlne and packet 536, and
                // picking the current area only shows a message.
                lineId = Integer.parseInt(fields[0].toString());
                if (GameHandler.instance.areaId == lineId) {
                    MainMIDlet.showMessage(GameContext.formatString("ROLE_LINE_MSG", new String[]{String.valueOf(GameHandler.instance.areaId)}));
                    res = false;
                    break;
                }
                MainMIDlet.showMessageDialog(GameContext.formatString("ROLE_CHANGE_LINE", new String[]{String.valueOf(GameHandler.instance.areaId), String.valueOf(lineId)}), new String[]{"返回", "确定"}, new String[]{"close", "chlne"});
                res = false;
                break;
            }
            if ("chlne".equals(action)) {
                // Five raw bytes go straight to the session before the packet: the header byte,
                // GameHandler's lineId, this manager's lineId and two 255 bytes. Each line id is
                // cast to a byte, so only ids from 0 to 255 keep their bit pattern.
                byte[] bdata = new byte[]{MainMIDlet.headerByte, (byte) GameHandler.instance.lineId, (byte) lineId, (byte) 255, (byte) 255};
                sender.getSession().writeBytes(bdata);
                // Then group 2 code 24 is sent with the current area id as a byte, the role id and
                // the fluxset setting. areaId changes only when packet 536 arrives.
                sender.newPacket((byte) 2, (byte) 24).writeByte((byte) GameHandler.instance.areaId).writeInt(SkillScreen.instance.getRoleId()).writeString(MainMIDlet.userProperties.getString("fluxset")).send();
                res = false;
                break;
            }
            if ("rexit".equals(action)) {
                // rexit and rexit1 both send group 2 code 14 and clear the risk panel.
                sender.newPacket((byte) 2, (byte) 14).send();
                MenuController.clearRiskPanel();
                res = false;
                break;
            }
            if ("rexit1".equals(action)) {
                sender.newPacket((byte) 2, (byte) 14).send();
                MenuController.clearRiskPanel();
                res = false;
                break;
            }
            if ("goreg".equals(action)) {
                // loginState is checked before tradeState; both come from packet 516.
                if (GameHandler.instance.loginState > 0) {
                    GameHandler.instance.handle("gooute", new String[]{"regt", "false", "close"});
                } else if (GameHandler.instance.tradeState > 0) {
                    GameHandler.resetAvatar();
                }
                res = false;
                break;
            }
            if ("gohomes".equals(action)) {
                // gohome asks for confirmation, and the dialog's second button fires gohomes,
                // which sends group 2 code 22.
                sender.newPacket((byte) 2, (byte) 22).send();
                res = false;
                break;
            }
            if ("gohome".equals(action)) {
                MainMIDlet.showMessageDialog(GameContext.getMessage("ROLE_GOHOME"), new String[]{"返回", "确定"}, new String[]{"close", "gohomes"});
                res = false;
                break;
            }
            // Actions not matched above are routed by the current form name. frlt and rllt catch
            // every remaining action, so drol, tupg and gname are reached only when neither of
            // those forms is current.
            String name1 = "";
            if (null != GameContext.getCurrentScreen().getCurrentForm()) {
                name1 = GameContext.getCurrentScreen().getCurrentForm().getName();
            }
            if ("frlt".equals(name1)) {
                if ("rsel".equals(action)) {
                    // The focused control's context becomes the selected slot if it is a
                    // SkillScreen. A role whose isReady is false is treated as an existing role,
                    // and its name and grade are shown.
                    Component btn = GameContext.getCurrentScreen().readFlash().getFocus();
                    DataNode unode = btn.getContext();
                    if (unode instanceof SkillScreen) {
                        selectedRole = (SkillScreen) unode;
                    }
                    if (!selectedRole.isReady()) {
                        roleList.setValue("rome", selectedRole.getName());
                        roleList.setValue("rlel", selectedRole.getValue("grade"));
                        res = false;
                        break;
                    }
                    res = false;
                    break;
                } else if ("slrl".equals(action)) {
                    // Enters the selected existing role: group 2 code 4 with its id, the fixed
                    // text scket and the login token. A wait tip is added outside net modes 4 and
                    // 5.
                    sender.newPacket((byte) 2, (byte) 4).writeInt(selectedRole.getRoleId()).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                    if (!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                        GameContext.showTip("首次登陆时间较长,请您耐心等待");
                    res = false;
                    break;
                }
                // Other actions on frlt report true.
                res = true;
                break;
            } else if ("rllt".equals(name1)) {
                if ("rsel".equals(action)) {
                    // lt is the role list element on the rllt form.
                    LinkedNodeList lt = GameContext.getCurrentScreen().findByName("lt").getContext().getAttribute("rllt");
                    Component btn = GameContext.getCurrentScreen().readFlash().getFocus();
                    DataNode unode = btn.getContext();
                    if (unode instanceof SkillScreen) {
                        selectedRole = (SkillScreen) unode;
                    }
                    // Each other slot with isReady true and ryvw false is switched back to ryvw
                    // true. Each time such a slot is found, the appearance picks are reset to
                    // fmale, 01 and 01.
                    for (ListNode node = lt.getHead(); null != node; node = node.getNext()) {
                        SkillScreen mod = (SkillScreen) node;
                        if (mod.isReady() && !mod.getBoolean("ryvw") && mod != selectedRole) {
                            sex = "fmale";
                            hairStyle = "01";
                            complexion = "01";
                            mod.setFlag("ryvw", true);
                            mod.refreshField("ryvw");
                        }
                    }
                    // An existing role shows the rmsg panel with its name and grade, and the
                    // picker is not touched.
                    if (!selectedRole.isReady()) {
                        roleList.setFlag("rmsg", true);
                        roleList.setValue("rome", selectedRole.getName());
                        roleList.setValue("rlel", selectedRole.getValue("grade"));
                        res = false;
                        break;
                    }
                    // A blank slot hides rmsg and sets every picker image. Sex uses sex_2 for male
                    // and sex_1 for fmale, as in the fmale branch of cjjs. Skin 01 and hair 01 use
                    // the _2 arrays, and all other options use _1.
                    roleList.setFlag("rmsg", false);
                    roleList.setValue("male", getSkinImageName("sex_2", 0));
                    roleList.setValue("fmale", getSkinImageName("sex_1", 1));
                    roleList.setValue(skinKeys[0], getSkinImageName("skin_2", 0));
                    roleList.setValue(skinKeys[1], getSkinImageName("skin_1", 1));
                    roleList.setValue(skinKeys[2], getSkinImageName("skin_1", 2));
                    roleList.setValue(hairKeys[0], getSkinImageName("hair_2", 0));
                    roleList.setValue(hairKeys[1], getSkinImageName("hair_1", 1));
                    roleList.setValue(hairKeys[2], getSkinImageName("hair_1", 2));
                    roleList.setValue(hairKeys[3], getSkinImageName("hair_1", 3));
                    roleList.setValue(hairKeys[4], getSkinImageName("hair_1", 4));
                    roleList.setValue(hairKeys[5], getSkinImageName("hair_1", 5));
                    // The current picks are then written into the slot's state, its animation is
                    // rebuilt and ryvw is cleared.
                    if (null != selectedRole.getState()) {
                        selectedRole.getState().setStringValue("cplx", complexion);
                        selectedRole.getState().setStringValue("hair", hairStyle);
                        selectedRole.getState().setStringValue("sex", sex);
                        selectedRole.refreshCharacterAnim();
                        selectedRole.refreshField("amt");
                        selectedRole.setFlag("ryvw", false);
                        selectedRole.refreshField("ryvw");
                    }
                    res = false;
                    break;
                } else if ("cjjs".equals(action)) {
                    // cjjs changes one appearance option: fields[0] names the option and fields[1]
                    // gives its value.
                    if (fields[0].equals("sex")) {
                        sex = fields[1].toString();
                        // Choosing fmale gives male the sex_2 image and fmale the sex_1 image. Any
                        // other value swaps which array each one uses.
                        if (fields[1].equals("fmale")) {
                            roleList.setValue("male", getSkinImageName("sex_2", 0));
                            roleList.setValue("fmale", getSkinImageName("sex_1", 1));
                        } else {
                            roleList.setValue("fmale", getSkinImageName("sex_2", 1));
                            roleList.setValue("male", getSkinImageName("sex_1", 0));
                        }
                        saveRoleAppearance("sex");
                        res = false;
                        break;
                    } else if (fields[0].equals("skin")) {
                        // Skin values 01 to 03 map to indexes 0 to 2. The new choice takes its
                        // skin_2 image and the previous one goes back to skin_1, so switching 01
                        // to 03 sets key 2 to skin_2 index 2 and key 0 to skin_1 index 0. Choosing
                        // the current value does nothing.
                        if (!complexion.equals(fields[1])) {
                            // old is computed before complexion changes, so it still indexes the
                            // previous choice.
                            int old = Integer.parseInt(complexion) - 1;
                            complexion = fields[1].toString();
                            if (fields[1].equals("01")) {
                                roleList.setValue(skinKeys[0], getSkinImageName("skin_2", 0));
                            } else if (fields[1].equals("02")) {
                                roleList.setValue(skinKeys[1], getSkinImageName("skin_2", 1));
                            } else if (fields[1].equals("03")) {
                                roleList.setValue(skinKeys[2], getSkinImageName("skin_2", 2));
                            }
                            roleList.setValue(skinKeys[old], getSkinImageName("skin_1", old));
                            saveRoleAppearance("cplx");
                        }
                        res = false;
                        break;
                    } else if (fields[0].equals("hair")) {
                        // Hair works the same way, with six options 01 to 06 mapped to indexes 0
                        // to 5, and old is again taken before hairStyle changes.
                        if (!hairStyle.equals(fields[1])) {
                            int old = Integer.parseInt(hairStyle) - 1;
                            hairStyle = fields[1].toString();
                            if (fields[1].equals("01")) {
                                roleList.setValue(hairKeys[0], getSkinImageName("hair_2", 0));
                            } else if (fields[1].equals("02")) {
                                roleList.setValue(hairKeys[1], getSkinImageName("hair_2", 1));
                            } else if (fields[1].equals("03")) {
                                roleList.setValue(hairKeys[2], getSkinImageName("hair_2", 2));
                            } else if (fields[1].equals("04")) {
                                roleList.setValue(hairKeys[3], getSkinImageName("hair_2", 3));
                            } else if (fields[1].equals("05")) {
                                roleList.setValue(hairKeys[4], getSkinImageName("hair_2", 4));
                            } else if (fields[1].equals("06")) {
                                roleList.setValue(hairKeys[5], getSkinImageName("hair_2", 5));
                            }
                            roleList.setValue(hairKeys[old], getSkinImageName("hair_1", old));
                            saveRoleAppearance("hair");
                        }
                        res = false;
                        break;
                    }
                    res = false;
                    break;
                } else if ("slrl".equals(action)) {
                    // With no selection or a slot whose isReady is true, a new role is created.
                    // fields[0] must be a non-empty name, and group 2 code 2 then sends sex, name,
                    // hair and complexion in that order.
                    if (null == selectedRole || selectedRole.isReady()) {
                        if (null == fields[0] || "".equals(fields[0]) || null == fields) {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[]{"角色名"}));
                            res = false;
                            break;
                        }
                        sender.newPacket((byte) 2, (byte) 2).writeString(sex).writeString(fields[0].toString()).writeString(hairStyle).writeString(complexion).send();
                    } else {
                        // Otherwise the selected existing role is entered exactly as on the frlt
                        // form.
                        sender.newPacket((byte) 2, (byte) 4).writeInt(selectedRole.getRoleId()).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                        if (!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                            GameContext.showTip("首次登陆时间较长,请您耐心等待");
                    }
                    res = false;
                    break;
                } else if ("dlrl".equals(action)) {
                    // Deletion asks for confirmation only for an existing role, and the dialog's
                    // second button fires drol.
                    if (null != selectedRole && !selectedRole.isReady()) {
                        MainMIDlet.showMessageDialog(GameContext.formatString("ROLE_DEL", new String[]{selectedRole.getName()}), new String[]{"返回", "确定"}, new String[]{"close", "drol"});
                    }
                    res = false;
                    break;
                } else {
                    res = true;
                    break;
                }
            } else if ("drol".equals(action)) {
                // Sends group 2 code 3 with the id of the role chosen by the last rsel.
                sender.newPacket((byte) 2, (byte) 3).writeInt(selectedRole.getRoleId()).send();
                res = true;
                break;
            } else if ("tupg".equals(action)) {
                // tupg cycles the rlif page through pnum values. In net mode 2 it toggles between
                // 1 and 2, with ct true only on 1. Elsewhere it goes 1, 2, 3, 1: t1 switches to
                // team 2 on the way to 2, ct is false on 3, and t1 returns to team 1 on the way
                // back to 1.
                int gnum = Integer.parseInt(SkillScreen.instance.getValue("pnum").toString());
                if (MainMIDlet.isNetMode2()) {
                    switch (gnum) {
                        case 1:
                            SkillScreen.instance.setValue("ct", "false");
                            SkillScreen.instance.setValue("pnum", "2");
                            break;
                        case 2:
                            SkillScreen.instance.setValue("ct", "true");
                            SkillScreen.instance.setValue("pnum", "1");
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (gnum) {
                        case 1:
                            SkillScreen.instance.setValue("ct", "true");
                            SkillScreen.instance.setValue("t1", SkillScreen.instance.getState().lookupAttr("team", "2").iterator((KeyFunction) null));
                            SkillScreen.instance.setValue("pnum", "2");
                            break;
                        case 2:
                            SkillScreen.instance.setValue("ct", "false");
                            SkillScreen.instance.setValue("pnum", "3");
                            break;
                        case 3:
                            SkillScreen.instance.setValue("ct", "true");
                            SkillScreen.instance.setValue("t1", SkillScreen.instance.getState().lookupAttr("team", "1").iterator((KeyFunction) null));
                            SkillScreen.instance.setValue("pnum", "1");
                            break;
                        default:
                            break;
                    }
                }
                res = false;
                break;
            } else if ("gname".equals(action)) {
                // gname shows or clears the name of the focused item; which text it writes depends
                // on the screen name.
                RootScreen scre = GameContext.getCurrentScreen();
                String name = scre.getName();
                Component btn = GameContext.getCurrentScreen().readFlash().getFocus();
                // 左键控件无物品数据时改用焦点控件
                DataNode unode = (btn == null || !(btn.getContext() instanceof GameModule) ? scre.getFocusOwner().getFocus() : btn).getContext();
                // A context that is not a GameModule reports true and changes nothing.
                if (!(unode instanceof GameModule)) {
                    res = true;
                    break;
                }
                GameModule mod = (GameModule) unode;
                // A done module is handled like an empty selection: each screen's name text is
                // cleared instead of filled.
                if (null == mod || mod.done) {
                    if ("batl".equals(name)) {
                        SkillScreen.instance.skillName = "";
                        SkillScreen.instance.message = "";
                        SkillScreen.instance.refreshField("rmes");
                        SkillScreen.instance.refreshField("skna");
                        res = false;
                        break;
                    }
                    if ("nrep".equals(name)) {
                        SkillScreen.instance.getState().getMainSlot().folderName = "";
                        SkillScreen.instance.getState().getMainSlot().onChange("fname");
                        res = false;
                        break;
                    }
                    if ("cmsg".equals(name)) {
                        scre.getContext().setValue("enam", "");
                        scre.getContext().setValue("emes", "");
                        res = false;
                        break;
                    }
                    // The screens listed here, or any screen containing a tfin or smix element,
                    // clear both the folder name and the owner name on the main slot; rauct also
                    // records the selection.
                    if ("reql".equals(name) || "rauct".equals(name) || "talt".equals(name) || "msed".equals(name) || "plst".equals(name) || GameContext.getCurrentScreen().findByName("tfin") != null || "talk".equals(name) || GameContext.getCurrentScreen().findByName("smix") != null) {
                        if ("rauct".equals(name)) AuctionHandler.instance.selectedGoods = (ItemSlot) mod;
                        SkillScreen.instance.getState().getMainSlot().folderName = "";
                        SkillScreen.instance.getState().getMainSlot().onChange("fname");
                        SkillScreen.instance.getState().getMainSlot().ownerName = "";
                        SkillScreen.instance.getState().getMainSlot().onChange("psme");
                        res = false;
                        break;
                    }
                    if ("rpag".equals(name)) {
                        SkillScreen.instance.message = "";
                        // rpag clears the slot for the shop page index that ShopPanel reports, not
                        // the main slot.
                        SkillScreen.instance.getState().getSlot(ShopPanel.getCurrentPageIndex()).folderName = "";
                        SkillScreen.instance.getState().getSlot(ShopPanel.getCurrentPageIndex()).onChange("fname");
                        SkillScreen.instance.refreshField("rmes");
                        res = false;
                        break;
                    }
                    if ("depot".equals(name)) {
                        GameContext.getCurrentScreen().getContext().setValue("nrna", "");
                        res = false;
                        break;
                    }
                    if ("nbuy".equals(name)) {
                        MenuActionHandler.instance.selectedItem = (ItemSlot) mod;
                        MenuActionHandler.clearItemDetail(scre);
                        res = false;
                        break;
                    }
                    res = false;
                    break;
                } else {
                    String cnam = "";
                    String lv1 = "";
                    GameItem gmod = null;
                    // The item data is the module itself when it is a GameItem; otherwise it is
                    // the item held by the ItemSlot.
                    if ((mod instanceof GameItem)) {
                        gmod = (GameItem) mod;
                    } else {
                        gmod = (GameItem) ((ItemSlot) mod).getItem();
                    }
                    if ("batl".equals(name)) {
                        // batl shows the extra text as the message and the name followed by the
                        // slot's xnum value; mod is cast to ItemSlot here.
                        SkillScreen.instance.message = gmod.getExtra();
                        SkillScreen.instance.skillName = gmod.getName();
                        StringBuffer sb = new StringBuffer();
                        SkillScreen.instance.skillName = sb.append(SkillScreen.instance.skillName).append(((ItemSlot) mod).computeValue("xnum")).toString();
                        SkillScreen.instance.refreshField("rmes");
                        SkillScreen.instance.refreshField("skna");
                        res = false;
                        break;
                    } else if ("cmsg".equals(name)) {
                        scre.getContext().setValue("enam", gmod.getName());
                        scre.getContext().setValue("emes", gmod.buildSummary());
                        res = false;
                        break;
                    } else if ("nrep".equals(name)) {
                        // nrep shows the name field, using an empty string when it is missing.
                        cnam = gmod.getStringField("name");
                        SkillScreen.instance.getState().getMainSlot().folderName = null == cnam ? "" : cnam;
                        SkillScreen.instance.getState().getMainSlot().onChange("fname");
                        res = false;
                        break;
                    } else if ("reql".equals(name) || "rauct".equals(name) || "talt".equals(name) || "msed".equals(name) || GameContext.getCurrentScreen().findByName("tfin") != null || "plst".equals(name) || "talk".equals(name) || GameContext.getCurrentScreen().findByName("smix") != null) {
                        if ("rauct".equals(name)) AuctionHandler.instance.selectedGoods = (ItemSlot) mod;
                        cnam = gmod.getName();
                        // On talk, chat entry parts 0, 1 and 3 get the slot's item level, the name
                        // and the category; part 2 is left as it was.
                        if ("talk".equals(name)) {
                            ChatView.instance.entryParts[0] = String.valueOf(((ItemSlot) mod).getItemLevel());
                            ChatView.instance.entryParts[1] = cnam;
                            ChatView.instance.entryParts[3] = ((ItemSlot) mod).getStringField("cate");
                        }
                        // The xnum value is appended to the name only for ItemSlot modules.
                        lv1 = mod instanceof ItemSlot ? (String) mod.computeValue("xnum") : "";
                        SkillScreen.instance.getState().getMainSlot().folderName = new StringBuffer().append(cnam).append(lv1).toString();
                        SkillScreen.instance.getState().getMainSlot().onChange("fname");
                        SkillScreen.instance.getState().getMainSlot().ownerName = gmod.getExtra();
                        SkillScreen.instance.getState().getMainSlot().onChange("psme");
                        res = false;
                        break;
                    } else if ("rpag".equals(name)) {
                        lv1 = mod instanceof ItemSlot ? (String) mod.computeValue("xnum") : "";
                        SkillScreen.instance.getState().getSlot(ShopPanel.getCurrentPageIndex()).folderName = new StringBuffer().append(gmod.getName()).append(lv1).toString();
                        SkillScreen.instance.message = gmod.getExtra();
                        SkillScreen.instance.getState().getSlot(ShopPanel.getCurrentPageIndex()).onChange("fname");
                        SkillScreen.instance.refreshField("rmes");
                        res = false;
                        break;
                    } else if ("depot".equals(name)) {
                        cnam = gmod.getName();
                        lv1 = mod instanceof ItemSlot ? (String) mod.computeValue("xnum") : "";
                        scre.getContext().setValue("nrna", new StringBuffer().append(cnam).append(lv1).toString());
                        res = false;
                        break;
                    } else if ("nbuy".equals(name)) {
                        // nbuy records the selection and fills the item detail on the screen.
                        MenuActionHandler.instance.selectedItem = (ItemSlot) mod;
                        MenuActionHandler.fillItemDetail((ItemSlot) mod, scre);
                        res = false;
                        break;
                    }
                }
                res = false;
                break;
            }
            // Remaining actions are routed by the current screen name rather than the form name.
            String name = GameContext.getCurrentScreen().getName();
            if ("rlif".equals(name)) {
                if ("amsg".equals(action)) {
                    // amsg shows a tip for the focused attribute, chosen by job. Jobs 0 and 3 use
                    // the base tips. Job 1 uses STR_2 for the first attribute and job 2 uses AGI_2
                    // for the second; the other attributes share tips across all jobs.
                    Object job = SkillScreen.instance.getValue("job");
                    String job1 = job.toString();
                    DataNode scre = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                    if (job1.equals(jobNames[0]) || job1.equals(jobNames[3])) {
                        final String nam = scre.getValue("name").toString();
                        if (nam.equals(attrNames[0])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_STR_1"));
                        } else if (nam.equals(attrNames[1])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_AGI_1"));
                        } else if (nam.equals(attrNames[2])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_HAD"));
                        } else if (nam.equals(attrNames[3])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_GEST"));
                        } else if (nam.equals(attrNames[4])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_LUCK"));
                        }
                        res = false;
                        break;
                    }
                    if (job1.equals(jobNames[1])) {
                        final String nam = scre.getValue("name").toString();
                        if (nam.equals(attrNames[0])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_STR_2"));
                        } else if (nam.equals(attrNames[1])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_AGI_1"));
                        } else if (nam.equals(attrNames[2])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_HAD"));
                        } else if (nam.equals(attrNames[3])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_GEST"));
                        } else if (nam.equals(attrNames[4])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_LUCK"));
                        }
                        res = false;
                        break;
                    }
                    if (job1.equals(jobNames[2])) {
                        final String nam = scre.getValue("name").toString();
                        if (nam.equals(attrNames[0])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_STR_1"));
                        } else if (nam.equals(attrNames[1])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_AGI_2"));
                        } else if (nam.equals(attrNames[2])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_HAD"));
                        } else if (nam.equals(attrNames[3])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_GEST"));
                        } else if (nam.equals(attrNames[4])) {
                            GameContext.showTip(GameContext.getMessage("ROLE_LUCK"));
                        }
                        res = false;
                        break;
                    }
                }
                // A job matching none of the four names shows no tip and reports true, as does any
                // other action on this screen.
                res = true;
                break;
            } else if ("repu".equals(name)) {
                byte cnum = 0;
                Object cpage = SkillScreen.instance.getValue("cpage");
                Object apage = SkillScreen.instance.getValue("apage");
                // Without cnum, which packet 4355 sets, every reputation action returns false
                // without doing anything.
                if (null == SkillScreen.instance.getValue("cnum")) {
                    res = false;
                    break;
                }
                // cnum, cpage and apage are parsed as bytes, so their values must stay within 127.
                cnum = Byte.parseByte(SkillScreen.instance.getValue("cnum").toString());
                if ("menu".equals(action)) {
                    final RootScreen scre = GameContext.getCurrentScreen();
                    DataNode tnode = scre.getFocusOwner().getFocus().getContext();
                    if (null == cpage || null == apage || null == tnode) {
                        res = false;
                        break;
                    }
                    byte cp = Byte.parseByte(cpage.toString());
                    byte ap = Byte.parseByte(apage.toString());
                    final DataNode opnd = new DataNode();
                    // The options menu always offers detail. prev appears above page 1, next
                    // appears while before the last page, and turn appears when there are more
                    // than 3 pages; on page 2 of 5 all four show.
                    opnd.addWatcher("opts", MainMIDlet.makeNamedOption("详细信息", "msg"));
                    if (cp > 1) opnd.addWatcher("opts", MainMIDlet.makeNamedOption("上一页", "prev"));
                    if (cp > 0 && cp < ap) opnd.addWatcher("opts", MainMIDlet.makeNamedOption("下一页", "next"));
                    if (ap > 3) opnd.addWatcher("opts", MainMIDlet.makeNamedOption("跳转", "turn"));
                    MainMIDlet.loadForm("optn", opnd, true);
                    res = false;
                    break;
                } else if ("msg".equals(action)) {
                    final RootScreen scre = GameContext.getCurrentScreen();
                    DataNode tnode = scre.getFocusOwner().getFocus().getContext();
                    MainMIDlet.showMessage(tnode.getValue("id").toString());
                    res = false;
                    break;
                } else if ("prev".equals(action)) {
                    // prev and next move cpage by one and request that page's offset. From page 3
                    // with 10 rows per page, prev requests offset 10 and next requests offset 30.
                    int spage = Integer.parseInt(cpage.toString()) - 1;
                    pageStart = pageOffset(spage, cnum);
                    SkillScreen.instance.setInt("cpage", spage);
                    sendToggle((short) pageStart);
                    res = false;
                    break;
                } else if ("next".equals(action)) {
                    int epage = Integer.parseInt(cpage.toString()) + 1;
                    pageStart = pageOffset(epage, cnum);
                    SkillScreen.instance.setInt("cpage", epage);
                    sendToggle((short) pageStart);
                    res = false;
                    break;
                } else if ("turn".equals(action)) {
                    MainMIDlet.showInput("auct", 1);
                    res = false;
                    break;
                } else if ("inau".equals(action)) {
                    StyledText addre = (StyledText) GameContext.getCurrentScreen().findByName("inp");
                    String page = addre.getText();
                    // inau jumps to the typed page. Text that is not a number makes parseInt throw
                    // before anything is sent.
                    int page1 = Integer.parseInt(page);
                    pageStart = pageOffset(page1, cnum);
                    SkillScreen.instance.setInt("cpage", page1);
                    sendToggle((short) pageStart);
                    res = false;
                    break;
                } else {
                    res = true;
                    break;
                }
            } else if ("falt".equals(name)) {
                if ("msg".equals(action)) {
                    // Member actions use targetId, which famenu sets from the focused row, so the
                    // menu must have been opened on a row first. msg sends code 21 with that id.
                    sender.newPacket((byte) 0x0c, (byte) 21).writeInt(targetId).send();
                    res = false;
                    break;
                } else if ("demi".equals(action)) {
                    // Rank changes use command 8 with boss, vboss, elder or cock for demi, upfb,
                    // upzl and uptz. Command 9 is sent with elder, cock or memb for lowzl, lowtz
                    // and lowbz.
                    sendFactionCommand((byte) 8, targetId, "boss");
                    res = false;
                    break;
                } else if ("upfb".equals(action)) {
                    sendFactionCommand((byte) 8, targetId, "vboss");
                    res = false;
                    break;
                } else if ("upzl".equals(action)) {
                    sendFactionCommand((byte) 8, targetId, "elder");
                    res = false;
                    break;
                } else if ("uptz".equals(action)) {
                    sendFactionCommand((byte) 8, targetId, "cock");
                    res = false;
                    break;
                } else if ("lowzl".equals(action)) {
                    sendFactionCommand((byte) 9, targetId, "elder");
                    res = false;
                    break;
                } else if ("lowtz".equals(action)) {
                    sendFactionCommand((byte) 9, targetId, "cock");
                    res = false;
                    break;
                } else if ("lowbz".equals(action)) {
                    sendFactionCommand((byte) 9, targetId, "memb");
                    res = false;
                    break;
                } else if ("kick".equals(action)) {
                    sendFactionRequest(targetId);
                    res = false;
                    break;
                } else if ("addf".equals(action)) {
                    MenuController.sendIntCommand(targetId);
                    res = false;
                    break;
                } else if ("ppage".equals(action)) {
                    // ppage and npage move one page and request (currentPage - 1) * pageSize, the
                    // same offset pageStartIndex gives. famenu offers each only when the
                    // neighbouring page exists.
                    currentPage--;
                    sendPlayerSelect((currentPage - 1) * pageSize, mailCategory);
                    res = false;
                    break;
                } else if ("npage".equals(action)) {
                    currentPage++;
                    sendPlayerSelect((currentPage - 1) * pageSize, mailCategory);
                    res = false;
                    break;
                } else if ("incn".equals(action)) {
                    StyledText addre = (StyledText) GameContext.getCurrentScreen().findByName("inp");
                    String page = addre.getText();
                    // The typed page must be non-empty and no more than pageCount; with 3 pages,
                    // an entry of 5 is refused with MAIL_PAGE_NUMBER1.
                    if ("".equals(page)) {
                        MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER"));
                        res = false;
                        break;
                    }
                    if (Integer.parseInt(page) > pageCount) {
                        MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER1"));
                        res = false;
                        break;
                    }
                    currentPage = Integer.parseInt(page);
                    sendPlayerSelect((currentPage - 1) * pageSize, mailCategory);
                    res = false;
                    break;
                } else if ("jump".equals(action)) {
                    MainMIDlet.showInput("inpu", 3);
                    res = false;
                    break;
                } else if ("famenu".equals(action)) {
                    // famenu builds the options for the focused member row, with paging entries
                    // first. On the player's own row only those are offered, and the form opens
                    // only if at least one exists.
                    String minfo = SkillScreen.instance.getString("faof");
                    RootScreen scre = GameContext.getCurrentScreen();
                    DataNode tnode = scre.getFocusOwner().getFocusTarget().getContext();
                    // The row's id and tag come from the 3075 rows, and targetId is kept for the
                    // action chosen next.
                    targetId = ((Integer) tnode.getValue("id")).intValue();
                    String maffi = (String) tnode.getValue("tag");
                    final PropertyBundle pl = PropertyBundle.load(name);
                    final DataNode opnd = new DataNode();
                    boolean optional = false;
                    if (currentPage > 1) {
                        opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "ppage"));
                        optional = true;
                    }
                    if (currentPage < pageCount) {
                        opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "npage"));
                        optional = true;
                    }
                    if (pageCount > 3) {
                        optional = true;
                        opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "jump"));
                    }
                    if (targetId == SkillScreen.instance.getRoleId()) {
                        if (optional) {
                            MainMIDlet.loadForm("optn", opnd, true);
                        }
                        res = false;
                        break;
                    }
                    // For other members, msg and addf are always offered. Rank actions then depend
                    // on the player's faof value and the target's tag.
                    opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "msg"));
                    opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "addf"));
                    // A boss viewer gets, by target tag: vboss, demi plus lowzl, lowtz and lowbz;
                    // elder, upfb, lowtz and lowbz; cock, upfb, upzl and lowbz; memb, upfb, upzl
                    // and uptz. kick is added for every target, including tags not listed.
                    if ("boss".equals(minfo)) {
                        if ("vboss".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "demi"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowzl"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowtz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                        } else if ("elder".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upfb"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowtz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                        } else if ("cock".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upfb"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upzl"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                        } else if ("memb".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upfb"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upzl"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "uptz"));
                        }
                        opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                    } else if ("vboss".equals(minfo)) {
                        if ("elder".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowtz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                        } else if ("cock".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upzl"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                        } else if ("memb".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "upzl"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "uptz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                        }
                    } else if ("elder".equals(minfo)) {
                        if ("cock".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "lowbz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                        } else if ("memb".equals(maffi)) {
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "uptz"));
                            opnd.addWatcher("opts", MainMIDlet.makeOption(pl, "kick"));
                        }
                    }
                    MainMIDlet.loadForm("optn", opnd, true);
                    res = false;
                    break;
                }
                res = true;
                break;

            } else if ("fwch".equals(name)) {
                if ("fwgb".equals(action)) {
                    // fwgb sends code 18 with five pairs in the fixed order boss, vboss, elder,
                    // cock, memb. Each rank is followed by the text of input fwch0 to fwch4 at the
                    // same position, the rows created by 3089.
                    String[] talert = new String[]{"boss", "vboss", "elder", "cock", "memb"};
                    Packet p = sender.newPacket((byte) 0x0c, (byte) 18);
                    for (int i = 0; i < talert.length; i++) {
                        Component scr = GameContext.getCurrentScreen().findByName(new StringBuffer().append("fwch").append(i).toString());
                        p.writeString(talert[i]);
                        p.writeString(((InputField) scr).getText());
                    }
                    p.send();
                    res = false;
                    break;
                }
                res = true;
                break;

            }
            // Actions on any other screen report true.
            res = true;
            break;
        } while (false);
        return res;
    }

    /**
     * 处理537数据包的另一种回复，清除vipFlag
     *
     * @param packet 数据包
     * @return 是否已处理
     */
    @Override
    public final boolean accepts(Packet packet) {
        // Only code 537 is accepted here. It resets vipFlag to 0, the counterpart of the 537 case
        // in handle(Packet), which sets it to 1.
        boolean res;
        switch (packet.getGroupCode()) {
            case 537: {
                GameHandler.instance.vipFlag = 0;
                res = true;
                break;
            }
            default: {
                res = false;
                break;
            }
        }
        return res;
    }
}
