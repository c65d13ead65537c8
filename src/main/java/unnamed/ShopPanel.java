/*
 * Keeps the player's packs, equipment tabs and depot in step with the server, and turns menu
 * commands on those screens into outgoing requests. Incoming packets reach handle(Packet), which
 * switches on the group code, reads fields in a fixed order, updates the PlayerData held by
 * SkillScreen.instance and refreshes the matching widgets. Command strings reach handle(Object,
 * Object[]), which picks a branch from the current screen's name ("risk", "depot", "rpag", "reql")
 * and usually ends by building a packet on the shared sender through one of the small static
 * writers. Two fields carry state between calls: curTabIndex is set by the "cueq" command or
 * setTabIndex and is read when packet 518 arrives, and info_page keeps the depot page between
 * depot-open packets until clearDepot runs.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ShopPanel implements WorkerTask, FrameHandler, PacketHandler {
    
    /**
     * Copied from MainMIDlet.gameTab once, when the class is initialised. Every outgoing packet in
     * this class is built on this reference, so a later change to gameTab is not seen here.
     */
    private static PacketChannel sender = MainMIDlet.gameTab;
    /**
     * Shared instance created eagerly with the class. Both handler methods read its curTabIndex
     * and info_page, so callers should route through this object rather than a new one.
     */
    public static ShopPanel instance = new ShopPanel();

    /**
     * Cached depot page, built on the first depot-open packet (1798) when net modes 4 and 5 are
     * both off and reused after that by swapping in the new item list. clearDepot sets it back to
     * null so the next open builds a fresh page.
     */
    private RootScreen info_page = null;
    /**
     * Equipment tab index chosen by the "cueq" command or setTabIndex. Packet 518 reads it to
     * select tab "tb" + index and to redraw that tab's background.
     */
    private int curTabIndex;
    // equipment parts compared when the equipped tab changes
    private String[] equipParts = { "head", "bosom", "lhand", "rhand" };

    /**
     * Looks up the panel named "pa" + id on the current screen, then its "bg0" child, and gives
     * focus to that child's first child. The cast needs "bg0" to be a CardPanel, and a missing
     * "pa" + id panel makes the chained lookup fail.
     */
    public static void refreshBackground(byte id) {
        
        Component temp = (CardPanel) GameContext.getCurrentScreen()
                                   .findByName("pa" + id).findByName("bg0");
        temp.getFocusOwner().setFocus(temp.getFirstChild());
    }
    
    /**
     * Writes a group-4 request with the given subcode. The layout is target slot id (int), current
     * page (cut to a byte), the slot's "index" (short) and the item level (int). Callers use
     * subcode 1 for "equp" and 10 for "equpb".
     */
    private static void sendSlotCommand(byte v4Sub, int targetSlotId, int currentSlotId, ItemSlot item) {
        
        sender.newPacket((byte)4, v4Sub)
                .writeInt(targetSlotId)
                .writeByte((byte) currentSlotId)
                .writeShort(item.getShortValue("index"))
                .writeInt(item.getItemLevel()).send();
    }
    
    /**
     * Sends group 4, subcode 7 with an item id as int and a one-byte target. Both "comp" handlers
     * call it with the focused item's id and target 0.
     */
    public static void sendTabCommand(int currentId, byte targetId) {
        
        sender.newPacket((byte)4, (byte)7)
                .writeInt(currentId)
                .writeByte(targetId).send();
    }
    
    /**
     * Reads the name of the panel that the "tf" list reports through readFlash and parses every
     * character after the first two as the page number.
     */
    public static int getCurrentPageIndex() {
        
        String page =  ((ItemList) GameContext.getCurrentScreen().findByName("tf")).readFlash().getName();
        // For example, a panel named "pa3" gives substring "3" and returns 3. A name whose tail is
        // not a whole number makes parseInt throw.
        return Integer.parseInt(page.substring(2, page.length())); 
    }

    /**
     * Sets the icon of one shortcut entry in SkillScreen's "pkeys" list to the item's "icon" field
     * plus ".png". The key code passed in is first turned into its position in SHORTCUT_KEYS, and
     * that position picks the list node.
     */
    private static void setShortcutIcon(int index, ItemSlot item) {
        
        // position of the key among the shortcut keys
        int newIndex = 0;
	
        // Linear search for the key code. If the code is not in the array, the loop stops at
        // SHORTCUT_KEYS.length, so no node is updated unless "pkeys" has more nodes than the array
        // has entries.
        while(newIndex < SkillMenuHandler.SHORTCUT_KEYS.length 
                && SkillMenuHandler.SHORTCUT_KEYS[newIndex] != index )
	    newIndex++;
	// From here on, index means a position, not a key code. For example, if the code sits at
	// position 2, the third node of "pkeys" gets the icon.
	index = newIndex;
	
        // The counter is reused to count list nodes as the walk goes.
        newIndex = 0;
        // Walks the whole list even after the matching node is updated. Only the node whose
        // running count equals the position gets a new "pico".
        ListNode data = SkillScreen.instance.getAttribute("pkeys").getHead();
	while ( data != null )
        {
            if(newIndex == index)
            {
                ((DataNode)data).setValue("pico", item.getItem().getStringField("icon") + ".png");
            }
            data = data.getNext();
            newIndex++;
        }
    }

    /**
     * Sends group 7, subcode 1 with the page (byte), slot "index" (short), "cate" (string), item
     * id (int) and a short count. The "incn" handlers pass the number typed into the "inp" field
     * as that count, and the "reql" handler passes page 0.
     */
    private static void sendShortcut(int slotId, ItemSlot itemSlot, int group) {

        sender.newPacket((byte)7, (byte)1)
                    .writeByte((byte) slotId)
                    .writeShort(itemSlot.getShortValue("index"))
                    .writeString(itemSlot.getStringField("cate"))
                    .writeInt(itemSlot.getItem().getId())
                    .writeShort((short) group).send();
    }
    
    /**
     * Equipment gets the tooltip from RoleManager.buildItemTooltip with false as the flag. Any
     * other type shows its tag text as the message.
     */
    public static void showItemInfo(GameItem item) {
        
        if (item.isType("equp")) {
                MainMIDlet.showMessage(RoleManager.buildItemTooltip(item, false));
        } else {
                MainMIDlet.showMessage(item.getTag());
        }
    }
    
    /**
     * Sends group 7, subcode 2. The layout is the source page (byte), slot "index", "cate", item
     * id, a short amount and the destination page (byte). The "move0" to "move3" commands pass the
     * slot's whole "num", so the full stack is moved.
     */
    private static void sendMoveCommand(ItemSlot itemSlot, int currentSlot, int newSlot, short amount) {

        sender.newPacket((byte)7, (byte)2)
                                 .writeByte((byte) currentSlot)
                                 .writeShort(itemSlot.getShortValue("index"))
                                 .writeString(itemSlot.getStringField("cate"))
                                 .writeInt(itemSlot.getItem().getId())
                                 .writeShort(amount)
                                 .writeByte((byte) newSlot).send();
    }

    /**
     * Sets the option's "value" flag to true if any of packs 0 to 3 has a capacity of zero or
     * less, and false otherwise. The "open1" menu option uses it.
     */
    private static void updateCapacityFlag(DataNode node) {
        // For example, with capacities 20, 10, 0 and 0, pack 0 sets false, pack 1 sets false, and
        // pack 2 sets true and stops, so the final flag is true. If all four capacities are
        // positive, the last write leaves it false.
        for (int i = 0; i < 4; i++) {
            if (SkillScreen.instance.getState().getSlot(i).getIntValue("capc") <= 0) {
                node.setFlag("value", true);
                break;
            } else {
                node.setFlag("value", false);
            }
        }
    }
    
    /**
     * Enables the option only when the target pack has a positive capacity. The "move1" to "move3"
     * options use it so that moves into a pack that is not open are hidden.
     */
    private static void setSlotFlag(DataNode node, int slot) {
        
        if (SkillScreen.instance.getState().getSlot(slot).getIntValue("capc") > 0) {
            node.setFlag("value", true);
        } else {
            node.setFlag("value", false);
        }
    }
    
    /**
     * Sends group 7, subcode 8 with a zero byte, slot "index", "cate", the item level (int) and
     * the count. The depot's "gtin" and "incn" commands call it.
     */
    private static void sendStoneAction(short num, ItemSlot itemSlot) {

        sender.newPacket((byte) 7, (byte) 8)
                    .writeByte((byte) 0)
                    .writeShort(itemSlot.getShortValue("index"))
                    .writeString(itemSlot.getStringField("cate"))
                    .writeInt(itemSlot.getItemLevel())
                    .writeShort(num).send();    
    }
    
    /**
     * Sends group 7, subcode 7. The item level (int) is written before "cate" (string), an order
     * that differs from the parameter list. The depot's "gout" and "inca" commands call it with
     * the slot index and the count to take out.
     */
    private static void sendNewItem(short num1, String cate, int itemLevel, short num2) {
        
        sender.newPacket((byte)7, (byte)7)
                    .writeShort(num1)
                    .writeInt(itemLevel).writeString(cate)
                    .writeShort(num2).send();
    }
    
    /**
     * Binds an item to a shortcut key and returns whether it did. It refuses, with a message, in
     * three cases: the page is not 0, the slot is empty ("done" set), or the item is not a "prop"
     * or has a zero "cnuse" or "cnubt" attribute.
     */
    private static boolean assignShortcut(int slotId, int slotIndex, ItemSlot itemSlot) {

        if (slotIndex != 0) {
            
            MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_6"));
            return false;
        }

        if (itemSlot.done != false) {  // make sure it is not an empty slot
            
            MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_5"));
            return false;
        }

        GameItem item = (GameItem) itemSlot.getItem();

        if (item.isType("prop") == false 
                || item.isAttrZero("cnuse") != false 
                || item.isAttrZero("cnubt") != false) {
            
            MainMIDlet.showMessage(GameContext.getMessage("SHORTKEY_SET_7"));
            return false;
        } else {
            
             // Stores the binding as "p_" followed by the item id under the key number, then sends
             // the full key map. The map is updated before the send so that the new binding is
             // part of what is sent.
             SkillMenuHandler.shortcutMap.put(Integer.valueOf(slotId), "p_" + item.getId());
             SkillMenuHandler.sendShortcutKeys();

             // In net mode 1 the change is shown as an icon on the shortcut bar. In any other mode
             // it is reported as a formatted message that includes the key number and the item
             // name.
             if (MainMIDlet.isNetMode1() != false) {
                 setShortcutIcon(slotId, itemSlot);
             } else {
                 MainMIDlet.showMessage(GameContext.formatString("SHORTKEY_SET_3", new String[]{slotId + "", item.getName()}));
             }
             return true;
         }
    }
   
    /**
     * Fails only when the count is not negative and is larger than the slot's "num". For example,
     * with num 5, a count of 6 shows NUM_MES3 and returns false, 5 returns true, and a negative
     * count also returns true.
     */
    private static boolean checkQuantity(int confirm, ItemSlot itemSlot) {
        short max_quantity = itemSlot.getShortValue("num");
        if (confirm >= 0 && confirm > max_quantity) {
            
            MainMIDlet.showMessage(GameContext.getMessage("NUM_MES3"));
            return false;
        }  else {
            return true;
        }
    }
    
    /**
     * Reads one removal record in fixed order: page (byte), slot index (short), "cate" (string),
     * item id (int) and amount (short). It removes that amount from the page's pack, so packet
     * 1787 can call it once per record with the stream left at the start of the next record.
     */
    private static void applyItemUpdate(Packet packet) {
        byte page_index = packet.readByte();
        short slot_index = packet.readShort();
        String cate = packet.readString();
        int item_id = packet.readInt();
        short amount = packet.readShort();

        // removeItems is called before the refresh below so that the slot text reflects the
        // reduced stack.
        SkillScreen.instance.getState().getSlot(page_index).removeItems(slot_index, cate, item_id, amount);
 
        // Slot text is refreshed only on the pack ("rpag"), equipment ("reql") and "depot"
        // screens. On other screens only the data model changes.
        String screen_name = GameContext.getCurrentScreen().getName();
        if ("rpag".equals(screen_name) || "reql".equals(screen_name) || "depot".equals(screen_name)) {
            PackModule module = SkillScreen.instance.getState().getSlot(page_index);
            ItemSlot item = module.getItem(slot_index);
            // The "done" flag on a slot is treated throughout this class as marking an empty slot.
            // An emptied slot clears both the folder name and the message, and the "fname" and
            // "rmes" widgets are refreshed.
            if (item.done != false) {
                module.folderName = "";
                SkillScreen.instance.message = "";
                module.onChange("fname");
                SkillScreen.instance.refreshField("rmes");
            } else {
                // A slot that still holds items shows its item text followed by the computed
                // "xnum" value, and the item's extra text goes into the message field.
                module.folderName = "" + item.getItemText() + ((String) item.computeValue("xnum"));
                SkillScreen.instance.message = item.getItem().getExtra();
                module.onChange("fname");
                SkillScreen.instance.refreshField("rmes");
            }
        }
    }
    
    @Override
    public final void activate() {}

    @Override
    public final void onRemoved(int i) {}

    /**
     * Handles the group codes listed in the switch and returns true for them, or false for any
     * other code. Each case reads its fields in the order the server writes them, so reading in a
     * different order would misparse the rest of the packet.
     */
    @Override
    public final boolean handle(Packet p) {
        
        // Group code that selects the case below.
        int v4_gen = p.getGroupCode();
        boolean bool = false; // for return

        switch (v4_gen) {
            
            // pack size: page id and capacity
            case 520:
            {
                    // Pack size packet: page id, then slot count. The count becomes both the
                    // pack's "capc" and the number of empty ItemSlot objects appended to its item
                    // list, and the page id is also stored as "gid".
                    byte i = p.readByte();
                    short num_items = p.readShort();
                    PackModule m_pack = SkillScreen.instance.getState().getSlot(i);
                    m_pack.setIntValue("capc", num_items);
                    m_pack.setIntValue("gid", i);
                    for (int j = 0; j < num_items; j++) {
                            m_pack.getItems().append((ListNode) new ItemSlot());
                    }
                    // onLoaded runs after all the empty slots are in place, so listeners see the
                    // full capacity in one step.
                    m_pack.onLoaded();
                    bool = true;
            }
            break;

            // field updates of items, either in the main pack or in the current equipment tab
            case 1023:
            {
                    // Each record is an item id and a number of field changes, and each change is
                    // a field name followed by a value that setValueFrom reads from the packet.
                    // Items in the main pack are updated first; if the item is not there, the
                    // equipment of the current tab is searched.
                    PlayerData b_data = SkillScreen.instance.getState();
                    // Equipment tab whose slots are searched when an id is not in the main pack.
                    byte tabIndex = SkillScreen.instance.getEquipId();
                    // count of modified items
                    short loop = p.readShort();

                    // for each modified item
                    for (int i = 0; i < loop; i++) {
                        
                        // Server id of the item whose fields follow.
                        int id = p.readInt();
                        
                        // count of changed fields on the item
                        short num_changes = p.readShort();
                        
                        // check main pack for item
                        ItemSlot orgItem = b_data.getMainSlot().findItem(id);
                        
                        // if item was found
                        if (orgItem != null && orgItem.done == false) {						

                            // A change to "wearcur" on a pack item calls onLoaded so that views of
                            // that item redraw.
                            for (int j = 0; j < num_changes; j++) {
                                
                                String field = p.readString();
                                
                                // load in changed info 
                                orgItem.getItem().setValueFrom(field, p);

                                if (field.equals("wearcur")) {
                                    orgItem.onLoaded();
                                }
                            }
                        }
                        else // case: item not in main pack
                        {
                            for (int j = 0; j < num_changes; j++) {
                                        
                                    // The tab module is looked up again for each field change. The
                                    // search covers every slot name in PlayerData.slotNames and
                                    // skips empty slots and slots holding another id.
                                    String field = p.readString();
                                    GameModule tabItem = (GameModule) b_data.getSkillList().nodeAt(tabIndex);
                                    int size = PlayerData.slotNames.length;

                                    // loop through all equipment slots
                                    int k = 0;
                                    while(k < size)
                                    {
                                        String str = PlayerData.slotNames[k];
                                        GameModule tp_item = tabItem.getModule(str);
                                        if(tp_item == null || tp_item.done || tp_item.getIntValue("id") != id)
                                        {
                                            k++;
                                            continue;
                                        }

                                        // copy of the item before the change
                                        GameItem cache_item = new GameItem();
                                        // The pre-change copy lets applyEquipChange compare the
                                        // item before and after this field is applied.
                                        cache_item.copyFrom(tp_item);
                                        tp_item.setValueFrom(field, p);

                                        // Equipment effects are reapplied when "wearcur" is now
                                        // zero or less, or when it goes from zero or less to a
                                        // positive value. For example, a change from 5 to 3 calls
                                        // nothing, while 3 to 0 or 0 to 4 calls applyEquipChange.
                                        if(tp_item.getIntValue("wearcur") <= 0)
                                        {
                                            SkillScreen.instance.applyEquipChange(str, (GameItem)tp_item, cache_item);	
                                        }
                                        else if( cache_item.getIntValue("wearcur") <= 0 
                                            && tp_item.getIntValue("wearcur") > 0)
                                        {
                                            SkillScreen.instance.applyEquipChange(str, (GameItem) tp_item, cache_item);
                                        }

                                        // When "wearcur" is positive on the left or right hand and
                                        // "stonm" is 7 or more, the weapon colour code is stored
                                        // as "weal" and the character animation and "amt" field
                                        // are redrawn.
                                        if(field.equals("wearcur"))
                                        {
                                            if(tp_item.getIntValue("wearcur") > 0 
                                                && (str.equals("lhand") || str.equals("rhand"))
                                                && tp_item.getByteValue("stonm") >= 7)
                                            {
                                                    String color = SkillScreen.instance.getWeaponColorCode();
                                                    SkillScreen.instance.getState().setValue("weal", color);
                                                    SkillScreen.instance.refreshCharacterAnim();
                                                    SkillScreen.instance.refreshField("amt");
                                            }

                                            tp_item.onLoaded();
                                        }
                                        // Only the first equipment slot holding the id is updated
                                        // for this field change.
                                        break;
                                    }
                            }
                        }
                    }
                    // Recomputed once after all records, so the map's equipment indicator reflects
                    // every change in the packet.
                    MapCanvas.showEquip = SkillScreen.instance.hasLowDurability();
                    bool = true;
            }
            break;
        
        // the equipped tab changed
        case 518:
            {
                // This case acts only when focus is on an ItemList, which happens on the equipment
                // screen. It selects tab "tb" + curTabIndex, redraws that tab's background, then
                // reapplies each of the four parts in equipParts.
                Component temp = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                if (temp instanceof ItemList) {
                    ItemList list = (ItemList) temp;
                    list.setSelectedItem((ListItem) GameContext.getCurrentScreen().findByName("tb" + Integer.valueOf(this.curTabIndex).intValue()));
                    refreshBackground((byte) this.curTabIndex);

                    // For each part, applyEquipChange receives the module at curTabIndex as the
                    // first item and the module at prevIndex(curTabIndex) as the second.
                    int newTid = SkillScreen.instance.prevIndex(this.curTabIndex);
                    for (int i=0; i<equipParts.length; i++) {
				        GameItem oldItem = (GameItem) (((GameModule) SkillScreen.instance.getState().getSkillList().nodeAt(this.curTabIndex)).getModule(equipParts[i]));
				        GameItem newItem = (GameItem) (((GameModule) SkillScreen.instance.getState().getSkillList().nodeAt(newTid)).getModule(equipParts[i]));
                        SkillScreen.instance.applyEquipChange(equipParts[i], oldItem, newItem);
                    }
                }
                bool = true;
            }
            break;
        
        case 1025:
        case 1034:
        {
                // Reads a name and a slot. Only the pair "ether" and "lhand" shows the EQUP_UPDATA
                // message, but both strings are read for either group code.
                String name = p.readString();
                String cate = p.readString();
                if ("ether".equals(name) && "lhand".equals(cate)) {
                    MainMIDlet.showMessage(GameContext.getMessage("EQUP_UPDATA"));
                }
                bool = true;
        }
        break;
            
        case 1026:
        {
                // On the equipment screen the main pack's folder name is cleared and its "fname"
                // listeners are told.
                if ("reql".equals(GameContext.getCurrentScreen().getName())){
                    SkillScreen.instance.getState().getMainSlot().folderName = "";
                    SkillScreen.instance.getState().getMainSlot().onChange("fname");
                }
                bool = true;
        }
        break;
        
        // equipment info
        case 1027:
        {
                // The equipment is parsed straight from the packet's input stream. When
                // MenuActionHandler has a task pending, the item's tag goes to the accept dialog
                // and the tooltip built in s2 is not shown.
                GameItem item = (GameItem) GameModule.createModule(p.buffer.input, "equp", null);
                String s2 = RoleManager.buildItemTooltip(item, false);
                if (MenuActionHandler.instance.task != null) {
                    MenuActionHandler.showAcceptDialog(item.getTag());
                } else {
                    MainMIDlet.showMessage(s2);
                }
                bool = true;
        }
        break;
		
		// equipment updates
		case 1028:
		case 1029:
		case 1035:
        {
                // All three codes carry a full equipment module, and 1029 also carries a message
                // read after the module. The module's data is copied into the matching pack item,
                // or failing that into the matching equipped item, and onLoaded is then called.
                GameModule module = GameModule.createModule(p.buffer.input, "equp", null);
                if (p.getGroupCode() == 1029) {
                    MainMIDlet.showMessage(p.readString());
                }
                ItemSlot item = SkillScreen.instance.getState().getMainSlot().findItem(module.getId());
                if (item != null) {
                    GameItem item2 = (GameItem) item.getItem();
                    item2.copyFrom(module);
                    item2.onLoaded();
                } else {
                    GameItem item3 = SkillScreen.instance.getEquipItem(module.getId());
                    if (item3 != null) {
                        item3.copyFrom(module);
                        item3.onLoaded();
                        // For code 1029 on an equipped item with a non-empty "apos", the weapon
                        // colour and character animation are refreshed, as in the "wearcur" path
                        // of code 1023.
                        if (p.getGroupCode() == 1029 && !"".equals(item3.getStringField("apos"))) {
                            String color = SkillScreen.instance.getWeaponColorCode();
                            SkillScreen.instance.getState().setValue("weal", color);
                            SkillScreen.instance.refreshCharacterAnim();
                            SkillScreen.instance.refreshField("amt");
                        }
                    }
                }
                bool = true;
        }
        break;

        case 1031:
        {
                MainMIDlet.showMessage(p.readString());
                bool = true;
        }
        break;

        // prop info
        case 1282:
        {
                // Like 1027, but parsed as a "prop", and the tag text is used in both branches.
                GameItem item = (GameItem) GameModule.createModule(p.buffer.input, "prop", null);
                if (MenuActionHandler.instance.task != null) {
                    MenuActionHandler.showAcceptDialog(item.getTag());
                } else {
                    MainMIDlet.showMessage(item.getTag());
                }
                bool = true;
        }
        break;

        // Accepted with nothing read.
        case 1283:
            bool = true;
            break;

        case 1284:
            // Exactly one string is read in either branch. It goes to the accept dialog while a
            // task is pending, and to a plain message otherwise.
            if (MenuActionHandler.instance.task != null) {
                MenuActionHandler.showAcceptDialog(p.readString());
            } else {
                MainMIDlet.showMessage(p.readString());
            }
            bool = true;
            break;

        // pack capacity changed
        case 1786:
        {
                // Only the field name "capc" is acted on. Any other name is accepted without
                // reading further.
                byte pageID = p.readByte();
                String s_capc = p.readString();
                if ("capc".equals(s_capc)) {
                    // The old capacity is saved before the new one is written, so the difference
                    // gives how many empty slots to add. For example, 20 growing to 24 appends 4
                    // slots; a smaller or equal new value appends none and removes nothing.
                    int amount = SkillScreen.instance.getState().getSlot(pageID).getIntValue("capc");
                    SkillScreen.instance.getState().getSlot(pageID).setIntValue("capc", p.readShort());
                    int capc = SkillScreen.instance.getState().getSlot(pageID).getIntValue("capc");
                    PackModule m_pack = SkillScreen.instance.getState().getSlot(pageID);
                    capc -= amount;
                    for (int j = 0; j < capc; j++) {
                            m_pack.getItems().append((ListNode) new ItemSlot());
                    }
                    // The "items" change is raised once after all slots are added.
                    m_pack.onChange("items");
                }
                bool = true;
        }
        break;

        case 1787:
        {
                // An int record count followed by that many removal records, each read by
                // applyItemUpdate.
                int loop = p.readInt();
                for (int i = 0; i < loop; i++) {
                    applyItemUpdate(p);
                }
                bool = true;
        }
        break;

        case 1788:
        {
                // A single removal record with no count before it.
                applyItemUpdate(p);
                bool = true;
        }
        break;
            
        // replace slots in packs
        case 1789:
        {
                // Each record is a page byte and a full "itmz" module. The module's "index" picks
                // which existing slot on that page is overwritten and reloaded.
                int loop = p.readInt();
                for (int i = 0; i < loop; i++) {
                        byte page_index = p.readByte();
                        PackModule pack = SkillScreen.instance.getState().getSlot(page_index);
                        GameModule item = (ItemSlot) GameModule.createModule(p.buffer.input, "itmz", null);
                        ItemSlot slot = pack.getItem(item.getShortValue("index"));
                        slot.copyFrom(item);
                        slot.onLoaded();
                    }
                bool = true;
        }
        break;
        
        // add items to packs
        case 1790:
        {
                // Each record is a pack byte and an "itmz" module. A new slot is built from the
                // module's index, cate, level and count, the item is added to RoleManager's cache
                // under its cate, and the slot is added to the pack.
                int loop = p.readInt();
                for (int i = 0; i < loop; i++) {
                    byte pack_id = p.readByte();
                    PackModule module = SkillScreen.instance.getState().getSlot(pack_id);
                    ItemSlot item = (ItemSlot) GameModule.createModule(p.buffer.input, "itmz", null);
                    ItemSlot slot = RoleManager.newItem(item.getShortValue("index"),
                                                            item.getStringField("cate"), 
                                                            item.getItemLevel(),
                                                            item.getShortValue("num"));
                    RoleManager.cacheItem((GameItem)item.getItem(), item.getStringField("cate"));
                    module.addItem(slot);
                }
                bool = true;
        }
        break;
            
        // Accepted with nothing read.
        case 1793:
            bool = true;
            break;

        // Accepted with nothing read.
        case 1794:
            bool = true;
            break;
        
        case 1795:
        {
                // Replaces the whole pack at packIndex with the list that RoleManager reads from
                // the rest of the packet.
                byte packIndex = p.readByte();
                PackModule itemList = RoleManager.readItemList(p, packIndex);
			    SkillScreen.instance.getState().setSlot(packIndex, itemList);
			    bool = true;
        }
        break;
            
        // Accepted with nothing read.
        case 1797:
            bool = true;
            break;
			
        // open the depot
        case 1798:
        {
                // Reads the depot list (its id is a short), then a count of extra items, each read
                // and cached under a string key read just before it. All of this is read before
                // any page is shown.
                PackModule depotPack = RoleManager.readItemList(p, p.readShort());
                short k = p.readShort();
                for (int j = 0; j < k; j++) {
                    RoleManager.readAndCacheItem(p, p.readString());
                }
                // With net modes 4 and 5 both off, the depot page is built once and later opens
                // only swap its item list. Otherwise a page is loaded and shown on every open.
                if(MainMIDlet.isNetMode4() == false && MainMIDlet.isNetMode5() == false) {
                    // the depot page is kept and reused
                    if (info_page == null) {
                        DataNode data_node = new DataNode();
                        data_node.setValue("nrna", "");
                        data_node.setValue("rbag", SkillScreen.instance.computeValue("rbag"));
                        data_node.setValue("depot", (Object) depotPack);
                        info_page = MainMIDlet.loadCachedPage("depot", data_node);
                    } else {
                        // Reuse path: the cached page's context still holds the PackModule passed
                        // in first, so its items are replaced and "items" listeners are told.
                        PackModule depot = (PackModule) info_page.getContext().getValue("depot");
                        depot.setItems(depotPack.getItems());
                        depot.onChange("items");
                    }
                    info_page.show();
                } else {
                    DataNode node = new DataNode();
                    node.setValue("nrna", "");
                    node.setValue("rbag", SkillScreen.instance.computeValue("rbag"));
                    node.setValue("depot", (Object) depotPack);
                    MainMIDlet.loadCachedPage("depot", node).show();
                }
                bool = true;
    		}
	    break;
        
        // remove items from the open depot
        case 1799:
        {
                // The four fields are read before the screen check, so the packet is consumed the
                // same way whether or not the depot is showing.
                short index = p.readShort();
                int id = p.readInt();
                String cate = p.readString();
                short num = p.readShort();
                Component topWidget = GameContext.getCurrentScreen();
                if ("depot".equals(topWidget.getName())) {
                    DataNode data_node = topWidget.getContext();
                    // "nrna" is reset before the items are removed from the depot list held in the
                    // page context.
                    data_node.setValue("nrna", "");
                    ((PackModule) data_node.getValue("depot")).removeItems(index, cate, id, num);
                }
                bool = true;
        	}
        break;
        
        // add items to the open depot
        case 1800:
        {
                // Each entry is index, id, cate and count. The entries are read only when the
                // depot screen is the current one.
                Component topWidget = GameContext.getCurrentScreen();
                if ("depot".equals(topWidget.getName())) {
                    DataNode data_node = topWidget.getContext();
                    data_node.setValue("nrna", "");
                    PackModule module = (PackModule) data_node.getValue("depot");	
                    short k = p.readShort();
                    for (int j = 0; j < k; j++) {
                        short index = p.readShort();
                        int id = p.readInt();
                        String cate = p.readString();
                        short num = p.readShort();

                        // RoleManager.newItem receives the id read from the packet as its third
                        // argument.
                        module.addItem(RoleManager.newItem(index, cate, id, num));
                    }
                }
                bool = true;
        	}
        break;

        // Unknown codes return false.
        default:
            bool = false;
            break;
        }
        return bool;  
    }

    /**
     * Runs UI commands. "goitem" and "gorequ" open the pack and equipment screens; every other
     * command is matched against the current screen's name. The method returns false after a
     * branch acts on a command, and true when the command is not one this screen takes, with
     * "opba", "risk" and "mspb" as the listed exceptions.
     */
    @Override
    public final boolean handle(Object o, Object[] arg) {

        
        if ("goitem".equals(o)) {
            
            // Movement is stopped for every "goitem", even when the target is not "rpag".
            SkillScreen.instance.getCharacter().stopMoving();

            
            String name = (String) arg[0];
			
	    // Opening the pack screen also detaches the camera from the player and, in net mode 1,
	    // refreshes the key buttons before the page is shown.
	    if ("rpag".equals(name)){
                SkillScreen.instance.getCharacter().stopMoving();
                MapCanvas.getCamera().setPlayer(null);
                
                if(MainMIDlet.isNetMode1() == true)
                    SkillScreen.instance.refreshKeyButtons();

                RootScreen scr = MainMIDlet.loadCachedPage(name, SkillScreen.instance);
                scr.show();
                // The option form is created only when the screen has no selected item yet. It is
                // attached only when net modes 4 and 5 are both off.
                if (scr.getSelectedItem() == null) {
                    Dialog di = MainMIDlet.loadForm("optn", MainMIDlet.buildOptionList("rpag"), false);
                    if (MainMIDlet.isNetMode4() == false && MainMIDlet.isNetMode5() == false) {
                        scr.setSelectedItem(di);
                    } 
                }
            }
            // The tutorial is told about the command in every "goitem" case.
            TutorialGuide.instance.handle(o, arg);
            return false; 
        }
		if ("gorequ".equals(o)) {

            String name = (String) arg[0];
                            
            // Opens the equipment screen the same way as the pack screen, then selects tab "tb" +
            // the current equip id and redraws that tab's background.
            if ("reql".equals(name)){
                SkillScreen.instance.getCharacter().stopMoving();
                MapCanvas.getCamera().setPlayer(null);
                RootScreen scr = MainMIDlet.loadCachedPage(name, SkillScreen.instance);
            
                scr.show();
            
                if (scr.getSelectedItem() == null) {
                    Dialog di = MainMIDlet.loadForm("optn", MainMIDlet.buildOptionList("reql"), false);
                    if (MainMIDlet.isNetMode4() == false && MainMIDlet.isNetMode5() == false) {
                        scr.setSelectedItem(di);
                    }
                }

                byte TAB_INDEX = SkillScreen.instance.getEquipId();
                // The cast needs focus to be on an ItemList once the page is shown.
                Component temp = GameContext.getCurrentScreen().getFocusOwner().getFocus();	
                ((ItemList)temp).setSelectedItem((ListItem) GameContext.getCurrentScreen()
                                                 .findByName("tb" + TAB_INDEX));
                refreshBackground(TAB_INDEX);
            }
            TutorialGuide.instance.handle(o, arg);
            return false; 
        } else {
               
            String scr = GameContext.getCurrentScreen().getName();
                            
            // On the "risk" screen only "depot" is taken: it sends group 7, subcode 6 with no
            // body, and the depot contents arrive later as packet 1798.
            if ("risk".equals(scr)) {
                if ("depot".equals(o)) {
                    sender.newPacket((byte)7, (byte)6).send();
                    return false;
                } else {
                    return true;
                }
            } else if ("depot".equals(scr)) { // depot dialog
                Component mainWidget = GameContext.getCurrentScreen();
                DataNode data_node = mainWidget.getContext();
                // The focused slot's context is read before any command is matched, so every
                // branch below works on that slot.
                ItemSlot itemSlot = (ItemSlot) mainWidget.getFocusOwner()
                                        .getFocusTarget().getContext();

                // The menu starts with "view info", then "take out" or "put in" depending on which
                // depot list opened it.
                if ("menu".equals(o)) {
                    // No menu is shown for a missing or empty slot.
                    if (itemSlot == null || itemSlot.done != false) {
                        return true;
                    }
                    DataNode opts = new DataNode();
                    opts.addWatcher("opts", MainMIDlet.makeNamedOption("查看信息", "msg"));
                    // arg[0] names the list that opened the menu and decides whether the second
                    // option is "gout" or "gtin".
                    if ("gout".equals(arg[0])) {
                        opts.addWatcher("opts", MainMIDlet.makeNamedOption("取出仓库", "gout"));
                    }
                    if ("gtin".equals(arg[0])) {
                        opts.addWatcher("opts", MainMIDlet.makeNamedOption("存入仓库", "gtin"));
                    }
                    MainMIDlet.loadForm("optn", opts, true);
                    return false;
                } else if ("msg".equals(o)) {
                    // A "sitm" slot shows its info from the item found by id and "type" if one is
                    // found, and otherwise sends a choice request for that cate and id.
                    if (itemSlot.isType("sitm")) {
                        int id = itemSlot.getId();
                        String cate = itemSlot.getStringField("type");
                        ItemSlot s = MenuActionHandler.findItemByIdAndCate(id, cate);
                        if (s != null) {
                            showItemInfo((GameItem) s.getItem());
                        } else {
                            TaskHandler.sendChoice(cate, id);
                        }
                    } else {
                        showItemInfo((GameItem) itemSlot.getItem());
                    }
                    return false;
                } else if ("gout".equals(o)) {
                    // A stack larger than 1 asks for a count first, and the count comes back later
                    // as "inca". A single item is taken out at once with count 1, which is also
                    // stored in "num".
                    if (itemSlot.getShortValue("num") > 1) {
                        MainMIDlet.showInput("iget", itemSlot.getShortValue("num"));
                    } else {
                        if (checkQuantity(1, itemSlot) != false) {
                            int q = 1;
                            data_node.setInt("num", q);									
                            sendNewItem(itemSlot.getShortValue("index"), 
                                        itemSlot.getStringField("cate"),
                                        itemSlot.getItemLevel(), (short) 1);
                        }
                    }
                    return false;
                } else if ("gtin".equals(o)) {
                    // Storing works the same way: a larger stack asks for a count, which returns
                    // as "incn", and a single item is stored at once.
                    if (itemSlot.getShortValue("num") > 1) {
                        MainMIDlet.showInput("inpu", itemSlot.getShortValue("num"));
                    } else {
                        short q = 1;
                        data_node.setInt("num", q);
                        sendStoneAction(q, itemSlot);
                    }
                    return false;
                } else if ("incn".equals(o)) {
                    // Count typed into "inp" for storing. It is checked against the slot's "num"
                    // first, then parsed again as a short.
                    String quantity = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
                    if (checkQuantity(Integer.parseInt(quantity), itemSlot) != false) {
                        short q = Short.parseShort(quantity);	
                        data_node.setInt("num", q);
                        sendStoneAction(q, itemSlot);
                    }
                    return false;
                } else if ("inca".equals(o)) {
                    // Count typed into "inp" for taking out, checked the same way as "incn".
                    String quantity = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
                    if (checkQuantity(Integer.parseInt(quantity), itemSlot) != false) {
                        short q = Short.parseShort(quantity);	
                        data_node.setInt("num", q);
                        sendNewItem(itemSlot.getShortValue("index"), 
                                    itemSlot.getStringField("cate"),
                                    itemSlot.getItemLevel(), q);
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                if ("rpag".equals(scr)) {
                
                    // The current page number comes from the name of the flashing panel in "tf".
                    ItemList listWidget = (ItemList) GameContext.getCurrentScreen().findByName("tf");
                    String panel = listWidget.readFlash().getName();
                    int pageId = Integer.parseInt(panel.substring(2, panel.length())); // page names are "pa" followed by the page number

                    if ("opba".equals(o)) {
                        // arg[0] holds the pack number as text. A pack with a capacity of zero or
                        // less sends group 2, subcode 8 and returns false; an open pack returns
                        // true so the command goes further.
                        int slotId = Integer.parseInt((String) arg[0]);
                        
                        if (SkillScreen.instance.getState().getSlot(slotId).getIntValue("capc") <= 0) {
                            sender.newPacket((byte)2, (byte)8).send();
                            TutorialGuide.instance.handle(o, arg);
                            return false;
                        } else {
                            TutorialGuide.instance.handle(o, arg);
                            return true;
                        }
                    }

                    // The slot is read from focus inside the "bg0" card of the current page panel.
                    Component mainWidget = ((CardPanel) listWidget.readFlash().findByName("bg0"))
                                        .getFocusOwner().getFocus();
                    DataNode contextNode = mainWidget == null ? null : mainWidget.getContext();
                    ItemSlot itemSlot;
                    // Focus can sit on something other than an item slot, or on nothing (a tab
                    // chosen). Several actions below dereference itemSlot without a null check.
                    if(contextNode instanceof ItemSlot)
                        itemSlot = (ItemSlot) contextNode;
                    else
                        itemSlot = null;

                    // In net mode 1, "pkset" passes arg[0] as the key number; the "pset" commands
                    // below use fixed keys.
                    if (MainMIDlet.isNetMode1() == true && "pkset".equals(o)) {
                        
                        assignShortcut(Integer.parseInt(arg[0].toString()), pageId, itemSlot);
                        return false;
                            
                    } else if ("tpag".equals(o)) {
                        // Moves to the next page and wraps at the number of packs. For example,
                        // with 3 packs, page 2 becomes 3, which is at least 3, so it wraps to 0.
                        // With a single pack, group 2, subcode 8 is also sent before the wrap.
                        int pack_count = SkillScreen.instance.countLearnable();
                        pageId++;
                        if (pageId >= pack_count) {
                            if (pack_count == 1) {
                                sender.newPacket((byte)2 , (byte)8).send();
                            }
                            pageId = 0;
                        }
                        MenuController.switchPanel("pg" + pageId);
                        return false;
                    } else if ("pset1".equals(o)) {
                        assignShortcut(1, pageId, itemSlot);
                        return false;
                    } else if ("pset3".equals(o)) {
                        assignShortcut(3, pageId, itemSlot);
                        return false;
                    } else if ("pset7".equals(o)) {
                        assignShortcut(7, pageId, itemSlot);
                        return false;
                    } else if ("pset9".equals(o)) {
                        assignShortcut(9, pageId, itemSlot);
                        return false;
                    } else if ("incn".equals(o)) {
                        String credit_num = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
                        // MainMIDlet.checkNumber checks the typed text against the slot. A "prop"
                        // with a zero "cndrp" is refused with ITEM_DROP_MES; any other item is
                        // sent with the typed count.
                        if (MainMIDlet.checkNumber(credit_num, itemSlot) != false) {
                        
                            GameItem item = (GameItem) itemSlot.getItem();
                            if (item.isType("prop") != false
                                    && item.isAttrZero("cndrp") != false) {
                                
                                MainMIDlet.showMessage(GameContext.getMessage("ITEM_DROP_MES"));
                                return false;
                            } else {
                                
                                sendShortcut(pageId, itemSlot, Short.parseShort(credit_num));
                            }
                        }
                        return false;
                    } else if ("menu".equals(o)) {
                        // The option dialog is created once and stored as the screen's selected
                        // item. Later menus reuse it and only reset its focus and enable flags.
                        Dialog diag = GameContext.getCurrentScreen().getSelectedItem();
                        if (diag == null) {
                            diag = (Dialog) MainMIDlet.loadPage("optn.bxml", 
                                                               MainMIDlet.buildOptionList("rpag"));
                            GameContext.getCurrentScreen().setSelectedItem(diag); 
                        }
                        
                        LinkedNodeList opts = diag.getContext().getAttribute("opts");
                        diag.getFocusOwner().reset();
                        // Empty or missing slot: "open1" follows pack capacity, "uppg" and "taxis"
                        // are enabled, and every other option is disabled.
                        if (itemSlot == null || itemSlot.done != false) {
                            for (DataNode n = (DataNode) opts.getHead();
                                    n != null; n = (DataNode) n.getNext()) {
                                    String act = n.getValue("action").toString();
                                if ("open1".equals(act)){
                                    updateCapacityFlag(n);
                                    continue;
                                }
                                if ("uppg".equals(act)){
                                    n.setFlag("value", true);
                                    continue;
                                }  
                                if ("taxis".equals(act)){
                                    n.setFlag("value", true);
                                    continue;
                                }
                                n.setFlag("value", false);
                            }
                            GameContext.getDisplay().showPopup(diag);
                            return false;
                        }
                        // Item slot: each option's "value" flag is set from the item. The options
                        // before the pageId test apply on every page; options after it ("equp",
                        // "equpb", "comp", "bind" and any others) are disabled on pages other than
                        // 0.
                        for (DataNode n2 = (DataNode) opts.getHead(); n2 != null; n2 = (DataNode) n2.getNext()) {
                            String action2 = n2.getValue("action").toString();
                            if ("msg".equals(action2) || "uppg".equals(action2) || "taxis".equals(action2)) {
                                n2.setFlag("value", true);
                            } else if ("move0".equals(action2)) {
                                // An item cannot be moved to the page it is already on. Moves to
                                // packs 1 to 3 also need that pack to have a positive capacity.
                                if (pageId == 0) {
                                    n2.setFlag("value", false);
                                } else {
                                    n2.setFlag("value", true);
                                }
                            } else if ("move1".equals(action2)) {
                                if (pageId == 1) {
                                    n2.setFlag("value", false);
                                } else {
                                    setSlotFlag(n2, 1);
                                }
                            } else if ("move2".equals(action2)) {
                                if (pageId == 2) {
                                    n2.setFlag("value", false);
                                } else {
                                    setSlotFlag(n2, 2);
                                }
                            } else if ("move3".equals(action2)) {
                                if (pageId == 3) {
                                    n2.setFlag("value", false);
                                } else {
                                    setSlotFlag(n2, 3);
                                }
                            } else if ("open1".equals(action2)) {
                                updateCapacityFlag(n2);
                            } else if ("uppg".equals(action2)) {
                                n2.setFlag("value", true);
                            } else if ("drop1".equals(action2)) {
                                // Dropping is allowed for any item that is not a "prop", and for a
                                // "prop" whose "cndrp" is not zero.
                                if ((itemSlot.getItem().isType("prop") && !((GameItem) itemSlot.getItem()).isAttrZero("cndrp")) || !itemSlot.getItem().isType("prop")) {
                                    n2.setFlag("value", true);
                                } else {
                                    n2.setFlag("value", false);
                                }
                            } else if ("use".equals(action2)) {
                                // "use" needs a "prop" with a non-zero "cnuse".
                                if (!itemSlot.getItem().isType("prop") || ((GameItem) itemSlot.getItem()).isAttrZero("cnuse")) {
                                    n2.setFlag("value", false);
                                } else {
                                    n2.setFlag("value", true);
                                }
                            } else if ("stfma".equals(action2)) {
                                if (itemSlot.getItem().isType("fmla")) {
                                    n2.setFlag("value", true);
                                } else {
                                    n2.setFlag("value", false);
                                }
                            } else if ("stskl".equals(action2)) {
                                // Enabled only for "skil" items whose "sys" field is "pslat".
                                if (!itemSlot.getItem().isType("skil") || !itemSlot.getItem().getStringField("sys").equals("pslat")) {
                                    n2.setFlag("value", false);
                                } else {
                                    n2.setFlag("value", true);
                                }
                            } else if (pageId != 0) {
                                n2.setFlag("value", false);
                            } else if ("equp".equals(action2)) {
                                if (itemSlot.getItem().isType("equp")) {
                                    n2.setFlag("value", true);
                                } else {
                                    n2.setFlag("value", false);
                                }
                            } else if ("equpb".equals(action2)) {
                                // Equip-and-bind and bind need equipment that is not already
                                // bound.
                                if (!itemSlot.getItem().isType("equp") || ((GameItem) itemSlot.getItem()).isBound()) {
                                    n2.setFlag("value", false);
                                } else {
                                    n2.setFlag("value", true);
                                }
                            } else if ("comp".equals(action2)) {
                                if (itemSlot.getItem().isType("equp")) {
                                    n2.setFlag("value", true);
                                } else {
                                    n2.setFlag("value", false);
                                }
                            } else if ("bind".equals(action2)) {
                                if (!itemSlot.getItem().isType("equp") || ((GameItem) itemSlot.getItem()).isBound()) {
                                    n2.setFlag("value", false);
                                } else {
                                    n2.setFlag("value", true);
                                }
                            } else {
                                n2.setFlag("value", false);
                            }
                        }
                        GameContext.getDisplay().showPopup(diag);
                        TutorialGuide.instance.handle(o, arg);
                        return false;
                    } else if ("taxis".equals(o)) {
                        // Sorts the current page: group 7, subcode 3 with the page byte and the
                        // fixed string "DEFU".
                        sender.newPacket((byte)7, (byte)3).writeByte((byte) pageId).writeString("DEFU").send();
                        return false;
					} else if ("equp".equals(o)) {
						if (itemSlot.done != false) {
							return false;
						}
                        // Equips from the current page onto the current equipment tab.
                        sendSlotCommand((byte)1, SkillScreen.instance.getEquipId(), pageId, itemSlot);
						return false;
					} else if ("equpb".equals(o)) {
						if (itemSlot.done != false) {
							return false;
						}
						// A bound item is not sent for equip-and-bind.
						if (((GameItem) itemSlot.getItem()).isBound() != false) {
							return false;
						}
                        sendSlotCommand((byte)10, SkillScreen.instance.getEquipId(), pageId, itemSlot);
                        return false;
                    } else if ("bind".equals(o)) {
                        if (itemSlot.done != false) {
                            return false;
                        }
                        sender.newPacket((byte) 4, (byte) 4)
							.writeInt(itemSlot.getItemLevel()).send();
                        return false;
 					} else if ("use".equals(o)) {
						if (itemSlot.done != false) {
							return false;
						}
						GameModule m = itemSlot.getItem();
						// A "fly" item sends group 5, subcode 3. An item with a non-zero "cnusp"
						// needs an active pet and is sent with flag 1 and the pet id; any other
						// item is sent with flag 0 and the role id.
						Object type = (m == null) ? "" : m.computeValue("type");
						if ("fly".equals(type)) {
							sender.newPacket((byte) 5, (byte) 3)
								.writeByte((byte) pageId) // b
								.writeShort(itemSlot.getShortValue("index")) // s
								.writeInt(itemSlot.getItemLevel()).send(); // i
                        } else if (((GameItem) itemSlot.getItem()).isAttrZero("cnusp") == false) {
							GameModule pet;
							if ((pet = SkillScreen.instance.getActivePet()) == null) {
							    MainMIDlet.showMessage(GameContext.getMessage("PET_USE_PROP"));
                                    return false;
                                }
							sender.newPacket((byte) 5, (byte) 1)
							.writeByte((byte) pageId) // b
							.writeShort(itemSlot.getShortValue("index")) // s
							.writeInt(itemSlot.getItemLevel()) // i
							.writeByte((byte) 1) // b
							.writeInt(pet.getId()).send(); // i
						} else {
							sender.newPacket((byte) 5, (byte) 1)
							.writeByte((byte) pageId) // b
							.writeShort(itemSlot.getShortValue("index")) // s
							.writeInt(itemSlot.getItemLevel()) // i
							.writeByte((byte) 0) // b
							.writeInt(SkillScreen.instance.getRoleId()).send(); // i
						}
                        return false;
					} else if ("stfma".equals(o)) {
						if (itemSlot.done != false) {
							return false;
						}
						sender.newPacket((byte)6, (byte)6)
							.writeByte((byte)pageId) // b
							.writeShort(itemSlot.getShortValue("index")) // s
							.writeInt(itemSlot.getItemLevel()).send(); // i
						return false;
					} else if ("stskl".equals(o)) {
						if (itemSlot.done != false) {
							return false;
						}

                        // Stores the study state, page, slot index and item level in SkillScreen
                        // before the "plst" page opens, so that page can read which item to learn
                        // from.
                        SkillScreen.instance.setValue("state", "study");
                        SkillScreen.instance.setInt("pagid", pageId);
                        SkillScreen.instance.setInt("pgst", itemSlot.getShortValue("index"));
                        SkillScreen.instance.setInt("itemid", itemSlot.getItemLevel());
                                
						MainMIDlet.loadCachedPage("plst", SkillScreen.instance).show();
						return false;
					} else if ("drop1".equals(o)) {
                        if (itemSlot.done != false) {
                            return false;
                        }
                        GameItem item = (GameItem) itemSlot.getItem();
                        if (item.isType("prop") != false
                                && item.isAttrZero("cndrp") != false) {
                            MainMIDlet.showMessage(GameContext.getMessage("ITEM_DROP_MES"));
                            return false;
                        } else {
                            // The slot's "num" is passed twice to the input dialog; the typed
                            // count comes back later as "incn".
                            MainMIDlet.showInputDialog("inpu", itemSlot.getIntValue("num"), itemSlot.getIntValue("num"));
                        }
						return false;
					} else if ("move0".equals(o)) {
                        // Each move sends the whole stack from the current page to the fixed
                        // target page.
                        sendMoveCommand(itemSlot, pageId, 0, itemSlot.getShortValue("num"));
                        return false;
					} else if ("move1".equals(o)) {
                        sendMoveCommand(itemSlot, pageId, 1, itemSlot.getShortValue("num"));
                        return false;
					} else if ("move2".equals(o)) {
                        sendMoveCommand(itemSlot, pageId, 2, itemSlot.getShortValue("num"));
                        return false;
					} else if ("move3".equals(o)) {
                        sendMoveCommand(itemSlot, pageId, 3, itemSlot.getShortValue("num"));
                        return false;
                    } else if ("msg".equals(o)) {
                        showItemInfo((GameItem) itemSlot.getItem());
                        return false;
                    } else if ("open1".equals(o)) {
                        // Sends group 2, subcode 8 with no body, the same request as for a closed
                        // pack in "opba".
                        sender.newPacket((byte)2, (byte)8).send();
                        TutorialGuide.instance.handle(o, arg);
                        return false;
                    } else if ("uppg".equals(o)) {
                        // Sends group 7, subcode 5 with the current page.
                        sender.newPacket((byte)7, (byte)5)
							.writeByte((byte) pageId).send();
						return false;
                    } else if ("comp".equals(o)) {
                        sendTabCommand(itemSlot.getItem().getId(), (byte) 0);
                        return false;
                    }
                    
                    return true;

                } else if ("reql".equals(scr)) {
                    
                    ItemList listWidget = (ItemList) GameContext.getCurrentScreen()
                                    .getFocusOwner().getFocus();
                    // On the equipment screen focus can sit on a pack slot (ItemSlot) or on an
                    // equipped item (GameItem); the branches below check which one is set.
                    DataNode contextNode = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                    ItemSlot itemSlot;
                    GameItem item;
                    if(contextNode instanceof ItemSlot) {
                        itemSlot = (ItemSlot) contextNode;
                        item = null;
                    } else if(contextNode instanceof GameItem) {
                        item = (GameItem) contextNode;
                        itemSlot = null;
                    } else {
                        itemSlot = null;
                        item = null;
                    }

                    if ("cueq".equals(o)) {
                        final int TAB_COUNT = SkillScreen.instance.getSkillCount();
                        byte index = SkillScreen.instance.getEquipId();

                        // Next tab with wrap-around. For example, with 3 tabs, index 2 becomes 0
                        // and index 0 becomes 1. The value is kept in curTabIndex until packet 518
                        // confirms the switch.
                        int newIndex = (index < (TAB_COUNT-1)) ? (index+1) : 0;
                        this.curTabIndex = newIndex;

                        
                        sender.newPacket((byte) 2, (byte) 6).writeInt(this.curTabIndex).send();
                        return false;
                    } else if ("incn".equals(o)) {
                        String credit_num = ((StyledText) GameContext.getCurrentScreen().findByName("inp")).getText();
                        if (MainMIDlet.checkNumber(credit_num, itemSlot) != false) {
                        
                            GameItem _item = (GameItem) itemSlot.getItem();
                            if (_item.isType("prop") != false 
                                    && _item.isAttrZero("cndrp") != false) {
                                MainMIDlet.showMessage(GameContext.getMessage("ITEM_DROP_MES"));
                                return false;
                            } else {
                                // Same check as on the pack screen, but the page sent is fixed at
                                // 0.
                                sendShortcut(0, itemSlot, Short.parseShort(credit_num));
                            }
                        }
                        return false;
                    } else if ("moss".equals(o) || "mspa".equals(o)) {
                        DataNode ctx = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                        // Id of the item the stone goes into: the slot's item if a slot is
                        // focused, otherwise the equipped item.
                        int itemId = (itemSlot != null)?itemSlot.getItem().getId():item.getId();
                        ItemSlot slot = (ItemSlot) ctx;
                        if (slot == null || slot.done != false) {
                            return false;
                        } else {
                            // status is set to 2 on the packet before the body is written. The
                            // last byte is 0 for "moss" and 1 for "mspa".
                            Packet packet = sender.newPacket((byte) 4, (byte) 5);
                            packet.status = 2;
                            packet.writeInt(itemId)
                                .writeByte((byte) 0)
                                .writeShort(slot.getShortValue("index"))
                                .writeInt(slot.getItemLevel())
                                .writeByte(("moss".equals(o)) ? (byte)0 : (byte)1).send();
                        }
                        return false;
                    } else if ("menu".equals(o)) {
                        Dialog diag = GameContext.getCurrentScreen().getSelectedItem();
                        if (diag == null) {
                            diag = (Dialog) MainMIDlet.loadPage("optn.bxml", MainMIDlet.buildOptionList("reql"));
                            GameContext.getCurrentScreen().setSelectedItem(diag);
                        }
                        
                        LinkedNodeList opts = diag.getContext().getAttribute("opts");
                        // The menu is skipped when neither a non-empty slot nor a non-empty
                        // equipped item is focused. When only non-equipment is focused, the
                        // EQUPAK_SHOWPOP message is shown instead.
                        if (itemSlot == null || itemSlot.done != false) {
                            if (item == null || item.done != false) {
                                TutorialGuide.instance.handle(o, arg);
                                return false;
                            }
                        }
                        if ((itemSlot == null || !itemSlot.getItem().isType("equp")) && (item == null || !item.isType("equp"))) {
                            MainMIDlet.showMessage(GameContext.getMessage("EQUPAK_SHOWPOP"));
                            TutorialGuide.instance.handle(o, arg);
                            return false;
                        }
                        // The name of the focused widget's parent decides the options. Under
                        // "bg0", equip, drop, compare and equip-and-bind are available; anywhere
                        // else only "eqdi" is.
                        String curLabel = listWidget.getFocusOwner().getFocusTarget().parent.getName();
                        for (DataNode n = (DataNode) opts.getHead(); n != null; n = (DataNode) n.getNext()) {
                            String action = n.getValue("action").toString();
							if ("msg".equals(action)){
								n.setFlag("value", true);
							} else if ("equp".equals(action) || "drop1".equals(action) || "comp".equals(action)){
                                if ("bg0".equals(curLabel)) {
                                    n.setFlag("value", true);
                                }else {
                                    n.setFlag("value", false);
                                }
                            } else if ("equpb".equals(action)) {
                                if ("bg0".equals(curLabel)) {
                                    if ((itemSlot != null && !((GameItem) itemSlot.getItem()).isBound()) || (item != null && !item.isBound())) {
                                        n.setFlag("value", true);
                                        } else {
                                        n.setFlag("value", false);
                                    }
                                } else {
                                    n.setFlag("value", false);
                                }
                            } else if ("eqdi".equals(action)) {
                                if (!"bg0".equals(curLabel)) {
                                    n.setFlag("value", true);
								} else {
                                    n.setFlag("value", false);
                                }
                            } else if ("mosa".equals(action)) {
                                n.setFlag("value", true);
                            } else if ("mosp".equals(action)) {
                                n.setFlag("value", false);
                            } else if ("cston".equals(action)) {
                                // Enabled when the focused item has at least one "stonm".
                                if ((itemSlot != null && ((GameItem) itemSlot.getItem()).getShortValue("stonm") > 0)
                                    || (item != null && item.getShortValue("stonm") > 0)) {
                                    n.setFlag("value", true);
                                } else {
                                    n.setFlag("value", false);
                                }
                            } else if ("bind".equals(action)) {
                                if ((itemSlot != null && !((GameItem) itemSlot.getItem()).isBound()) || (item != null && !item.isBound())) {
                                    n.setFlag("value", true);
                            	} else {
                                    n.setFlag("value", false);
                                }
                            } else {
                                n.setFlag("value", false);
                            }
											
                        }
                        GameContext.getDisplay().showPopup(diag);
                        TutorialGuide.instance.handle(o, arg);
                        return false;
                    } else if ("msg".equals(o)) {
                        // A focused slot replaces item with the slot's item. Equipment gets the
                        // tooltip, with flag false for a pack slot and true for an equipped item.
                        if (itemSlot != null) {
                            item = (GameItem) itemSlot.getItem();
                        }

                        if (item.isType("pet")) { 
                            MainMIDlet.showMessage(itemSlot.getItem().getTag());
                        } else if (item.isType("equp")) {
                            MainMIDlet.showMessage((itemSlot != null)
                                                        ? RoleManager.buildItemTooltip(item, false) 
                                                        : RoleManager.buildItemTooltip(item, true));
                        } else {
                            MainMIDlet.showMessage(itemSlot.getItem().getTag());
                        }
                        return false;
                    } else if ("equp".equals(o)) {
                        // The target tab is parsed from the flashing panel's name after its first
                        // two characters, and the source page is 0.
                        sendSlotCommand((byte)1, Integer.parseInt(listWidget.readFlash().getName().substring(2)), 0, itemSlot);
                        TutorialGuide.instance.handle(o, arg);
                        return false;
                    } else if ("equpb".equals(o)) {
                        sendSlotCommand((byte)10, Integer.parseInt(listWidget.readFlash().getName().substring(2)), 0, itemSlot);
                        return false;
                    } else if ("eqdi".equals(o)) {
                        String selected = listWidget.readFlash().getName();
                        // Only the last character of the flashing panel's name is parsed, so a
                        // name ending in "2" gives tab 2. The part sent comes from the equipped
                        // item's "part" value.
                        int equipId = Integer.parseInt(selected.substring(selected.length() - 1));
                        String location = (String) item.getValue("part");
                        sender.newPacket((byte) 4, (byte) 2)
                            .writeInt(equipId)
                            .writeString(location).send();
                        return false;
                    } else if ("bind".equals(o)) {
                        sender.newPacket((byte)4, (byte)4)
                                .writeInt((itemSlot != null)?itemSlot.getItemLevel():item.getId()).send();
                        return false;
                    } else if ("mosa".equals(o) || "mosp".equals(o)) {
                        // a stone must be in the main pack
                        PackModule tp = SkillScreen.instance.getState().getMainSlot();
                        // Scans main-pack slots 0 up to capc - 1 and stops at the first non-empty
                        // item of type "stone"; without one, STONE_INSER is shown.
                        int size = tp.getIntValue("capc");
                        boolean hasStone = false;
                        for(int i = 0; i < size; i++)
                        {
                            ItemSlot itemSlotX = (ItemSlot) tp.getItems().nodeAt(i);
                            GameModule tp2 = itemSlotX.getItem();
                            if(tp2 != null && tp2.done == false && tp2.isType("stone"))
                            {
                                hasStone = true;
                                break;
                            }
                        }
                        
                        if(hasStone == false)
                        {
                            MainMIDlet.showMessage(GameContext.getMessage("STONE_INSER"));
                            return false;
                        }

                        // "mosa" opens the "moss" panel directly. "mosp" first shows a two-button
                        // dialog whose first button sends "mspb".
                        if ("mosa".equals(o)) {
                            ChatController.showPanel("moss", 3);
                            MainMIDlet.showMessage(GameContext.getMessage("MOSAIC_RULE"));
                        } else {
                            MainMIDlet.showMessageDialog(GameContext.getMessage("MOSAIC_RULE_1"), 
                                                        new String[] {"使用", "返回"}, 
                                                        new String[] {"mspb", "close"});
                        }
                        return false;
                    } else if ("mspb".equals(o)) {
                        // Opens the "mspa" panel and returns true, unlike the other commands.
                        ChatController.showPanel("mspa", 3);
                        return true;
                        
                    } else if ("drop1".equals(o)) {
                        MainMIDlet.showInputDialog("inpu", itemSlot.getIntValue("num"), itemSlot.getIntValue("num"));
                        return false;
                    } else if ("comp".equals(o)) {
                        sendTabCommand(itemSlot.getItem().getId(), (byte) 0);
                        return false;
                    } else if ("cston".equals(o)) {
                        // The slot's item when a slot is focused, otherwise the equipped item; its
                        // id goes into group 4, subcode 11.
                        GameModule _item = (itemSlot != null)?(GameItem) itemSlot.getItem():item;
                        sender.newPacket((byte) 4, (byte) 11)
                            .writeInt(_item.getId()).send();
                        return false;
	        	    }
                    return true;
        		}
		}
        }
        // Reached only when the screen matches none of the branches above.
        return true;
    }

    /**
     * Makes the next depot-open packet build a new page instead of reusing the cached one.
     */
    public final void clearDepot() {
        info_page = null;
    }

    @Override
    public final boolean run(int i) {
        return false;
    }

    @Override
    public final boolean accepts(Packet p) {
        return false;
    }

    /**
     * Sets the tab that the next 518 packet selects and redraws.
     */
    public final void setTabIndex(int index) {
        this.curTabIndex = index;
    }
}
