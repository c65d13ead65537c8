/*
 * Routes chat traffic between server packets, the chat screens and outgoing send requests.
 * Incoming group codes become HTML lines that are stored per channel through ChatView, copied into
 * the "chall" log, and pushed into the chat-log page when it is open. UI actions arrive as short
 * string codes in handle(Object, Object[]) and are dispatched first by the current screen's name
 * ("talk", "clog", "cmsg") and then by the action code. ChatView.selectedTab, channelIndex,
 * currentChannel, lastMessage and slotIndex are shared across calls. The "send" action stores
 * lastMessage and lastSender, and the 3841 packet later reads them to build the private-chat line.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ChatController implements FrameHandler, PacketHandler {
    /**
     * Single shared instance; every field below lives on this one object, so all screens see the
     * same chat state.
     */
    public static final ChatController instance = new ChatController();
    /**
     * Holds the max length of the "ctxt" input field, recorded by the "face" and "cbtn" actions
     * and later used by "puse" to pick which line to take.
     */
    public int slotIndex;//需要保存的标签
    /**
     * Packet channel read from MainMIDlet.gameTab when the class loads; every outgoing request in
     * this class is built and sent through it.
     */
    private static PacketChannel bridge = MainMIDlet.gameTab;
    /**
     * Text of the focused StyledText captured by the "pn" action; later passed to openChat by
     * "cslg" and to the mail page by "cmail".
     */
    private String currentChannel;
    /**
     * Expanded text of the last message sent by "send"; stays null until the first send and is
     * appended to the private-chat line when packet 3841 arrives.
     */
    private String lastMessage = null;
    /**
     * Index into ChatView.channelIds, kept as a string, for the tab shown on the chat-log page; it
     * must always parse as an int, because appendToChannel and "chan" call Integer.parseInt on it.
     */
    private String channelIndex = "0";

    @Override
    public final void activate() {
    }

    //显示物品列表
    public static Dialog showPanel(String menu, int mode) {
        // Sets the mode and the "psac" menu key on the main slot module before loading "psho", so
        // the form is built from those values.
        PackModule module = SkillScreen.instance.getState().getMainSlot();
        module.setMode(mode);
        module.setValue("psac", menu);
        Dialog form = MainMIDlet.loadForm("psho", module, true);
        // Forms that contain "bg0" get focus moved to its first child, so the list starts on its
        // first entry; other forms keep their default focus.
        Component bgo = form.findByName("bg0");
        if (bgo != null) {
            bgo.getFocusOwner().setFocus(bgo.getFirstChild());
        }
        return form;

    }

    @Override
    public final boolean accepts(Packet q) {
        return false;
    }

    @Override
    public final boolean handle(Packet q) {
        // Only three group codes are handled; any other code breaks out of the switch and returns
        // false at the end.
        switch (q.getGroupCode()) {
            case 3839:
                // Reads a count, then for each entry: channel, an int and a string for the sender
                // part, the message text, and a server string. Reads are sequential, so this order
                // must match the packet exactly.
                int channels = q.readInt();

                for (int i = 0; i < channels; i++) {
                    String channel = q.readString();
                    StringBuffer line = new StringBuffer();

                    // Each line is built as channel tag, then sender HTML, then message text, then
                    // "<br/>".
                    line.append(ChatView.channelTag(channel));

                    line.append(
                            ChatView.buildChatLineHtml(q.readInt(), q.readString(), channel));

                    line.append(q.readString());
                    line.append("<br/>");

                    String server = q.readString();

                    // A non-empty server string is also spoken on the map, but only once a
                    // character exists.
                    if (!"".equals(server) && SkillScreen.instance.getCharacter() != null) {
                        MapCanvas.instance.say(server);
                    }

                    // Runs before the line is stored with addMessage, and puts the new line in
                    // front of the stored messages itself, so the log page shows it exactly once.
                    appendToChannel(channel, line.toString());
                    // Every channel except "ctask" is mirrored into the all-channel log "chall".
                    if (!channel.equals("ctask")) {//其他频道都听
                        ChatView.addMessage("chall", line.toString());
                    }
                    ChatView.addMessage(channel, line.toString());
                    ChatView.instance.routeMessage(channel, line.toString());
                }
                // The chat view is refreshed once, after the whole batch has been processed.
                ChatView.instance.updateChat();

                return true;

            case 3838:
                String to = q.readString();
                ChatView.instance.setBanner(to);

                return true;
            case 3841:

                StringBuffer contents = new StringBuffer();
                // Builds the line from the lastMessage and lastSender saved by "send", so it
                // relies on a send having happened first. On the private tab it reads one int from
                // the packet to build the whisper HTML.
                String prefixes = ChatView.channelTag(ChatView.selectedTab);

                if (ChatView.selectedTab.equals("prvte")) {
                    ChatView.instance.setLastSender(ChatView.instance.lastSender);
                    contents.append(prefixes).append(ChatView.buildWhisperHtml(q.readInt(), ChatView.instance.lastSender)).append(lastMessage).append("<br/>");

                    appendToChannel(ChatView.selectedTab, contents.toString());
                    ChatView.instance.routeMessage(ChatView.selectedTab, contents.toString());
                    ChatView.instance.updateChat();
                } else if (ChatView.selectedTab.equals("world")
                        || ChatView.selectedTab.equals("map")
                        || ChatView.selectedTab.equals("factn")
                        || ChatView.selectedTab.equals("group")) {
                    appendToChannel(ChatView.selectedTab, contents.toString());
                }
                /**
                 * 只要是发送说话 就 存入 chall频道
                 */
                ChatView.addMessage("chall", contents.toString());
                // Whatever the tab, the contents are stored both in "chall" and in the selected
                // tab's channel.
                ChatView.addMessage(ChatView.selectedTab, contents.toString());

                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    public final boolean handle(Object action, Object[] arguments) {
        // Stops the character and detaches the camera's player before opening the talk page
        // ("chat") or the chat log ("clog"); any other target does nothing. All three paths return
        // false.
        if ("gochat".equals(action)) {
            SkillScreen.instance.getCharacter().stopMoving();
            String gotoForm = (String) arguments[0];

            if ("chat".equals(gotoForm)) {
                SkillScreen.instance.getCharacter().stopMoving();
                MapCanvas.getCamera().setPlayer(null);
                refreshChat();

                return false;
            }
            if ("clog".equals(gotoForm)) {
                SkillScreen.instance.getCharacter().stopMoving();
                MapCanvas.getCamera().setPlayer(null);
                showChatLog();

                return false;
            }
            return false;
        } else {
            // Every action other than "gochat" is dispatched by the current screen's name; an
            // action that matches no branch falls through to the final return true.
            String context = GameContext.getCurrentScreen().getName();

            if ("talk".equals(context)) {

                if ("babc".equals(action)) {
                    // During a battle, leave the page and reopen the battle menu; otherwise show
                    // the risk panel.
                    if (BattleCanvas.instance != null) {
                        GameContext.post(new FunctionCall("!back"));
                        BattleCanvas.instance.reopenMenu();
                    } else {
                        MenuController.getRiskPanel().show();
                    }
                    return false;

                } else if ("cbak".equals(action)) {
                    GameContext.post(new FunctionCall("!back"));

                    return false;

                } else if ("selc".equals(action)) {//选择频道
                    // On the private tab, the recipient list flag "cvis" is set only when "sptn"
                    // has entries, and "cvtx" is always set; other tabs clear "cpnm" and both
                    // flags. selectedTab is updated last, after the flags.
                    if (arguments[0] instanceof Component) {
                        if (((Component) arguments[0]).getName().equals("prvte")) {//私聊频道
                            LinkedNodeList nodeList = ChatView.instance.getAttribute("sptn");//得到列表信息
                            if (null != nodeList && nodeList.getSize() > 0) {//有内容
                                ChatView.instance.setFlag("cvis", true);
                                ChatView.instance.setFlag("cvtx", true);
                            } else {
                                ChatView.instance.setFlag("cvis", false);
                                ChatView.instance.setFlag("cvtx", true);
                            }

                            ChatView.instance.setValue("cpnm", ChatView.instance.lastSender);
                        } else {//其他频道（非私聊）
                            ChatView.instance.setValue("cpnm", "");

                            ChatView.instance.setFlag("cvis", false);
                            ChatView.instance.setFlag("cvtx", false);

                        }
                        ChatView.selectedTab = ((Component) arguments[0]).getName();
                    }
                    return false;
                } else if ("selp".equals(action)) {
                    if (arguments[0] instanceof Component) {
                        String senderName = ((Component) arguments[0]).getName();
                        // Clicking an empty list row leaves "cpnm" unchanged.
                        if (null == senderName || senderName.equals("")) {//如果点击列表为空
                            return false;
                        } else {//点击列表中的某一个对象
                            ChatView.instance.setValue("cpnm", senderName);
                        }
                    }
                    return false;
                }

                else if ("tchg".equals(action)) {
                    // Rebuilds lineLog so that it keeps only entries whose name (index 1) still
                    // appears as "[name]" in the edited text, in text order. For example, pieces
                    // "hi", "a]x", "b]" look up "a" and then "b".
                    String allVal = arguments[0].toString();//复写的文本数组
                    String[] datas = StringSplitter.split(allVal, '[');//使用"["分割字符串
                    MessageLog sqAllVal = new MessageLog((byte) 0);//新的的文本数组，用以覆盖lineLog
                    String ftemp = "";//表情字符

                    for (int i = 0; i < datas.length; i++) {
                        // When a piece has no ']', indexFlag stays 0 and the name is empty, so the
                        // piece is skipped; this covers the text before the first '['.
                        int indexFlag = 0;
                        char[] datasi = datas[i].toCharArray();
                        for (int j = 0; j < datasi.length; j++) {
                            if (datasi[j] == ']') {//解析"["和"]"之间字符
                                indexFlag = j;
                                break;
                            }
                        }
                        ftemp = new String(datasi, 0, indexFlag);
                        if (!ftemp.equals("")) {
                            // Only the first entry with a matching name is copied, but a name that
                            // appears twice in the text is added twice.
                            for (int j = 0; j < ChatView.instance.lineLog.size(); j++) {
                                String[] flog = (String[]) ChatView.instance.lineLog.get(j);
                                if (flog[1].equals(ftemp)) {
                                    sqAllVal.add(flog);
                                    break;
                                }
                            }
                        }
                    }
                    ChatView.instance.lineLog = sqAllVal;//重新赋值
                    return false;

                    //选择表情
                } else if ("face".equals(action)) {

                    String fr = arguments[0].toString();
                    // Records the input field's max length, then appends the face code to the
                    // current text only if checkLength allows it for that limit and both lengths;
                    // otherwise the field is set to arguments[0] alone.
                    slotIndex = getContextValue();

                    if (ChatView.checkLength(slotIndex, arguments[0].toString().length(), arguments[1].toString().length())) {
                        fr = new StringBuffer().append(arguments[0].toString()).append(arguments[1].toString()).toString();
                    }
                    ChatView.instance.setValue("tbut", fr);
                    return false;
                } else if ("cbtn".equals(action)) {
                    slotIndex = getContextValue();
                    // Stores the argument in entryParts[2], then opens the item panel, the pet
                    // list, or (only in net mode 3) the face table, depending on arguments[1].
                    ChatView.instance.entryParts[2] = arguments[0].toString();
                    //显示物品列表
                    if (arguments[1].equals("item")) {
                        showPanel("puse", 1);
                        return false;
                    }
                    //显示宠物列表
                    if (arguments[1].equals("pet")) {
                        SkillScreen.instance.setValue("state", "tpet");
                        MainMIDlet.loadCachedPage("plst", SkillScreen.instance).show();
                        return false;
                    }
                    //显示表情表
                    if (MainMIDlet.isNetMode3()) {
                        if (arguments[1].equals("biao")) {

                            //构造数据
                            DataNode dNode = new DataNode();
                            // Each face's "cid" and "name" are copied into new nodes under "cft1",
                            // and the current "cft1" value is copied over too, so the "tbia" form
                            // gets its own entries with the current selection.
                            for (ListNode l = ChatView.buildFaceList().getHead(); l != null; l = l.getNext()) {
                                DataNode dnode = new DataNode();
                                DataNode ondeNode = (DataNode) l;
                                dnode.setValue("cid", ondeNode.getString("cid"));
                                dnode.setValue("name", ondeNode.getString("name"));
                                dNode.addWatcher("cft1", dnode);
                            }
                            dNode.setValue("cft1", ChatView.instance.getValue("cft1"));
                            MainMIDlet.loadForm("tbia", dNode, true);
                            return false;

                        }
                    }
                    return false;
                    //发送消息
                } else if ("send".equals(action)) {
                    StringBuffer oAllVal = new StringBuffer();//最终的文本
                    // Angle brackets are stripped first; an empty result shows the CHAT_SEND_MSG
                    // message and sends nothing.
                    String allVal = ChatView.stripAngles(arguments[1].toString());
                    if (allVal.equals("") || allVal.length() <= 0) {
                        MainMIDlet.showMessage(GameContext.getMessage("CHAT_SEND_MSG"));
                        return false;
                    }
                    // '#' codes are expanded before the "[name]" tokens are resolved, so both
                    // kinds can appear in one message.
                    allVal = expandCodes(allVal);
                    String[] datas = StringSplitter.split(allVal, '[');//使用"["分割字符串

                    for (int i = 0; i < datas.length; i++) {
                        String temp = datas[i];
                        int index = temp.indexOf(']');
                        if (index == -1) {
                            // A piece without ']' is kept as text, and its '[' is restored for
                            // every piece except the first, which came before any '['. For
                            // example, "a[b" gives "a" and "b", which is rebuilt as "a[b".
                            oAllVal.append(i == 0 ? datas[i] : new StringBuffer().append('[').append(datas[i]).toString());
                        } else {
                            String ftemp = datas[i].substring(0, index);
                            if (!ftemp.equals("") && ftemp != null) {//查找是否有表情

                                boolean hasFace = false;
                                for (int j = 0; j < ChatView.instance.lineLog.size(); j++) {
                                    String[] flog = (String[]) ChatView.instance.lineLog.get(j);
                                    // A name matching lineLog entry index 1 is replaced by that
                                    // entry's index 2, followed by the text after ']'. For
                                    // example, entry {_, "sword", "X"} turns "sword] now" into "X
                                    // now".
                                    if (ftemp.equals(flog[1])) {//如果命名一致，替换为表情字符串
                                        oAllVal.append(flog[2]).append(datas[i].substring(index + 1, datas[i].length()));
                                        hasFace = true;
                                        break;
                                    }
                                }
                                // An unknown name, or an empty one such as "[]", is kept literally
                                // with its '[' restored.
                                if (!hasFace) {
                                    oAllVal.append(new StringBuffer().append('[').append(datas[i]).toString());

                                }
                            } else {
                                oAllVal.append(new StringBuffer().append('[').append(datas[i]).toString());
                            }
                        }
                    }
                    // Saved before the packet goes out, so the 3841 reply can rebuild the
                    // private-chat line from them.
                    lastMessage = oAllVal.toString();
                    ChatView.instance.lastSender = arguments[0].toString();

                    // Packet 15/1 carries the selected tab, arguments[0] and the expanded text, in
                    // that order.
                    bridge.newPacket((byte) 15, (byte) 1).writeString(ChatView.selectedTab).writeString(arguments[0].toString()).writeString(oAllVal.toString()).send();

                    GameContext.post(new FunctionCall("!back"));

                    String contextBatl = GameContext.getCurrentScreen().getName();
                    // After leaving the page, the battle menu is reopened if a battle canvas
                    // exists; otherwise the risk panel is shown only when the current screen is
                    // "batl".
                    if (BattleCanvas.instance != null) {
                        BattleCanvas.instance.reopenMenu();
                    } else if ("batl".equals(contextBatl) && BattleCanvas.instance == null) {
                        MenuController.getRiskPanel().show();
                    }
                    return false;
                } else if ("puse".equals(action)) {
                    // Uses the slotIndex recorded by an earlier "face" or "cbtn" action.
                    String str = ChatView.instance.takeLine(slotIndex);
                    ChatView.instance.setValue("tbut", str);
                    return false;
                }
            }

            if ("clog".equals(context)) {
                if ("tbbn".equals(action)) {
                    // Flushes the channel with that number, then marks every tab as selected and
                    // records the matching tab's name as channelIndex. Every child of "tf" must be
                    // a SelectableItem, or the cast throws.
                    ChatView.instance.flushChannel(Integer.parseInt(arguments[0].toString()));
                    SelectableItem lc = null;
                    for (lc = (SelectableItem) GameContext.getCurrentScreen().findChildByName("tf").getFirstChild(); lc != null; lc = (SelectableItem) lc.next) {
                        lc.setSelected(true);
                        if (arguments[0].equals(lc.getName())) {
                            channelIndex = lc.getName();

                        }
                    }

                    return false;

                } else if ("olfs".equals(action)) {

                    SelectableItem lc = null;
                    // Selects only the tab whose name matches and deselects the rest, keeping
                    // channelIndex in step.
                    for (lc = (SelectableItem) GameContext.getCurrentScreen().findChildByName("tf").getFirstChild(); lc != null; lc = (SelectableItem) lc.next) {
                        if (arguments[0].equals(lc.getName())) {
                            lc.setSelected(true);
                            channelIndex = lc.getName();
                        } else {
                            lc.setSelected(false);
                        }
                    }

                    return false;

                } else if ("babc".equals(action)) {
                    if (BattleCanvas.instance != null) {
                        GameContext.post(new FunctionCall("!back"));
                        BattleCanvas.instance.reopenMenu();
                    } else {
                        MenuController.getRiskPanel().show();
                    }
                    return false;

                } else if ("cbak".equals(action)) {
                    GameContext.post(new FunctionCall("!back"));

                    return false;

                } else if ("chan".equals(action)) {
                    int i;
                    // A null argument means "start from the current channelIndex". The index then
                    // moves to the next channel and wraps: with 5 channel ids, 2 becomes 3 and 4
                    // becomes 0.
                    if (arguments[0] == null) {
                        i = Integer.parseInt(channelIndex);
                    } else {
                        i = Integer.parseInt(arguments[0].toString());
                    }

                    if (i + 1 < ChatView.channelIds.length) {
                        i++;
                    } else {
                        i = 0;
                    }
                    scrollToTab(String.valueOf(i));

                    return false;

                } else if ("pn".equals(action)) {
                    // Captures the text of the focused item's first child (only if it is a
                    // StyledText), the tab, and the line number; arguments[1] must be numeric.
                    Component inputField = GameContext.getDisplay().getFocusOwner().getFocusTarget().getFirstChild();
                    if (inputField instanceof StyledText) {
                        currentChannel = ((StyledText) inputField).getText();
                    }
                    ChatView.selectedTab = arguments[0].toString();
                    ChatView.instance.lastLine = Integer.parseInt(arguments[1].toString());

                    DataNode options = new DataNode();
                    PropertyBundle propertyBundle = PropertyBundle.load("clog");
                    options.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "cslg"));

                    // "cchf" is offered on every tab except prvte, world and systm, and "cmail" is
                    // offered only when the state's "port" value is above 0; the other options are
                    // always listed.
                    if (!arguments[0].toString().equals("prvte")
                            && !arguments[0].toString().equals("world")
                            && !arguments[0].toString().equals("systm")) {
                        options.addWatcher("opts",
                                MainMIDlet.makeOption(propertyBundle, "cchf"));
                    }

                    options.addWatcher("opts",
                            MainMIDlet.makeOption(propertyBundle, "cmsg"));

                    if (SkillScreen.instance.getState().getInt("port") > 0) {
                        options.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "cmail"));
                    }

                    options.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "cfrid"));
                    options.addWatcher("opts", MainMIDlet.makeOption(propertyBundle, "cblkl"));

                    options.setValue("pid", "pclog");
                    MainMIDlet.loadForm("optn", options, true);

                    return false;

                } else if ("gn".equals(action) || "gactn".equals(action)) {
                    // Asks the server for details of the item by type, and each type has its own
                    // group and code; equp and pet add a zero byte. The id must parse as an int,
                    // and an unknown type sends nothing.
                    String id = arguments[0].toString();
                    String type = arguments[1].toString();

                    if (type.equals("equp")) {
                        bridge.newPacket((byte) 4, (byte) 3).writeInt(Integer.parseInt(id)).writeByte((byte) 0).send();
                    }

                    if (type.equals("prop")) {
                        bridge.newPacket((byte) 5, (byte) 2).writeInt(Integer.parseInt(id)).send();
                    }

                    if (type.equals("stone")) {
                        bridge.newPacket((byte) 5, (byte) 4).writeInt(Integer.parseInt(id)).send();
                    }

                    if (type.equals("skil")) {
                        bridge.newPacket((byte) 6, (byte) 2).writeInt(Integer.parseInt(id)).send();
                    }

                    if (type.equals("fomul")) {
                        bridge.newPacket((byte) 6, (byte) 8).writeInt(Integer.parseInt(id)).send();
                    }

                    if (type.equals("pet")) {
                        bridge.newPacket((byte) 13, (byte) 8).writeInt(Integer.parseInt(id)).writeByte((byte) 0).send();
                    }

                    return false;

                } else if ("cslg".equals(action)) {//“喊话”按钮（进入对话发送流程）
                    // Opens a private chat addressed to the text captured by "pn".
                    openChat(currentChannel);

                    return false;

                } else if ("cchf".equals(action) || "tchf".equals(action)) {//“切换到对应的发言框”
                    // Clears the recipient and the input and hides both panels before showing the
                    // talk page.
                    ChatView.instance.setValue("cpnm", "");
                    ChatView.instance.setValue("tbut", "");

                    ChatView.instance.setFlag("cvis", false);
                    ChatView.instance.setFlag("cvtx", false);

                    MainMIDlet.loadCachedPage("talk", ChatView.instance).show();
                    return false;

                } else if ("cmsg".equals(action)) {//“发短信”按钮
                    // "cmsg", "cfrid" and "cblkl" all act on the line number stored by "pn".
                    MenuController.sendCodeFive(ChatView.instance.lastLine);
                    return false;

                } else if ("cmail".equals(action)) {//“发邮件”按钮
                    MailPage.INSTANCE.handle("gomail", new String[]{"msed", currentChannel});

                    return false;

                } else if ("cfrid".equals(action)) {//“好友”按钮
                    MenuController.sendIntCommand(ChatView.instance.lastLine);

                    return false;

                } else if ("cblkl".equals(action)) {//“黑名单”按钮
                    MenuController.sendCodeTwo(ChatView.instance.lastLine);

                    return false;

                } else if ("talk".equals(action)) {
                    GameContext.getCurrentScreen();

                    return false;
                }
            }
            if ("cmsg".equals(context)) {
                DataNode ctx = GameContext.getCurrentScreen().getContext();
                if ("nmsg".equals(action)) {
                    Component focus = GameContext.getCurrentScreen();
                    // Cycles the "pc" page counter. In net mode 1 it toggles 1 and 2, moving to 2
                    // only if "pn" is above 1. Otherwise it goes 1→2, 2→3 if pn≥3 else 1, 3→4,
                    // 4→1; for example, with pn=2 it goes 1→2→1.
                    int pro = Integer.parseInt(focus.getContext().getString("pc"));
                    int pronum = Integer.parseInt(focus.getContext().getString("pn"));
                    if (MainMIDlet.isNetMode1()) {
                        switch (pro) {
                            case 1:
                                if (pro < pronum) {
                                    ctx.setInt("pc", 2);
                                } else
                                    ctx.setInt("pc", 1);
                                break;
                            case 2:
                                ctx.setInt("pc", 1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (pro) {
                            case 1:
                                pro += 1;
                                ctx.setInt("pc", pro);
                                break;
                            case 2:
                                if ((pro + 1) > pronum) {
                                    ctx.setInt("pc", 1);
                                } else {
                                    pro += 1;
                                    ctx.setInt("pc", pro);
                                }
                                break;
                            case 3:
                                pro += 1;
                                ctx.setInt("pc", pro);
                                break;
                            case 4:
                                ctx.setInt("pc", 1);
                                break;
                            default:
                                break;
                        }
                    }
                    ItemList selectedItem = (ItemList) GameContext.getCurrentScreen().getFocusOwner().getFocus();
                    // Then moves the focused list's selection to the item named "tb" plus the new
                    // counter.
                    selectedItem.setSelectedItem((ListItem) GameContext.getCurrentScreen().getLastChild().findByName("tb" + Integer.parseInt(ctx.getValue("pc").toString())));

                    return false;
                } else if ("menu".equals(action)) {
                    // Reads the context of the item focused inside the focus target; only a
                    // GameItem that is not done gets the options menu, which holds the single
                    // "msg" entry.
                    DataNode dataNode = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getFocusOwner().getFocus().getContext();
                    GameItem sgItem = (dataNode != null && dataNode instanceof GameItem) ? (GameItem) dataNode : null;
                    if (sgItem != null && !sgItem.done) {
                        DataNode options = new DataNode();
                        PropertyBundle pbl = PropertyBundle.load("reql");
                        options.addWatcher("opts", MainMIDlet.makeOption(pbl, "msg"));
                        options.setValue("pid", "preql");
                        MainMIDlet.loadForm("optn", options, true);
                    }
                    return false;
                } else if ("msg".equals(action)) {//“发信”按钮
                    DataNode dataNode = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getFocusOwner().getFocus().getContext();
                    GameItem sgItem = (dataNode != null && dataNode instanceof GameItem) ? (GameItem) dataNode : null;
                    if (sgItem != null && !sgItem.done) {
                        MainMIDlet.showMessage(sgItem.getTag());
                    }
                    return false;

                } else if ("selt".equals(action)) {
                    // A numeric argument sets "sknt" to the name of that pet slot; an empty or
                    // null argument clears it.
                    if (arguments[0] != null && !arguments[0].equals("")) {
                        int index = Integer.parseInt(arguments[0].toString());
                        ctx.setValue("sknt", ((PlayerData) ctx.getValue("pet")).getSlot(index).getName());
                    } else ctx.setValue("sknt", "");

                    return false;
                } else if ("oact".equals(action)) {
                    if (arguments[0] != null && !arguments[0].equals("")) {
                        int index = Integer.parseInt(arguments[0].toString());
                        MainMIDlet.showMessage(((PlayerData) ctx.getValue("pet")).getSlot(index).getTag());
                    }
                    return false;
                }
            }
        }
        // Reached only when no branch above matched the action.
        return true;
    }

    //聊天记录页打开且频道匹配时，刷新显示的记录
    private void appendToChannel(String channel, String line) {
        // Updates the page only while the chat log is open and showing either "chall" or the
        // line's own channel.
        if ("clog".equals(GameContext.getCurrentScreen().getName())) {
            String chideString = ChatView.channelIds[Integer.parseInt(channelIndex)];
            if ("chall".equals(chideString) || channel.equals(chideString)) {
                Object[] messages = ChatView.getMessages(chideString);
                // Rebuilds "cham" with the new line first, then the stored messages from last to
                // first, so the newest is on top. For example, stored [m1, m2] and new n give n,
                // m2, m1.
                int i = messages.length - 1;
                StringBuffer html = new StringBuffer(line);
                // 则倒叙构造整个HTML文本
                for (; i >= 0; i--) {
                    html.append(messages[i].toString());
                }
                // 改变cham文本
                ChatView.instance.setValue("cham", html.toString());
            }
        }
    }

    //转表情表：'#'开头的3个字符换成表情
    private static String expandCodes(String text) {
        // For each '#', tries to turn it plus the next two characters into face HTML; on success
        // those two characters are skipped.
        char[] array = text.toCharArray();
        StringBuffer emoji = new StringBuffer();

        for (int i = 0; i < array.length; i++) {
            char c = array[i];

            if (c == '#') {
                String face = null;
                try {
                    // When fewer than three characters remain, the String constructor throws; the
                    // catch leaves face null, so the '#' is kept. For example, "ab#1" keeps "#1".
                    face = ChatView.faceHtml(new String(array, i, 3));
                } catch (Exception e) {
                }
                if (face == null) {
                    //转化失败的默认为普通字符
                    emoji.append(c);
                } else {
                    emoji.append(face);
                    i += 2;
                }
            } else {
                emoji.append(c);
            }
        }

        return emoji.toString();
    }

    public static void refreshChat() {
        // Applies the same panel rules as the "selc" action, then points "chab" at the battle or
        // normal back action.
        ChatView.instance.setValue("cpnm", "");
        ChatView.instance.setValue("tbut", "");
        if (ChatView.selectedTab.equals("prvte")) {//私聊频道
            LinkedNodeList nodeList = ChatView.instance.getAttribute("sptn");
            if (null != nodeList && nodeList.getSize() > 0) {//有内容
                ChatView.instance.setFlag("cvis", true);
                ChatView.instance.setFlag("cvtx", true);
            } else {
                ChatView.instance.setFlag("cvis", false);
                ChatView.instance.setFlag("cvtx", true);
            }
            ChatView.instance.setValue("cpnm", ChatView.instance.lastSender);
        } else {//其他频道（非私聊）
            ChatView.instance.setFlag("cvis", false);
            ChatView.instance.setFlag("cvtx", false);
        }
        ChatView.instance.setValue("chab", BattleCanvas.instance != null ? "babc" : "cbak");
        MainMIDlet.loadCachedPage("talk", ChatView.instance).show();
    }

    private static int getContextValue() {
        // Returns the max length of the "ctxt" InputField, or 0 when the screen has none.
        Component contex = GameContext.getCurrentScreen().findChildByName("ctxt");
        if (contex != null && contex instanceof InputField) {
            return ((InputField) contex).getMaxLength();
        }
        return 0;
    }

    public static void showChatLog() {
        // Tabs are refreshed and the back action chosen before the cached "clog" page is shown.
        ChatView.instance.refreshTabs();
        ChatView.instance.setValue("chab", BattleCanvas.instance != null ? "babc" : "cbak");
        MainMIDlet.loadCachedPage("clog", ChatView.instance).show();
    }

    public static void scrollToTab(String tab) {

        // Focuses the tab with that name under "tf", then calls onLoad on the scroll pane's focus
        // target to reload its content. Both "tf" and "sc" must exist on the current screen.
        Component gameScreen = GameContext.getCurrentScreen().findChildByName("tf");
        gameScreen.getFocusOwner().setFocus(gameScreen.findByName(tab));
        ((ScrollPane) GameContext.getCurrentScreen().findChildByName("sc")).getFocusOwner().getFocusTarget().onLoad();
    }

    public static void openChat(String name) {
        // Always switches to the private tab, whatever tab was selected before.
        ChatView.selectedTab = "prvte";

        RootScreen cacheManager = MainMIDlet.loadCachedPage("talk", ChatView.instance);

        Component wt = cacheManager.findByName(ChatView.selectedTab);

        wt.applyAttribute(11, "true");// 选中私聊频道
        ChatView.instance.setValue("tbut", "");// 消息输入框清空
        LinkedNodeList nodeList = ChatView.instance.getAttribute("sptn");//得到列表信息

        if (null != nodeList && nodeList.getSize() > 0) {//有内容
            ChatView.instance.setFlag("cvis", true);
            ChatView.instance.setFlag("cvtx", true);
        } else {
            ChatView.instance.setFlag("cvis", false);
            ChatView.instance.setFlag("cvtx", true);
        }
        ChatView.instance.setValue("chab", BattleCanvas.instance != null ? "babc" : "cbak");
        // Pre-fills the recipient with the given name; the flags follow the same "sptn" rule as
        // "selc".
        ChatView.instance.setValue("cpnm", name);

        cacheManager.show();
    }
}
