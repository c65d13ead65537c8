/*
 * Turns a player or pet record's fields into values that screens can show. computeValue maps
 * string keys to derived results such as percent text, star lists, the nine-cell skill bar and
 * attribute lists, and passes unknown keys to the superclass. Four skill slots are each enabled by
 * a byte flag "s0" to "s3" and hold their module under the matching entry of skillSlotIds.
 * buildSlots rebuilds a list of those slots on every call, and setSlotItem writes into them.
 * Whether the record is a pet decides if skills come from those slots or from
 * SkillScreen.instance. The two refresh methods refill displayList from the effects of passive
 * ("bdjn") skills and, for the second one, of worn equipment.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// 角色属性聚合模块，为显示屏幕组装装备、技能等展示数据
public final class PlayerData extends GameModule {

    /**
     * Stays null until getSkillList first loads it from the "weqps" module. Nothing here clears
     * it, so later changes to that module are not picked up.
     */
    private LinkedNodeList skillCache;

    /**
     * Set only through setSkills. getSlot and every method built on it need this to be set first.
     */
    private LinkedNodeList skills;

    /**
     * Replaced by a new list on each buildSlots call, so any reference to an older list goes
     * stale.
     */
    private LinkedNodeList petSkills;

    public int points = 0;

    public String bookName = "";

    /**
     * An empty string means no message yet. The "bkmes" key fills it once and then keeps returning
     * the same text.
     */
    public String battleMessage = "";

    public Vector skillList = new Vector();

    public Vector petList = new Vector();

    public Vector equipList = new Vector();

    public Vector shopList = new Vector();

    public Vector displayList = new Vector();

    /**
     * Equipment field names that refreshEquipDisplay reads, in this order, from the equipment set
     * chosen by "eqiue".
     */
    public static final String[] slotNames = { "head", "bosom", "leg", "feet", "glove", "wrist", "waist", "shldr", "lhand", "rhand", "lring", "rring", "lear", "rear", "neck", "fash" };

    /**
     * Entry n pairs with enable flag "s"+n, so valid slot indices are 0 to 3.
     */
    private static final String[] skillSlotIds = { "skil", "tbsl1", "tbsl2", "tbsl3" };

    public PlayerData() {
        this.reset();
    }

    /**
     * Field values are read from the stream by the superclass, using kt as the key table.
     */
    public PlayerData(final InputStream in, final KeyedValueTable kt) throws IOException {
        super(in, kt);
    }

    /**
     * Adds n star nodes under key s of dataNode, so n=3 gives plain, mirrored, plain.
     */
    private static void fillStarLevels(final int n, final String s, final DataNode dataNode) {
        // 按星级数生成星标子节点，奇数位镜像显示；星级为 0 时补一个空节点
        for (int i = 0; i < n; ++i) {
            final DataNode dataNode2 = new DataNode();
            if (i % 2 == 0) {
                dataNode2.setValue("star", "ui_star.cpng");
                dataNode2.setValue("mirr", "");
            }
            else {
                dataNode2.setValue("star", "ui_star.cpng");
                dataNode2.setValue("mirr", "mirror");
            }
            dataNode.addWatcher(s, dataNode2);
        }
        if (n <= 0) {
            dataNode.addWatcher(s, new DataNode());
        }
    }

    private LinkedNodeList collectSkills() {
        final LinkedNodeList list = new LinkedNodeList();
        // Pets read their own four slots. Other records use the removable skill list that
        // SkillScreen.instance loads.
        final LinkedNodeList list2 = this.<String>isType("pet") ? this.buildSlots() : SkillScreen.instance.loadRemovableSkills();
        for (ListNode listNode = list2.getHead(); listNode != null; listNode = listNode.getNext()) {
            final GameItem gameItem = (GameItem)listNode;
            // Only passive "bdjn" skills count here, and each of their effects is copied into a
            // new ChainCollector. "bskl" in computeValue takes the opposite set.
            if ("bdjn".equals(gameItem.getStringField("type"))) {
                for (ListNode listNode2 = gameItem.getEffects().getHead(); listNode2 != null; listNode2 = listNode2.getNext()) {
                    final GameModule gameModule = new ChainCollector();
                    gameModule.copyFrom((ChainCollector)listNode2);
                    list.append((ListNode)gameModule);
                }
            }
        }
        return list;
    }

    private LinkedNodeList buildSlots() {
        this.petSkills = new LinkedNodeList();
        // Always builds exactly four items, using an empty GameItem for a slot that is disabled or
        // has no module, so position i always stands for slot i.
        for (int i = 0; i < 4; ++i) {
            final GameItem gameItem = new GameItem();
            if (this.getByteValue(new StringBuffer(String.valueOf("s")).append(i).toString()) == 1) {
                final GameModule module = (GameModule)this.getObject(PlayerData.skillSlotIds[i]);
                if (module != null) {
                    gameItem.copyFrom(module);
                }
            }
            this.petSkills.append((ListNode)gameItem);
        }
        return this.petSkills;
    }

    private LinkedNodeList buildSkillBar() {
        // 组装技能栏数据，按槽位是否启用决定显示技能或占位图标
        final LinkedNodeList list = new LinkedNodeList();
        int n = 0;
        // Cells alternate between separators and skills. Even i (0, 2, 4, 6, 8) are separator
        // cells, and odd i map to slot n, so i=5 gives n=2, which reads "s2" and "tbsl2".
        for (int i = 0; i < 9; ++i) {
            final GameItem gameItem = new GameItem();
            if (i % 2 != 0) {
                gameItem.setFlag("cvis", false);
                gameItem.setFlag("ivis", true);
                if (this.getByteValue(new StringBuffer("s").append(n).toString()) == 1) {
                    final GameModule module = (GameModule)this.getObject(PlayerData.skillSlotIds[n]);
                    // If a slot is enabled but has no module, the cell keeps its defaults and gets
                    // no "fous" flag.
                    if (module != null) {
                        gameItem.setFlag("fous", true);
                        gameItem.copyFrom(module);
                    }
                }
                else {
                    gameItem.setFlag("fous", false);
                    gameItem.setValue("icon2", MainMIDlet.getResource(false, "ui_skbg.cpng").getImageObject());
                }
                ++n;
            }
            else {
                gameItem.setFlag("fous", false);
                gameItem.setFlag("cvis", true);
                gameItem.setFlag("ivis", false);
            }
            list.append((ListNode)gameItem);
        }
        return list;
    }

    public final PackModule getSlot(final int n) {
        // Takes position n in the list given to setSkills and casts it, so a non-PackModule node
        // there fails with ClassCastException.
        return (PackModule)this.skills.nodeAt(n);
    }

    public final ItemSlot findSkillLevel(final int itemLevel, final String s) {
        // 在首个槽位中按类型和等级查找槽项
        for (ListNode listNode = this.getSlot(0).getItems().getHead(); listNode != null; listNode = listNode.getNext()) {
            final ItemSlot itemSlot = (ItemSlot)listNode;
            if (itemSlot.getItem() != null && itemSlot.getItem().isType(s) && itemSlot.getItemLevel() == itemLevel) {
                return itemSlot;
            }
        }
        return null;
    }

    /**
     * Stores the skill under the slot's field and sets the slot's enable flag in values2, so
     * later reads of "s"+n and of the slot see it; the list buildSlots just made gets a copy in
     * node n.
     */
    public final void setSlotItem(final int n, final GameModule gameModule) {
        // 写入技能槽，并将槽位启用标记置为 1
        final NodeIterator nodeIterator = this.buildSlots().iterator((KeyFunction)this);
        // Any n outside 0 to 3 matches no slot, so nothing is written.
        for (int i = 0; i < nodeIterator.size(); ++i) {
            final GameItem slot = (GameItem)nodeIterator.next();
            if (i == n) {
                final String string = new StringBuffer("s").append(i).toString();
                // The flag is only written when it is not already 1.
                if (this.getByteValue(string) != 1) {
                    this.values2.putInt(string, 1);
                }
                this.values2.put(PlayerData.skillSlotIds[n], gameModule);
                // The write to values2 happens after buildSlots has already run, so the returned
                // list is updated directly to stay in step with the stored slot.
                slot.copyFrom(gameModule);
            }
        }
    }

    public final void setSlot(final int n, final PackModule packModule) {
        // Mode 1 is set before the merge, so the merge runs with the slot already in that mode.
        this.getSlot(n).setMode(1);
        this.getSlot(n).mergeFrom(packModule);
    }

    public final GameItem findSlotByIndex(final int i) {
        final NodeIterator nodeIterator = this.buildSlots().iterator((KeyFunction)this);
        while (nodeIterator.hasNext()) {
            final GameItem gameItem = (GameItem)nodeIterator.next();
            // Matching is by item id, not by position, so an index that is passed in is compared
            // against each slot item's getId.
            if (i == gameItem.getId()) {
                return gameItem;
            }
        }
        return null;
    }

    @Override
    public final Object computeValue(final String anObject) {
        // 按键名映射运行时展示字段，未识别的键交给父类处理
        if (this.done) {
            return null;
        }
        if ("icon".equals(anObject) && this.done) {
            return MainMIDlet.getResource(true, new StringBuffer().append(this.getStringField("icon")).append(".cpng").toString()).getImageObject();
        }
        // A pet's icon is always the fixed model "pro_11.cpng", whatever its "icon" field holds.
        if ("icon".equals(anObject) && this.<String>isType("pet")) {
            return ResourceCache.INSTANCE.loadNewModel("pro_11.cpng");
        }
        // "pt1" lists the attributes whose "team" column is "1" (built by lookupAttr, with stars).
        // "t1" uses group "2" through buildDisplayList.
        if ("pt1".equals(anObject)) {
            return this.<Object>lookupAttr("team", "1").iterator((KeyFunction)null);
        }
        if ("pctr".equals(anObject)) {
            return this;
        }
        if ("t1".equals(anObject)) {
            return this.buildDisplayList("team", "2").iterator((KeyFunction)null);
        }
        if ("pskil".equals(anObject)) {
            return this.buildSkillBar().iterator((KeyFunction)null);
        }
        if ("prcet".equals(anObject)) {
            final int intValue = this.getIntValue("exp");
            final int intValue2 = this.getIntValue("mxexp");
            // Integer division caps the result. For example, exp=50 and mxexp=200 gives 50/200=0,
            // so 50*100/200 gives "25%", while exp of 200 or more gives "100%". A zero mxexp
            // throws ArithmeticException.
            return (intValue / intValue2 > 0) ? "100%" : new StringBuffer().append(intValue * 100 / intValue2).append("%").toString();
        }
        if ("pthp".equals(anObject)) {
            return GameModule.formatFixed(this.getIntValue("hp"), this.getIntValue("maxhp"), 4, 3);
        }
        if ("ptmp".equals(anObject)) {
            return GameModule.formatFixed(this.getIntValue("mp"), this.getIntValue("maxmp"), 4, 3);
        }
        if ("ptexp".equals(anObject)) {
            return GameModule.formatFixed(this.getIntValue("exp"), this.getIntValue("mxexp"), 4, 3);
        }
        if ("amt".equals(anObject)) {
            final String stringField = this.getStringField("amt");
            if (this.<String>isType("pet")) {
                // Pets resolve the sprite through a ResourceCache group with prefix "mt_". Other
                // records load it straight from MainMIDlet by name.
                return new AnimatedSprite((AnimatedSprite)ResourceCache.INSTANCE.getGroupModel("mt_", stringField, false), false);
            }
            return new AnimatedSprite((AnimatedSprite)MainMIDlet.getResource(false, stringField), false);
        }
        else {
            if ("level".equals(anObject)) {
                // "sgra" is the number of lit stars. A value of 0 or less still gives one empty
                // node, so the list is never empty.
                final int intValue3 = this.getIntValue("sgra");
                this.getIntValue("msgra");
                final DataNode dataNode = new DataNode();
                fillStarLevels(intValue3, "level", dataNode);
                return dataNode.getAttribute("level").iterator((KeyFunction) null);
            }
            if ("cpoint".equals(anObject)) {
                return String.valueOf(this.points);
            }
            if ("tmes".equals(anObject)) {
                final StringBuffer sb = new StringBuffer();
                // Builds label:value for "gmap", then a <br/> break, then label:value for "desc",
                // where each label is that field's "name" attribute.
                sb.append(this.getStringAttr("gmap", "name")).append(":").append(this.getStringField("gmap")).append("<br/>").append(this.getStringAttr("desc", "name")).append(":").append(this.getStringField("desc"));
                return sb.toString();
            }
            if ("bkna".equals(anObject)) {
                return this.bookName;
            }
            if ("bkmes".equals(anObject)) {
                // Chooses the pet or role no-skill message only on first use, and after that the
                // cached text is returned.
                if ("".equals(this.battleMessage)) {
                    if (this.<String>isType("pet")) {
                        this.battleMessage = GameContext.getMessage("BATTTLE_NOSKILL_PET");
                    }
                    else {
                        this.battleMessage = GameContext.getMessage("BATTTLE_NOSKILL_ROLE");
                    }
                }
                return this.battleMessage;
            }
            if ("bskl".equals(anObject)) {
                final LinkedNodeList list;
                if (this.<String>isType("pet")) {
                    list = this.buildSlots();
                }
                else {
                    list = SkillScreen.instance.loadRemovableSkills();
                }
                final LinkedNodeList list2 = new LinkedNodeList();
                for (ListNode listNode = list.getHead(); listNode != null; listNode = listNode.getNext()) {
                    final GameItem gameItem = (GameItem)listNode;
                    // Keeps only learned skills ("lever" above 0) that are not passive, and copies
                    // each one into a new GameItem.
                    if (gameItem.getIntValue("lever") > 0 && !"bdjn".equals(gameItem.getStringField("type"))) {
                        final GameItem gameItem2 = new GameItem();
                        gameItem2.copyFrom(gameItem);
                        list2.append((ListNode)gameItem2);
                    }
                }
                return list2.iterator((KeyFunction)null);
            }
            return super.computeValue(anObject);
        }
    }

    public final void setSkills(final LinkedNodeList skills) {
        this.skills = skills;
    }

    public final LinkedNodeList lookupAttr(final String s, final String s2) {
        // 按属性归类构建展示列表，并为带 state 的属性额外展开星级显示项
        final LinkedNodeList list = new LinkedNodeList();
        // Walks every def entry and keeps those whose column s equals s2. Each one becomes a node
        // with its "name", its "value" and the record's "enbd" flag.
        for (int i = 0; i < this.def.size(); ++i) {
            final String name2 = this.def.getName2(i);
            final String entry = this.def.getEntry(i, s);
            final String entry2 = this.def.getEntry(i, "max");
            final String entry3 = this.def.getEntry(i, "state");
            if (entry != null && entry.equals(s2)) {
                final DataNode dataNode = new DataNode();
                dataNode.setValue("name", this.def.getEntry(i, "name"));
                // A non-empty "state" column turns on star display. The "max" column names the
                // field that gives the total star count, and "state" names the field that gives
                // how many are lit.
                if (entry3 != null && !entry3.equals("")) {
                    int n = 0;
                    for (int j = 0; j < this.def.size(); ++j) {
                        if (this.def.getName2(j).equals(entry2)) {
                            n = this.getIntValue(this.def.getName2(j));
                            break;
                        }
                    }
                    // Example: a max field of 5 and a state field of 3 give five nodes, where l=0
                    // to 2 use ui_star and l=3 to 4 use ui_star1, and every odd l is mirrored. A
                    // total of 0 adds no stars.
                    if (n != 0) {
                        for (int k = 0; k < this.def.size(); ++k) {
                            final String name3 = this.def.getName2(k);
                            if (name3.equals(entry3)) {
                                final int intValue = this.getIntValue(name3);
                                for (int l = 0; l < n; ++l) {
                                    final DataNode dataNode2 = new DataNode();
                                    if (l % 2 == 0) {
                                        if (l < intValue) {
                                            dataNode2.setValue("star", "ui_star.cpng");
                                            dataNode2.setValue("mirr", "");
                                        }
                                        else {
                                            dataNode2.setValue("star", "ui_star1.cpng");
                                            dataNode2.setValue("mirr", "");
                                        }
                                    }
                                    else if (l < intValue) {
                                        dataNode2.setValue("star", "ui_star.cpng");
                                        dataNode2.setValue("mirr", "mirror");
                                    }
                                    else {
                                        dataNode2.setValue("star", "ui_star1.cpng");
                                        dataNode2.setValue("mirr", "mirror");
                                    }
                                    dataNode.addWatcher("level", dataNode2);
                                }
                            }
                        }
                    }
                }
                final String valueOf = this.getStringField(name2);
                // An empty field shows a fixed placeholder text. "faof" and "cntry" hold codes
                // that are turned into display names through their resource tables.
                if ("".equals(valueOf)) {
                    dataNode.setValue("value", "\u65e0");
                }
                else if ("faof".equals(name2)) {
                    dataNode.setValue("value", ResourceKey.resourceCfat.lookup(valueOf, "name"));
                }
                else if ("cntry".equals(name2)) {
                    dataNode.setValue("value", ResourceKey.resourceCglb.lookup(valueOf, "name"));
                }
                else {
                    dataNode.setValue("value", valueOf);
                }
                dataNode.setValue("enbd", this.getBoolean("enbd"));
                list.append(dataNode);
            }
        }
        return list;
    }

    public final LinkedNodeList buildDisplayList(final String attrName, final String s) {
        // 构建属性显示节点：miatt 与 maatt 拼成攻击区间，rblow 按百分比格式化
        final LinkedNodeList list = new LinkedNodeList();
        final StringBuffer sb = new StringBuffer();
        // sb carries the attack text across loop passes, so "miatt" must come before "maatt" in
        // def. For example, 10 and 20 become "10-20" under the fixed attack label.
        for (int i = 0; i < this.def.size(); ++i) {
            final String name2 = this.def.getName2(i);
            final String entry = this.def.getEntry(i, attrName);
            if (entry != null && entry.equals(s)) {
                final DataNode dataNode = new DataNode();
                final String entry2 = this.def.getEntry(i, "name");
                if (name2.equals("miatt")) {
                    // The minimum is only stored here, and no node is added for it.
                    sb.append(this.getStringField(name2)).append("-");
                }
                else if (name2.equals("maatt")) {
                    sb.append(this.getStringField(name2));
                    dataNode.setValue("name", "\u653b\u51fb");
                    dataNode.setValue("value", sb.toString());
                    list.append(dataNode);
                }
                else if (name2.equals("rblow")) {
                    // The field must be a decimal integer, or parseInt throws
                    // NumberFormatException. The value is scaled against 100 before "%" is added.
                    final int int1 = Integer.parseInt(this.getStringField(name2));
                    final String string = new StringBuffer().append(GameModule.formatFixed(int1, 100, 2, 0)).append("%").toString();
                    dataNode.setValue("name", entry2);
                    dataNode.setValue("value", string);
                    list.append(dataNode);
                }
                else {
                    dataNode.setValue("name", entry2);
                    dataNode.setValue("value", this.getStringField(name2));
                    list.append(dataNode);
                }
            }
        }
        return list;
    }

    public final LinkedNodeList getSkillList() {
        // 首次访问时载入 weqps 记录，并为空的装备位补上空物品
        if (this.skillCache == null) {
            this.skillCache = ((RecordTable)this.getModule("weqps")).getRecords();
            for (ListNode listNode = this.skillCache.getHead(); listNode != null; listNode = listNode.getNext()) {
                final GameModule gameModule = (GameModule)listNode;
                for (int n = gameModule.def.size(), i = 0; i < n; ++i) {
                    final String name2 = gameModule.def.getName2(i);
                    if ("equp".equals(gameModule.def.getEntry(i, "type")) && gameModule.getObject(name2) == null) {
                        gameModule.setModuleValue(name2, new GameItem());
                    }
                }
            }
        }
        return this.skillCache;
    }

    public final String getSex() {
        return this.getStringField("sex");
    }

    public final String getJob() {
        return this.getStringField("job");
    }

    public final LinkedNodeList getSkillsList() {
        return this.skills;
    }

    public final PackModule getMainSlot() {
        return this.getSlot(0);
    }

    public final boolean isResting() {
        // state 为空时视为休息
        final String stringField = this.getStringField("state");
        // Any state other than empty or "rest" counts as not resting.
        return (stringField == null || "".equals(stringField)) ? true : "rest".equals(this.getStringField("state"));
    }

    public final boolean isBound() {
        // Only a "bind" value of exactly 1 counts as bound.
        return 1 == this.getIntValue("bind");
    }

    public final Vector getDisplayList() {
        return this.displayList;
    }

    public final void refreshDisplay() {
        // 将技能链展开结果写入显示列表
        this.displayList.removeAllElements();
        for (ListNode listNode = this.collectSkills().getHead(); listNode != null; listNode = listNode.getNext()) {
            final ChainCollector chainCollector = (ChainCollector)listNode;
            // Each passive effect is followed right away by the entries of its own chain, which
            // keeps each group together in display order.
            this.displayList.addElement(chainCollector);
            final Vector collectChain = chainCollector.collectChain(chainCollector);
            for (int size = collectChain.size(), i = 0; i < size; ++i) {
                this.displayList.addElement(collectChain.elementAt(i));
            }
        }
    }

    public final void refreshEquipDisplay() {
        // 在技能展示基础上补入已穿戴装备的词条
        this.displayList.removeAllElements();
        for (ListNode listNode = this.collectSkills().getHead(); listNode != null; listNode = listNode.getNext()) {
            final ChainCollector chainCollector = (ChainCollector)listNode;
            this.displayList.addElement(chainCollector);
            final Vector collectChain = chainCollector.collectChain(chainCollector);
            for (int size = collectChain.size(), i = 0; i < size; ++i) {
                this.displayList.addElement(collectChain.elementAt(i));
            }
        }
        final LinkedNodeList linkedNodeList3 = new LinkedNodeList();
        // "eqiue" selects which "weqps" record, meaning which equipment set, is read. It must be a
        // valid position in that list.
        final byte byteValue = this.getByteValue("eqiue");
        for (int j = 0; j < PlayerData.slotNames.length; ++j) {
            final GameModule module = ((GameModule)this.getSkillList().nodeAt(byteValue)).getModule(PlayerData.slotNames[j]);
            // Modules marked done are skipped, as are items not being worn ("wearcur" of 0 or
            // less).
            if (module != null && !module.done) {
                final GameItem gameItem = (GameItem)module;
                if (gameItem.getIntValue("wearcur") > 0) {
                    for (ListNode listNode4 = gameItem.getEffects().getHead(); listNode4 != null; listNode4 = listNode4.getNext()) {
                        final GameModule gameModule = new ChainCollector();
                        gameModule.copyFrom((ChainCollector)listNode4);
                        linkedNodeList3.append((ListNode)gameModule);
                    }
                }
            }
        }
        // Equipment effects are added after all skill entries and are not expanded into chains.
        for (ListNode listNode5 = linkedNodeList3.getHead(); listNode5 != null; listNode5 = listNode5.getNext()) {
            this.displayList.addElement(listNode5);
        }
    }
}
