/*
 * Routes the map screen's menu system in both directions. handle(Packet) turns server packets into
 * map objects, page rows and option entries. handle(Object, Object[]) turns menu commands into
 * pages, option forms and outgoing packets, all built on the shared packetWriter channel. A
 * typical flow shows a page, sends a request, and later the packet handlers write their rows into
 * the context of whatever screen is current, so they assume that page is still on top. One set of
 * paging fields (pageIndex, pageCount, pageSize) serves every paged list, and fields such as
 * selectedId, targetName, targetTeamId and selectedItem are set by one command and read by a later
 * one.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A single object, instance, serves both interfaces. The packet overload and the command overload
 * of handle share its paging, selection and option-menu fields, so a command and the packets that
 * follow it see the same pageIndex and pageSize.
 */
public final class MenuController implements FrameHandler,
                    PacketHandler {

    public static GameCharacter mainRole;
    public static GatherMenu gatherPoint;
    /**
     * Lazily loaded risk page. It stays cached until clearRiskPanel sets it back to null, and the
     * next getRiskPanel call then loads it again with riskData.
     */
    private static RootScreen riskPanel;
    /**
     * Read once from MainMIDlet.gameTab when this class is initialized, so a later change to
     * gameTab is not seen here. Every send helper below builds its packet from it.
     */
    private static PacketChannel packetWriter = MainMIDlet.gameTab;
    /**
     * Created during static initialization before riskData, dmapFlag and the menu arrays are
     * assigned. Only per-object fields such as activityMessages, donateNotice, nameFilter and
     * optionMenu are initialized at that point, so a constructor must not read those statics.
     */
    public static final MenuController instance = new MenuController();

    /**
     * Backing data for the risk page. getRiskPanel passes it on first load, and setRiskValue
     * writes flags into it as the strings "true" or "false" (fans, dive, sbid, fees, iwaps and the
     * plamt keys), plus qksy when option entries arrive. The node outlives clearRiskPanel, so the
     * flags survive a reload of the page.
     */
    private static DataNode riskData = new DataNode();
    /**
     * -1 means not yet read. The first map entry (packet 767) loads it from the use_dmap property
     * of mobile.bprp. From then on, a value of 1 turns on camera animation for every map entered.
     */
    public static int dmapFlag = -1;

    // Each entry: {id, icon image, action}
    private static Object[][] systemMenu = {{"", "\u624b\u673a\u7ed1\u5b9a.png", "gopbd"},
            {"", "\u89e3\u5361\u6b7b.png", "gohome"}, {"", "\u8bbe\u7f6e.png", "goset(sset)"},
            {"", "\u5feb\u6377\u952e.png", "goks(keys)"}, {"", "\u8054\u7cfbGM.png", "gogm(gmml)"},
            {"", "\u767b\u9646\u4fe1\u606f.png", "gooltm"}, {"", "\u6362\u7ebf.png", "goolin"},
            {"", "\u9000\u51fa\u6e38\u620f.png", "rexit"}};
    /**
     * The gommap branch of the risk screen reads the first argument of each action as a mode byte
     * (1 here) and the second as the world name sent to the server.
     */
    private static Object[][] mapMenu = {{"", "\u4eba\u754c\u5730\u56fe.png", "gommap(1,rejie)"},
            {"", "\u9b54\u754c\u5730\u56fe.png", "gommap(1,mojie)"}};
    /**
     * Opened by mnext(colls) from the main menu. fuye only shows a tip, while book(pet) opens the
     * pet book page and requests its first page.
     */
    private static Object[][] petMenu = {{"", "\u5ba0\u7269\u56fe\u9274.png", "book(pet)"},
            {"", "\u6e38\u620f\u6307\u5357.png", "fuye"}, {"", "\u6e38\u620f\u6d3b\u52a8.png", "goac(acli)"},
            {"", "\u6d3b\u52a8\u5956\u52b1.png", "godo(doin)"}};
    /**
     * Opened by mnext(teas). goprent checks the player's grade against 40 before opening the prot
     * page. goleave shows a message instead of a confirmation when the mast value equals the
     * placeholder compared in that branch.
     */
    private static Object[][] teacherMenu = {{"", "\u5f92\u5f1f\u5217\u8868.png", "goprent"},
            {"", "\u79bb\u5f00\u5e08\u95e8.png", "goleave"}};
    /**
     * The gorank branch matches each argument, sets the page title and column headers, and stores
     * the argument as the list tag sent with every page request. A new rank type here needs a
     * matching branch there.
     */
    private static Object[][] rankMenu = {{"", "\u7b49\u7ea7\u6392\u884c.png", "gorank(grolt)"},
            {"", "\u8d22\u5bcc\u6392\u884c.png", "gorank(monlt)"}, {"", "pk\u6392\u884c.png", "gorank(pklt)"},
            {"", "\u5e2e\u6d3e\u6392\u884c.png", "gorank(fatlt)"},
            {"", "\u8d44\u5386\u6392\u884c.png", "gorank(lonlt)"}};
    /**
     * leave sends a request only when the team list holds more than one member and otherwise shows
     * a tip. goteam(teaml) applies the same size test before listing members.
     */
    private static Object[][] teamMenu = {{"", "\u79bb\u5f00\u961f\u4f0d.png", "leave"},
            {"", "\u961f\u4f0d\u5217\u8868.png", "goteam(teaml)"}};
    /**
     * The mnext branch drops the row whose icon name contains the text it checks unless the
     * player's faof value is boss. A non-boss therefore gets three of these four rows.
     */
    private static Object[][] factionMenu = {{"", "\u5e2e\u6d3e\u5217\u8868.png", "gofact(falt)"},
            {"", "\u8fdb\u5165\u9a7b\u5730.png", "gofact(tosta)"}, {"", "\u79bb\u5f00\u5e2e\u6d3e.png", "gofact(leve)"},
            {"", "\u89e3\u6563\u5e2e\u6d3e.png", "gofact(desty)"}};
    /**
     * The gofred arguments (fdls, bkls, rhjs) are at once the screen names and the sendPageRequest
     * keys of the lists they open. fradd and bradd open a name input form.
     */
    private static Object[][] friendMenu = {{"", "\u597d\u53cb.png", "gofred(fdls)"},
            {"", "\u6dfb\u52a0\u597d\u53cb.png", "fradd"}, {"", "\u9ed1\u540d\u5355.png", "gofred(bkls)"},
            {"", "\u52a0\u9ed1\u540d\u5355.png", "bradd"}, {"", "\u7ed3\u8bc6\u73a9\u5bb6.png", "gofred(rhjs)"}};
    /**
     * The mnext arguments here (fries, facs, teams, tops, teas) each select one of the submenu
     * arrays in the mnext branch.
     */
    private static Object[][] socialMenu = {{"", "\u804a\u5929.png", "gochat(chat)"},
            {"", "\u804a\u5929\u8bb0\u5f55.png", "gochat(clog)"}, {"", "\u4ea4\u53cb.png", "mnext(fries)"},
            {"", "\u5e2e\u6d3e.png", "mnext(facs)"}, {"", "\u961f\u4f0d.png", "mnext(teams)"},
            {"", "\u6392\u884c\u699c.png", "mnext(tops)"}, {"", "\u5e08\u5f92.png", "mnext(teas)"}};
    /**
     * The second row carries a non-empty id, skli, which is passed on to showOptionsPage in the
     * ids array.
     */
    private static Object[][] skillMenu = {{"", "\u6280\u80fd\u6811.png", "goskil(talt)"},
            {"skli", "\u5feb\u6377\u952e\u8bbe\u7f6e.png", "goskil(skli)"}};
    /**
     * Nine rows, exactly the size of the nine-slot arrays built in the mnext branch; one more row
     * would overflow them.
     */
    private static Object[][] roleMenu = {{"", "\u4e2a\u4eba\u4fe1\u606f.png", "gorole(rlif)"},
            {"reql", "\u88c5\u5907.png", "gorequ(reql)"}, {"rpag", "\u5305\u88f9.png", "goitem(rpag)"},
            {"skill", "\u6280\u80fd.png", "mnext(sks)"}, {"", "\u4efb\u52a1.png", "gotask(tlst)"},
            {"", "\u751f\u6d3b\u6280\u80fd.png", "goskil(live)"}, {"", "\u6210\u5c31.png", "goach(achie)"},
            {"", "\u79f0\u53f7.png", "godei(rdgl)"}, {"", "\u58f0\u671b.png", "gorepu(repu)"}};
    /**
     * inte sends group 20, code 3 with no body. felog shows the rlog page and then sends group 20,
     * code 4.
     */
    private static Object[][] scoreMenu = {{"", "\u79ef\u5206\u67e5\u8be2.png", "inte"},
            {"", "\u5145\u503c\u8bb0\u5f55.png", "felog"}};
    /**
     * For fee actions the second argument is the channel string. The fee branch reads args[1],
     * shows it on the clst page and sends it with group 20, code 1. wapsf and bank need no
     * channel.
     */
    private static Object[][] rechargeMenu = {{"", "\u8d60\u9001\u91d1\u5e01.png", "wapsf"},
            {"", "\u795e\u5dde\u884c\u5145\u503c.png", "fee(czqd,szxcz)"},
            {"", "\u76db\u5927\u5145\u503c.png", "fee(czqd,sdkcz)"},
            {"", "\u9a8f\u7f51\u5145\u503c.png", "fee(czqd,jwkcz)"},
            {"", "\u5f81\u9014\u5145\u503c.png", "fee(czqd,ztkcz)"},
            {"", "\u7535\u4fe1\u5145\u503c.png", "fee(czqd,dxkcz)"}, {"", "\u94f6\u884c\u5145\u503c.png", "bank"},
            {"", "\u5145\u503c\u79ef\u5206.png", "mnext(scores)"}};
    /**
     * Opened by mnext(shops), the second row of mainMenu.
     */
    private static Object[][] shopMenu = {{"", "\u8fdb\u5165\u5546\u57ce.png", "gomall"},
            {"", "\u6d88\u8d39\u4fe1\u606f.png", "gocm"}};
    /**
     * Ten rows for nine slots: the fstm branch shows exactly one of the first two rows (treg or
     * shop) depending on tradeState, and the other nine fill the page. Unlike most submenus, every
     * row id here is non-empty.
     */
    private static Object[][] mainMenu = {{"treg", "\u6ce8\u518c.png", "goreg"}, {"shop", "\u5546\u57ce.png", "mnext(shops)"},
            {"rehg", "\u5145\u503c.png", "mnext(reshs)"}, {"play", "\u4e2a\u4eba.png", "goplay(rols)"},
            {"pet", "\u5ba0\u7269.png", "gopets(plst)"}, {"gam", "\u793e\u4ea4.png", "mnext(socis)"},
            {"abou", "\u5b9d\u5178.png", "mnext(colls)"}, {"mmap", "\u5730\u56fe.png", "mnext(maps)"},
            {"mfly", "\u98de\u884c.png", "gomfly"}, {"sysm", "\u7cfb\u7edf.png", "mnext(syss)"}};

    /**
     * Replaced with a fresh node each time packet 772 arrives and bound to the msenc page, so
     * nothing from an earlier world map view carries over.
     */
    public DataNode mapData;
    /**
     * One-based page number shared by every paged list. Offsets sent to the server are (pageIndex
     * - 1) * pageSize; for example, page 3 with size 16 gives offset 32.
     */
    private int pageIndex;
    /**
     * Total pages, recomputed from the total and page size in each paged reply. It decides whether
     * previous, next and jump options are offered.
     */
    private int pageCount;
    /**
     * Taken from the server's reply, not from the mnum written into new pages. It stays 0 until
     * the first paged reply arrives, so any offset computed before then is 0.
     */
    private int pageSize;
    /**
     * Role id picked from a list row (llst, rhjs) or from a nearby player (rmrl). The friend,
     * bklst, join, invite, master, prent, bout, pk, sewar, invfac and look commands send it.
     */
    private int selectedId;
    /**
     * Name used for chat and mail. It is set by temu, rmrl and the talk command on list pages, and
     * mrma opens mail to it.
     */
    private String targetName;
    /**
     * Shortcut prop chosen with the menu command on the fstp form. Packet 1281 finds the row with
     * the same id to lower its count, and resets this item when the count runs out.
     */
    private GameItem selectedItem;
    /**
     * Role id of the team member chosen through temu. The follow-up commands zrdz, ttak, tadd,
     * tmes, tkick and tfaci act on it.
     */
    private int targetTeamId;
    /**
     * Animated picture made by the first 496 packet that carries entries. Each such packet moves
     * it next to the riss component, and senm detaches it.
     */
    private Picture hintPanel;
    /**
     * When non-empty, the friend list menu offers only setm, which copies the chosen name into the
     * mail address field, instead of the message, chat and delete options.
     */
    public String nameFilter = "";
    /**
     * Built on the first map entry and kept afterwards. Packet 496 adds server entries to its opts
     * list, and gpuh and gfrm remove an entry once it is chosen. hasNoOptionTag reads it, so it
     * must exist before any 496 packet arrives.
     */
    public DataNode optionMenu = null;

    /**
     * Maps an activity id (as an Integer) to {message, label1, value1, label2, value2, ...} as
     * built by packet 4126. The acli info command uses it to skip a server request, and the acms
     * menu reads the label and value pairs from it.
     */
    private Hashtable activityMessages = new Hashtable();
    /**
     * Shown in the wapsf dialog when tradeState is not above zero, with wapay and close as the two
     * button actions.
     */
    private String donateNotice = "\u91d1\u6761\u8d60\u9001\u8bf4\u660e:<br/>1.\u70b9\u51fb\"\u83b7\u5f97\u8d60\u9001\u91d1\u6761\"\u540e,\u5c06\u8df3\u8f6c\u81f3Android\u514d\u8d39\u5e94\u7528\u8f6f\u4ef6\u4e0b\u8f7d\u754c\u9762<br/>2.\u53ea\u8981\u6210\u529f\u4e0b\u8f7d\u5e76\u5b89\u88c5\u8fd0\u884c\u4e00\u6b3eAndroid\u514d\u8d39\u5e94\u7528\u8f6f\u4ef6\u5373\u53ef\u83b7\u5f97\u4e0e\u8f6f\u4ef6\u5bf9\u5e94\u7684\u91d1\u5e01<br/>3.\u6bcf\u4e2a\u673a\u5668\u5747\u53ea\u5728\u9996\u6b21\u4e0b\u8f7d\u5e76\u5b89\u88c5\u8fd0\u884cAndroid\u514d\u8d39\u5e94\u7528\u8f6f\u4ef6\u540e\u83b7\u5f97\u8d60\u9001\u7684\u91d1\u5e01\uff0c\u518d\u6b21\u4e0b\u8f7d\u65f6\u5c06\u4e0d\u518d\u83b7\u5f97<br/>4.\u7cfb\u7edf\u4ee5\u90ae\u4ef6\u7684\u5f62\u5f0f\u53d1\u9001\u8d60\u9001\u7684\u91d1\u5e01\uff0c\u5b8c\u6210\u4e0b\u8f7d\u540e\u8bf7\u5230\u6e38\u620f\u4e2d\u9886\u53d6\u90ae\u4ef6\u9644\u4ef6\u3002";

    /**
     * Writes into riskData, which survives clearRiskPanel, so a value set while the page is
     * dropped still applies once getRiskPanel loads it again.
     */
    public static void setRiskValue(String key, String value) {
        riskData.setValue(key, value);
    }

    /**
     * Loads the cached risk page with riskData on first use and returns that same page until
     * clearRiskPanel drops it.
     */
    public static RootScreen getRiskPanel() {
        if (riskPanel == null) {
            riskPanel = MainMIDlet.loadCachedPage("risk", riskData);
        }
        return riskPanel;
    }

    /**
     * Only drops the reference; riskData and its flags are kept for the next load.
     */
    public static void clearRiskPanel() {
        riskPanel = null;
    }

    /**
     * fees becomes "false" while tradeState is above zero and "true" at zero or below. The map
     * entry handler calls this on every map load.
     */
    public static void refreshFeeFlag() {
        if (GameHandler.instance.tradeState > 0) {
            setRiskValue("fees", "false");
        } else {
            setRiskValue("fees", "true");
        }
    }

    /**
     * Sets iwaps to "true" with no condition; called on every map entry.
     */
    public static void refreshWapsFlag() {
        setRiskValue("iwaps", "true");
    }

    /**
     * The prot page is shown before the request is sent, so a reply that writes into the current
     * screen's context finds this page.
     */
    private static void openMasterPanel() {
        MainMIDlet.loadCachedPage("prot", new DataNode()).show();
        sendCodeNineteen();
    }

    /**
     * Joins four lines with <br/>: the name and description, each after a fixed label, then the
     * effall and value fields as they are. A missing field shows as the text null, which is how
     * StringBuffer.append writes a null reference.
     */
    private static String buildEffectText(DataNode effect) {
        StringBuffer sb = new StringBuffer();
        sb.append("\u6548\u679c\u540d\u79f0:").append(effect.getValue("name")).append("<br/>")
          .append("\u6548\u679c\u4f5c\u7528:").append(effect.getValue("effdes")).append("<br/>")
          .append(effect.getValue("effall")).append("<br/>")
          .append(effect.getValue("value")).append("<br/>");
        return sb.toString();
    }

    /**
     * Unloads and clears both the local map and the world map, so MapCanvas.getInstance and
     * getWorldMap build new instances next time. Every map entry calls this first, before the
     * caches are trimmed.
     */
    public static void releaseGameState() {
        if (MapCanvas.instance != null) {
            MapCanvas.instance.unloadMap();
            MapCanvas.instance = null;
        }
        if (MapCanvas.mapInstance != null) {
            MapCanvas.mapInstance.unloadWorldMap();
            MapCanvas.mapInstance = null;
        }
    }

    /**
     * Group 18, code 4 with a fly record id and its map coordinates. pfly parses mapx and mapy
     * from the record, so the values must fit in a short.
     */
    public static void sendIntShorts(int id, short mapX, short mapY) {
        packetWriter.newPacket((byte)18, (byte)4).writeInt(id).writeShort(mapX).writeShort(mapY).send();
    }

    /**
     * Selects the named list item on the current screen. The current focus must be an ItemList and
     * the name must resolve to a ListItem, or the casts throw. Used for the settings tabs (0 to 2)
     * and the key tabs (0 and 1).
     */
    public static void switchPanel(String name) {
        ((ItemList)GameContext.getCurrentScreen().getFocusOwner().getFocus()).setSelectedItem((ListItem)GameContext.getCurrentScreen().findByName(name));
    }

    /**
     * Group 19, code 1 with offset 0, the same bytes sendPageRequest("tpet", 0) sends; used when
     * the pet book opens.
     */
    private static void sendZeroShort() {
        packetWriter.newPacket((byte)19, (byte)1).writeShort((short)0).send();
    }

    /**
     * Group 20, code 1 carrying a recharge channel string. The fee branch sends it after showing
     * the clst page.
     */
    private static void sendTextCommand(String text) {
        packetWriter.newPacket((byte)20, (byte)1).writeString(text).send();
    }

    /**
     * Group 16, code 2 with a role id; the bklst command sends selectedId this way.
     */
    public static void sendCodeTwo(int id) {
        packetWriter.newPacket((byte)16, (byte)2).writeInt(id).send();
    }

    /**
     * Group 16, code 3 with a role id; sent by the join command.
     */
    private static void sendCodeThree(int id) {
        packetWriter.newPacket((byte)16, (byte)3).writeInt(id).send();
    }

    /**
     * Group 16, code 4 with a role id; sent by the invite command.
     */
    private static void sendCodeFour(int id) {
        packetWriter.newPacket((byte)16, (byte)4).writeInt(id).send();
    }

    /**
     * Group 2, code 5 with a role id. Used by several commands (tmes, rmsg, look, and msg on the
     * prot page) with the chosen role's id.
     */
    public static void sendCodeFive(int id) {
        packetWriter.newPacket((byte)2, (byte)5).writeInt(id).send();
    }

    /**
     * Group 16, code 16 with a role id; sendCodeSixteenB writes the same bytes.
     */
    private static void sendCodeSixteen(int id) {
        packetWriter.newPacket((byte)16, (byte)16).writeInt(id).send();
    }

    private static void sendCodeSixteenB(int id) {
        packetWriter.newPacket((byte)16, (byte)16).writeInt(id).send();
    }

    /**
     * Group 16, code 15 with a role id; sendCodeFifteenB writes the same bytes.
     */
    private static void sendCodeFifteen(int id) {
        packetWriter.newPacket((byte)16, (byte)15).writeInt(id).send();
    }

    private static void sendCodeFifteenB(int id) {
        packetWriter.newPacket((byte)16, (byte)15).writeInt(id).send();
    }

    /**
     * Group 9, codes 3, 4 and 19 carry selectedId for the bout, pk and sewar commands
     * respectively.
     */
    private static void sendCodeNineThree(int id) {
        packetWriter.newPacket((byte)9, (byte)3).writeInt(id).send();
    }

    private static void sendCodeNineFour(int id) {
        packetWriter.newPacket((byte)9, (byte)4).writeInt(id).send();
    }

    private static void sendCodeNineNineteen(int id) {
        packetWriter.newPacket((byte)9, (byte)19).writeInt(id).send();
    }

    /**
     * Group 16, code 5 with a role id. tkick sends targetTeamId; tleav and leave send the player's
     * own role id.
     */
    private static void sendCodeSixteenFive(int id) {
        packetWriter.newPacket((byte)16, (byte)5).writeInt(id).send();
    }

    /**
     * Group 12, code 4 with a role id. tfaci sends targetTeamId and invfac sends selectedId.
     */
    private static void sendCodeTwelveFour(int id) {
        packetWriter.newPacket((byte)12, (byte)4).writeInt(id).send();
    }

    /**
     * Group 16, code 17 with no body; sent after the tmast confirmation.
     */
    private static void sendCodeSeventeen() {
        packetWriter.newPacket((byte)16, (byte)17).send();
    }

    /**
     * Group 16, code 19 with no body. Sent when the prot page opens and again when packet 4114
     * arrives, so the prot list is fetched anew.
     */
    private static void sendCodeNineteen() {
        packetWriter.newPacket((byte)16, (byte)19).send();
    }

    /**
     * Group 18 with no body: code 1 when the mfly page opens, code 2 for the fopn command.
     */
    private static void sendCodeEighteenOne() {
        packetWriter.newPacket((byte)18, (byte)1).send();
    }

    private static void sendCodeEighteenTwo() {
        packetWriter.newPacket((byte)18, (byte)2).send();
    }

    /**
     * Group 16, code 18 with a role id; tdisl sends the focused prot row's id.
     */
    private static void sendCodeEighteen(int id) {
        packetWriter.newPacket((byte)16, (byte)18).writeInt(id).send();
    }

    /**
     * Group 20, codes 3 and 4 with no body, sent by the inte and felog commands.
     */
    private static void sendCodeTwentyThree() {
        packetWriter.newPacket((byte)20, (byte)3).send();
    }

    private static void sendCodeTwentyFour() {
        packetWriter.newPacket((byte)20, (byte)4).send();
    }

    /**
     * Group 18, code 3 with a fly record index and a mode byte: fsav passes mode 0 and fdel passes
     * mode 1. The index is the 0-based idx written by packet 4609.
     */
    private static void sendBytePair(byte index, byte mode) {
        packetWriter.newPacket((byte)18, (byte)3).writeByte(index).writeByte(mode).send();
    }

    /**
     * Group 19, code 2 with a pet id, sent by the rmsg command on the tpet page.
     */
    private static void sendCodeNineteenTwo(int id) {
        packetWriter.newPacket((byte)19, (byte)2).writeInt(id).send();
    }

    /**
     * Picks the group and code from the list name. fdls, bkls and tpet write the offset as a
     * short, so offsets above 32767 wrap when cast; achie, rdgl and rhjs write a full int. Any
     * other name sends nothing.
     */
    public static void sendPageRequest(String listName, int offset) {
        if ("fdls".equals(listName)) {
            packetWriter.newPacket((byte)16, (byte)8).writeShort((short)offset).send();
        } else if ("bkls".equals(listName)) {
            packetWriter.newPacket((byte)16, (byte)10).writeShort((short)offset).send();
        } else if ("tpet".equals(listName)) {
            packetWriter.newPacket((byte)19, (byte)1).writeShort((short)offset).send();
        } else if ("achie".equals(listName)) {
            packetWriter.newPacket((byte)17, (byte)1).writeInt(offset).send();
        } else if ("rdgl".equals(listName)) {
            packetWriter.newPacket((byte)17, (byte)4).writeInt(offset).send();
        } else if ("rhjs".equals(listName)) {
            packetWriter.newPacket((byte)16, (byte)22).writeInt(offset).send();
        }
    }

    /**
     * Opens the shared llst page with the given title and column headers, then requests offset 0.
     * The tag kept in the page data is read back by prev, next, incn and olev, and by the llst
     * menu to hide player options for fatlt.
     */
    private void showListPanel(String title, String nameHeader, String typeHeader, String valueHeader, String tag) {
        pageIndex = 1;
        DataNode data = new DataNode();
        data.setValue("title", title);
        data.setValue("name", nameHeader);
        data.setValue("type", typeHeader);
        data.setValue("value", valueHeader);
        data.setValue("tag", tag);
        (MainMIDlet.loadCachedPage("llst", data)).show();
        requestListPage(tag, 0);
    }

    /**
     * Moves to the next page and returns its offset: pageIndex 2 with pageSize 10 becomes
     * pageIndex 3 and offset 20. There is no bounds check; the menus offer next only while
     * pageIndex is below pageCount.
     */
    private int nextPage() {
        ++pageIndex;
        return (pageIndex - 1) * pageSize;
    }

    /**
     * Moves back and returns the new offset: pageIndex 3 with pageSize 10 gives pageIndex 2 and
     * offset 10. Menus offer this only above page 1, which keeps the offset from going negative.
     */
    private int prevPage() {
        --pageIndex;
        return (pageIndex - 1) * pageSize;
    }

    /**
     * Group 16, code 1 with a role id; the friend and tadd commands use it.
     */
    public static void sendIntCommand(int id) {
        packetWriter.newPacket((byte)16, (byte)1).writeInt(id).send();
    }

    /**
     * Group 20, code 2 with the fields in this order: channel, card id, face value, then card
     * number and password as strings.
     */
    private static void sendRechargeCard(String channel, short cardId, short faceValue, String cardNumber, String password) {
        packetWriter.newPacket((byte)20, (byte)2).writeString(channel).writeShort(cardId).writeShort(faceValue).writeString(cardNumber).writeString(password).send();
    }

    /**
     * Group 16, code 12 with the list tag and a short offset. status is set to 2 on the packet
     * before the body is written and sent.
     */
    private static void requestListPage(String tag, int offset) {
        Packet request = packetWriter.newPacket((byte)16, (byte)12);
        request.status = 2;
        request.writeString(tag).writeShort((short)offset).send();
    }

    /**
     * Accepts only when both values are non-null and not the empty string. Each equals call is
     * made on the literal, so a null argument simply fails the test. On failure the
     * RECHARGE_CARD_CP message is shown and the caller sends nothing.
     */
    private static boolean checkCardInput(Object cardNumber, Object password) {
        if (!"".equals(cardNumber) && cardNumber != null && !"".equals(password) && password != null) {
            return true;
        } else {
            MainMIDlet.showMessage(GameContext.getMessage("RECHARGE_CARD_CP"));
            return false;
        }
    }

    /**
     * Maps a display level to one of four labels. 0, 1 and 2 each have their own; any other value,
     * such as 3 or a negative number, gets the last label.
     */
    private static String optionLabel(int level) {
        return level == 0 ? "\u5168\u90e8\u663e\u793a" : (level == 1 ? "\u5173\u95ed\u73a9\u5bb6" : (level == 2 ? "\u5173\u95ed\u602a\u7269" : "\u5168\u90e8\u5173\u95ed"));
    }

    /**
     * Label text for a boolean setting, shared by every on/off row of the sset page.
     */
    private static String onOffText(boolean on) {
        return on ? "\u5f00\u542f" : "\u5173\u95ed";
    }

    /**
     * Walks the opts list of optionMenu and returns false as soon as an option has a non-empty tag
     * equal to the given one. Options without a tag never match, so entries pushed with an empty
     * tag are added every time. optionMenu and its opts list must already exist.
     */
    private boolean hasNoOptionTag(String tag) {
        for (ListNode node = this.optionMenu.getAttribute("opts").getHead(); node != null; node = node.getNext()) {
            String optionTag = ((DataNode)node).getString("tag");
            if (optionTag != null && !"".equals(optionTag) && optionTag.equals(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Left empty, so activating this handler changes no state.
     */
    @Override
    public final void activate() {
    }

    /**
     * Returns false for every packet, whatever its contents.
     */
    @Override
    public final boolean accepts(Packet packet) {
        return false;
    }

    /**
     * Dispatches on the packet's group code. It returns true for each code it knows, even when the
     * body goes unread or an error is logged; unknown codes fall through to the final return
     * false. Several cases write rows into the current screen's context, so they rely on the
     * requesting page still being current.
     */
    @Override
    public final boolean handle(Packet packet) {
        switch (packet.getGroupCode()) {
            case 496: {
                // Server-pushed entries for the option menu of the main screen
                short count = packet.readShort();
                // The hint picture is created once and reused. Each packet with at least one entry
                // sets qksy to flash2 in riskData and moves the picture next to the riss
                // component.
                if (count > 0) {
                    setRiskValue("qksy", "flash2");
                    if (this.hintPanel == null) {
                        this.hintPanel = new Picture((byte)0);
                        AnimatedSprite sprite = (AnimatedSprite)MainMIDlet.getResource(true, "aniu.anmt");
                        this.hintPanel.setImage(sprite);
                        this.hintPanel.setProperty("layout-data", "sld(none,-1,-1)");
                    }
                    // riss is looked up on the risk page whether or not that page is shown. When
                    // it is missing, the picture keeps its previous owner and position.
                    Component anchor = getRiskPanel().findByName("riss");
                    if (anchor != null) {
                        this.hintPanel.setOwner(anchor);
                        // The display is relaid first only when it reports a valid layout, and the
                        // anchor's coordinates are read after that. The vertical offset is 0 in
                        // net mode 1 and -12 otherwise.
                        if (GameContext.getDisplay().isLayoutValid()) {
                            GameContext.getDisplay().relayout();
                        }
                        if (MainMIDlet.isNetMode1()) {
                            GameContext.getDisplay().placeAt(this.hintPanel, anchor.getX() + 10, anchor.getY());
                        } else {
                            GameContext.getDisplay().placeAt(this.hintPanel, anchor.getX() + 10, anchor.getY() - 12);
                        }
                    }
                }

                // Every field of an entry is read whether or not its tag is already present. This
                // keeps the stream position right for the next entry even when the current one is
                // dropped.
                for (int i = 0; i < count; i++) {
                    String type = packet.readString();
                    String tag = packet.readString();
                    String label = packet.readString();
                    // gfrm entries carry one extra string, which becomes the argument of a gfrm
                    // action; an extra string abc gives gfrm(abc). The gfrm command branch later
                    // dispatches that argument as a command.
                    if ("gfrm".equals(type)) {
                        String action = type + "(" + packet.readString() + ")";
                        if (this.hasNoOptionTag(tag)) {
                            DataNode first = (DataNode)this.optionMenu.getAttribute("opts").getHead();
                            DataNode option = MainMIDlet.makeTagOption(label, tag, action);
                            // The current head of opts is passed to addBinding as the reference
                            // node for the new option.
                            this.optionMenu.addBinding("opts", option, first, false);
                        }
                    } else {
                        // Other entries carry a title, a message, a button count with name/action
                        // pairs, and a data block. The buttons are attached to the message node
                        // under buttoms.
                        String title = packet.readString();
                        String mess = packet.readString();
                        short buttonCount = packet.readShort();
                        // A negative count gives an empty array and both button loops run zero
                        // times, so no button fields are read.
                        String[][] buttons = new String[buttonCount < 0 ? 0 : buttonCount][2];
                        Vector sendActions = new Vector();
                        for (int j = 0; j < buttonCount; j++) {
                            buttons[j][0] = packet.readString();
                            buttons[j][1] = packet.readString();
                            // Actions beginning with sendpt are collected so that the data block
                            // read below can be stored under each of them in
                            // GameHandler.pendingData.
                            if (buttons[j][1].startsWith("sendpt")) {
                                sendActions.addElement(buttons[j][1]);
                            }
                        }
                        DataNode message = new DataNode();
                        // The message node is filled only for a new tag; for a duplicate tag it
                        // stays empty and is dropped.
                        if (hasNoOptionTag(tag)) {
                            message.setValue("title", title);
                            message.setValue("mess", mess);
                            for (int j = 0; j < buttonCount; j++) {
                                DataNode button = new DataNode();
                                button.setValue("name", buttons[j][0]);
                                button.setValue("action", buttons[j][1]);
                                message.addWatcher("buttoms", button);
                            }
                        }

                        // The block length is read even for duplicate tags. A length larger than
                        // the bytes still available raises an IOException, which is logged, and
                        // the block is not stored.
                        int dataLength = packet.readInt();
                        if (dataLength > 0) {
                            try {
                                if (dataLength > packet.buffer.input.available()) {
                                    throw new IOException("data length " + dataLength);
                                }
                                byte[] data = new byte[dataLength];
                                packet.buffer.input.read(data);
                                int size = sendActions.size();
                                for (int j = 0; j < size; j++) {
                                    // The same array is stored under every sendpt action of this
                                    // entry, so several buttons share one data block.
                                    GameHandler.instance.pendingData.put(sendActions.elementAt(j).toString(), data);
                                }
                                if (hasNoOptionTag(tag)) {
                                    message.setValue("data", data);
                                }
                            } catch (IOException e) {
                                Console.logError("\u7cfb\u7edf\u63d0\u793a", e);
                            }
                        }

                        if (hasNoOptionTag(tag)) {
                            // The new option runs gpuh when chosen and keeps the filled message
                            // node under puda, which the gpuh command opens as a firm form.
                            DataNode option = MainMIDlet.makeTagOption(label, tag, "gpuh").setValue("puda", (Object)message);
                            DataNode first = (DataNode)this.optionMenu.getAttribute("opts").getHead();
                            this.optionMenu.addBinding("opts", option, first, false);
                        }
                    }
                }
                return true;
            }
            case 500: {
                Component current = GameContext.getCurrentScreen();
                if (current == null) {
                    return true;
                }
                // Acts only while the current screen is feff. Otherwise the body is left unread
                // and the packet still counts as handled.
                if ("feff".equals(current.getName())) {
                    short roleCount = packet.readShort();
                    DataNode context = GameContext.getCurrentScreen().getContext();
                    // Both lists are removed first, so each reply replaces the shown effects
                    // instead of adding to them.
                    context.removeAttribute("reff");
                    context.removeAttribute("peff");
                    // Each effect is read as an int id, then name, value, effall, effdes and type
                    // strings, in that order. Role effects go under reff and pet effects under
                    // peff.
                    for (int i = 0; i < roleCount; i++) {
                        DataNode effect = new DataNode();
                        effect.setInt("id", packet.readInt());
                        effect.setValue("name", packet.readString());
                        effect.setValue("value", packet.readString());
                        effect.setValue("effall", packet.readString());
                        effect.setValue("effdes", packet.readString());
                        effect.setValue("type", packet.readString());
                        context.addWatcher("reff", effect);
                    }
                    short petCount = packet.readShort();
                    for (int i = 0; i < petCount; i++) {
                        DataNode effect = new DataNode();
                        effect.setInt("id", packet.readInt());
                        effect.setValue("name", packet.readString());
                        effect.setValue("value", packet.readString());
                        effect.setValue("effall", packet.readString());
                        effect.setValue("effdes", packet.readString());
                        effect.setValue("type", packet.readString());
                        context.addWatcher("peff", effect);
                    }
                    // When both counts are zero or below, a tip reports that there are no effects;
                    // the emptied lists stay on the page.
                    if (roleCount <= 0 && petCount <= 0) {
                        GameContext.showTip(GameContext.getMessage("EFFECT_NOT_LIST"));
                    }
                }
                return true;
            }
            case 751: {
                // Moves the player's own character to the two ints read here.
                int x = packet.readInt();
                int y = packet.readInt();
                SkillScreen.instance.getCharacter().setPosition(x, y);
                return true;
            }
            case 752: {
                // Each group carries an ignored int, its member ids, a path of short pairs and an
                // ignored trailing byte. Members are created with only their id set. All ids go
                // into one list for updatePlayers.
                byte groupCount = packet.readByte();
                try {
                    Hashtable groups = new Hashtable();
                    Vector ids = new Vector();
                    for (int i = 0; i < groupCount; i++) {
                        ElementList group = new ElementList();
                        packet.readInt();
                        byte memberCount = packet.readByte();
                        for (int j = 0; j < memberCount; j++) {
                            int id = packet.readInt();
                            ids.addElement(new Integer(id));
                            GameCharacter member = new SkillScreen();
                            member.setState(new PlayerData());
                            member.getState().setIntValue("id", id);
                            group.add(member);
                        }
                        byte pathLength = packet.readByte();
                        // Each path row holds two shorts read in order. The path is passed
                        // together with the group to arrangeTeam.
                        int[][] path = new int[pathLength][2];
                        for (int j = 0; j < pathLength; j++) {
                            path[j][0] = packet.readShort();
                            path[j][1] = packet.readShort();
                        }
                        packet.readByte();
                        MapCanvas.instance.arrangeTeam(group, path);
                        group.iterate();
                        // Groups are keyed by their first member's role id. A group with no
                        // members has no element 0, so elementAt throws; the catch logs it and the
                        // remaining groups and updatePlayers are skipped.
                        groups.put(new Integer(((GameCharacter)group.elements.elementAt(0)).getRoleId()), group);
                    }
                    // Called once after every group is read. applyOverlayLevel and applyLayerLevel
                    // then run with the current settings.
                    MapCanvas.instance.updatePlayers(groups, ids);
                    MapCanvas.instance.applyOverlayLevel();
                    MapCanvas.instance.applyLayerLevel();
                } catch (Exception e) {
                    Console.logError("\u540c\u6b65\u73a9\u5bb6\u5750\u6807New", e);
                }
                return true;
            }
            case 754: {
                byte groupCount = packet.readByte();
                try {
                    for (int i = 0; i < groupCount; i++) {
                        byte memberCount = packet.readByte();
                        for (int j = 0; j < memberCount; j++) {
                            // Each member is a full srle record followed by x and y shorts. The
                            // position is read even for the player's own record, which keeps the
                            // stream aligned, but that record is not added.
                            PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                            short x = packet.readShort();
                            short y = packet.readShort();
                            GameCharacter role = new SkillScreen(data);
                            if (data.getId() != SkillScreen.instance.getRoleId()) {
                                role.getCharacter().setPosition(x, y);
                                MapCanvas.instance.players.put(new Integer(role.getRoleId()), role);
                            }
                        }
                    }
                    MapCanvas.instance.applyLayerLevel();
                    MapCanvas.instance.applyOverlayLevel();
                } catch (Exception e) {
                    Console.logError("\u6dfb\u52a0\u73a9\u5bb6", e);
                }
                return true;
            }
            case 755: {
                // Shows the loading menu with LoadingScreen.instance drawn in its loading node and
                // started. It then opens the lomg form with the packet's only body field, a
                // message string read after the loading UI is set up.
                MainMIDlet.showHomePage();
                LoadingScreen.instance = LoadingScreen.getInstance();
                RootScreen loadMenu = LoadingScreen.getLoadMenu();
                ((ShapeNode)loadMenu.findByName("loading")).setShape(LoadingScreen.instance);
                LoadingScreen.instance.start();
                loadMenu.show();
                MainMIDlet.showHomePage();
                DataNode message = new DataNode();
                message.setValue("mess", packet.readString());
                MainMIDlet.loadForm("lomg", message, true);
                return true;
            }
            case 756: {
                short count = packet.readShort();
                // Removes each listed player id from the map.
                for (int i = 0; i < count; i++) {
                    int id = packet.readInt();
                    MapCanvas.instance.removePlayer(id);
                }
                return true;
            }
            case 757: {
                String name = packet.readString();
                MapCanvas.instance.removeEffect(name);
                return true;
            }
            case 758: {
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    String name = packet.readString();
                    // Each effect is a name, a tile model read from the stream, then two shorts.
                    // Java evaluates the two readShort arguments left to right, so the first short
                    // read becomes the first argument of setTilePosition.
                    TiledModel model = new TiledModel(packet.buffer.input);
                    model.setTilePosition(packet.readShort(), packet.readShort());
                    MapCanvas.instance.addEffect(name, model);
                }
                return true;
            }
            case 759:
                try {
                    // Adds one gather point unless an object with its role id is already on the
                    // map; read errors are logged.
                    GameModule module = new GameModule(packet.buffer.input, GameModule.loadDef("mskl"));
                    GatherMenu gather = new GatherMenu(module);
                    if (MapCanvas.instance.getObject(gather.getRoleId()) == null) {
                        MapCanvas.instance.addObject(gather);
                    }
                } catch (Exception e) {
                    Console.logError("\u6784\u5efa\u91c7\u96c6\u5237\u65b0\u70b9:", e);
                }
                return true;
            case 760:
                MapCanvas.instance.removeObject(packet.readInt());
                return true;
            case 761: {
                // Adds each gather point without the duplicate check of code 759. A failure on one
                // entry is logged and the loop moves on to the next.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    try {
                        GameModule module = new GameModule(packet.buffer.input, GameModule.loadDef("mskl"));
                        GatherMenu gather = new GatherMenu(module);
                        MapCanvas.instance.addObject(gather);
                        MapCanvas.instance.applyOverlayLevel();
                    } catch (Exception e) {
                        Console.logError("\u6784\u5efa\u91c7\u96c6\u5237\u65b0\u70b9:", e);
                    }
                }
                return true;
            }
            case 762: {
                // Monsters come first, each followed by updates to the layer and overlay levels. A
                // second count then gives monster templates read with the mnst definition.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    try {
                        PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("mmnt"));
                        MonsterCharacter monster = new MonsterCharacter(data);
                        MapCanvas.instance.addMonster(monster);
                        MapCanvas.instance.applyLayerLevel();
                        MapCanvas.instance.applyOverlayLevel();
                    } catch (Exception e) {
                        Console.logError("\u6784\u5efa\u602a\u7269\u5237\u65b0\u70b9\uff1a", e);
                    }
                }
                short templateCount = packet.readShort();
                for (int i = 0; i < templateCount; i++) {
                    try {
                        PlayerData template = new PlayerData(packet.buffer.input, GameModule.loadDef("mnst"));
                        MapCanvas.instance.addTemplate(template);
                    } catch (Exception e) {
                        Console.logError("\u5730\u56fe\u602a\u7269\u5237\u65b0\u70b9\uff1a", e);
                    }
                }
                return true;
            }
            case 763: {
                // NPCs are read with the npc definition; each is added and followed by updates to
                // the layer and overlay levels.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    try {
                        PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("npc"));
                        GameCharacter npc = new GameCharacter(data);
                        MapCanvas.instance.addNpc(npc);
                        MapCanvas.instance.applyLayerLevel();
                        MapCanvas.instance.applyOverlayLevel();
                    } catch (Exception e) {
                        Console.logError("\u6784\u5efaNPC\uff1a", e);
                    }
                }
                return true;
            }
            case 764: {
                // Full player resync: every member read goes into roles by role id, and
                // retainPlayers receives that table after all groups. Unlike 752, members are full
                // srle records, and each group's trailing byte is read after arrangeTeam.
                byte groupCount = packet.readByte();
                Hashtable roles = new Hashtable();
                try {
                    for (int i = 0; i < groupCount; i++) {
                        ElementList group = new ElementList();
                        byte memberCount = packet.readByte();
                        for (int j = 0; j < memberCount; j++) {
                            PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                            GameCharacter member = new SkillScreen();
                            member.setState(data);
                            roles.put(new Integer(member.getRoleId()), member);
                            group.add(member);
                        }
                        byte pathLength = packet.readByte();
                        int[][] path = new int[pathLength][2];
                        for (int j = 0; j < pathLength; j++) {
                            path[j][0] = packet.readShort();
                            path[j][1] = packet.readShort();
                        }
                        MapCanvas.instance.arrangeTeam(group, path);
                        MapCanvas.instance.applyLayerLevel();
                        MapCanvas.instance.applyOverlayLevel();
                        packet.readByte();
                        group.iterate();
                    }
                    MapCanvas.instance.retainPlayers(roles);
                } catch (Exception e) {
                    Console.logError("\u540c\u6b65\u73a9\u5bb6\u5750\u6807", e);
                }
                return true;
            }
            case 765:
                try {
                    // A single monster followed by a count of templates. Any exception here is
                    // dropped without logging.
                    PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("mmnt"));
                    MonsterCharacter monster = new MonsterCharacter(data);
                    MapCanvas.instance.addMonster(monster);
                    short count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        PlayerData template = new PlayerData(packet.buffer.input, GameModule.loadDef("mnst"));
                        MapCanvas.instance.addTemplate(template);
                    }
                } catch (Exception e) {
                }
                return true;
            case 766: {
                int id = packet.readInt();
                MapCanvas.instance.removeMonster(id);
                return true;
            }
            case 767: {
                // Enter a map: rebuild map state and show the main screen
                SkillScreen.instance.getCharacter().reset();
                // The old map and world map are released before the caches are trimmed and
                // System.gc runs, so their resources can be reclaimed before the new map loads.
                releaseGameState();
                GameContext.getCurrentScreen().removeChildrenById(41);
                // Outside net modes 4 and 5 only expired cache entries are dropped. In those two
                // modes the whole cache and its groups are cleared.
                if (!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5()) {
                    ResourceCache.INSTANCE.cleanupExpired();
                } else {
                    ResourceCache.INSTANCE.clearCache();
                    ResourceCache.INSTANCE.clearGroups();
                }

                System.gc();
                Thread.yield();

                // fans is true when the faction name is non-empty. dive is true only when the
                // faction office is exactly boss.
                String factionName = SkillScreen.instance.getEquipValue("fana");
                String factionOffice = SkillScreen.instance.getEquipValue("faof");
                if ("".equals(factionName)) {
                    setRiskValue("fans", "false");
                } else {
                    setRiskValue("fans", "true");
                }

                if ("boss".equals(factionOffice)) {
                    setRiskValue("dive", "true");
                } else {
                    setRiskValue("dive", "false");
                }
                // The three plamt flags get fixed values here; only plamtdx is true.
                setRiskValue("plamtcmcc", "false");
                setRiskValue("plamtdx", "true");
                setRiskValue("plamtct", "false");

                // sbid is false when vipFlag is 1 and true for any other value.
                setRiskValue("sbid", GameHandler.instance.vipFlag == 1 ? "false" : "true");
                refreshFeeFlag();
                refreshWapsFlag();
                // Read from the bundle only on the first map entry; later entries reuse the stored
                // value.
                if (MenuController.dmapFlag == -1) {
                    MenuController.dmapFlag = ((PropertyBundle)MainMIDlet.getResource(false, "mobile.bprp")).getInt("use_dmap");
                }
                // Creates a new map canvas, since releaseGameState cleared the old one, before
                // loadMap reads the map from the packet.
                MapCanvas.getInstance();
                // screenLoading (input held back) is true while the map is read from the stream and
                // cleared once loading stops.
                GameContext.screenLoading = true;
                // The map body comes before the player position in the stream, so loadMap must
                // consume it fully before the two position ints are read further down.
                MapCanvas.instance.loadMap(packet.buffer.input);
                // The loaded map's id is stored as cmpid in the player's state.
                SkillScreen.instance.getState().setInt("cmpid", MapCanvas.instance.getCurrentMap().getId());

                ((ShapeNode)getRiskPanel().findByName("wrisk")).setShape(MapCanvas.instance);

                // Sets up the camera: viewport to the canvas size, animation only when dmapFlag is
                // 1, and the player's character as actor, follow target and player, placed at the
                // position read here.
                if (MapCanvas.instance != null) {
                    MapCanvas.getCamera().setViewport(0, GameContext.getCanvas().getWidth(),
                            GameContext.getCanvas().getHeight());
                    MapCanvas.getCamera().setAnimating(MenuController.dmapFlag == 1);
                    MapCanvas.getCamera().addActor(SkillScreen.instance.getCharacter());
                    int x = packet.readInt();
                    int y = packet.readInt();
                    SkillScreen.instance.getCharacter().setPosition(x, y);
                    MapCanvas.getCamera().setFollow((MapSprite)SkillScreen.instance.getCharacter());
                    MapCanvas.getCamera().setPlayer(SkillScreen.instance.getCharacter());

                    MapCanvas.instance.startPetChatter();
                    // The point.anmt overlay is added only when getScreenSize is non-zero.
                    if (MainMIDlet.getScreenSize() != 0) {
                        MapCanvas.getCamera().setOverlay((AnimatedSprite)MainMIDlet.getResource(true, "point.anmt"));
                    }
                }

                // Loading stops only once the map, camera and overlay are in place, and
                // screenLoading is cleared right after.
                LoadingScreen.instance.stop();
                GameContext.screenLoading = false;

                MenuController controller = MenuController.instance;
                // The default option menu is built only once, with fstp, chat, a mail option (pomo
                // when the port byte is 0, poma otherwise), effe and upgr. Later map entries keep
                // this menu, along with any server entries packet 496 added to it.
                if (controller.optionMenu == null) {
                    PropertyBundle bundle = PropertyBundle.load("risk");
                    controller.optionMenu = new DataNode();
                    controller.optionMenu.addWatcher("opts", MainMIDlet.makeOption(bundle, "fstp"));
                    controller.optionMenu.addWatcher("opts", MainMIDlet.makeOption(bundle, "chat"));
                    if (SkillScreen.instance.getState().getByteValue("port") == 0) {
                        controller.optionMenu.addWatcher("opts",
                                MainMIDlet.makeOption(bundle, "pomo"));
                    } else {
                        controller.optionMenu.addWatcher("opts",
                                MainMIDlet.makeOption(bundle, "poma"));
                    }
                    controller.optionMenu.addWatcher("opts",
                            MainMIDlet.makeOption(bundle, "effe"));
                    controller.optionMenu.addWatcher("opts",
                            MainMIDlet.makeOption(bundle, "upgr"));
                }

                // If MapCanvas.mapRef is set, the camera is pointed at the target that was queued
                // before the map change.
                getRiskPanel().show();
                // Only the first bound map of mapRef is taken per entry, and it is removed
                // whatever it names. If it names the map just loaded, the next bound map's name is
                // highlighted; when none remains, highlights load at mapRef's x and y and mapRef
                // is cleared.
                if (MapCanvas.mapRef != null) {
                    DataNode target = MapCanvas.mapRef.getBound("map");
                    if (target == null) {
                        // When mapRef is set but has no bound map, break leaves the switch, so
                        // restoreSavedStates is not called and handle returns false.
                        break;
                    }
                    MapCanvas.mapRef.removeWatcher("map", target);
                    if (target.getString("name").equals(
                            MapCanvas.instance.getCurrentMap().getString("name"))) {
                        DataNode next = MapCanvas.mapRef.getBound("map");
                        MapCanvas.getCamera().setCursor(
                                MainMIDlet.getResource(false, "ui_ball.cpng").getImageObject());
                        if (next != null) {
                            MapCanvas.getCamera().highlightPathTo(
                                    next.getString("name"));
                        } else {
                            MapCanvas.getCamera().loadHighlights(
                                    MapCanvas.mapRef.getInt("x"),
                                    MapCanvas.mapRef.getInt("y"));
                            MapCanvas.mapRef = null;
                        }
                    }
                }

                // Tutorial states are restored last, after the risk page is shown.
                TutorialGuide.restoreSavedStates();
                return true;
            }
            case 768:
                return true;
            case 772: {
                // The world name picks the scene: mojie loads mmap2.scns, and any other name,
                // rejie included, loads mmap.scns.
                String world = packet.readString();
                this.mapData = new DataNode();
                MapCanvas.getWorldMap();
                if (!"rejie".equals(world) && "mojie".equals(world)) {
                    MapCanvas.mapInstance.camera = (MapScreen)MainMIDlet.getResource(false, "mmap2.scns");
                } else {
                    MapCanvas.mapInstance.camera = (MapScreen)MainMIDlet.getResource(false, "mmap.scns");
                }
                // Stream order: map count as a short, the selected map id as an int, one entry per
                // map, then a path count as a short and an x,y int pair per path. selectMap runs
                // only after every entry is loaded.
                MapCanvas.mapInstance.initWorldMap(packet.readShort());
                int selected = packet.readInt();
                for (int i = 0; i < MapCanvas.mapInstance.getMaps().length; i++) {
                    MapCanvas.mapInstance.loadMapEntry(packet.buffer.input, i);
                }
                MapCanvas.mapInstance.selectMap(selected);
                MapCanvas.mapInstance.initPaths(packet.readShort());
                for (int i = 0; i < MapCanvas.mapInstance.getPaths().length; i++) {
                    int x = packet.readInt();
                    int y = packet.readInt();
                    MapCanvas.mapInstance.setPath(i, x, y);
                }
                // The msenc page is bound to the new mapData, and its wsenc node draws the world
                // map.
                RootScreen page = MainMIDlet.loadCachedPage("msenc", this.mapData);
                ((ShapeNode)page.findByName("wsenc")).setShape(MapCanvas.mapInstance);
                page.show();
                return true;
            }
            case 773: {
                MainMIDlet.showMessage(packet.readString());
                return true;
            }
            case 778:
                return true;
            case 779:
                try {
                    // Adds players with their positions. Unlike 754, the player's own id is not
                    // skipped, and since the try encloses the loop, a failure abandons the rest of
                    // the packet.
                    byte count = packet.readByte();
                    for (int i = 0; i < count; i++) {
                        PlayerData data = new PlayerData(packet.buffer.input, GameModule.loadDef("srle"));
                        GameCharacter role = new SkillScreen(data);
                        short x = packet.readShort();
                        short y = packet.readShort();
                        role.getCharacter().setPosition(x, y);
                        MapCanvas.instance.players.put(new Integer(role.getRoleId()), role);
                    }
                } catch (Exception e) {
                    Console.logError("\u8bf7\u6c42\u73a9\u5bb6\u4fe1\u606f", e);
                }
                return true;
            case 1281: {
                // A shortcut item was used: decrease its count in the shortcut list
                String step = "";
                // step names the stage reached, so the tip shown on an exception tells where it
                // stopped.
                try {
                    step = "\u5feb\u6377";
                    if (GameContext.getDisplay().findByName("fstp") != null) {
                        DataNode context = GameContext.getDisplay().findByName("fstp").getContext();
                        // Nothing changes when no fstp form is on the display, or when no shortcut
                        // prop is selected or the selected one is already done.
                        if (selectedItem != null && !selectedItem.done) {
                            step = "\u9009\u4e2dfstp";
                            ListNode node = context.getAttribute("items").getHead();
                            boolean emptied;
                            // Finds the row with the selected item's id. For example, num 3
                            // becomes 2 and pnme becomes the name followed by X2, while num 1
                            // becomes 0, which counts as emptied.
                            while (true) {
                                if (node == null) {
                                    emptied = true;
                                    break;
                                }
                                GameItem item = (GameItem)node;
                                if (item.getId() != selectedItem.getId()) {
                                    node = node.getNext();
                                    continue;
                                }
                                int remaining = Integer.parseInt(item.getValue("num").toString()) - 1;
                                item.setValue("pnme", (Object)(item.getName() + " X" + remaining));
                                item.setInt("num", remaining);
                                emptied = remaining <= 0;
                                break;
                            }
                            step = "\u67e5\u627efstpd";
                            // When the row runs out, or no row with that id exists, the selected
                            // item is reset and its label cleared.
                            if (emptied) {
                                selectedItem.reset();
                                selectedItem.setValue("pnme", (Object)"");
                            }
                            return true;
                        }
                        return true;
                    }
                } catch (Exception e) {
                    GameContext.showTip(step + ":" + e);
                }
                return true;
            }
            case 3600: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("_dolis");
                short count = packet.readShort();
                // mnum is the row count but never below 16: 5 rows give 16, and 20 rows give 20.
                context.setInt("mnum", count < 16 ? 16 : (int)count);
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    int id = packet.readInt();
                    String name = packet.readString();
                    String desc = packet.readString();
                    byte type = packet.readByte();
                    entry.setInt("id", id);
                    entry.setValue("name", name);
                    entry.setValue("desc", desc);
                    // type is stored as text. awget parses it back with Byte.parseByte and treats
                    // 1 as needing a verification code.
                    entry.setValue("type", type + "");
                    context.addWatcher("_dolis", entry);
                }
                return true;
            }
            case 3601: {
                // Requests the list with group 14, code 16 and this object as the packet's
                // handler, the same request godo sends.
                Packet request = packetWriter.newPacket((byte)14, (byte)16);
                request.handler = this;
                request.send();
                return true;
            }
            case 4104:
            case 4106: {
                // Serves both codes. An empty state falls back to the noonline property text,
                // which fdmenu and blmenu later compare against to spot offline rows.
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("_flst");
                short total = packet.readShort();
                pageSize = packet.readShort();
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setInt("id", packet.readInt());
                    entry.setValue("name", packet.readString());
                    entry.setInt("grade", packet.readShort());
                    String state = packet.readString();
                    if (state.equals("")) {
                        state = MainMIDlet.gameProperties.getString("noonline");
                    }
                    entry.setValue("state", state);
                    context.addWatcher("_flst", entry);
                }
                // Ceiling division: total 25 with pageSize 10 gives 3 pages, and total 20 gives 2.
                // A pageSize of 0 would make the modulo throw ArithmeticException.
                pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                // If the current page now lies past the end, pageIndex steps back by one; for
                // example, total dropping to 20 with size 10 moves pageIndex 3 to 2. Otherwise
                // pageIndex is kept.
                pageIndex = pageCount < pageIndex ? pageIndex - 1 : pageIndex == 1 ? 1 : pageIndex;
                context.setInt("mnum", pageSize);
                context.setInt("cpage", pageIndex);
                context.setInt("apage", pageCount);
                return true;
            }
            case 4105: {
                // The int is read and discarded, then the current page is requested again at
                // offset (pageIndex - 1) * pageSize.
                packet.readInt();
                sendPageRequest("fdls", (pageIndex - 1) * pageSize);
                return true;
            }
            case 4107: {
                packet.readInt();
                sendPageRequest("bkls", (pageIndex - 1) * pageSize);
                return true;
            }
            case 4108: {
                // Rows for the shared llst rank page (id, name, type text and an int value), with
                // the same paging update as the friend lists.
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("rlst");
                short total = packet.readShort();
                pageSize = packet.readShort();
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setInt("id", packet.readInt());
                    entry.setValue("name", packet.readString());
                    entry.setValue("type", packet.readString());
                    entry.setInt("value", packet.readInt());
                    context.addWatcher("rlst", entry);
                }
                pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                pageIndex = pageCount < pageIndex ? pageIndex - 1 : pageIndex == 1 ? 1 : pageIndex;
                context.setInt("mnum", pageSize);
                context.setInt("cpage", pageIndex);
                context.setInt("apage", pageCount);
                return true;
            }
            case 4114:
                // Fetches the prot list again by sending group 16, code 19.
                sendCodeNineteen();
                return true;
            case 4115: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("prlt");
                // Replaces prlt with id, name, type and value rows. The count is a byte, and no
                // paging fields change.
                byte count = packet.readByte();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setInt("id", packet.readInt());
                    entry.setValue("name", packet.readString());
                    entry.setValue("type", packet.readString());
                    entry.setInt("value", packet.readInt());
                    context.addWatcher("prlt", entry);
                }
                return true;
            }
            case 4118: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("_flst");
                short total = packet.readShort();
                pageSize = packet.readShort();
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setInt("id", packet.readInt());
                    entry.setValue("name", packet.readString());
                    entry.setInt("grade", packet.readShort());
                    String job = packet.readString();
                    // Same layout as the friend list, except that the last field is a job key
                    // whose name is looked up in resourceCglb and stored as work.
                    entry.setValue("work", ResourceKey.resourceCglb.lookup(job, "name"));
                    context.addWatcher("_flst", entry);
                }
                pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                pageIndex = pageCount < pageIndex ? pageIndex - 1 : pageIndex == 1 ? 1 : pageIndex;
                context.setInt("mnum", pageSize);
                context.setInt("cpage", pageIndex);
                context.setInt("apage", pageCount);
                return true;
            }
            case 4125: {
                short count = packet.readShort();
                DataNode page = new DataNode();
                // Builds a new acli page with a fixed mnum of 15 and rows of actid, tit and name,
                // then shows it.
                page.setInt("mnum", 15);
                for (int i = 0; i < count; i++) {
                    int id = packet.readInt();
                    String title = packet.readString();
                    String name = packet.readString();
                    DataNode entry = new DataNode();
                    entry.setInt("actid", id);
                    entry.setValue("tit", title);
                    entry.setValue("name", name);
                    page.addWatcher("tlst", entry);
                }
                MainMIDlet.loadCachedPage("acli", page).show();
                return true;
            }
            case 4126: {
                // Activity message; buttons are cached as label/value pairs after the text
                int activityId = packet.readInt();
                // Example with two buttons: buttons has 4 slots, and entry becomes {message,
                // label0, value0, label1, value1} of length 5. The acms menu later derives (5 - 1)
                // / 2 = 2 options from it. A negative count is treated as 0.
                String message = packet.readString();
                short count = packet.readShort();
                if (count < 0) {
                    count = 0;
                }
                String[] buttons = new String[count << 1];
                for (int i = 0; i < count; i++) {
                    String label = packet.readString();
                    int value = packet.readInt();
                    buttons[i << 1] = label;
                    buttons[(i << 1) + 1] = value + "";
                }
                String[] entry = new String[(count << 1) + 1];
                entry[0] = message;
                System.arraycopy(buttons, 0, entry, 1, buttons.length);
                // A later message with the same id replaces the cached one.
                activityMessages.put(new Integer(activityId), entry);

                DataNode page = new DataNode();
                page.setValue("mes", message);
                page.setInt("actid", activityId);
                MainMIDlet.loadCachedPage("acms", page).show();
                return true;
            }
            case 4353:
                try {
                    DataNode context = GameContext.getCurrentScreen().getContext();
                    int total = packet.readInt();
                    this.pageSize = packet.readShort();
                    short count = packet.readShort();
                    context.removeAttribute("_achl");
                    // Paging is updated before the rows are read. Each achievement gets an acst
                    // text made of its finh value and a percent sign, plus a suffix when bree is
                    // above zero.
                    this.pageCount = (total % this.pageSize == 0) ? (total / this.pageSize) : (total / this.pageSize + 1);
                    this.pageIndex = (this.pageCount < this.pageIndex) ? (this.pageIndex - 1) : ((this.pageIndex == 1) ? 1 : this.pageIndex);
                    context.setInt("mnum", this.pageSize);
                    context.setInt("cpage", this.pageIndex);
                    context.setInt("apage", this.pageCount);

                    for (int i = 0; i < count; i++) {
                        GameModule achievement = new GameModule(packet.buffer.input, GameModule.loadDef("ache"));
                        short progress = achievement.getShortValue("finh");
                        byte claimable = achievement.getByteValue("bree");
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(progress).append("%").append(claimable > 0 ? "(\u53ef\u9886\u53d6)" : "");
                        achievement.setValue("acst", (Object)buffer.toString());
                        context.addWatcher("_achl", achievement);
                    }
                } catch (Exception e) {
                    Console.logError("\u53d6\u6210\u5c31\u5217\u8868", e);
                }
                return true;
            case 4354:
                // Requests the achievement page again at the current offset.
                sendPageRequest("achie", (pageIndex - 1) * pageSize);
                return true;
            case 4356:
                try {
                    DataNode context = GameContext.getCurrentScreen().getContext();
                    context.removeAttribute("_rtls");
                    int total = packet.readInt();
                    this.pageSize = packet.readShort();
                    short count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        // A title's name gets a suffix when cnuse is above zero. Unlike the
                        // achievement case, paging is computed after the rows are read.
                        GameModule title = new GameModule(packet.buffer.input, GameModule.loadDef("rtit"));
                        byte inUse = title.getByteValue("cnuse");
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(title.getStringField("name")).append(inUse > 0 ? "(\u4f7f\u7528\u4e2d)" : "");
                        title.setValue("name", (Object)buffer.toString());
                        context.addWatcher("_rtls", title);
                    }

                    this.pageCount = (total % this.pageSize == 0) ? (total / this.pageSize) : (total / this.pageSize + 1);
                    this.pageIndex = (this.pageCount < this.pageIndex) ? (this.pageIndex - 1) : ((this.pageIndex == 1) ? 1 : this.pageIndex);
                    context.setInt("mnum", this.pageSize);
                    context.setInt("cpage", this.pageIndex);
                    context.setInt("apage", this.pageCount);
                } catch (Exception e) {
                    Console.logError("\u53d6\u79f0\u53f7\u5217\u8868", e);
                }
                return true;
            case 4357:
            case 4358:
                // Both codes request the title page again at the current offset.
                sendPageRequest("rdgl", (pageIndex - 1) * pageSize);
                return true;
            case 4359: {
                String titleName = packet.readString();
                short count = packet.readShort();
                // Builds one message: a title line when titleName is non-empty, then for each item
                // an img tag with .cpng added to its icon name (when the icon is non-empty), the
                // name, and x followed by the count, e.g. x3.
                StringBuffer forms = new StringBuffer();
                if (!"".equals(titleName)) {
                    forms.append("\u5956\u52b1\u79f0\u53f7:").append(titleName).append("<br/>");
                }
                for (int i = 0; i < count; i++) {
                    ItemSlot slot = (ItemSlot)GameModule.createModule(packet.buffer.input, "itmz", null);
                    GameModule item = (GameItem)slot.getItem();
                    String icon = item.getStringField("icon");
                    if (!"".equals(icon)) {
                        forms.append("<img src=\"").append(icon).append(".cpng").append("\"/>");
                    }
                    forms.append(item.getStringField("name"));
                    forms.append("x").append(slot.getShortValue("num"));
                    forms.append("<br/>");
                }
                MainMIDlet.showMessage(forms.toString());
                return true;
            }
            case 4609: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("flyt");
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setInt("id", packet.readInt());
                    String name = packet.readString();
                    // idx is the 0-based position used by fsav and fdel, while the shown name is
                    // numbered from 1, so the first record reads 1. followed by its name.
                    entry.setInt("idx", i);
                    entry.setValue("name", (i + 1) + "." + name);
                    short mapX = packet.readShort();
                    short mapY = packet.readShort();
                    // Coordinates are stored only when both are above zero; otherwise the row has
                    // no mapx, mapy or value.
                    if (mapX > 0 && mapY > 0) {
                        entry.setInt("mapx", mapX);
                        entry.setInt("mapy", mapY);
                        entry.setValue("value", mapX + "," + mapY);
                    }
                    context.addWatcher("flyt", entry);
                }
                return true;
            }
            case 4865: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("tlst");
                short total = packet.readShort();
                pageSize = packet.readShort();
                short count = packet.readShort();
                context.setInt("mnum", pageSize);
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    // Type 1 rows carry an id, a name and a value; other types carry no further
                    // bytes and show placeholder text. In this case mnum is set from pageSize
                    // before the rows.
                    byte type = packet.readByte();
                    entry.setInt("type", type);
                    if (type == 1) {
                        entry.setInt("id", packet.readInt());
                        entry.setValue("name", packet.readString());
                        entry.setInt("value", packet.readInt());
                    } else {
                        entry.setValue("name", "????");
                        entry.setValue("value", "????");
                    }
                    context.addWatcher("tlst", entry);
                }
                this.pageCount = (total % pageSize == 0) ? (total / pageSize) : (total / pageSize + 1);
                this.pageIndex = (this.pageCount < this.pageIndex) ? (this.pageIndex - 1) : ((this.pageIndex == 1) ? 1 : this.pageIndex);
                context.setInt("cpage", this.pageIndex);
                context.setInt("apage", this.pageCount);
                return true;
            }
            case 4866:
                // Opens tmes bound to a pett record read from the stream.
                MainMIDlet.loadCachedPage("tmes", (PlayerData)GameModule.createModule(packet.buffer.input, "pett", null)).show();
                return true;
            case 5121: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("clst");
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode card = new DataNode();
                    // Card rows: id, face value fvue and gold as shorts, then a value string. The
                    // clst menu copies id and fvue into the card form.
                    card.setInt("id", packet.readShort());
                    card.setInt("fvue", packet.readShort());
                    card.setInt("gold", packet.readShort());
                    card.setValue("value", packet.readString());
                    context.addWatcher("clst", card);
                }
                return true;
            }
            case 5123: {
                // The int from the packet fills RECHARGE_INTE_TITLE, shown above the RECHARGE_TEXT
                // message.
                String title = GameContext.formatString("RECHARGE_INTE_TITLE", new String[] {String.valueOf(packet.readInt())});
                MainMIDlet.showMessage(title + "<br/>" + GameContext.getMessage("RECHARGE_TEXT"));
                return true;
            }
            case 5124: {
                DataNode context = GameContext.getCurrentScreen().getContext();
                context.removeAttribute("rlog");
                // Recharge log rows: name, inte as a short, and date text.
                short count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    DataNode entry = new DataNode();
                    entry.setValue("name", packet.readString());
                    entry.setInt("inte", packet.readShort());
                    entry.setValue("date", packet.readString());
                    context.addWatcher("rlog", entry);
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Routes a UI command. A few commands are handled on any screen. While the focused display
     * item is the fstp form, only menu is handled. Otherwise the current screen's name (pageKind)
     * decides which group of commands applies. Branches either set result or return directly.
     */
    @Override
    public final boolean handle(Object command, Object[] args) {
        boolean result;
        if ("!risk".equals(command)) {
            // Shows the cached risk page; mback and pfly also call this to go back to the map.
            MenuController.getRiskPanel().show();
            result = true;
        } else if ("mnext".equals(command) || "goplay".equals(command)) {
            Object[][] data = null;
            // Outside net mode 1, mnext and goplay do nothing and return true.
            if (!MainMIDlet.isNetMode1()) {
                result = true;
            } else {
                // args[0] must be one of the names listed. Any other value leaves data null, and
                // data.length then throws.
                if ("shops".equals(args[0])) {
                    data = MenuController.shopMenu;
                } else if ("reshs".equals(args[0])) {
                    data = MenuController.rechargeMenu;
                } else if ("scores".equals(args[0])) {
                    data = MenuController.scoreMenu;
                } else if ("rols".equals(args[0])) {
                    data = MenuController.roleMenu;
                } else if ("sks".equals(args[0])) {
                    data = MenuController.skillMenu;
                } else if ("socis".equals(args[0])) {
                    data = MenuController.socialMenu;
                } else if ("fries".equals(args[0])) {
                    data = MenuController.friendMenu;
                } else if ("facs".equals(args[0])) {
                    data = MenuController.factionMenu;
                } else if ("teams".equals(args[0])) {
                    data = MenuController.teamMenu;
                } else if ("tops".equals(args[0])) {
                    data = MenuController.rankMenu;
                } else if ("teas".equals(args[0])) {
                    data = MenuController.teacherMenu;
                } else if ("colls".equals(args[0])) {
                    data = MenuController.petMenu;
                } else if ("maps".equals(args[0])) {
                    data = MenuController.mapMenu;
                } else if ("syss".equals(args[0])) {
                    data = MenuController.systemMenu;
                }
                // Nine slots per page. The rows that pass the filter fill the start and the rest
                // are padded with empty strings; for example, factionMenu for a non-boss fills 3
                // slots and pads 6.
                String[] ids = new String[9];
                String[] icons = new String[9];
                String[] actions = new String[9];
                int count = 0;
                for (int j = 0; j < data.length; j++) {
                    // Rows are filtered by a substring check on the icon name. In facs the checked
                    // row is kept only for a faof value of boss; in syss the checked row is
                    // dropped when vipFlag is 1.
                    Object[] item = data[j];
                    // Only the faction boss may disband; bound accounts hide phone binding
                    if ((!"facs".equals(args[0]) || "boss".equals(SkillScreen.instance.getEquipValue("faof"))
                            || ((String)item[1]).indexOf("\u89e3\u6563\u5e2e\u6d3e") == -1)
                            && (!"syss".equals(args[0]) || GameHandler.instance.vipFlag != 1
                            || ((String)item[1]).indexOf("\u624b\u673a\u7ed1\u5b9a") == -1)) {
                        for (int k = 0; k < item.length; k++) {
                            ids[count] = (String)item[0];
                            icons[count] = (String)item[1];
                            actions[count] = (String)item[2];
                        }
                        ++count;
                    }
                }
                if (count < 9) {
                    for (int j = count; j < 9; j++) {
                        ids[j] = "";
                        icons[j] = "";
                        actions[j] = "";
                    }
                }
                // The tutorial guide receives the same command after the page is built.
                MainMIDlet.showOptionsPage(ids, icons, actions);
                TutorialGuide.instance.handle(command, args);
                result = false;
            }
        } else if ("fstm".equals(command)) {
            // Movement stops and the camera drops its player before the menu opens. Outside net
            // mode 1 no menu is shown, but the tutorial is still notified.
            SkillScreen.instance.getCharacter().stopMoving();
            MapCanvas.getCamera().setPlayer(null);
            if (MainMIDlet.isNetMode1()) {
                String[] ids = new String[9];
                String[] icons = new String[9];
                String[] actions = new String[9];
                int count = 0;
                // Example: with tradeState 0, row 0 (treg) is skipped and rows 1 to 9 fill all
                // nine slots; with tradeState 1, row 1 is skipped instead.
                for (int j = 0; j < MenuController.mainMenu.length; j++) {
                    // Registered users see the shop instead of the register entry
                    if ((GameHandler.instance.tradeState > 0 || j != 0) && (GameHandler.instance.tradeState <= 0 || j != 1)) {
                        Object[] item = MenuController.mainMenu[j];
                        for (int k = 0; k < item.length; k++) {
                            ids[count] = (String)item[0];
                            icons[count] = (String)item[1];
                            actions[count] = (String)item[2];
                        }
                        count++;
                    }
                }
                MainMIDlet.showOptionsPage(ids, icons, actions);
            }
            TutorialGuide.instance.handle(command, args);
            result = false;
        } else if ("onfire".equals(command)) {
            SkillScreen.instance.getCharacter().stopMoving();
            DataNode options = new DataNode();
            // Lists players within 3 tiles on both axes: from (10,10), a player at (13,7) is
            // listed and one at (14,10) is not. Each entry's action, rmrl(id,name,grade), leads to
            // the rmrl option list.
            Enumeration roles = MapCanvas.instance.players.elements();
            boolean found = false;
            while (roles.hasMoreElements()) {
                DataNode option = new DataNode();
                SkillScreen role = (SkillScreen)roles.nextElement();
                if (Math.abs(role.getCharacter().posX - SkillScreen.instance.getCharacter().posX) < 4
                        && Math.abs(role.getCharacter().posY - SkillScreen.instance.getCharacter().posY) < 4) {
                    option.setValue("name", role.getName());
                    option.setValue("action", "rmrl(" + role.getRoleId() + "," + role.getName() + "," + role.getEquipValue("grade") + ")");
                    options.addWatcher("opts", option);
                    found = true;
                }
            }
            // With no one in range, a NO_PLAYER message is shown instead of the option form.
            if (found) {
                SkillScreen.instance.getCharacter().stopMoving();
                MainMIDlet.loadForm("optn", options, true);
            } else {
                MainMIDlet.showMessage(GameContext.getMessage("NO_PLAYER"));
            }
            result = false;
        } else if ("fuye".equals(command)) {
            GameContext.showTip(GameContext.getMessage("FUN_YET_OPEN"));
            result = false;
        } else if ("gpuh".equals(command)) {
            // The focused option is removed from optionMenu before its stored message opens as a
            // firm form, so each pushed message opens once.
            DataNode selected = GameContext.getDisplay().getCurrentItem().getFocusOwner().getFocus().getContext();
            DataNode payload = (DataNode)selected.getValue("puda");
            this.optionMenu.removeWatcher("opts", selected);
            MainMIDlet.loadForm("firm", payload, true);
            result = false;
        } else if ("gfrm".equals(command)) {
            // args[0] is the command to dispatch, and the remaining args are passed on; gfrm(x,y)
            // dispatches x with {y}. The chosen option is removed first.
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            DataNode selected = GameContext.getDisplay().getCurrentItem().getFocusOwner().getFocus().getContext();
            this.optionMenu.removeWatcher("opts", selected);
            GameContext.getHandlers().dispatch(args[0], rest);
            result = false;
        } else if ("fstp".equals(GameContext.getDisplay().getCurrentItem() != null ? GameContext.getDisplay().getCurrentItem().getName() : "")) {
            if ("menu".equals(command)) {
                Component focused = GameContext.getDisplay().getCurrentItem().getFocusOwner().getFocusTarget();
                if (focused == null) {
                    result = false;
                } else {
                    // Sends group 5, code 1: byte 0, short -1, the item id, a target kind and a
                    // target id. Items whose cnusp attribute is zero target the player (kind 0,
                    // own role id); others target the active pet (kind 1). With no active pet,
                    // PET_USE_PROP is shown and nothing is sent.
                    this.selectedItem = (GameItem)focused.getFocusOwner().getFocus().getContext();
                    if (this.selectedItem != null && !this.selectedItem.isDone()) {
                        if (this.selectedItem.isAttrZero("cnusp")) {
                            packetWriter.newPacket((byte)5, (byte)1).writeByte((byte)0).writeShort(Short.parseShort("-1"))
                                    .writeInt(this.selectedItem.getId()).writeByte((byte)0).writeInt(SkillScreen.instance.getRoleId()).send();
                        } else {
                            GameModule pet = SkillScreen.instance.getActivePet();
                            if (pet == null) {
                                MainMIDlet.showMessage(GameContext.getMessage("PET_USE_PROP"));
                                return false;
                            }
                            packetWriter.newPacket((byte)5, (byte)1).writeByte((byte)0).writeShort(Short.parseShort("-1"))
                                    .writeInt(this.selectedItem.getId()).writeByte((byte)1).writeInt(pet.getId()).send();
                        }
                        result = false;
                    } else {
                        result = false;
                    }
                }
            } else {
                result = true;
            }
        } else {
            // From here, commands are matched by name first and then by the current screen's name,
            // so the recharge and team commands checked first apply on any screen.
            String pageKind = GameContext.getCurrentScreen().getName();
            if ("fee".equals(command)) {
                // args[1] is the channel, since the rechargeMenu actions pass czqd first, and its
                // display name comes from resourceCglb. The clst page is shown before the channel
                // is sent.
                String channel = args[1].toString();
                DataNode page = new DataNode();
                page.setValue("czlx", channel);
                page.setValue("title", ResourceKey.resourceCglb.lookup(channel, "name"));
                MainMIDlet.loadCachedPage("clst", page).show();
                MenuController.sendTextCommand(channel);
                result = true;
            } else if ("bank".equals(command)) {
                MainMIDlet.showMessage(GameContext.getMessage("RECHARGE_SANK"));
                result = true;
            } else if ("wapay".equals(command)) {
                if (MainMIDlet.hasWapsClass()) {
                    // Called only when MainMIDlet.hasWapsClass() returns true; the argument is
                    // GameHandler's report string.
                    com.waps.r.a(GameHandler.instance.buildReportString());
                }
                result = true;
            } else if ("wapsf".equals(command)) {
                // While tradeState is above zero, a dialog offers goreg or close; otherwise
                // donateNotice is shown with wapay or close.
                if (GameHandler.instance.tradeState > 0) {
                    MainMIDlet.showMessageDialog(StringSplitter.format("\u60a8\u76ee\u524d\u4e3a\u514d\u6ce8\u518c\u7528\u6237,\u4e0d\u80fd{0},\u8bf7\u7acb\u5373\u6253\u5f00<span style=\"color:#CC0000\">\u83dc\u5355->\u6ce8\u518c</span>\u8fdb\u884c\u6ce8\u518c\u5427,\u7cbe\u5f69\u6e38\u620f<span style=\"color:#ff18f5\">\u60ca\u559c\u5927\u793c</span>\u90fd\u5728\u7b49\u7740\u60a8\u54e6!", new String[] { "\u9886\u53d6\u8d60\u9001\u91d1\u5e01" }), new String[] { "\u6ce8\u518c", "\u8fd4\u56de" }, new String[] { "goreg", "close" });
                } else {
                    MainMIDlet.showMessageDialog(this.donateNotice, new String[] { "\u83b7\u5f97\u8d60\u9001\u91d1\u5e01", "\u8fd4\u56de" }, new String[] { "wapay", "close" });
                }
                result = true;
            } else if ("clst".equals(pageKind)) {
                if ("menu".equals(command)) {
                    // Builds the card form from the focused card: RECHARGE_CARD text with face
                    // value and gold, the card id, the face value as czmz, and the channel czlx
                    // copied from the page. Without a focus or either node, nothing opens.
                    if (GameContext.getCurrentScreen().getFocusOwner().getFocus() == null) {
                        result = false;
                    } else {
                        DataNode card = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        DataNode page = GameContext.getCurrentScreen().getContext();
                        if (page != null && card != null) {
                            DataNode form = new DataNode();
                            form.setValue("txt", GameContext.formatString("RECHARGE_CARD", new String[] { card.getString("fvue"), card.getString("gold") }));
                            form.setValue("id", card.getValue("id").toString());
                            form.setValue("czmz", card.getString("fvue"));
                            form.setValue("czlx", page.getValue("czlx"));
                            MainMIDlet.loadCachedPage("card", form).show();
                            result = false;
                        } else {
                            result = false;
                        }
                    }
                } else {
                    result = true;
                }
            } else if ("card".equals(pageKind)) {
                if ("send".equals(command)) {
                    DataNode form = GameContext.getCurrentScreen().getContext();
                    if (form == null) {
                        result = false;
                    } else {
                        // args[0] and args[1] are the card number and password. Once
                        // checkCardInput accepts them, the form's id and czmz are parsed as shorts
                        // and sent with the channel.
                        if (MenuController.checkCardInput(args[0], args[1])) {
                            short cardId = Short.parseShort(form.getValue("id").toString());
                            MenuController.sendRechargeCard(form.getValue("czlx").toString(), cardId, Short.parseShort(form.getValue("czmz").toString()), args[0].toString(), args[1].toString());
                        }
                        result = false;
                    }
                } else {
                    result = true;
                }
            } else if ("inte".equals(command)) {
                MenuController.sendCodeTwentyThree();
                result = true;
            } else if ("felog".equals(command)) {
                MainMIDlet.loadCachedPage("rlog", new DataNode()).show();
                MenuController.sendCodeTwentyFour();
                result = true;
            } else if ("godo".equals(command)) {
                DataNode page = new DataNode();
                page.setInt("mnum", 16);
                // The list is requested with this object as handler before the doin page is shown.
                packetWriter.newPacket((byte)14, (byte)16).setHandler(this).send();
                MainMIDlet.loadCachedPage("doin", page).show();
                result = true;
            } else if ("goach".equals(command)) {
                DataNode achie = new DataNode();
                // Paging restarts at page 1 of 1 until the first reply sets the real count. The
                // page is shown before offset 0 is requested.
                this.pageIndex = 1;
                this.pageCount = 1;
                achie.setInt("mnum", 16);
                achie.setInt("cpage", this.pageIndex);
                achie.setInt("apage", this.pageCount);
                MainMIDlet.loadCachedPage("achie", achie).show();
                MenuController.sendPageRequest("achie", 0);
                result = true;
            } else if ("godei".equals(command)) {
                // Same set-up as goach, for the title list.
                DataNode rdgl = new DataNode();
                this.pageIndex = 1;
                this.pageCount = 1;
                rdgl.setInt("mnum", 16);
                rdgl.setInt("cpage", this.pageIndex);
                rdgl.setInt("apage", this.pageCount);
                MainMIDlet.loadCachedPage("rdgl", rdgl).show();
                MenuController.sendPageRequest("rdgl", 0);
                result = true;
            } else if ("goks".equals(command)) {
                DataNode page = new DataNode();
                // One row per shortcut key. A binding shows a name when resolveEntry returns a
                // GameItem that is not done, or an ItemSlot whose item is not done. An empty
                // binding, a done entry or a done slot item shows the placeholder text.
                for (int i = 0; i < SkillMenuHandler.SHORTCUT_KEYS.length; i++) {
                    DataNode entry = new DataNode();
                    String binding = (String)SkillMenuHandler.shortcutMap.get(new Integer(SkillMenuHandler.SHORTCUT_KEYS[i]));
                    if (binding != null && !"".equals(binding)) {
                        GameModule bound = BattleController.resolveEntry(SkillMenuHandler.SHORTCUT_KEYS[i]);
                        if (bound != null && !bound.isDone()) {
                            if (bound instanceof GameItem) {
                                entry.setValue("psna", bound.getName());
                            } else if (bound instanceof ItemSlot) {
                                GameModule item = (GameItem)((ItemSlot)bound).getItem();
                                if (item.isDone()) {
                                    entry.setValue("psna", "\u65e0");
                                } else {
                                    entry.setValue("psna", item.getName());
                                }
                            }
                        } else {
                            entry.setValue("psna", "\u65e0");
                        }
                    } else {
                        entry.setValue("psna", "\u65e0");
                    }
                    entry.setValue("knam", "" + SkillMenuHandler.SHORTCUT_KEYS[i]);
                    page.addWatcher("skrs", entry);
                }
                MainMIDlet.loadCachedPage("keys", page).show();
                result = true;
            } else if ("goset".equals(command)) {
                DataNode page = new DataNode();
                // Each row reflects the current static flag; the sset commands later flip the same
                // flags and rewrite these values.
                page.setValue("opna", MenuController.onOffText(MapCanvas.showMinimap));
                page.setValue("opma", MenuController.onOffText(MapCanvas.showPlayers));
                page.setValue("opra", MenuController.optionLabel(MapCanvas.overlayLevel));
                page.setValue("opaa", MenuController.optionLabel(MapCanvas.layerLevel));
                page.setValue("opba", MenuController.onOffText(GameCharacter.updateEnabled));
                page.setValue("_tere", MenuController.onOffText(MapCanvas.canTapRole));
                page.setValue("_lere", MenuController.onOffText(MapCanvas.showNpcs));
                page.setValue("_fare", MenuController.onOffText(MapCanvas.showMonsters));
                page.setValue("_cop", MenuController.onOffText(ChatView.chatVisible));
                page.setValue("_cnop", MenuController.onOffText(ChatView.showCountry));
                page.setValue("_cfop", MenuController.onOffText(ChatView.showFaction));
                page.setValue("_cwop", MenuController.onOffText(ChatView.showWorld));
                page.setValue("_cmop", MenuController.onOffText(ChatView.showMap));
                page.setValue("_csys", MenuController.onOffText(ChatView.showSystem));
                MainMIDlet.loadCachedPage("sset", page).show();
                result = true;
            } else if ("gorank".equals(command)) {
                String rankType = args[0].toString();
                if ("grolt".equals(rankType)) {
                    // Each rank type passes its own title and headers and uses its type string as
                    // the list tag. fatlt has an empty type header, and the llst menu hides player
                    // options for it.
                    this.showListPanel("\u7b49\u7ea7\u6392\u884c", "\u89d2\u8272\u540d\u79f0", "\u804c\u4e1a", "\u7b49\u7ea7", rankType);
                    result = false;
                } else if ("monlt".equals(rankType)) {
                    this.showListPanel("\u8d22\u5bcc\u6392\u884c", "\u89d2\u8272\u540d\u79f0", "\u804c\u4e1a", "\u8d44\u4ea7", rankType);
                    result = false;
                } else if ("pklt".equals(rankType)) {
                    this.showListPanel("PK\u6392\u884c", "\u89d2\u8272\u540d\u79f0", "\u804c\u4e1a", "\u79ef\u5206", rankType);
                    result = false;
                } else if ("fatlt".equals(rankType)) {
                    this.showListPanel("\u5e2e\u6d3e\u6392\u884c", "\u5e2e\u6d3e\u540d\u79f0", "", "\u603b\u5e2e\u8d21", rankType);
                    result = false;
                } else if ("lonlt".equals(rankType)) {
                    this.showListPanel("\u8d44\u5386\u6392\u884c", "\u89d2\u8272\u540d\u79f0", "\u804c\u4e1a", "\u6e38\u620f\u65f6\u95f4(\u65f6)", rankType);
                    result = false;
                } else {
                    result = true;
                }
            } else if ("goteam".equals(command)) {
                // A team needs more than one member in stateData; otherwise TEAM_NO_BODY is shown.
                // Each member row's name gets a prefix when isReady2 holds, and its action is
                // temu(id,name).
                if (SkillScreen.instance.stateData != null && SkillScreen.instance.stateData.elements.size() > 1) {
                    if ("teaml".equals(args[0].toString())) {
                        DataNode page = new DataNode();
                        for (int i = 0; i < SkillScreen.instance.stateData.elements.size(); ++i) {
                            DataNode entry = new DataNode();
                            SkillScreen member = (SkillScreen)SkillScreen.instance.stateData.elements.elementAt(i);
                            entry.setInt("id", member.getRoleId());
                            entry.setValue("name", (member.isReady2() ? "(\u961f\u957f)" : "") + member.getName());
                            entry.setValue("tply", (Object)member);
                            entry.setValue("action", "temu(" + member.getRoleId() + "," + member.getName() + ")");
                            page.addWatcher("topt", entry);
                        }
                        MainMIDlet.loadForm("teaml", page, true);
                    }
                    result = false;
                } else {
                    GameContext.showTip(GameContext.getMessage("TEAM_NO_BODY"));
                    result = true;
                }
            } else if ("goac".equals(command)) {
                if ("acli".equals(args[0].toString())) {
                    packetWriter.newPacket((byte)16, (byte)29).send();
                    result = false;
                } else {
                    result = true;
                }
            } else if ("temu".equals(command)) {
                // targetTeamId and targetName are kept for the option chosen next. On the player's
                // own row only tleav is offered. For others, zrdz and tkick are added when the
                // player passes isReady2, and mrma when the port byte is above zero.
                this.targetTeamId = Integer.parseInt((String)args[0]);
                this.targetName = args[1].toString();
                DataNode options = new DataNode();
                PropertyBundle bundle = PropertyBundle.load("teaml");
                if (this.targetTeamId == SkillScreen.instance.getRoleId()) {
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tleav"));
                    options.setValue("pid", "teaml");
                    MainMIDlet.loadForm("optn", options, true);
                    result = false;
                } else {
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ttak"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tadd"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tmes"));
                    if (SkillScreen.instance.isReady2()) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "zrdz"));
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tkick"));
                    }
                    if (SkillScreen.instance.getState().getByteValue("port") > 0) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mrma"));
                    }
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "tfaci"));
                    options.setValue("pid", "teaml");
                    MainMIDlet.loadForm("optn", options, true);
                    result = true;
                }
            } else if ("zrdz".equals(command)) {
                MainMIDlet.showHomePage();
                // Returns to the home page and sends group 16, code 26 with targetTeamId.
                packetWriter.newPacket((byte)16, (byte)26).writeInt(this.targetTeamId).send();
                result = true;
            } else if ("ttak".equals(command)) {
                String name = "";
                // Looks up the target's name in the team; if the id is no longer there, an empty
                // name is passed to openChat.
                for (int i = 0; i < SkillScreen.instance.stateData.elements.size(); ++i) {
                    GameCharacter member = (SkillScreen)SkillScreen.instance.stateData.elements.elementAt(i);
                    if (this.targetTeamId == member.getRoleId()) {
                        name = member.getName();
                        break;
                    }
                }
                ChatController.openChat(name);
                return true;
            } else if ("tadd".equals(command)) {
                MenuController.sendIntCommand(this.targetTeamId);
                result = true;
            } else if ("tmes".equals(command)) {
                MenuController.sendCodeFive(this.targetTeamId);
                result = true;
            } else if ("tkick".equals(command)) {
                MainMIDlet.showHomePage();
                MenuController.sendCodeSixteenFive(this.targetTeamId);
                result = true;
            } else if ("tleav".equals(command)) {
                MainMIDlet.showHomePage();
                MenuController.sendCodeSixteenFive(SkillScreen.instance.getRoleId());
                result = true;
            } else if ("tfaci".equals(command)) {
                MenuController.sendCodeTwelveFour(this.targetTeamId);
                result = true;
            } else if ("acli".equals(pageKind)) {
                if ("info".equals(command)) {
                    // A cached message opens acms at once. Otherwise group 16, code 30 is sent
                    // with the id, and only packet 4126 adds entries to the cache.
                    int id = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext().getInt("actid");
                    String[] entry = (String[])activityMessages.get(new Integer(id));
                    if (entry != null) {
                        DataNode page = new DataNode();
                        page.setValue("mes", entry[0]);
                        page.setInt("actid", id);
                        MainMIDlet.loadCachedPage("acms", page).show();
                    } else {
                        packetWriter.newPacket((byte)16, (byte)30).writeInt(id).send();
                    }
                    result = false;
                } else {
                    result = true;
                }
            } else if ("acms".equals(pageKind)) {
                if ("comp".equals(command)) {
                    // Sends the activity id and the button value chosen through comp(value).
                    int id = GameContext.getCurrentScreen().getContext().getInt("actid");
                    int choice = Integer.parseInt(args[0].toString());
                    packetWriter.newPacket((byte)16, (byte)31).writeInt(id).writeInt(choice).send();
                    result = false;
                } else if ("menu".equals(command)) {
                    int id = GameContext.getCurrentScreen().getContext().getInt("actid");
                    // acms is opened only from packet 4126 or from a cache hit, so the entry
                    // exists. An entry of length 5 gives two options, comp(value0) and
                    // comp(value1); length 1 gives none and no form.
                    String[] entry = (String[])activityMessages.get(new Integer(id));
                    if ((entry.length - 1) / 2 == 0) {
                        result = false;
                    } else {
                        DataNode options = new DataNode();
                        for (int i = 0; i < (entry.length - 1) / 2; ++i) {
                            String label = entry[(i << 1) + 1];
                            String value = entry[(i << 1) + 2];
                            DataNode option = new DataNode();
                            option.setValue("name", label);
                            option.setValue("action", "comp(" + value + ")");
                            options.addWatcher("opts", option);
                        }
                        MainMIDlet.loadForm("optn", options, true);
                        result = false;
                    }
                } else {
                    result = true;
                }
            } else if ("doin".equals(pageKind)) {
                if ("awget".equals(command)) {
                    DataNode reward = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                    // Type 1 opens the cfac input form with num set to 100 and the action
                    // awget(#tf.text). Every other type sends group 14, code 17 with the id and an
                    // empty string.
                    switch (Byte.parseByte(reward.getString("type"))) {
                        case 1: {
                            DataNode form = new DataNode();
                            form.setInt("awid", reward.getInt("id"));
                            form.setValue("titl1", "\u8f93\u5165\u60a8\u7684\u9a8c\u8bc1\u7801");
                            form.setValue("num", "100");
                            form.setValue("acti", "awget(#tf.text)");
                            form.setValue("title", "\u8f93\u5165\u9a8c\u8bc1\u7801");
                            MainMIDlet.loadCachedPage("cfac", form).show();
                            break;
                        }
                        default: {
                            packetWriter.newPacket((byte)14, (byte)17).writeInt(reward.getInt("id")).writeString("").send();
                            break;
                        }
                    }
                    result = false;
                } else if ("msg".equals(command)) {
                    MainMIDlet.showMessage(GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext().getString("desc"));
                    result = false;
                } else if ("menu".equals(command)) {
                    DataNode options = new DataNode();
                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u9886\u53d6\u5956\u52b1", "awget"));
                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u6d3b\u52a8\u8be6\u60c5", "msg"));
                    MainMIDlet.loadForm("optn", options, true);
                    result = false;
                } else {
                    result = true;
                }
            } else if ("sset".equals(pageKind)) {
                // In net mode 1, args[0] sets the value: left turns it off and anything else on.
                // In other modes each command flips its flag. Most toggles save to userProperties
                // at once, while tere, lere and fare instead send all three flags with group 2,
                // code 21.
                DataNode settings = GameContext.getCurrentScreen().getContext();
                if ("ophm".equals(command)) {
                    MapCanvas.showMinimap = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !MapCanvas.showMinimap;
                    settings.setValue("opna", MenuController.onOffText(MapCanvas.showMinimap));
                    MainMIDlet.userProperties.putProperty("uophpmp", TileMap.boolToString(MapCanvas.showMinimap));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("opmm".equals(command)) {
                    MapCanvas.showPlayers = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !MapCanvas.showPlayers;
                    settings.setValue("opma", MenuController.onOffText(MapCanvas.showPlayers));
                    MainMIDlet.userProperties.putProperty("uopmap", TileMap.boolToString(MapCanvas.showPlayers));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("oprn".equals(command)) {
                    if (MainMIDlet.isNetMode1()) {
                        if ("left".equals(args[0])) {
                            MapCanvas.instance.changeOverlayLevel(true);
                        } else {
                            MapCanvas.instance.changeOverlayLevel(false);
                        }
                    } else {
                        MapCanvas.instance.cycleOverlayLevel();
                    }
                    settings.setValue("opra", MenuController.optionLabel(MapCanvas.overlayLevel));
                    MainMIDlet.userProperties.putProperty("uopname", Integer.toString(MapCanvas.overlayLevel));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("opan".equals(command)) {
                    if (MainMIDlet.isNetMode1()) {
                        if ("left".equals(args[0])) {
                            MapCanvas.instance.changeLayerLevel(true);
                        } else {
                            MapCanvas.instance.changeLayerLevel(false);
                        }
                    } else {
                        MapCanvas.instance.cycleLayerLevel();
                    }
                    settings.setValue("opaa", MenuController.optionLabel(MapCanvas.layerLevel));
                    MainMIDlet.userProperties.putProperty("uopanmt", Integer.toString(MapCanvas.layerLevel));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("opbe".equals(command)) {
                    GameCharacter.updateEnabled = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !GameCharacter.updateEnabled;
                    settings.setValue("opba", MenuController.onOffText(GameCharacter.updateEnabled));
                    MainMIDlet.userProperties.putProperty("uopbs", TileMap.boolToString(GameCharacter.updateEnabled));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("tere".equals(command)) {
                    MapCanvas.canTapRole = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !MapCanvas.canTapRole;
                    settings.setValue("_tere", MenuController.onOffText(MapCanvas.canTapRole));
                    packetWriter.newPacket((byte)2, (byte)21).writeByte(MapCanvas.canTapRole ? (byte)1 : (byte)0).writeByte(MapCanvas.showNpcs ? (byte)1 : (byte)0).writeByte(MapCanvas.showMonsters ? (byte)1 : (byte)0).send();
                    result = false;
                } else if ("lere".equals(command)) {
                    MapCanvas.showNpcs = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !MapCanvas.showNpcs;
                    settings.setValue("_lere", MenuController.onOffText(MapCanvas.showNpcs));
                    packetWriter.newPacket((byte)2, (byte)21).writeByte(MapCanvas.canTapRole ? (byte)1 : (byte)0).writeByte(MapCanvas.showNpcs ? (byte)1 : (byte)0).writeByte(MapCanvas.showMonsters ? (byte)1 : (byte)0).send();
                    result = false;
                } else if ("fare".equals(command)) {
                    MapCanvas.showMonsters = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !MapCanvas.showMonsters;
                    settings.setValue("_fare", MenuController.onOffText(MapCanvas.showMonsters));
                    packetWriter.newPacket((byte)2, (byte)21).writeByte(MapCanvas.canTapRole ? (byte)1 : (byte)0).writeByte(MapCanvas.showNpcs ? (byte)1 : (byte)0).writeByte(MapCanvas.showMonsters ? (byte)1 : (byte)0).send();
                    result = false;
                } else if ("cop".equals(command)) {
                    ChatView.chatVisible = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.chatVisible;
                    settings.setValue("_cop", MenuController.onOffText(ChatView.chatVisible));
                    MainMIDlet.userProperties.putProperty("uopam", TileMap.boolToString(ChatView.chatVisible));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("cnop".equals(command)) {
                    ChatView.showCountry = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.showCountry;
                    settings.setValue("_cnop", MenuController.onOffText(ChatView.showCountry));
                    MainMIDlet.userProperties.putProperty("uopfm", TileMap.boolToString(ChatView.showCountry));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("cfop".equals(command)) {
                    ChatView.showFaction = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.showFaction;
                    settings.setValue("_cfop", MenuController.onOffText(ChatView.showFaction));
                    MainMIDlet.userProperties.putProperty("uopfm", TileMap.boolToString(ChatView.showFaction));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("cwop".equals(command)) {
                    ChatView.showWorld = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.showWorld;
                    settings.setValue("_cwop", MenuController.onOffText(ChatView.showWorld));
                    MainMIDlet.userProperties.putProperty("uopwlm", TileMap.boolToString(ChatView.showWorld));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("cmop".equals(command)) {
                    ChatView.showMap = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.showMap;
                    settings.setValue("_cmop", MenuController.onOffText(ChatView.showMap));
                    MainMIDlet.userProperties.putProperty("uopmam", TileMap.boolToString(ChatView.showMap));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("csys".equals(command)) {
                    ChatView.showSystem = MainMIDlet.isNetMode1() ? !"left".equals(args[0]) : !ChatView.showSystem;
                    settings.setValue("_csys", MenuController.onOffText(ChatView.showSystem));
                    MainMIDlet.userProperties.putProperty("uosys", TileMap.boolToString(ChatView.showSystem));
                    MainMIDlet.saveUserProperties();
                    result = false;
                } else if ("oset".equals(command)) {
                    // Cycles the tab names 0, 1, 2: an args[0] of 2 gives 3, which wraps to 0.
                    int next = Integer.parseInt(args[0].toString()) + 1;
                    MenuController.switchPanel(String.valueOf(next >= 3 ? 0 : next));
                    result = false;
                } else {
                    result = true;
                }
            } else if ("keys".equals(pageKind)) {
                if ("tkeys".equals(command)) {
                    // Switches between key tabs 0 and 1.
                    if ("0".equals(args[0].toString())) {
                        MenuController.switchPanel("1");
                    } else {
                        MenuController.switchPanel("0");
                    }
                    result = false;
                } else {
                    result = true;
                }
            } else {
                // Matches achie and any screen name that is a suffix of it.
                if ("achie".endsWith(pageKind)) {
                    if ("msg".equals(command)) {
                        MainMIDlet.showMessage(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getValue("desc").toString());
                        return false;
                    }
                    if ("viea".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        packetWriter.newPacket((byte)17, (byte)7).writeInt(selected.getInt("id")).send();
                        return false;
                    }
                    if ("gach".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        packetWriter.newPacket((byte)17, (byte)2).writeInt(selected.getInt("id")).send();
                        return false;
                    }
                    if ("menu".equals(command)) {
                        DataNode options = new DataNode();
                        PropertyBundle bundle = PropertyBundle.load("achie");
                        // ppage appears only past page 1, npage only before the last page, and
                        // jump only when there are more than 3 pages; msg and gach are always
                        // added.
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
                        }
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
                        }
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "msg"));
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "gach"));
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                }
                // usep and canl send the focused title id with group 17, codes 5 and 6. The menu
                // follows the same paging rules as achie.
                if ("rdgl".equals(pageKind)) {
                    if ("msg".equals(command)) {
                        MainMIDlet.showMessage(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getValue("desc").toString());
                        return false;
                    }
                    if ("usep".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        packetWriter.newPacket((byte)17, (byte)5).writeInt(selected.getInt("id")).send();
                        return false;
                    }
                    if ("canl".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        packetWriter.newPacket((byte)17, (byte)6).writeInt(selected.getInt("id")).send();
                        return false;
                    }
                    if ("menu".equals(command)) {
                        DataNode options = new DataNode();
                        PropertyBundle bundle = PropertyBundle.load("rtit");
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
                        }
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
                        }
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "msg"));
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "usep"));
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "canl"));
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                }
                if ("llst".equals(pageKind)) {
                    if ("menu".equals(command)) {
                        DataNode options = new DataNode();
                        Component selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                        if (selected == null) {
                            return false;
                        }
                        // Records the focused row's id for the friend, bklst and talk options that
                        // follow.
                        this.selectedId = selected.getContext().getInt("id");
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u4e0a\u4e00\u9875", "prev"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u4e0b\u4e00\u9875", "next"));
                        }
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8df3\u8f6c", "turn"));
                        }
                        // Chat, friend and block options are left out when the list tag is fatlt.
                        if (!"fatlt".equals(GameContext.getCurrentScreen().getContext().getValue("tag").toString())) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u79c1\u804a", "talk"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u52a0\u4e3a\u597d\u53cb", "friend"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u52a0\u4e3a\u9ed1\u540d\u5355", "bklst"));
                        }
                        options.setValue("pid", "prank");
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                    // prev and next move the shared page index and request the new offset with the
                    // tag stored in the page data.
                    if ("prev".equals(command)) {
                        MenuController.requestListPage(GameContext.getCurrentScreen().getContext().getValue("tag").toString(), this.prevPage());
                        return false;
                    }
                    if ("next".equals(command)) {
                        MenuController.requestListPage(GameContext.getCurrentScreen().getContext().getValue("tag").toString(), this.nextPage());
                        return false;
                    }
                    if ("turn".equals(command)) {
                        MainMIDlet.showInput("inpu", 3);
                        return false;
                    }
                    // The input is rejected when empty or above pageCount before it becomes
                    // pageIndex; page 4 with size 16 then requests offset 48. Text that is not a
                    // number makes parseInt throw.
                    if ("incn".equals(command)) {
                        String input = ((StyledText)GameContext.getDisplay().findByName("inp")).getText();
                        if ("".equals(input)) {
                            MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER"));
                            return false;
                        }
                        if (Integer.parseInt(input) > this.pageCount) {
                            MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER1"));
                            return false;
                        }
                        this.pageIndex = Integer.parseInt(input);
                        MenuController.requestListPage(GameContext.getCurrentScreen().getContext().getValue("tag").toString(), (this.pageIndex - 1) * this.pageSize);
                        return false;
                    }
                    // Advances one page and wraps after the last: pageIndex 3 of 3 becomes 1 and
                    // requests offset 0.
                    if ("olev".equals(command)) {
                        this.pageIndex++;
                        if (this.pageIndex > this.pageCount) {
                            this.pageIndex = 1;
                        }
                        int offset = (this.pageIndex - 1) * this.pageSize;
                        MenuController.requestListPage(GameContext.getCurrentScreen().getContext().getValue("tag").toString(), offset);
                        return false;
                    }
                }
                if ("fdls".equals(pageKind)) {
                    // Arrives from the desty confirmation dialog as delbk(id) and sends group 16,
                    // code 9 with that id.
                    if ("delbk".equals(command)) {
                        int id = Integer.parseInt((String)args[0]);
                        packetWriter.newPacket((byte)16, (byte)9).writeInt(id).send();
                        return false;
                    }
                    if ("rmsg".equals(command)) {
                        MenuController.sendCodeFive(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getInt("id"));
                        return false;
                    }
                    // Posts a back command, then writes the chosen name into the addr field of the
                    // msed form.
                    if ("setm".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        GameContext.post(new FunctionCall("!back"));
                        ((InputField)GameContext.getDisplay().findByName("msed").findByName("addr")).setText(selected.getString("name"));
                        return false;
                    }
                    if ("desty".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        String name = selected.getString("name");
                        int id = selected.getInt("id");
                        MainMIDlet.showMessageDialog(GameContext.formatString("FRIEND_LIST_DELE", new String[] { name }), new String[] { "\u8fd4\u56de", "\u786e\u5b9a" }, new String[] { "close", "delbk(" + id + ")" });
                        return false;
                    }
                    if ("fdmenu".equals(command)) {
                        Component selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                        if (selected == null) {
                            return false;
                        }
                        DataNode options = new DataNode();
                        PropertyBundle bundle = PropertyBundle.load("fdls");
                        options.setValue("pid", "pfdls");
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
                        }
                        DataNode friend = selected.getContext();
                        // With no nameFilter, online rows (state differs from the noonline text)
                        // get rmsg and talk, and every row gets desty. With a filter, only setm is
                        // offered.
                        if ("".equals(this.nameFilter)) {
                            if (!friend.getString("state").equals(MainMIDlet.gameProperties.getString("noonline"))) {
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "rmsg"));
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "talk"));
                            }
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "desty"));
                        } else {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "setm"));
                        }
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
                        }
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                }
                if ("bkls".equals(pageKind)) {
                    // Same as on the friend list, but sent with group 16, code 11.
                    if ("delbk".equals(command)) {
                        int id = Integer.parseInt((String)args[0]);
                        packetWriter.newPacket((byte)16, (byte)11).writeInt(id).send();
                        return false;
                    }
                    if ("desty".equals(command)) {
                        DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                        String name = selected.getString("name");
                        int id = selected.getInt("id");
                        MainMIDlet.showMessageDialog(GameContext.formatString("BLACK_LIST_DELE", new String[] { name }), new String[] { "\u8fd4\u56de", "\u786e\u5b9a" }, new String[] { "close", "delbk(" + id + ")" });
                        return false;
                    }
                    if ("rmsg".equals(command)) {
                        MenuController.sendCodeFive(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getInt("id"));
                        return false;
                    }
                    if ("blmenu".equals(command)) {
                        Component selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                        if (selected == null) {
                            return false;
                        }
                        DataNode options = new DataNode();
                        PropertyBundle bundle = PropertyBundle.load("fdls");
                        options.setValue("pid", "pbkls");
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
                        }
                        // Offline rows get no rmsg option, while desty is always offered.
                        if (!selected.getContext().getString("state").equals(MainMIDlet.gameProperties.getString("noonline"))) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "rmsg"));
                        }
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "desty"));
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
                        }
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                }
                if ("rhjs".equals(pageKind)) {
                    if ("rmsg".equals(command)) {
                        MenuController.sendCodeFive(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getInt("id"));
                        return false;
                    }
                    if ("hjsm".equals(command)) {
                        Component selected = GameContext.getCurrentScreen().getFocusOwner().getFocus();
                        if (selected == null) {
                            return false;
                        }
                        // Stores the row's id in selectedId for the friend option. mail is offered
                        // only when the port byte is above zero.
                        this.selectedId = selected.getContext().getInt("id");
                        DataNode options = new DataNode();
                        if (this.pageIndex > 1) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u4e0a\u4e00\u9875", "ppage"));
                        }
                        if (this.pageIndex < this.pageCount) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u4e0b\u4e00\u9875", "npage"));
                        }
                        if (this.pageCount > 3) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8df3\u8f6c", "jump"));
                        }
                        options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "rmsg"));
                        options.addWatcher("opts", MainMIDlet.makeNamedOption("\u79c1\u804a", "talk"));
                        options.addWatcher("opts", MainMIDlet.makeNamedOption("\u52a0\u4e3a\u597d\u53cb", "friend"));
                        if (SkillScreen.instance.getState().getByteValue("port") > 0) {
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u53d1\u90ae\u4ef6", "mail"));
                        }
                        MainMIDlet.loadForm("optn", options, true);
                        return false;
                    }
                }
                // Paging commands shared by these six list screens. The screen name is also the
                // sendPageRequest key, which picks the packet and the offset width.
                if ("bkls".equals(pageKind) || "fdls".equals(pageKind) || "tpet".equals(pageKind) || "achie".equals(pageKind)
                        || "rdgl".equals(pageKind) || "rhjs".equals(pageKind)) {
                    if ("ppage".equals(command)) {
                        MenuController.sendPageRequest(pageKind, this.prevPage());
                        return false;
                    }
                    if ("npage".equals(command)) {
                        MenuController.sendPageRequest(pageKind, this.nextPage());
                        return false;
                    }
                    // Same checks as the llst input, after which the page is requested through
                    // sendPageRequest.
                    if ("incn".equals(command)) {
                        String input = ((StyledText)GameContext.getDisplay().findByName("inp")).getText();
                        if ("".equals(input)) {
                            MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER"));
                            return false;
                        }
                        if (Integer.parseInt(input) > this.pageCount) {
                            MainMIDlet.showMessage(GameContext.getMessage("MAIL_PAGE_NUMBER1"));
                            return false;
                        }
                        this.pageIndex = Integer.parseInt(input);
                        MenuController.sendPageRequest(pageKind, (this.pageIndex - 1) * this.pageSize);
                        return false;
                    }
                    if ("jump".equals(command)) {
                        MainMIDlet.showInput("inpu", 3);
                        return false;
                    }
                }
                if ("talk".equals(command)) {
                    // On fdls, rhjs and llst the name comes from the focused row. On other screens
                    // selectedId is looked up among the map's players, as set by rmrl.
                    if (!"fdls".equals(pageKind) && !"rhjs".equals(pageKind) && !"llst".equals(pageKind)) {
                        ChatController.openChat(MapCanvas.instance.getPlayer(this.selectedId).getName());
                    } else {
                        this.targetName = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getString("name");
                        ChatController.openChat(this.targetName);
                    }
                    result = false;
                } else if ("mail".equals(command)) {
                    // Opens the mail editor addressed to the focused row's name.
                    DataNode selected = GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext();
                    MailPage.INSTANCE.handle("gomail", new String[]{"msed", selected.getString("name")});
                    result = false;
                } else if ("friend".equals(command)) {
                    MenuController.sendIntCommand(this.selectedId);
                    result = false;
                } else if ("bklst".equals(command)) {
                    MenuController.sendCodeTwo(this.selectedId);
                    result = false;
                } else if ("join".equals(command)) {
                    MenuController.sendCodeThree(this.selectedId);
                    result = false;
                } else if ("invite".equals(command)) {
                    MenuController.sendCodeFour(this.selectedId);
                    result = false;
                } else if ("master".equals(command)) {
                    MenuController.sendCodeFifteen(this.selectedId);
                    result = false;
                } else if ("prent".equals(command)) {
                    MenuController.sendCodeSixteen(this.selectedId);
                    result = false;
                } else if ("bout".equals(command)) {
                    MenuController.sendCodeNineThree(this.selectedId);
                    result = false;
                } else if ("pk".equals(command)) {
                    MenuController.sendCodeNineFour(this.selectedId);
                    result = false;
                } else if ("sewar".equals(command)) {
                    MenuController.sendCodeNineNineteen(this.selectedId);
                    result = false;
                } else if ("leave".equals(command)) {
                    // Sent only when the team has more than one member, carrying the player's own
                    // role id.
                    if (SkillScreen.instance.stateData != null && SkillScreen.instance.stateData.elements.size() > 1) {
                        MenuController.sendCodeSixteenFive(SkillScreen.instance.getRoleId());
                    } else {
                        GameContext.showTip(GameContext.getMessage("TEAM_NO_BODY"));
                    }
                    result = false;
                } else if ("invfac".equals(command)) {
                    MenuController.sendCodeTwelveFour(this.selectedId);
                    result = false;
                } else if ("mrma".equals(command)) {
                    MailPage.INSTANCE.handle("gomail", new String[]{"msed", this.targetName});
                    result = false;
                } else if ("rmrl".equals(command)) {
                    // args carry id, name and grade as text, from the onfire action. join is
                    // offered only outside a team, invite only when isReady2 holds, leave only
                    // inside a team, and invfac when faof is neither empty nor memb.
                    this.selectedId = Integer.parseInt(args[0].toString());
                    this.targetName = args[1].toString();
                    int targetGrade = Integer.parseInt(args[2].toString());
                    DataNode options = new DataNode();
                    options.setValue("pid", "pmrsk");
                    PropertyBundle bundle = PropertyBundle.load("mrsk");
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "talk"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "friend"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "bklst"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "look"));
                    if (SkillScreen.instance.stateData == null || SkillScreen.instance.stateData.elements.size() == 1) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "join"));
                    }
                    if (SkillScreen.instance.isReady2()) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "invite"));
                    }
                    if (SkillScreen.instance.stateData != null && SkillScreen.instance.stateData.elements.size() > 1) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "leave"));
                    }
                    if (!"".equals(SkillScreen.instance.getEquipValue("faof")) && !"memb".equals(SkillScreen.instance.getEquipValue("faof"))) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "invfac"));
                    }
                    if (SkillScreen.instance.getState().getByteValue("port") > 0) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "mrma"));
                    }
                    // Master/apprentice options depend on both grades crossing 40
                    int ownGrade = SkillScreen.instance.getStat("grade");
                    // Example: own grade 35 with target 45 adds master; own 45 with target 30 adds
                    // prent; both at 40 or above, or both below, add neither.
                    if (ownGrade < 40 && targetGrade >= 40) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "master"));
                    }
                    if (ownGrade >= 40 && targetGrade < 40) {
                        options.addWatcher("opts", MainMIDlet.makeOption(bundle, "prent"));
                    }
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "bout"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "pk"));
                    options.addWatcher("opts", MainMIDlet.makeOption(bundle, "sewar"));
                    MainMIDlet.loadForm("optn", options, true);
                    result = false;
                } else if ("look".equals(command)) {
                    MenuController.sendCodeFive(this.selectedId);
                    result = false;
                } else if ("master".equals(command)) {
                    MenuController.sendCodeFifteenB(this.selectedId);
                    result = false;
                } else if ("prent".equals(command)) {
                    MenuController.sendCodeSixteenB(this.selectedId);
                    result = false;
                } else if ("fradd".equals(command)) {
                    // Opens the shared cfac input form with num 5 and the action fadd(#tf.text);
                    // bradd does the same with badd.
                    DataNode form = new DataNode();
                    form.setValue("titl1", "\u8f93\u5165\u9700\u6dfb\u52a0\u597d\u53cb\u7684\u540d\u5b57");
                    form.setValue("num", "5");
                    form.setValue("acti", "fadd(#tf.text)");
                    form.setValue("title", "\u6dfb\u52a0\u597d\u53cb");
                    MainMIDlet.loadCachedPage("cfac", form).show();
                    result = false;
                } else if ("bradd".equals(command)) {
                    DataNode form = new DataNode();
                    form.setValue("titl1", "\u8f93\u5165\u9700\u6dfb\u52a0\u9ed1\u540d\u5355\u7684\u540d\u5b57");
                    form.setValue("num", "5");
                    form.setValue("acti", "badd(#tf.text)");
                    form.setValue("title", "\u6dfb\u52a0\u9ed1\u540d\u5355");
                    MainMIDlet.loadCachedPage("cfac", form).show();
                    result = false;
                } else {
                    if ("gofred".equals(command)) {
                        // Each list resets pageIndex to 1, shows its page with one empty _flst row
                        // and mnum 16, then requests offset 0. pageCount keeps its last value
                        // until the reply arrives.
                        String listName = args[0].toString();
                        if ("fdls".equals(listName)) {
                            this.pageIndex = 1;
                            DataNode page = new DataNode();
                            page.addWatcher("_flst", new DataNode());
                            page.setInt("mnum", 16);
                            page.setInt("cpage", this.pageIndex);
                            page.setInt("apage", this.pageCount);
                            MainMIDlet.loadCachedPage("fdls", page).show();
                            MenuController.sendPageRequest("fdls", 0);
                        } else if ("bkls".equals(listName)) {
                            this.pageIndex = 1;
                            DataNode page = new DataNode();
                            page.addWatcher("_flst", new DataNode());
                            page.setInt("mnum", 16);
                            page.setInt("cpage", this.pageIndex);
                            page.setInt("apage", this.pageCount);
                            MainMIDlet.loadCachedPage("bkls", page).show();
                            MenuController.sendPageRequest("bkls", 0);
                        } else if ("rhjs".equals(listName)) {
                            this.prepareRhjsList().show();
                            MenuController.sendPageRequest("rhjs", 0);
                        }
                    }
                    // Commands from the risk page and its option menus.
                    if ("risk".equals(pageKind)) {
                        if ("upgr".equals(command)) {
                            // Sends group 3, code 9 with no body.
                            packetWriter.newPacket((byte)3, (byte)9).send();
                            result = false;
                        } else if ("book".equals(command)) {
                            if ("pet".equals(args[0])) {
                                // Only pet is handled. The tpet page starts at page 1 of 1 with
                                // mnum 15, and sendZeroShort requests its first page.
                                this.pageIndex = 1;
                                this.pageCount = 1;
                                DataNode page = new DataNode();
                                page.addWatcher("tlst", new DataNode());
                                page.setInt("cpage", this.pageIndex);
                                page.setInt("apage", this.pageCount);
                                page.setInt("mnum", 15);
                                MainMIDlet.loadCachedPage("tpet", page).show();
                                MenuController.sendZeroShort();
                                result = false;
                            } else {
                                result = false;
                            }
                        } else if ("goleave".equals(command)) {
                            // When the mast value equals the placeholder compared here, MASTER_NO
                            // is shown. Otherwise a dialog names the master and its confirm action
                            // is tmast.
                            if ("\u65e0".equals(SkillScreen.instance.getEquipValue("mast"))) {
                                MainMIDlet.showMessage(GameContext.getMessage("MASTER_NO"));
                            } else {
                                MainMIDlet.showMessageDialog(GameContext.formatString("DISLODGE_MASTER", new String[]{SkillScreen.instance.getEquipValue("mast")}), new String[]{"\u786e\u5b9a", "\u8fd4\u56de"}, new String[]{"tmast", "close"});
                            }
                            result = false;
                        } else if ("goprent".equals(command)) {
                            // A grade below 40 shows MASTER_LEVEL; from 40 up, the prot page
                            // opens.
                            if (SkillScreen.instance.getStat("grade") < 40) {
                                MainMIDlet.showMessage(GameContext.getMessage("MASTER_LEVEL"));
                                result = false;
                            } else {
                                MenuController.openMasterPanel();
                                result = false;
                            }
                        } else if ("tmast".equals(command)) {
                            MenuController.sendCodeSeventeen();
                            result = false;
                        } else if ("gommap".equals(command)) {
                            // Mode 1 sends the world name from args[1], and any other mode sends
                            // only a zero byte. Packet 772 builds the world map from a world name.
                            byte mode = Byte.parseByte((String)args[0]);
                            if (mode == 1) {
                                String world = (String)args[1];
                                packetWriter.newPacket((byte)3, (byte)4).writeByte(mode).writeString(world).send();
                            } else {
                                packetWriter.newPacket((byte)3, (byte)4).writeByte((byte)0).send();
                            }
                            result = false;
                        } else if ("gomfly".equals(command)) {
                            // The mfly page is shown before group 18, code 1 is sent.
                            MainMIDlet.loadCachedPage("mfly", new DataNode()).show();
                            MenuController.sendCodeEighteenOne();
                            result = false;
                        } else if ("pomo".equals(command)) {
                            packetWriter.newPacket((byte)2, (byte)20).send();
                            result = false;
                        } else if ("poma".equals(command)) {
                            // Offers two mail options whose actions are !Csema and !Cmali.
                            DataNode options = new DataNode();
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u53d1\u90ae\u4ef6", "!Csema"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u6536\u90ae\u4ef6", "!Cmali"));
                            MainMIDlet.loadForm("optn", options, true);
                            result = false;
                        } else if ("sema".equals(command)) {
                            MailPage.INSTANCE.handle("gomail", new String[]{"msed", ""});
                            result = false;
                        } else if ("mali".equals(command)) {
                            MailPage.INSTANCE.handle("gomail", new String[]{"mlst"});
                            result = false;
                        } else if ("senm".equals(command)) {
                            // Stops the player, drops the hint picture from the riss anchor, swaps
                            // a pomo option for poma when the port byte is 1, and then opens
                            // optionMenu itself, so entries added by packet 496 appear.
                            SkillScreen.instance.getCharacter().stopMoving();
                            MapCanvas.getCamera().setPlayer(null);
                            if (GameContext.getDisplay().findByName("riss") != null && this.hintPanel != null) {
                                this.hintPanel.setOwner(null);
                                this.hintPanel.detach();
                            }
                            // The replacement poma option is appended at the end of opts, not at
                            // the removed option's place.
                            for (ListNode node = this.optionMenu.getAttribute("opts").getHead(); node != null; node = node.getNext()) {
                                DataNode option = (DataNode)node;
                                if ("pomo".equals(option.getString("id")) && SkillScreen.instance.getState().getByteValue("port") == 1) {
                                    this.optionMenu.removeWatcher("opts", option);
                                    PropertyBundle bundle = PropertyBundle.load("risk");
                                    this.optionMenu.addWatcher("opts", MainMIDlet.makeOption(bundle, "poma"));
                                }
                            }
                            MainMIDlet.loadForm("optn", this.optionMenu, true);
                            result = false;
                        } else if ("fstp".equals(command)) {
                            // Usable props from the pack, merging stacks of the same item
                            PackModule pack = SkillScreen.instance.getState().getMainSlot();
                            // mnum is the pack's slot count, not the number of rows listed.
                            DataNode page = new DataNode();
                            page.setInt("mnum", pack.getItems().getSize());
                            for (int i = 0; i < pack.getItems().getSize(); i++) {
                                ItemSlot slot = (ItemSlot)pack.getItems().nodeAt(i);
                                // Only non-empty "prop" items whose "cnuse" (usable) byte is not zero are listed.
                                if (slot != null && !slot.isDone() && ((GameItem)slot.getItem()).isType("prop")
                                        && !((GameItem)slot.getItem()).isAttrZero("cnuse")) {
                                    short amount = slot.getShortValue("num");
                                    GameItem item = (GameItem)slot.getItem();
                                    LinkedNodeList items = page.getAttribute("items");
                                    boolean isNew = true;
                                    if (items != null && items.getSize() > 0) {
                                        // Slots with the same item id are merged: slots of 5 and 3
                                        // give one row with num 8 and pnme set to the name, two
                                        // spaces and X8. A first slot of 1 keeps its plain item
                                        // text; larger amounts get two spaces and X plus the
                                        // amount.
                                        for (ListNode node = items.getHead(); node != null; node = node.getNext()) {
                                            GameItem existing = (GameItem)node;
                                            if (existing.getId() == item.getId()) {
                                                int current = Integer.parseInt(existing.getValue("num").toString());
                                                existing.setInt("num", current + amount);
                                                String name = existing.getName();
                                                existing.setValue("pnme", (Object)(name + "  X" + (current + amount)));
                                                isNew = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (isNew) {
                                        String label = slot.getItemText();
                                        if (amount > 1) {
                                            label = label + "  X" + amount;
                                        }
                                        item.setInt("num", amount);
                                        item.setValue("pnme", (Object)label);
                                        page.addWatcher("items", item);
                                    }
                                }
                            }
                            MainMIDlet.loadForm("fstp", page, true);
                            result = false;
                        } else if ("chat".equals(command)) {
                            // Opens the chat log and scrolls to the tab index of the prvte
                            // channel.
                            ChatController.showChatLog();
                            ChatController.scrollToTab(String.valueOf(ChatView.channelIndex("prvte")));
                            result = false;
                        } else if ("effe".equals(command)) {
                            // Packet 500 fills effect lists only while feff is current, so the
                            // page is shown before group 2, code 15 is sent.
                            MainMIDlet.loadCachedPage("feff", new DataNode()).show();
                            packetWriter.newPacket((byte)2, (byte)15).send();
                            result = false;
                        } else if ("snrn".equals(command)) {
                            // Cycles the overlay level and saves it under uopname, as the oprn
                            // setting does.
                            MapCanvas.instance.cycleOverlayLevel();
                            MainMIDlet.userProperties.putProperty("uopname", Integer.toString(MapCanvas.overlayLevel));
                            MainMIDlet.saveUserProperties();
                            result = false;
                        } else if ("shrm".equals(command)) {
                            // Flips the minimap and player flags together and saves both.
                            MapCanvas.showMinimap = !MapCanvas.showMinimap;
                            MapCanvas.showPlayers = !MapCanvas.showPlayers;
                            MainMIDlet.userProperties.putProperty("uophpmp", TileMap.boolToString(MapCanvas.showMinimap));
                            MainMIDlet.userProperties.putProperty("uopmap", TileMap.boolToString(MapCanvas.showPlayers));
                            MainMIDlet.saveUserProperties();
                            result = false;
                        } else {
                            result = true;
                        }
                    } else if ("msenc".equals(pageKind)) {
                        // mmsg, mtsk and mfly send the selected map id with group 3 code 5, group
                        // 8 code 5 and group 3 code 6. With no world map loaded, they send
                        // nothing.
                        if ("mmsg".equals(command)) {
                            if (MapCanvas.mapInstance == null) {
                                result = false;
                            } else {
                                packetWriter.newPacket((byte)3, (byte)5).writeInt(MapCanvas.mapInstance.getSelectedMapId()).send();
                                result = false;
                            }
                        } else if ("mtsk".equals(command)) {
                            if (MapCanvas.mapInstance == null) {
                                result = false;
                            } else {
                                packetWriter.newPacket((byte)8, (byte)5).writeInt(MapCanvas.mapInstance.getSelectedMapId()).send();
                                result = false;
                            }
                        } else if ("mfly".equals(command)) {
                            // The home page is shown before the check, so mfly leaves the world
                            // map view even when nothing is sent.
                            MainMIDlet.showHomePage();
                            if (MapCanvas.mapInstance == null) {
                                result = false;
                            } else {
                                packetWriter.newPacket((byte)3, (byte)6).writeInt(MapCanvas.mapInstance.getSelectedMapId()).send();
                                result = false;
                            }
                        } else if ("mback".equals(command)) {
                            // Unloads the world map and clears it, so the next 772 packet builds a
                            // new one, then returns to the risk page.
                            MapCanvas.mapInstance.unloadWorldMap();
                            MapCanvas.mapInstance = null;
                            handle("!risk", new String[0]);
                            result = false;
                        } else {
                            result = true;
                        }
                    } else if ("mfly".equals(pageKind)) {
                        if ("flym".equals(command)) {
                            // Rows with a negative id are empty slots and offer save and open;
                            // saved rows offer fly, delete and open. The rules entry is added in
                            // both cases. With no focused row, NO_FLY_RECORD is shown.
                            Component focused = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget();
                            if (focused == null) {
                                MainMIDlet.showMessage(GameContext.getMessage("NO_FLY_RECORD"));
                                result = false;
                            } else {
                                DataNode record = focused.getContext();
                                DataNode options = new DataNode();
                                if (record.getInt("id") < 0) {
                                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8bb0\u5f55\u5750\u6807", "fsav"));
                                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u5f00\u542f\u4f4d\u7f6e", "fopn"));
                                } else {
                                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u98de\u884c", "pfly"));
                                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u5220\u9664\u8bb0\u5f55", "fdel"));
                                    options.addWatcher("opts", MainMIDlet.makeNamedOption("\u5f00\u542f\u4f4d\u7f6e", "fopn"));
                                }
                                options.addWatcher("opts", MainMIDlet.makeNamedOption("\u98de\u884c\u89c4\u5219 ", "plyr"));
                                MainMIDlet.loadForm("optn", options, true);
                                result = false;
                            }
                        } else if ("plyr".equals(command)) {
                            MainMIDlet.showMessage(GameContext.getMessage("FLY_RULE"));
                            result = false;
                        } else if ("fsav".equals(command)) {
                            // idx is stored as an int and parsed back from its text into the byte
                            // index.
                            MenuController.sendBytePair(Byte.parseByte(GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext().getValue("idx").toString()), (byte)0);
                            result = false;
                        } else if ("fdel".equals(command)) {
                            MenuController.sendBytePair(Byte.parseByte(GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext().getValue("idx").toString()), (byte)1);
                            result = false;
                        } else if ("fopn".equals(command)) {
                            MenuController.sendCodeEighteenTwo();
                            result = false;
                        } else if ("pfly".equals(command)) {
                            // Sends the record id with its coordinates, then returns to the risk
                            // page.
                            DataNode record = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                            MenuController.sendIntShorts(Integer.parseInt(record.getValue("id").toString()),
                                    Short.parseShort(record.getValue("mapx").toString()),
                                    Short.parseShort(record.getValue("mapy").toString()));
                            MenuController.instance.handle("!risk", new String[0]);
                            result = false;
                        } else {
                            result = true;
                        }
                    } else if ("feff".equals(pageKind)) {
                        if ("menu".equals(command)) {
                            // Offers msg and dele only when the focused row has data.
                            if (GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext() == null) {
                                result = false;
                            } else {
                                PropertyBundle bundle = PropertyBundle.load("risk");
                                DataNode options = new DataNode();
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "msg"));
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "dele"));
                                MainMIDlet.loadForm("optn", options, true);
                                result = false;
                            }
                        } else if ("msg".equals(command)) {
                            DataNode effect = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                            if (effect == null) {
                                result = false;
                            } else {
                                MainMIDlet.showMessage(MenuController.buildEffectText(effect));
                                result = false;
                            }
                        } else if ("dele".equals(command)) {
                            DataNode effect = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                            if (effect == null) {
                                result = false;
                            } else {
                                // Sends group 2, code 16 with the effect id and its type text.
                                packetWriter.newPacket((byte)2, (byte)16).writeInt(Integer.parseInt(effect.getValue("id").toString())).writeString(effect.getValue("type").toString()).send();
                                result = false;
                            }
                        } else if ("turn".equals(command)) {
                            // An args[0] ending in 1 selects tb2; anything else selects tb1.
                            String tab = args[0].toString().endsWith("1") ? "tb2" : "tb1";
                            ((ItemList)GameContext.getCurrentScreen().getFocusOwner().getFocus()).setSelectedItem((ListItem)GameContext.getCurrentScreen().findByName(tab));
                            result = false;
                        } else {
                            result = true;
                        }
                    } else if ("tpet".equals(pageKind)) {
                        if ("menu".equals(command)) {
                            // The pet row sits one focus level deeper than on the other pages.
                            // Type 1 pets get rmsg first, and the paging options follow the usual
                            // rules.
                            DataNode pet = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getFocusOwner().getFocus().getContext();
                            DataNode options = new DataNode();
                            PropertyBundle bundle = PropertyBundle.load("fdls");
                            if (Byte.parseByte(pet.getValue("type").toString()) == 1) {
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "rmsg"));
                            }
                            if (this.pageIndex > 1) {
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "ppage"));
                            }
                            if (this.pageIndex < this.pageCount) {
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "npage"));
                            }
                            if (this.pageCount > 3) {
                                options.addWatcher("opts", MainMIDlet.makeOption(bundle, "jump"));
                            }
                            MainMIDlet.loadForm("optn", options, true);
                            result = false;
                        } else if ("rmsg".equals(command)) {
                            DataNode pet = GameContext.getCurrentScreen().getFocusOwner().getFocusTarget().getContext();
                            if (pet == null) {
                                result = false;
                            } else {
                                MenuController.sendCodeNineteenTwo(Integer.parseInt(pet.getValue("id").toString()));
                                result = false;
                            }
                        } else {
                            result = true;
                        }
                    } else if ("prot".equals(pageKind)) {
                        // Fixed options for the focused row; disl asks for confirmation before
                        // anything is sent.
                        if ("menu".equals(command)) {
                            DataNode options = new DataNode();
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u8be6\u7ec6\u4fe1\u606f", "msg"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u79c1\u804a", "talk"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u53d1\u90ae\u4ef6", "mail"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u52a0\u4e3a\u597d\u53cb", "friend"));
                            options.addWatcher("opts", MainMIDlet.makeNamedOption("\u9010\u51fa\u5e08\u95e8", "disl"));
                            MainMIDlet.loadForm("optn", options, true);
                            result = false;
                        } else if ("msg".equals(command)) {
                            MenuController.sendCodeFive(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getInt("id"));
                            result = false;
                        } else if ("disl".equals(command)) {
                            // The confirmation names the focused row, and its confirm action tdisl
                            // sends that row's id with group 16, code 18.
                            MainMIDlet.showMessageDialog(GameContext.formatString("DISLODGE_PRENTICE",
                                    new String[]{GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getValue("name").toString()}),
                                    new String[]{"\u786e\u5b9a", "\u8fd4\u56de"},
                                    new String[]{"tdisl", "close"});
                            result = false;
                        } else if ("tdisl".equals(command)) {
                            MenuController.sendCodeEighteen(GameContext.getCurrentScreen().getFocusOwner().getFocus().getContext().getInt("id"));
                            result = false;
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resets to page 1 and returns the rhjs page with one empty _flst row and mnum 16, without
     * showing it or sending a request. gofred(rhjs) shows it and requests offset 0.
     */
    public final RootScreen prepareRhjsList() {
        pageIndex = 1;
        DataNode page = new DataNode();
        page.addWatcher("_flst", new DataNode());
        page.setInt("mnum", 16);
        page.setInt("cpage", pageIndex);
        page.setInt("apage", pageCount);
        return MainMIDlet.loadCachedPage("rhjs", page);
    }
}
