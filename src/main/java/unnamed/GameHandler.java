/*
 * Acts as the client's controller for account, login, start-up loading and points screens, turning
 * server packets into screens and UI actions into outgoing packets. Normal server replies arrive
 * through handle(Packet), and typed events such as errors and system popups arrive through
 * accepts(Packet). Named UI actions go through handle(Object, Object[]), which often branches on
 * the name of the current screen. Timed work runs as numbered tasks in run(int), onRemoved follows
 * up on finished task ids, and the Runnable run() loads resource packs on its own thread while
 * task 513 animates the progress bar. All of this shares one static instance holding credentials,
 * uid, line and area ids, a pending resource-update step that "agin" replays, and byte payloads
 * kept for "sendpt" buttons.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class GameHandler implements FrameHandler, WorkerTask, PacketHandler, Runnable {

    /**
     * Singleton created at the end of the static initializer, after every other static field has
     * its value; instance code also reaches shared state through it, for example instance.uid when
     * opening the game channel.
     */
    public static GameHandler instance;
    /**
     * Channel for game-level packets, taken once from MainMIDlet.gameTab when this class is
     * initialized; every send below that uses packetSender goes to that object.
     */
    private static PacketChannel packetSender = MainMIDlet.gameTab;
    /**
     * custId and sessionId are appended, in that order, to login, register, bind and points
     * packets; custId is also padded into the user-id string sent by task 1026.
     */
    private static String custId = "";
    private static String sessionId = "";
    /**
     * Left-hand key of the "key=value" string sent by task 1026; the padded custId becomes the
     * value.
     */
    private static String userIdKey = "CMCCGAME_userId";
    public static String message = "";
    // pems.bprp entries pems0..N, read at start-up
    public static Object[] permissions;
    /**
     * Target of the HTTP request made by task 1025, assembled once in the static initializer from
     * the custId value at that moment.
     */
    private static String connectUrl;
    /**
     * Working copy of the network choice while the settings screen is open: loaded from
     * userProperties "netset" when "goroot(setg)" runs, toggled between "httpd" and "httpa" by
     * "chag", and written back by "chag" or "sset".
     */
    private String netSetting;
    /**
     * Working copy of the flux choice, loaded from "fluxset" and toggled between "high" and "low"
     * the same way as netSetting.
     */
    private String fluxSetting;
    /**
     * Address taken from a 249 packet; every run of task 769 requests it.
     */
    private String pushUrl;
    /**
     * pendingStep, pendingFlag and pendingArgs remember a login step held back by a resource
     * update so that the "agin" action can replay it; startUpdate sets them only for a nonzero
     * flag, and "agin" clears all three afterwards.
     */
    private int pendingStep;
    private byte pendingFlag;
    private Vector pendingArgs;
    /**
     * Credentials of the current account: loaded from userProperties by run(), replaced by the
     * login form, by registration and by server replies, and persisted under "uname" and "upass".
     */
    public String userName;
    public String password;
    /**
     * Host strings come from the quick-login replies (263, 264) and the line selection; lineId and
     * areaId, the chosen line and area, also go into the session key built for group code 536.
     */
    public String serverHost;
    public String fallbackHost;
    public int lineId;
    public int areaId;
    /**
     * Loading percentage driven by two sides: the loader thread raises it to fixed milestones,
     * task 513 adds one per tick up to 98, and only a value of 100 ends the loading screen. It
     * starts at 10.
     */
    public int progress;
    /**
     * True while no saved username and password pair exists; run() clears it, and the main menu
     * uses it to choose between the free or register entries and the quick entry.
     */
    private boolean freeEnabled;
    /**
     * Account id from the server; the constructor's 10001 stays until a login, quick-login or
     * credential reply overwrites it, and it becomes the session id on both channels.
     */
    public int uid;
    /**
     * When above zero, the register action sends a binding request that carries both the current
     * and the new credentials instead of a fresh registration; the 270 reply sets it back to 0.
     */
    public byte loginState;
    /**
     * Character creation sends its request only while this is above zero; the 530 reply sets it
     * back to 0.
     */
    public byte tradeState;
    public byte vipFlag;
    /**
     * Area list from the last 261 reply, kept so "gooute(arlt)" can reopen the list without asking
     * the server again.
     */
    private DataNode areaList;
    public DataNode lineList;
    /**
     * Charge amount entered by the user; the confirmation and success texts show chargeAmount *
     * 100 game points, e.g. 5 shows 500, and it returns to 1 after a charge succeeds or fails.
     */
    public int chargeAmount;
    /**
     * Last values read from the points query forms; sendPayRecord and sendConsumeRecord clear them
     * after sending.
     */
    public String selectedSj;
    public String inputValue;
    public String selectedLx;
    public String selectedSjAlt;
    /**
     * queryForm is the open record-query dialog and chargeForm the open charge dialog; the
     * "dszqcx" and "idsczn" callbacks write "ccnum" into them only while they are non-null, and
     * both are nulled once their action has been sent.
     */
    private Dialog queryForm;
    private Dialog chargeForm;
    /**
     * Label lists for the query form. dateOptions pair with ids 0 to 2, and each record-type list
     * pairs with the id array built in "dscx" (one id for charges, three for consumption), so
     * their lengths have to match.
     */
    private String[] dateOptions;
    private String[] chargeRecordOptions;
    private String[] consumeOptions;
    /**
     * Byte payloads of popup packets, keyed by the exact "sendpt(...)" action text of each button;
     * "sendpt" removes an entry when it sends it, and returnToMainMenu clears the whole table.
     */
    Hashtable pendingData;
    /**
     * Popup packets queued by storePacket while the battle view is on screen.
     */
    public Vector pendingPackets;

    /**
     * Sets the defaults the other methods rely on: line and area 1, progress at 10, free play
     * enabled, a charge amount of 1 and empty query selections.
     */
    public GameHandler() {
        lineId = 1;
        areaId = 1;
        progress = 10;
        freeEnabled = true;
        uid = 10001;
        loginState = 0;
        tradeState = 0;
        vipFlag = 0;
        areaList = null;
        lineList = null;
        chargeAmount = 1;
        selectedSj = "";
        inputValue = "";
        selectedLx = "";
        selectedSjAlt = "";
        queryForm = null;
        chargeForm = null;
        dateOptions = new String[]{
            "\u5f53\u5929", "\u6307\u5b9a\u6708", "\u6700\u8fd110\u5929"
        };
        chargeRecordOptions = new String[]{
            "\u67e5\u8be2\u6240\u6709\u5145\u503c\u8bb0\u5f55"
        };
        consumeOptions = new String[]{
            "\u67e5\u8be2\u6240\u6709\u5ba2\u6237\u7aef\u7f51\u6e38\u9053\u5177\u6d88\u8d39", "\u67e5\u8be2\u6240\u6709WAP\u7f51\u6e38\u9053\u5177\u6d88\u8d39", "\u67e5\u8be2\u6307\u5b9a\u7f51\u6e38\u9053\u5177\u6d88\u8d39"
        };
        pendingData = new Hashtable();
        pendingPackets = new Vector();
    }

    /**
     * Pads a name with trailing spaces to ten characters: "abc" comes back as "abc" followed by
     * seven spaces, and a name of ten or more characters comes back unchanged. Null or empty input
     * gives null, which makes task 1026 skip its send.
     */
    private static String padName(String s) {
        String pad;
        int i;
        if(s == null || "".equals(s))
        {
            pad = null;
        } else
        {
            if(s.length() < 10)
            {
                pad = s;
                for(i = s.length(); i < 10; i++)
                    pad = (new StringBuffer()).append(pad).append(" ").toString();

            } else
            {
                pad = s;
            }
        }
        return pad;
    }

    /**
     * Asks the resource channel for a version check. Flag 2 returns at once; flag 1 shows a
     * waiting tip and asks for an acknowledgement; flag 0 sends without either. The 25857 reply
     * installs the new resources, and for flag 1 its dialog fires "agin", which replays the step
     * stored here. Example: a 263 reply with update flag 1 stores step 7 with [byte0, l1], so
     * entering the game waits until the update is done.
     */
    private void startUpdate(int i, byte byte0, Vector vector) {
        if(byte0 == 2)
        {
            return;
        }
        if(byte0 == 1)
        {
            GameContext.showTip("\u6b63\u5728\u66f4\u65b0\u8d44\u6e90\u8bf7\u7a0d\u7b49");
        }
        MainMIDlet.resourceTab.newPacket((byte)101, (byte)1).writeString(buildClientInfo()).setNeedsAck(byte0 == 1).send();
        // Only nonzero flags overwrite the pending step, so a flag-0 check leaves an earlier
        // stored step in place.
        if(byte0 != 0)
        {
            pendingStep = i;
            pendingFlag = byte0;
            pendingArgs = vector;
        }
    }

    /**
     * Writes one appearance value into the preview state and refreshes only what that part
     * affects: hair and complexion redraw their equipment slot, while sex redraws the whole
     * character animation and the "amt" field. Part names other than these three are ignored.
     */
    private static void applyAppearance(SkillScreen game, String part, String value) {
        if(part.equals("hair"))
        {
            game.getState().setValue("hair", value);
            game.refreshEquipSlot("hair");
        } else
        if(part.equals("sex"))
        {
            game.getState().setValue("sex", value);
            game.refreshCharacterAnim();
            game.refreshField("amt");
        } else
        if(part.equals("cplx"))
        {
            game.getState().setValue("cplx", value);
            game.refreshEquipSlot("cplx");
        }
    }

    /**
     * Login request on the login channel (group 1, code 4) with status 2, carrying name, password,
     * client info, custId and sessionId in that order; the reader on the other side depends on
     * this field order.
     */
    public static void sendStat(String username, String password) {
        Packet event = MainMIDlet.loginTab.newPacket((byte)1, (byte)4);
        event.status = 2;
        event.writeString(username).writeString(password).writeString(buildClientInfo()).writeString(custId).writeString(sessionId).send();
    }

    /**
     * Same payload as sendStat but under code 7, and it switches to the login tab first; the
     * "free" and "quik" actions use it when saved credentials exist.
     */
    public static void sendStatAlt(String username, String password) {
        MainMIDlet.onTabSelected(MainMIDlet.loginTab);
        Packet event = MainMIDlet.loginTab.newPacket((byte)1, (byte)7);
        event.status = 2;
        event.writeString(username).writeString(password).writeString(buildClientInfo()).writeString(custId).writeString(sessionId).send();
    }

    /**
     * Resets the avatar to the defaults "fmale", hair "01" and complexion "01", reloads every
     * resource named under "pstl" into a fresh map, and opens the "frcp" creation form. Hair and
     * skin images ending in "_2" mark the chosen option, so index 0 starts highlighted; for sex
     * the chosen one gets "sex_1" and the other "sex_2".
     */
    public static void resetAvatar() {
        RoleManager.instance.sex = "fmale";
        RoleManager.instance.hairStyle = "01";
        RoleManager.instance.complexion = "01";
        RoleManager.instance.resourceMap = new Hashtable();
        String resourceKeys[] = MainMIDlet.gameProperties.getStringArray("pstl");
        for(int i = 0; i < resourceKeys.length; i++)
            RoleManager.instance.loadResource(resourceKeys[i]);

        PlayerData inventory = new PlayerData();
        inventory.setValue("sex", RoleManager.instance.sex);
        inventory.setValue("hair", RoleManager.instance.hairStyle);
        inventory.setValue("face", "01");
        inventory.setValue("cplx", RoleManager.instance.complexion);
        // The page is a SkillScreen, which lets the "cjjs" action cast the form context back to
        // SkillScreen and pass it to applyAppearance.
        DataNode page = new SkillScreen(inventory);
        page.setValue("image", MainMIDlet.getResource(true, "yinying.cpng").getImageObject());
        page.setValue("male", RoleManager.instance.getSkinImageName("sex_2", 0));
        page.setValue("fmale", RoleManager.instance.getSkinImageName("sex_1", 1));
        page.setValue(RoleManager.skinKeys[0], RoleManager.instance.getSkinImageName("skin_2", 0));
        page.setValue(RoleManager.skinKeys[1], RoleManager.instance.getSkinImageName("skin_1", 1));
        page.setValue(RoleManager.skinKeys[2], RoleManager.instance.getSkinImageName("skin_1", 2));
        page.setValue(RoleManager.hairKeys[0], RoleManager.instance.getSkinImageName("hair_2", 0));
        page.setValue(RoleManager.hairKeys[1], RoleManager.instance.getSkinImageName("hair_1", 1));
        page.setValue(RoleManager.hairKeys[2], RoleManager.instance.getSkinImageName("hair_1", 2));
        page.setValue(RoleManager.hairKeys[3], RoleManager.instance.getSkinImageName("hair_1", 3));
        page.setValue(RoleManager.hairKeys[4], RoleManager.instance.getSkinImageName("hair_1", 4));
        page.setValue(RoleManager.hairKeys[5], RoleManager.instance.getSkinImageName("hair_1", 5));
        MainMIDlet.loadForm("frcp", page, true);
    }

    /**
     * Account-status query with only the client info string; "free" falls back to it when no
     * complete saved credentials exist.
     */
    public static void sendQueryStatus() {
        MainMIDlet.onTabSelected(MainMIDlet.loginTab);
        MainMIDlet.loginTab.newPacket((byte)1, (byte)8).writeString(buildClientInfo()).send();
    }

    /**
     * Bind check on the login channel with custId and sessionId, sent with an acknowledgement
     * request.
     */
    public static void sendBindCheck() {
        MainMIDlet.onTabSelected(MainMIDlet.loginTab);
        MainMIDlet.loginTab.newPacket((byte)1, (byte)15).writeString(custId).writeString(sessionId).setNeedsAck(true).send();
    }

    public static void refreshUserName() {
        padName(custId);
    }

    /**
     * Builds the client description sent with login, status, register and update requests as
     * pipe-separated key=value pairs:
     * "ua=…|dua=…|cnl=…|ver=…|phone=…|cnet=scket|frame=…|flux=…|rver=…|test=…". frame is the
     * scheduler tick length and flux the saved "fluxset" value.
     */
    private static String buildClientInfo() {
        return (new StringBuffer()).append("ua=").append(MainMIDlet.clientId).append("|").append("dua=").append(MainMIDlet.userAgent).append("|").append("cnl=").append(MainMIDlet.channel).append("|").append("ver=").append(MainMIDlet.clientVersion).append("|").append("phone=").append(MainMIDlet.getPhoneNumber()).append("|").append("cnet=").append("scket").append("|").append("frame=").append(TaskScheduler.getTickMillis()).append("|").append("flux=").append(MainMIDlet.userProperties.getString("fluxset")).append("|").append("rver=").append(MainMIDlet.resourceVersion).append("|").append("test=").append(MainMIDlet.isText).toString();
    }

    @Override
    public final void activate() {
        MainMIDlet.loadCachedPage("splg", (DataNode)null).show();
        TaskScheduler.primary.scheduleAfter(this, '\u0101', 2000L);
    }

    @Override
    public final void onRemoved(int i) {
        switch(i)
        {
        case 257:
            RootScreen screen = MainMIDlet.loadCachedPage("rsld", new DataNode());
            screen.show();
            ((ShapeNode)screen.findByName("wmenu")).setShape(SplashScreen.getInstance());
            SplashScreen.getInstance().show();
            TaskScheduler.primary.scheduleLimited(SplashScreen.getInstance(), 2, 0L, 1000L, 1);
            break;

        case 258:
            MainMIDlet.loadCachedPage("splg", (DataNode)null).show();
            TaskScheduler.primary.scheduleAfter(this, '\u0101', 2000L);
            break;

        case 272:
            MainMIDlet.loadCachedPage("cmcc2", (DataNode)null).show();
            TaskScheduler.primary.scheduleAfter(this, '\u0111', 3000L);
            break;

        case 273:
            MainMIDlet.loadCachedPage("splg", (DataNode)null).show();
            TaskScheduler.primary.scheduleAfter(this, '\u0101', 2000L);
            break;

        case 513:
            SplashScreen.getInstance().release();
            instance.handle("goroot", new String[]{
                "main"
            });
            break;

        default:
            break;
        }
    }

    /**
     * Charge-history request (group 20, code 6) with name, custId, client version, period code and
     * optional input, sent with an acknowledgement request; the reply is listed by the 5125/5126
     * case. The form values are cleared afterwards so the next query starts empty.
     */
    public final void sendPayRecord(int i, String s) {
        MainMIDlet.onTabSelected(MainMIDlet.gameTab);
        packetSender.newPacket((byte)20, (byte)6).writeString(userName != null ? userName : "").writeString(custId).writeString(MainMIDlet.clientVersion).writeInt(i).writeString(s).setNeedsAck(true).send();
        inputValue = "";
        selectedSj = "";
    }

    /**
     * Consumption-history request (group 20, code 5); it has the same layout as sendPayRecord plus
     * a record-type id j, taken from the "lx" selection (3, 5 or 13).
     */
    public final void sendConsumeRecord(int i, String s, int j) {
        MainMIDlet.onTabSelected(MainMIDlet.gameTab);
        packetSender.newPacket((byte)20, (byte)5).writeString(userName != null ? userName : "").writeString(custId).writeString(MainMIDlet.clientVersion).writeInt(i).writeString(s).writeInt(j).setNeedsAck(true).send();
        selectedSjAlt = "";
        inputValue = "";
        selectedLx = "";
    }

    @Override
    public final boolean handle(Packet packet) {
        boolean flag = true;
        switch(packet.getGroupCode())
        {
        // Push schedule: task 769, which requests pushUrl, is scheduled count times at interval
        // milliseconds. If an emulator is detected and the address contains "i139", nothing is
        // scheduled, though pushUrl has already been replaced.
        case 249:
        {
            int count = packet.readInt();
            int interval = packet.readInt();
            pushUrl = packet.readString();
            GameContext.getCanvas();
            if(DeviceInputHandler.detectEmulator() != null && pushUrl.indexOf("i139") != -1)
                break;
            TaskScheduler.primary.scheduleLimited(this, 769, interval, interval, count);
            break;
        }
        case 250:
        {
            // Configuration string such as "resurl=a|pxyup=y". "pxyurl" sets initUrl, "resurl"
            // sets resourceUrl, and "pxyup" with value "y" fetches the proxy list. Other keys,
            // "logurl" among them, are ignored.
            String a1[] = StringSplitter.split(packet.readString(), '|');
            for(int k2 = 0; k2 < a1.length; k2++)
            {
                String a2[] = StringSplitter.splitPair(a1[k2], "=");
                if("pxyurl".equals(a2[0]))
                    MainMIDlet.initUrl = a2[1];
                else
                    if("resurl".equals(a2[0]))
                        MainMIDlet.resourceUrl = a2[1];
                    else
                        if(!"logurl".equals(a2[0]) && "pxyup".equals(a2[0]) && "y".equals(a2[1]))
                            ((MainMIDlet)GameScreen.getCurrent()).fetchProxyList();
            }
            break;
        }
        case 251:
        {
            // System popup. It is dropped while a tutorial step is active and queued by
            // storePacket while the battle view is shown. Otherwise the open risk-panel item is
            // closed and the home page reset before the form appears.
            if(TutorialGuide.instance.hasStep())
                break;
            if(storePacket(packet))
                break;
            SkillScreen.refreshActive();
            String s = GameContext.getCurrentScreen().getName();
            if("risk".equals(s) && MenuController.getRiskPanel().getSelectedItem() != null)
                MenuController.getRiskPanel().getSelectedItem().detach();
            MainMIDlet.showHomePage();
            DataNode page = new DataNode();
            page.setValue("title", packet.readString());
            page.setValue("mess", packet.readString());
            // A button count of 0 or less shows the plain "info" form; a positive count reads that
            // many name/action pairs and shows "firm" with them as buttons.
            short j = packet.readShort();
            if(j <= 0)
            {
                MainMIDlet.loadForm("info", page, true);
            } else
            {
                Vector vector = new Vector();
                for(int k = 0; k < j; k++)
                {
                    DataNode row = new DataNode();
                    row.setValue("name", packet.readString());
                    String s1 = packet.readString();
                    row.setValue("action", s1);
                    // Actions starting with "sendpt" are collected so the trailing payload can be
                    // attached to them when they fire.
                    if(s1.startsWith("sendpt"))
                        vector.addElement(s1);
                    page.addWatcher("buttoms", row);
                }

                try
                {
                    // the rest of the packet is kept as payload for the "sendpt" buttons
                    if(packet.buffer.input.available() > 0)
                    {
                        // The whole rest of the stream is read into one array, and every sendpt
                        // action maps to that same array. With two sendpt buttons, pressing one
                        // removes only its own key, so the other still finds the payload.
                        byte abyte0[] = new byte[packet.buffer.input.available()];
                        packet.buffer.input.read(abyte0);
                        int size = vector.size();
                        for(int y = 0; y < size; y++) {
                            pendingData.put(vector.elementAt(y).toString(), abyte0);
                        }
                        page.setValue("data", abyte0);
                    }
                }
                catch(IOException ioexception)
                {
                    Console.logError("\u7cfb\u7edfpush", ioexception);
                }
                MainMIDlet.loadForm("firm", page, true);
            }
            break;
        }
        case 252:
            GameScreen.getCurrent().exit();
            break;
        // Login success. Code 260 carries an extra VIP byte before the update flag, so its read
        // order differs from 259. The uid becomes the login-channel session id, and the
        // credentials typed into the form are saved along with it.
        case 259:
        case 260:
            uid = packet.readInt();
            if(packet.getGroupCode() == 260)
                vipFlag = packet.readByte();
            MainMIDlet.loginTab.setSessionId(uid);
            MainMIDlet.loginTab.setRequestId(packet.requestId);
            MainMIDlet.userProperties.putProperty("uid", String.valueOf(uid));
            MainMIDlet.userProperties.putProperty("uname", userName);
            MainMIDlet.userProperties.putProperty("upass", password);
            MainMIDlet.saveUserProperties();
            // The final byte is the update flag; step 4 makes "agin" resend the login after an
            // update.
            startUpdate(4, packet.readByte(), null);
            break;
        case 261:
            MainMIDlet.showHomePage();
            // Area list: each entry is parsed straight from the packet stream with the "area"
            // definition. A parse error ends the loop through the catch, but the form still opens
            // with the entries read before it.
            areaList = new DataNode();
            try
            {
                short count = packet.readShort();
                for(int l = 0; l < count; l++)
                    areaList.addWatcher("_areaL", new GameModule(packet.buffer.input, GameModule.loadDef("area")));

            }
            catch(Exception exception)
            {
                Console.logError("\u533a\u5217\u8868\u51fa\u9519:", exception);
            }
            MainMIDlet.loadForm("arlt", areaList, true);
            break;
        case 262:
        {
            MainMIDlet.showHomePage();
            lineList = new DataNode();
            short i3 = packet.readShort();
            int k3 = 0;
            GameModule dataobject = null;
            for(; k3 < i3; k3++)
                try
                {
                    dataobject = new GameModule(packet.buffer.input, GameModule.loadDef("line"));
                    lineList.addWatcher("_lineL", dataobject);
                }
                catch(Exception exception1)
                {
                    Console.logError("\u7ebf\u5217\u8868\u51fa\u9519:", exception1);
                    break;
                }

            if(GameContext.getCurrentScreen().getName().equals("risk"))
            {
                MainMIDlet.loadForm("opln", lineList, true);
            } else
            if(i3 == 1)
            {
                RoleManager.instance.onlineSince = System.currentTimeMillis();
                instance.areaId = dataobject.getId();
                instance.fallbackHost = dataobject.getName();
                MainMIDlet.onTabSelected(packetSender);
                packetSender.setSessionId(instance.uid);
                packetSender.newPacket((byte)2, (byte)1).writeString(MainMIDlet.loginTab.getToken()).send();
            } else
            {
                MainMIDlet.loadForm("lnlt", lineList, true);
            }
            break;
        }
        case 263:
        {
            byte byte0 = packet.readByte();
            uid = packet.readInt();
            MainMIDlet.loginTab.setSessionId(uid);
            MainMIDlet.loginTab.setRequestId(packet.requestId);
            MainMIDlet.userProperties.putProperty("uid", String.valueOf(uid));
            MainMIDlet.saveUserProperties();
            int l1;
            if(byte0 == 1)
            {
                RoleManager.instance.onlineSince = System.currentTimeMillis();
                lineId = packet.readInt();
                serverHost = packet.readString();
                areaId = packet.readInt();
                fallbackHost = packet.readString();
                l1 = packet.readInt();
            } else
            {
                l1 = 0;
            }
            vipFlag = packet.readByte();
            byte byte1 = packet.readByte();
            if(byte1 == 1)
            {
                Vector vector1 = new Vector();
                vector1.addElement(new Integer(byte0));
                vector1.addElement(new Integer(l1));
                startUpdate(7, byte1, vector1);
                break;
            }
            startUpdate(7, byte1, null);
            if(byte0 == 1)
            {
                MainMIDlet.onTabSelected(packetSender);
                packetSender.setSessionId(instance.uid);
                packetSender.newPacket((byte)2, (byte)4).writeInt(l1).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                // The long-first-login tip appears only when neither net mode 4 nor net mode 5
                // applies.
                if(!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                    GameContext.showTip("\u9996\u6b21\u767b\u9646\u65f6\u95f4\u8f83\u957f,\u8bf7\u60a8\u8010\u5fc3\u7b49\u5f85");
            }
            break;
        }
        case 264:
        {
            uid = packet.readInt();
            userName = packet.readString();
            password = packet.readString();
            MainMIDlet.loginTab.setSessionId(uid);
            MainMIDlet.loginTab.setRequestId(packet.requestId);
            MainMIDlet.userProperties.putProperty("uname", userName);
            MainMIDlet.userProperties.putProperty("upass", password);
            MainMIDlet.userProperties.putProperty("uid", String.valueOf(uid));
            MainMIDlet.saveUserProperties();
            byte i1 = packet.readByte();
            lineId = packet.readInt();
            serverHost = packet.readString();
            areaId = packet.readInt();
            fallbackHost = packet.readString();
            int l2 = packet.readInt();
            byte byte2 = packet.readByte();
            if(byte2 == 1)
            {
                Vector vector2 = new Vector();
                vector2.addElement(new Integer(i1));
                vector2.addElement(new Integer(l2));
                startUpdate(8, byte2, vector2);
                break;
            }
            startUpdate(8, byte2, null);
            if(i1 > 0)
            {
                MainMIDlet.onTabSelected(packetSender);
                packetSender.setSessionId(instance.uid);
                packetSender.newPacket((byte)2, (byte)4).writeInt(l2).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                if(!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                    GameContext.showTip("\u9996\u6b21\u767b\u9646\u65f6\u95f4\u8f83\u957f,\u8bf7\u60a8\u8010\u5fc3\u7b49\u5f85");
            }
            break;
        }
        // 267 only shows a message; 268 puts the returned string into the formatted
        // "PASSWORLD_GET" message.
        case 267:
            GameContext.showTip(GameContext.getMessage("PASSWORLD_CHANGE"));
            break;
        case 268:
            GameContext.showTip(GameContext.formatString("PASSWORLD_GET", new String[] {
                packet.readString()
            }));
            break;
        // Registration success: loginState goes back to 0, the new credentials are saved, the
        // client switches to the game channel and opens avatar creation through resetAvatar.
        case 270:
            loginState = 0;
            userName = packet.readString();
            password = packet.readString();
            MainMIDlet.userProperties.putProperty("uname", userName);
            MainMIDlet.userProperties.putProperty("upass", password);
            MainMIDlet.saveUserProperties();
            MainMIDlet.showHomePage();
            MainMIDlet.onTabSelected(MainMIDlet.gameTab);
            resetAvatar();
            break;
        case 271:
            // Credential reply. An empty name or password returns true at once without saving.
            // Otherwise the values are stored, and progress is forced to 100, which ends the
            // loading animation on its next tick.
            userName = packet.readString();
            password = packet.readString();
            if("".equals(userName) || "".equals(password))
                return true;
            MainMIDlet.userProperties.putProperty("uname", userName);
            MainMIDlet.userProperties.putProperty("upass", password);
            MainMIDlet.saveUserProperties();
            instance.progress = 100;
            ResourceCache.debugEnabled = false;
            break;
        case 530:
        {
            tradeState = 0;
            String s4 = packet.readString();
            String s5 = packet.readString();
            String s6 = packet.readString();
            String s7 = packet.readString();
            SkillScreen.instance.getState().setValue("name", s5);
            SkillScreen.instance.getCharacter().name = s5;
            SkillScreen.instance.getState().setValue("sex", s4);
            SkillScreen.instance.getState().setValue("hair", s6);
            SkillScreen.instance.getState().setValue("cplx", s7);
            SkillScreen.instance.refreshCharacterAnim();
            MenuController.refreshFeeFlag();
            MenuController.refreshWapsFlag();
            RoleManager.instance.resourceMap = null;
            MainMIDlet.showHomePage();
            break;
        }
        case 5125:
        case 5126:
        {
            int k4 = packet.readInt();
            GameContext.getDisplay().findByName("dszq");
            StringBuffer stringbuffer = new StringBuffer();
            if(k4 > 0)
            {
                if(packet.getGroupCode() == 5125)
                    stringbuffer.append("\u70b9\u6570\u6d88\u8d39\u5386\u53f2\u8bb0\u5f55:").append("<br/>");
                else
                    stringbuffer.append("\u70b9\u6570\u5145\u503c\u5386\u53f2\u8bb0\u5f55:").append("<br/>");
            } else
            {
                stringbuffer.append("\u6ca1\u6709\u67e5\u8be2\u5230\u76f8\u5173\u8bb0\u5f55!").append("<br/>");
            }
            for(int k5 = 0; k5 < k4; k5++)
            {
                String time = packet.readString();
                String s11 = packet.readString();
                stringbuffer.append(k5 + 1).append(".").append(time).append(",").append(s11).append("<br/>");
            }

            MainMIDlet.showMessage(stringbuffer.toString());
            break;
        }
        case 5127:
        {
            DataNode balancePage = GameContext.getDisplay().findByName("dszq").getContext();
            String balance = packet.readString();
            balancePage.setValue("dsme", (new StringBuffer()).append("\u60a8\u5f53\u524d\u7684\u70b9\u6570\u4f59\u989d\u4e3a").append(balance).append("\u70b9\uff01").toString());
            break;
        }
        case 5128:
        {
            DataNode chargePage = GameContext.getDisplay().findByName("dszq").getContext();
            StringBuffer chargeText = new StringBuffer();
            chargeText.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u597d\u60a8\u5df2\u6210\u529f\u901a\u8fc7\u4fe1\u606f\u8d39\u5bf9\u60a8\u7684\u70b9\u6570\u5e10\u6237\u8fdb\u884c\u5145\u503c").append("<br/>").append("\u6e38\u620f\u70b9\u6570:").append(chargeAmount * 100).append("<br/>").append("\u6b64\u6b21\u70b9\u6570\u5145\u503c\u5171\u6536\u53d6:").append(chargeAmount).append("\u5143\u4eba\u6c11\u5e01\u3002").append("<br/>").append("\u5982\u6709\u7591\u95ee\uff0c\u8bf7\u54a8\u8be210086\uff0c\u4e2d\u56fd\u79fb\u52a8\u3002");
            chargePage.setValue("dsme", chargeText.toString());
            chargeAmount = 1;
            break;
        }
        case 25857:
        {
            String s1 = packet.readString();
            String s2 = packet.readString();
            try
            {
                int count = packet.readInt();
                for(int k1 = 0; k1 < count; k1++)
                {
                    int len = packet.readInt();
                    if(len < 0 || len > packet.buffer.input.available())
                        throw new IOException("readBytes");
                    byte abyte1[] = new byte[len];
                    try
                    {
                        packet.buffer.input.read(abyte1);
                    }
                    catch(IOException ioexception2)
                    {
                        Console.logError("readBytes", ioexception2);
                    }
                    ResourceCache.saveToRms(ResourceCache.INSTANCE.readBytesUnnamed(abyte1).modelName, abyte1);
                }

                MainMIDlet.resourceVersion = s2;
                MainMIDlet.userProperties.putProperty("rver", s2);
                MainMIDlet.saveUserProperties();
                GameModule.RESOURCES = ResourceCache.INSTANCE.loadPack("mdata.pack");
                ResourceKey.initResources();
                // Only a flag-1 update, the one shown to the user, offers the button that fires
                // "agin" to replay the stored step.
                if(pendingFlag == 1)
                    MainMIDlet.showMessageDialog("\u60a8\u5df2\u7ecf\u6210\u529f\u66f4\u65b0\u6570\u636e,\u8bf7\u91cd\u65b0\u767b\u5f55!", new String[] {
                        "\u518d\u6b21\u767b\u5f55"
                    }, new String[] {
                        "agin"
                    });
            }
            catch(Exception exception)
            {
                GameContext.showTip((new StringBuffer()).append("\u5ba2\u6237\u7aef\u8d44\u6e90\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u60a8\u66f4\u65b0\u6700\u65b0\u7248\u5ba2\u6237\u7aef\uff1aV").append(s1).append("\u3002\u5982\u82e5\u65e0\u6cd5\u624b\u52a8\u66f4\u65b0\uff0c\u8bf7\u60a8\u81f4\u7535\u6211\u4eec\u7684\u5ba2\u670d\uff01").toString());
            }
            break;
        }
        default:
            flag = false;
        }
        return flag;
    }

    @Override
    public final boolean handle(Object obj, Object aobj[]) {
        boolean isBoolData = false;
        if("close".equals(obj))
        {
            if(GameContext.getCurrentScreen().getCurrentForm() != null)
                GameContext.getCurrentScreen().getCurrentForm().detach();
        } else
        if("upclient".equals(obj))
        {
            // Opens the client update page through AppBase.hasFeature and exits the application; a
            // NetworkException leaves the client running.
            try
            {
                AppBase.hasFeature((new StringBuffer()).append("http://d.gameportal.example:3010/wap/modify.jsp?svid=130&cnl=").append(MainMIDlet.channel).append("&series=").append(MainMIDlet.userAgent).toString());
                GameScreen.getCurrent().exit();
            }
            catch(NetworkException exception) { }
        } else
        if("sendpt".equals(obj))
        {
            // aobj holds type, group and code as strings. The key is rebuilt as "sendpt(a,b,c)",
            // so the popup action must have exactly that text, e.g. action "sendpt(1,2,3)" with
            // arguments "1", "2", "3". A stored payload is written after the header and removed;
            // without one the packet is sent with no body.
            Packet gameevent = packetSender.newPacket(Byte.parseByte(aobj[1].toString()), Byte.parseByte(aobj[2].toString()));
            gameevent.type = Byte.parseByte(aobj[0].toString());
            try
            {
                String key = "sendpt(".concat(aobj[0].toString()).concat(",").concat(aobj[1].toString()).concat(",").concat(aobj[2].toString()).concat(")");
                byte abyte0[] = (byte[])pendingData.get(key);
                if(abyte0 != null && abyte0.length > 0)
                {
                    gameevent.buffer.output.write(abyte0);
                    pendingData.remove(key);
                }
            }
            catch(IOException ioexception)
            {
                Console.logError("sendpt.", ioexception);
            }
            gameevent.send();
        } else
        if("agin".equals(obj))
        {
            // Replays the step stored by startUpdate. Steps 3 and 4 resend the login; steps 7 and
            // 8 send the enter request with the saved l1 when the saved first byte allows it (==1
            // for 7, >0 for 8). The pending state is cleared afterwards, so a second "agin" does
            // nothing.
            int step = pendingStep;
            Vector vector = pendingArgs;
            switch(step)
            {
            case 3:
            case 4:
                MainMIDlet.onTabSelected(MainMIDlet.loginTab);
                sendStat(userName, password);
                break;

            case 7:
                if(((Integer)vector.elementAt(0)).intValue() == 1)
                {
                    MainMIDlet.onTabSelected(packetSender);
                    packetSender.setSessionId(instance.uid);
                    packetSender.newPacket((byte)2, (byte)4).writeInt(((Integer)vector.elementAt(1)).intValue()).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                    if(!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                        GameContext.showTip("\u9996\u6b21\u767b\u9646\u65f6\u95f4\u8f83\u957f,\u8bf7\u60a8\u8010\u5fc3\u7b49\u5f85");
                }
                break;

            case 8:
                if(((Integer)vector.elementAt(0)).intValue() > 0)
                {
                    MainMIDlet.onTabSelected(packetSender);
                    packetSender.setSessionId(instance.uid);
                    packetSender.newPacket((byte)2, (byte)4).writeInt(((Integer)vector.elementAt(1)).intValue()).writeString("scket").writeString(MainMIDlet.loginTab.getToken()).send();
                    if(!MainMIDlet.isNetMode4() && !MainMIDlet.isNetMode5())
                        GameContext.showTip("\u9996\u6b21\u767b\u9646\u65f6\u95f4\u8f83\u957f,\u8bf7\u60a8\u8010\u5fc3\u7b49\u5f85");
                }
                break;
            default:
                break;
            }
            pendingStep = 0;
            pendingFlag = 0;
            pendingArgs = null;
        } else
        if("tdscc2".equals(obj))
        {
            // A non-numeric entry makes parseInt throw. A value of 0 or less only shows an error,
            // and a positive one opens the "dscc2" confirmation with points and price text.
            // chargeForm is dropped either way only on the positive path.
            chargeAmount = Integer.parseInt((String)aobj[0]);
            if(chargeAmount <= 0)
            {
                MainMIDlet.showMessage("\u8f93\u5165\u6570\u5fc5\u987b\u5927\u4e8e0");
            } else
            {
                DataNode datamap1 = new DataNode();
                StringBuffer stringbuffer1 = new StringBuffer();
                stringbuffer1.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u901a\u8fc7\u4fe1\u606f\u8d39\u5bf9\u60a8\u7684\u70b9\u6570\u5e10\u6237\u8fdb\u884c\u5145\u503c").append("<br/>").append("\u6e38\u620f\u70b9\u6570:").append(chargeAmount * 100).append("<br/>").append("\u8d44\u8d39\u8bf4\u660e\uff1a").append("<br/>").append("\u6b64\u6b21\u70b9\u6570\u5145\u503c\u5171\u9700:").append(chargeAmount).append("\u5143\u4eba\u6c11\u5e01").append("<br/>").append("\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u5145\u503c\uff0c\u4e2d\u56fd\u79fb\u52a8\u3002 ");
                datamap1.setValue("mes", stringbuffer1.toString());
                MainMIDlet.loadForm("dscc2", datamap1, true);
                chargeForm = null;
            }
        } else
        if("dscc3".equals(obj))
        {
            // Confirmed charge: the page flags switch to the waiting state before chargeAmount is
            // sent; the 5128 reply, or its failure event in accepts, replaces the text.
            DataNode datamap2 = GameContext.getCurrentScreen().getContext();
            datamap2.setValue("szhc", "false");
            datamap2.setValue("dsbz", "false");
            datamap2.setValue("dszc", "true");
            sendChargeAmount(chargeAmount);
        } else
        if("dssd".equals(obj))
        {
            // Period ids are 0-based, so the chosen one is sent plus one, e.g. the first option
            // "0" goes out as 1. An entry of "0" is sent as empty input.
            selectedSj = ((SelectionGroup)queryForm.findByName("sj")).getSelected().getValue();
            inputValue = ((InputField)queryForm.findByName("in")).getText();
            if("0".equals(inputValue))
                inputValue = "";
            sendPayRecord(Integer.parseInt(selectedSj) + 1, inputValue);
            queryForm = null;
        } else
        if("dssa".equals(obj))
        {
            selectedSjAlt = ((SelectionGroup)queryForm.findByName("sj")).getSelected().getValue();
            inputValue = ((InputField)queryForm.findByName("in")).getText();
            if("0".equals(inputValue))
                inputValue = "";
            // The record-type id from the "lx" group is one of 3, 5 or 13, as set up by "dscx".
            selectedLx = ((SelectionGroup)queryForm.findByName("lx")).getSelected().getValue();
            sendConsumeRecord(Integer.parseInt(selectedSjAlt) + 1, inputValue, Integer.parseInt(selectedLx));
            queryForm = null;
        } else
        if("sesj".equals(obj))
        {
            // The "in" field is shown only when the selected period id is "1".
            if("1".equals(((TextItem)aobj[0]).getValue()))
                queryForm.getContext().setValue("shin", "true");
            else
                queryForm.getContext().setValue("shin", "false");
        } else
        if("dscx".equals(obj))
        {
            // Builds the query form: three period options with the first preselected, and record
            // types with id 1 for "dscz" or ids 3, 5 and 13 otherwise, the first preselected.
            // "sech" names the action its search fires, "dssd" for charges and "dssa" for
            // consumption, and the form is kept in queryForm for those actions.
            String s12 = (String)aobj[0];
            DataNode datamap3 = new DataNode();
            datamap3.setValue("ccnum", "0");
            datamap3.setValue("shin", "false");
            for(int k5 = 0; k5 < dateOptions.length; k5++)
            {
                DataNode datamap5 = new DataNode();
                if(k5 == 0)
                    datamap5.setValue("selt", "true");
                else
                    datamap5.setValue("selt", "false");
                datamap5.setValue("id", (new StringBuffer()).append(k5).append("").toString());
                datamap5.setValue("name", dateOptions[k5]);
                datamap3.addWatcher("cxsj", datamap5);
            }

            String as[];
            if("dscz".equals(s12))
                as = chargeRecordOptions;
            else
                as = consumeOptions;
            int ids[] = "dscz".equals(s12) ? new int[] { 1 } : new int[] { 3, 5, 13 };
            for(int l = 0; l < as.length; l++)
            {
                DataNode datamap6 = new DataNode();
                if(l == 0)
                    datamap6.setValue("celt", "true");
                else
                    datamap6.setValue("celt", "false");
                datamap6.setValue("id", (new StringBuffer()).append(ids[l]).append("").toString());
                datamap6.setValue("name", as[l]);
                datamap3.addWatcher("cxlx", datamap6);
            }

            datamap3.setValue("sech", "dscz".equals(s12) ? "dssd" : "dssa");
            queryForm = MainMIDlet.loadForm("dscx", datamap3, true);
        } else
        if("gocmcc".equals(obj))
        {
            String target = (String)aobj[0];
            if("chelp".equals(target))
            {
                MainMIDlet.loadForm("chelp", new DataNode(), true);
            } else
            if("accz".equals(target))
            {
                // A new charge always starts from 1, and the form is kept so "idsczn" can update
                // its "ccnum".
                chargeAmount = 1;
                DataNode datamap = new DataNode();
                datamap.setInt("ccnum", chargeAmount);
                chargeForm = MainMIDlet.loadForm("dscc1", datamap, true);
            } else
            if("acye".equals(target))
            {
                // The page switches to the waiting state, then the balance query goes out; the
                // 5127 reply fills in the text.
                DataNode datamap = GameContext.getCurrentScreen().getContext();
                datamap.setValue("szhy", "false");
                datamap.setValue("dsbz", "false");
                datamap.setValue("dszc", "true");
                sendBalanceQuery();
            } else
            if("mxcx".equals(target))
            {
                DataNode datamap = new DataNode();
                datamap.addWatcher("opts", MainMIDlet.makeNamedOption("\u70b9\u6570\u5145\u503c\u8bb0\u5f55", "dscx(dscz)"));
                datamap.addWatcher("opts", MainMIDlet.makeNamedOption("\u70b9\u6570\u6d88\u8d39\u8bb0\u5f55", "dscx(dsxf)"));
                MainMIDlet.loadForm("optn", datamap, true);
            } else
            if("refr".equals(target))
            {
                // Restores the page flags to the state that "goroot(dszq)" first gave them.
                DataNode datamap = GameContext.getCurrentScreen().getContext();
                datamap.setValue("szhc", "true");
                datamap.setValue("szhy", "true");
                datamap.setValue("dsbz", "true");
                datamap.setValue("dszc", "false");
            } else
            {
                // Unknown targets set the result flag.
                isBoolData = true;
            }
        } else
        if("grexit1".equals(obj))
        {
            DataNode datamap = new DataNode();
            // Exit page with a promotional message and "excm" set to "cmcc".
            datamap.setValue("_umsgP", "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f<br/>\u5c3d\u5728\u6e38\u620f\u9891\u9053<br/>wap.gamechannel.example").setValue("excm", "cmcc");
            MainMIDlet.loadCachedPage("exit", datamap).show();
        } else
        {
            if("goroot".equals(obj))
            {
                String target = (String)aobj[0];
                DataNode datamap = new DataNode();
                if("dszq".equals(target))
                {
                    DataNode datamap2 = new DataNode();
                    datamap2.setValue("dsme", "\u6309\u4e2d\u952e\u6216\u5de6\u8f6f\u952e\u64cd\u4f5c");
                    datamap2.setValue("szhc", "true");
                    datamap2.setValue("szhy", "true");
                    datamap2.setValue("dsbz", "true");
                    datamap2.setValue("dszc", "false");
                    String back = (String)aobj[1];
                    if("main".equals(back))
                        datamap2.setValue("badszq", "goroot(main)");
                    else
                        datamap2.setValue("badszq", back);
                    MainMIDlet.loadCachedPage("dszq", datamap2).show();
                    return false;
                }
                if("main".equals(target))
                {
                    // The root screen and splash are rebuilt only when "rsld" is not already
                    // current, and the content node "conr" is emptied. With saved credentials
                    // (freeEnabled false) only the quick entry shows; otherwise the free and
                    // register entries do. Channels starting with "201" get an extra label before
                    // the version.
                    if(!GameContext.getCurrentScreen().getName().equals("rsld"))
                    {
                        RootScreen screen = MainMIDlet.loadCachedPage("rsld", datamap);
                        screen.show();
                        ((ShapeNode)screen.findByName("wmenu")).setShape(SplashScreen.getInstance());
                        SplashScreen.getInstance().show();
                        GameContext.getCurrentScreen().findByName("conr").removeAll();
                    }
                    SplashScreen.getInstance().release();
                    MainMIDlet.resetMenus();
                    MainMIDlet.showHomePage();
                    if(MainMIDlet.channel.startsWith("201"))
                        datamap.setValue("_versP", (new StringBuffer()).append("\u6d4b\u8bd5\u7248<br/>").append(MainMIDlet.clientVersion).toString());
                    else
                        datamap.setValue("_versP", MainMIDlet.clientVersion);
                    datamap.setFlag("_freeV", freeEnabled);
                    datamap.setFlag("_quic", !freeEnabled);
                    datamap.setFlag("_regt", freeEnabled);
                    datamap.setValue("_cmcc", "false");
                    datamap.setValue("_mgame", "false");
                    datamap.setValue("anisc", "mt_titi.anmt");
                    MainMIDlet.loadForm("main", datamap, true);
                    return false;
                }
                if("exit".equals(target))
                {
                    try
                    {
                        // The exit page is shown when exitUrl starts with "cl.gameportal";
                        // otherwise exitUrl is opened and the "!exit" call is posted. Any
                        // exception also returns false.
                        if(MainMIDlet.exitUrl.startsWith("cl.gameportal"))
                        {
                            datamap.setValue("_urlP", MainMIDlet.showUrl).setValue("_umsgP", "\u66f4\u591a\u7cbe\u5f69\u5c3d\u5728\u6e38\u620f\u95e8\u6237").setValue("excm", "dx");
                            MainMIDlet.loadCachedPage("exit", datamap).show();
                        } else
                        {
                            AppBase.hasFeature((new StringBuffer()).append("http://").append(MainMIDlet.exitUrl).toString());
                            GameContext.post(new FunctionCall("!exit"));
                        }
                        return false;
                    }
                    catch(Exception exception)
                    {
                        return false;
                    }
                }
                if("setg".equals(target))
                {
                    // Settings: the saved choices are copied into the working fields. The network
                    // label is "wap" when resourceCmbl names the choice "cmwap" and "net"
                    // otherwise.
                    MainMIDlet.showHomePage();
                    netSetting = MainMIDlet.userProperties.getString("netset");
                    fluxSetting = MainMIDlet.userProperties.getString("fluxset");
                    datamap.setValue("_cnetP", ResourceKey.resourceCmbl.lookup(netSetting, "name").equals("cmwap") ? "wap" : "net");
                    datamap.setValue("_fluxP", ResourceKey.resourceCmbl.lookup(fluxSetting, "name"));
                    datamap.setValue("_des", GameContext.getMessage("NET_DES"));
                    MainMIDlet.loadForm("setg", datamap, true);
                    return false;
                }
                if("abut".equals(target))
                {
                    MainMIDlet.showHomePage();
                    DataNode datamap2 = new DataNode();
                    datamap2.setValue("_about", GameContext.formatString("ABOUT_MSG", new String[] {
                        MainMIDlet.clientVersion
                    }));
                    MainMIDlet.loadForm("abut", datamap2, true);
                    return false;
                }
                if("help".equals(target))
                {
                    MainMIDlet.loadForm("help", new DataNode(), true);
                    return false;
                }
                if("offc".equals(target))
                {
                    // Opens officUrl, then posts "!exit"; both paths return false.
                    try
                    {
                        AppBase.hasFeature((new StringBuffer()).append("http://").append(MainMIDlet.officUrl).toString());
                        GameContext.post(new FunctionCall("!exit"));
                        return false;
                    }
                    catch(NetworkException exception)
                    {
                        return false;
                    }
                }
            }
            // A "goroot" with a target not matched above also reaches this point, and since it is
            // not "gooute", "jwap" or "fgpd" it carries on into the screen-based checks further
            // down.
            if("gooute".equals(obj))
            {
                String target = (String)aobj[0];
                DataNode datamap = new DataNode();
                if("regt".equals(target))
                {
                    MainMIDlet.showHomePage();
                    // Optional arguments: aobj[1] sets "show" and aobj[2] the back action "bonac";
                    // with no extra arguments it shows the form and returns to the main menu.
                    if(aobj.length > 1)
                    {
                        datamap.setValue("show", (String)aobj[1]);
                        datamap.setValue("bonac", (String)aobj[2]);
                    } else
                    {
                        datamap.setValue("show", "true");
                        datamap.setValue("bonac", "goroot(main)");
                    }
                    Dialog form = MainMIDlet.loadForm("regt", datamap, true);
                    // The user, password and confirmation fields are prefilled with the phone
                    // number unless getPhoneNumber returns the literal "11111111111".
                    if(!"11111111111".equals(MainMIDlet.getPhoneNumber()))
                    {
                        ((InputField)form.findByName("user")).setText(MainMIDlet.getPhoneNumber());
                        ((InputField)form.findByName("pasw")).setText(MainMIDlet.getPhoneNumber());
                        ((InputField)form.findByName("tpas")).setText(MainMIDlet.getPhoneNumber());
                    }
                } else
                if("lgon".equals(target))
                {
                    MainMIDlet.showHomePage();
                    datamap.setValue("_userP", userName == null ? "" : userName);
                    datamap.setValue("_passP", password == null ? "" : password);
                    MainMIDlet.loadForm("lgon", datamap, true);
                    // When any stored credential exists, focus moves to the form's "list" node.
                    if(userName != null || password != null)
                    {
                        Component list = GameContext.getDisplay().getCurrentItem().findByName("list");
                        list.getFocusOwner().setFocus(list);
                    }
                } else
                if("etpd".equals(target))
                {
                    MainMIDlet.showHomePage();
                    MainMIDlet.loadForm("etpd", datamap, true);
                } else
                {
                    if("arlt".equals(target) && areaList != null)
                        MainMIDlet.loadForm("arlt", areaList, true);
                    // Line choice: aobj[1] is the line id and aobj[2] its host, and the selection
                    // request (group 1, code 6) carries only the id.
                    if("lnlt".equals(target))
                    {
                        lineId = Integer.parseInt(aobj[1].toString());
                        serverHost = aobj[2].toString();
                        MainMIDlet.loginTab.newPacket((byte)1, (byte)6).writeInt(lineId).send();
                    }
                }
            } else
            if("jwap".equals(obj))
            {
                try
                {
                    isBoolData = true;
                    AppBase.hasFeature((new StringBuffer()).append("http://").append(MainMIDlet.exitUrl).toString());
                    GameContext.post(new FunctionCall("!exit"));
                }
                catch(NetworkException exception) { }
            } else
            if("fgpd".equals(obj))
            {
                GameContext.showTip(GameContext.getMessage("FIND_PASSWORLD"));
                isBoolData = true;
            } else
            {
                // s is the name of the current display item, or empty when there is none; the
                // checks below use it to scope actions to a screen.
                String s = "";
                if(GameContext.getDisplay().getCurrentItem() != null)
                    s = GameContext.getDisplay().getCurrentItem().getName();
                if("dszqcx".equals(obj))
                {
                    String s13 = ((InputField)GameContext.getDisplay().findByName("inp")).getText();
                    if(!"".equals(s13) && queryForm != null)
                        queryForm.getContext().setValue("ccnum", s13);
                } else
                if("idsczn".equals(obj))
                {
                    String s14 = ((InputField)GameContext.getDisplay().findByName("inp")).getText();
                    if(!"".equals(s14) && chargeForm != null)
                        chargeForm.getContext().setValue("ccnum", s14);
                } else
                if("dscc1".equals(s))
                {
                    // Only in net mode 1 or 5 does "idscz" open a numeric input bounded to 1..100.
                    if((MainMIDlet.isNetMode1() || MainMIDlet.isNetMode5()) && "idscz".equals(obj))
                        MainMIDlet.showInputDialog("indscz", 1, 100);
                } else
                if("dscx".equals(s))
                {
                    // Only in net mode 1 or 5 does "syym" open a numeric input bounded to
                    // 201106..999999.
                    if((MainMIDlet.isNetMode1() || MainMIDlet.isNetMode5()) && "syym".equals(obj))
                        MainMIDlet.showInputDialog("iymo", 201106, 999999);
                } else
                if("reset".equals(obj))
                {
                    // Writes the given name into the register form's "user" field when that form
                    // exists.
                    String s15 = (String)aobj[0];
                    Component formscreen = GameContext.getDisplay().findByName("regt");
                    if(formscreen != null)
                        ((InputField)formscreen.findByName("user")).setText(s15);
                    isBoolData = true;
                } else
                if("free".equals(obj))
                {
                    // Both saved credentials non-empty lead to sendStatAlt; otherwise the client
                    // asks for account status only.
                    if(userName != null && !"".equals(userName) && password != null && !"".equals(password))
                        sendStatAlt(userName, password);
                    else
                        sendQueryStatus();
                } else
                if("main".equals(s))
                {
                    if("frab".equals(obj))
                        handle("free", new String[0]);
                    else
                    if("quik".equals(obj))
                        sendStatAlt(userName, password);
                    else
                        isBoolData = true;
                } else
                if("setg".equals(s))
                {
                    if("sset".equals(obj))
                    {
                        // Save: the working settings are persisted and the main menu is reopened.
                        MainMIDlet.userProperties.putProperty("netset", netSetting);
                        MainMIDlet.userProperties.putProperty("fluxset", fluxSetting);
                        MainMIDlet.saveUserProperties();
                        handle("goroot", new Object[] {
                            "main"
                        });
                    } else
                    {
                        // Refreshes the description text for whichever setting aobj[0] names,
                        // picking one message or the other by the current working value.
                        if("cdes".equals(obj))
                        {
                            if(aobj[0].equals("netset"))
                            {
                                String s1 = "httpd".equals(netSetting) ? GameContext.getMessage("NET_DES") : GameContext.getMessage("WAP_DES");
                                GameContext.getDisplay().getCurrentItem().findByName("des").getContext().setValue("_des", s1);
                            } else
                            if(aobj[0].equals("fluxset"))
                            {
                                String s16 = "high".equals(fluxSetting) ? GameContext.getMessage("FLUX_DES") : GameContext.getMessage("FLUX_DES1");
                                GameContext.getDisplay().getCurrentItem().findByName("des").getContext().setValue("_des", s16);
                            }
                        }
                        // Toggles the setting named by aobj[0], updates its label, re-runs "cdes"
                        // for the description, and persists at once, so the change stays even if
                        // "sset" is never pressed.
                        if("chag".equals(obj))
                        {
                            if(aobj[0].equals("netset"))
                            {
                                if(netSetting.equals("httpd"))
                                    netSetting = "httpa";
                                else
                                    if(netSetting.equals("httpa"))
                                        netSetting = "httpd";
                                GameContext.getDisplay().getCurrentItem().findByName("neset").getContext().setValue("_cnetP", ResourceKey.resourceCmbl.lookup(netSetting, "name").equals("cmwap") ? "wap" : "net");
                            } else
                            if(aobj[0].equals("fluxset"))
                            {
                                if(fluxSetting.equals("high"))
                                    fluxSetting = "low";
                                else
                                    if(fluxSetting.equals("low"))
                                        fluxSetting = "high";
                                GameContext.getDisplay().getCurrentItem().findByName("flset").getContext().setValue("_fluxP", ResourceKey.resourceCmbl.lookup(fluxSetting, "name"));
                            }
                            handle("cdes", aobj);
                            MainMIDlet.userProperties.putProperty("netset", netSetting);
                            MainMIDlet.userProperties.putProperty("fluxset", fluxSetting);
                            MainMIDlet.saveUserProperties();
                        } else
                        {
                            isBoolData = true;
                        }
                    }
                } else
                {
                    "abut".equals(s);
                    if("frcp".equals(s))
                    {
                        if("frca".equals(obj))
                        {
                            // A non-empty name is required. The create request (group 2, code 18)
                            // carries sex, name, hair and complexion, and goes out only while
                            // tradeState is above zero; otherwise the home page is shown. The 530
                            // reply applies the result.
                            if(aobj != null && aobj[0] != null && !"".equals(aobj[0]))
                            {
                                if(tradeState > 0)
                                    packetSender.newPacket((byte)2, (byte)18).writeString(RoleManager.instance.sex).writeString(aobj[0].toString()).writeString(RoleManager.instance.hairStyle).writeString(RoleManager.instance.complexion).send();
                                else
                                    MainMIDlet.showHomePage();
                            } else
                            {
                                GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                    "\u89d2\u8272\u540d"
                                }));
                            }
                        } else
                        if("cjjs".equals(obj))
                        {
                            // Appearance change, applied only while "frcp" is the current item.
                            // aobj[0] names the part and aobj[1] the new value.
                            Dialog gamescreen2 = GameContext.getDisplay().getCurrentItem();
                            if("frcp".equals(gamescreen2.getName()))
                            {
                                DataNode datamap8 = gamescreen2.getContext();
                                if(aobj[0].equals("sex"))
                                {
                                    if(aobj[1].equals("fmale"))
                                    {
                                        datamap8.setValue("male", RoleManager.instance.getSkinImageName("sex_2", 0));
                                        datamap8.setValue("fmale", RoleManager.instance.getSkinImageName("sex_1", 1));
                                    } else
                                    {
                                        datamap8.setValue("male", RoleManager.instance.getSkinImageName("sex_1", 0));
                                        datamap8.setValue("fmale", RoleManager.instance.getSkinImageName("sex_2", 1));
                                    }
                                    RoleManager.instance.sex = aobj[1].toString();
                                    applyAppearance((SkillScreen)datamap8, "sex", RoleManager.instance.sex);
                                } else
                                if(aobj[0].equals("skin"))
                                {
                                    // The old option's index is taken before it is overwritten,
                                    // e.g. "02" gives 1. The new option gets its "skin_2" image
                                    // and the old one goes back to "skin_1". Values must be "01"
                                    // to "03" for the key index to fall inside skinKeys.
                                    int previous = Integer.parseInt(RoleManager.instance.complexion) - 1;
                                    RoleManager.instance.complexion = aobj[1].toString();
                                    if(aobj[1].equals("01"))
                                        datamap8.setValue(RoleManager.skinKeys[0], RoleManager.instance.getSkinImageName("skin_2", 0));
                                    else
                                    if(aobj[1].equals("02"))
                                        datamap8.setValue(RoleManager.skinKeys[1], RoleManager.instance.getSkinImageName("skin_2", 1));
                                    else
                                    if(aobj[1].equals("03"))
                                        datamap8.setValue(RoleManager.skinKeys[2], RoleManager.instance.getSkinImageName("skin_2", 2));
                                    datamap8.setValue(RoleManager.skinKeys[previous], RoleManager.instance.getSkinImageName("skin_1", previous));
                                    applyAppearance((SkillScreen)datamap8, "cplx", RoleManager.instance.complexion);
                                } else
                                if(aobj[0].equals("hair"))
                                {
                                    // Same scheme as skin, with hair values "01" to "06" mapping
                                    // to hairKeys indexes 0 to 5.
                                    int previous = Integer.parseInt(RoleManager.instance.hairStyle) - 1;
                                    RoleManager.instance.hairStyle = aobj[1].toString();
                                    if(aobj[1].equals("01"))
                                        datamap8.setValue(RoleManager.hairKeys[0], RoleManager.instance.getSkinImageName("hair_2", 0));
                                    else
                                    if(aobj[1].equals("02"))
                                        datamap8.setValue(RoleManager.hairKeys[1], RoleManager.instance.getSkinImageName("hair_2", 1));
                                    else
                                    if(aobj[1].equals("03"))
                                        datamap8.setValue(RoleManager.hairKeys[2], RoleManager.instance.getSkinImageName("hair_2", 2));
                                    else
                                    if(aobj[1].equals("04"))
                                        datamap8.setValue(RoleManager.hairKeys[3], RoleManager.instance.getSkinImageName("hair_2", 3));
                                    else
                                    if(aobj[1].equals("05"))
                                        datamap8.setValue(RoleManager.hairKeys[4], RoleManager.instance.getSkinImageName("hair_2", 4));
                                    else
                                    if(aobj[1].equals("06"))
                                        datamap8.setValue(RoleManager.hairKeys[5], RoleManager.instance.getSkinImageName("hair_2", 5));
                                    datamap8.setValue(RoleManager.hairKeys[previous], RoleManager.instance.getSkinImageName("hair_1", previous));
                                    applyAppearance((SkillScreen)datamap8, "hair", RoleManager.instance.hairStyle);
                                }
                            }
                        } else
                        {
                            isBoolData = true;
                        }
                    } else
                    if("lgon".equals(obj))
                    {
                        // Login form: a null argument array does nothing. Name and then password
                        // must be non-empty before the entered values become the current
                        // credentials and are sent.
                        if(aobj == null)
                            ;
                        else
                        if(aobj[0] == null || "".equals(aobj[0].toString()))
                        {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                "\u7528\u6237\u540d"
                            }));
                        } else
                        if(aobj[1] == null || "".equals(aobj[1].toString()))
                        {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                "\u5bc6\u7801"
                            }));
                        } else
                        {
                            MainMIDlet.onTabSelected(MainMIDlet.loginTab);
                            userName = aobj[0].toString();
                            password = aobj[1].toString();
                            sendStat(userName, password);
                        }
                    } else
                    if("regt".equals(s))
                    {
                        if("regt".equals(obj))
                        {
                            if(aobj == null)
                                ;
                            else
                            if(aobj[0] == null || "".equals(aobj[0].toString()))
                            {
                                GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                    "\u7528\u6237\u540d"
                                }));
                            } else
                            if(aobj[1] == null || "".equals(aobj[1].toString()))
                            {
                                GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                    "\u5bc6\u7801"
                                }));
                            } else
                            {
                                // With loginState above zero the binding request (code 14) sends
                                // old and new credentials. Otherwise a new registration (code 3)
                                // is sent, and the typed values become the current credentials
                                // before any reply arrives.
                                instance.vipFlag = 0;
                                if(loginState > 0)
                                {
                                    MainMIDlet.onTabSelected(MainMIDlet.loginTab);
                                    Packet gameevent2 = MainMIDlet.loginTab.newPacket((byte)1, (byte)14);
                                    gameevent2.status = 2;
                                    gameevent2.writeString(userName).writeString(password).writeString(aobj[0].toString()).writeString(aobj[1].toString()).writeString("").writeString(custId).writeString(sessionId).send();
                                } else
                                {
                                    MainMIDlet.onTabSelected(MainMIDlet.loginTab);
                                    userName = aobj[0].toString();
                                    password = aobj[1].toString();
                                    Packet gameevent3 = MainMIDlet.loginTab.newPacket((byte)1, (byte)3);
                                    gameevent3.status = 2;
                                    gameevent3.writeString(aobj[0].toString()).writeString(aobj[1].toString()).writeString("").writeString(buildClientInfo()).writeString(custId).writeString(sessionId).send();
                                }
                            }
                        } else
                        {
                            isBoolData = true;
                        }
                    } else
                    if("etpd".equals(s))
                    {
                        // Password change needs name, old password and new password in that order;
                        // they go out as code 11 on the login channel.
                        if(aobj == null)
                            ;
                        else
                        if(aobj[0] == null || "".equals(aobj[0].toString()))
                        {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                "\u7528\u6237\u540d"
                            }));
                        } else
                        if(aobj[1] == null || "".equals(aobj[1].toString()))
                        {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                "\u539f\u5bc6\u7801"
                            }));
                        } else
                        if(aobj[2] == null || "".equals(aobj[2].toString()))
                        {
                            GameContext.showTip(GameContext.formatString("INPUT_DES", new String[] {
                                "\u65b0\u5bc6\u7801"
                            }));
                        } else
                        {
                            MainMIDlet.onTabSelected(MainMIDlet.loginTab);
                            MainMIDlet.loginTab.newPacket((byte)1, (byte)11).writeString(aobj[0].toString()).writeString(aobj[1].toString()).writeString(aobj[2].toString()).send();
                        }
                    } else
                    {
                        isBoolData = true;
                    }
                }
            }
        }
        return isBoolData;
    }

    /**
     * Starts loading: the bar shows "." followed by progress (e.g. ".10"), and the "fei" text
     * shows showUrl or a waiting line. Task 513 ticks the bar while the Runnable run() loads
     * resources on a new thread.
     */
    public final void startLoading() {
        DataNode datamap = GameContext.getCurrentScreen().getContext();
        datamap.setValue("_prgrP", (new StringBuffer()).append(".").append(progress).toString());
        if("".equals(MainMIDlet.showUrl))
            datamap.setValue("fei", "\u8bfb\u53d6\u4e2d....");
        else
            datamap.setValue("fei", MainMIDlet.showUrl);

        TaskScheduler.primary.schedule(this, '\u0201');
        (new Thread(this)).start();
    }

    @Override
    public final boolean run(int i) {
        boolean isBoolData;
        switch(i)
        {
        case 257:
        case 258:
        case 272:
        case 273:
            isBoolData = true;
            break;

        case 513:
        {
            // Ticks only up to 98, so the bar never completes on its own. The value 100 comes only
            // from run() or the 271 reply, and then "1" is shown and the container is emptied,
            // e.g. 45 shows ".45".
            if(progress < 98)
                progress++;
            Component container = GameContext.getCurrentScreen().findByName("conr");
            GameContext.getCurrentScreen().findByName("load").getContext().setValue("_prgrP", progress >= 100 ? "1" : (new StringBuffer()).append(".").append(progress).toString());
            if(progress >= 100)
            {
                container.removeAll();
                isBoolData = true;
                break;
            }
            isBoolData = false;
            break;
        }

        case 769:
        {
            // Requests pushUrl over HTTP with MainMIDlet as the callback; the repeat count comes
            // from the 249 schedule.
            HttpRequest c1 = new HttpRequest("\u5730\u5740\u547d\u4ee4", 2);
            c1.setNetworkType(MainMIDlet.getNetId());
            c1.setCallback((MainMIDlet)GameScreen.getCurrent());
            c1.configure(1, null, false, true);
            c1.handleResponse(pushUrl);
            isBoolData = false;
            break;
        }

        case 1025:
        {
            // HTTP request to connectUrl with MainMIDlet as the callback.
            String s2 = connectUrl;
            HttpRequest c2 = new HttpRequest("\u8fde\u63a5cmcc", 1);
            c2.setNetworkType(MainMIDlet.getNetId());
            c2.setCallback((MainMIDlet)GameScreen.getCurrent());
            c2.request(10, s2);
            isBoolData = false;
            break;
        }

        case 1026:
        {
            // Sends "userIdKey=paddedCustId" on the game channel (group 2, code 27), and nothing
            // when padName gives null.
            String s = padName(custId);
            if(s != null)
            {
                String s1 = userIdKey.concat("=").concat(s);
                packetSender.newPacket((byte)2, (byte)27).writeString(s1).send();
            }
            isBoolData = false;
            break;
        }

        default:
            isBoolData = false;
            break;
        }
        return isBoolData;
    }

    @Override
    public final boolean accepts(Packet event) {
        boolean isBoolData;
        switch(event.type)
        {
        case -101:
        case -100:
        {
            switch(event.getGroupCode())
            {
            case 536:
                // For 536 the game session key becomes the header byte, lineId, areaId and two -1
                // bytes; lineId and areaId are cast to byte.
                packetSender.getSession().setSessionKey(new byte[] {
                    MainMIDlet.headerByte, (byte)instance.lineId, (byte)instance.areaId, -1, -1
                });
                break;
            default:
                break;
            }
            // While a tutorial step is active only code 520 gets through; the rest are consumed
            // without showing anything.
            if(TutorialGuide.instance.hasStep() && event.getGroupCode() != 520)
            {
                isBoolData = true;
                break;
            }
            SkillScreen.refreshActive();
            String s = GameContext.getCurrentScreen().getName();
            if("risk".equals(s) && MenuController.getRiskPanel().getSelectedItem() != null)
                MenuController.getRiskPanel().getSelectedItem().detach();
            DataNode datamap = new DataNode();
            datamap.setValue("title", event.readString());
            datamap.setValue("mess", event.readString());
            short j = event.readShort();
            if(j <= 0)
            {
                MainMIDlet.loadForm("info", datamap, true);
            } else
            {
                Vector vector = new Vector();
                for(int k = 0; k < j; k++)
                {
                    DataNode datamap1 = new DataNode();
                    String s1 = event.readString();
                    // Buttons get ids "but0", "but1" and so on in read order, unlike the 251
                    // popup, whose rows have no id.
                    datamap1.setValue("id", (new StringBuffer()).append("but").append(k).toString());
                    datamap1.setValue("name", s1);
                    String s2 = event.readString();
                    datamap1.setValue("action", s2);
                    if(s2.startsWith("sendpt"))
                        vector.addElement(s2);
                    datamap.addWatcher("buttoms", datamap1);
                }

                try
                {
                    if(event.buffer.input.available() > 0)
                    {
                        byte abyte0[] = new byte[event.buffer.input.available()];
                        event.buffer.input.read(abyte0);
                        int size = vector.size();
                        for(int y = 0; y < size; y++)
                            pendingData.put(vector.elementAt(y).toString(), abyte0);

                        datamap.setValue("data", abyte0);
                    }
                }
                catch(IOException ioexception) { }
                MainMIDlet.loadForm("firm", datamap, true);
            }
            // The tutorial guide also sees every popup shown here.
            TutorialGuide.instance.accepts(event);
            isBoolData = true;
            break;
        }

        case -5:
            switch(event.getGroupCode())
            {
            // Login failure: both credentials and the VIP flag are cleared, and the message and
            // account text are shown in "reer".
            case 259:
            {
                userName = "";
                password = "";
                vipFlag = 0;
                String mess = event.readString();
                String account = event.readString();
                DataNode dataMap11 = new DataNode();
                dataMap11.setValue("mess", mess);
                dataMap11.setValue("acco", account);
                MainMIDlet.loadForm("reer", dataMap11, true);
                isBoolData = true;
                break;
            }
            case 270:
            {
                String s4 = event.readString();
                String s5 = event.readString();
                vipFlag = 0;
                DataNode datamap4 = new DataNode();
                datamap4.setValue("mess", s4);
                datamap4.setValue("acco", s5);
                MainMIDlet.loadForm("reer", datamap4, true);
                MainMIDlet.onTabSelected(MainMIDlet.gameTab);
                isBoolData = true;
                break;
            }
            case 5128:
                // Charge failure resets the amount and puts the failure text on the "dszq" page.
                chargeAmount = 1;
                GameContext.getDisplay().findByName("dszq").getContext().setValue("dsme", "\u5bf9\u4e0d\u8d77\uff0c\u5145\u503c\u5931\u8d25\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u5145\u503c\u6216\u8054\u7cfb\u5ba2\u670d\uff01");
                isBoolData = true;
                break;
            default:
                isBoolData = false;
                break;
            }
            break;

        default:
            switch(event.getGroupCode())
            {
            case 259:
                userName = "";
                password = "";
                isBoolData = true;
                break;
            default:
                isBoolData = false;
                break;
            }
            break;
        }
        return isBoolData;
    }

    /**
     * Charge request (group 20, code 8): the amount comes first, then name, custId and client
     * version, with an acknowledgement request.
     */
    public final void sendChargeAmount(int i) {
        MainMIDlet.onTabSelected(MainMIDlet.gameTab);
        packetSender.newPacket((byte)20, (byte)8).writeInt(i).writeString(userName != null ? userName : "").writeString(custId).writeString(MainMIDlet.clientVersion).setNeedsAck(true).send();
    }

    /**
     * Returns true and queues the packet when the current screen has a "wbatl" node; otherwise it
     * returns false and the caller shows the packet itself.
     */
    public final boolean storePacket(Packet event) {
        boolean isBoolData = false;
        RootScreen gamescreen = GameContext.getCurrentScreen();
        ShapeNode widgetview = (ShapeNode)gamescreen.findByName("wbatl");
        if(widgetview != null)
            isBoolData = true;
        // packets arriving during a battle are queued instead of shown
        if(isBoolData)
        {
            pendingPackets.addElement(event);
            return true;
        } else
        {
            return isBoolData;
        }
    }

    /**
     * Tears down in-game state before returning to the main menu: tasks 1025 and 1026 are
     * cancelled, menus, caches, depot, battle and name tables are cleared, and
     * SkillScreen.instance is nulled. Only then does "goroot(main)" run. Any exception is logged
     * and the menu is not shown.
     */
    public final void returnToMainMenu() {
        try
        {
            pendingData.clear();
            if(TutorialGuide.instance.hasStep())
                TutorialGuide.instance.reset();
            TaskScheduler.primary.cancelWithId(instance, 1026);
            TaskScheduler.primary.cancelWithId(instance, 1025);
            MenuController.instance.optionMenu = null;
            SkillScreen.clearCaches();
            RoleManager.refreshPlayer();
            ShopPanel.instance.clearDepot();
            BattleController.instance.reset();
            NameTable.names.clear();
            MenuController.releaseGameState();
            RoleManager.clearSuitCache();
            GameContext.getDisplay().getCurrentItem();
            ResourceCache.INSTANCE.clearCache();
            ResourceCache.INSTANCE.clearGroups();
            MainMIDlet.clearPageCache();
            SkillScreen.instance = null;
            Thread.yield();
            instance.handle("goroot", new String[] {
                "main"
            });
        }
        catch(Exception exception)
        {
            Console.logError("exit2MainMenu", exception);
        }
    }

    public final String buildReportString() {
        StringBuffer s = new StringBuffer();

        s.append(userName).append("|").append(130).append("|").append(SkillScreen.instance.getEquipValue("grade")).append("N").append("0NZ").append(lineId).append(",").append(areaId).append(",").append(uid).append(",").append(SkillScreen.instance.getEquipValue("id")).append(",").append(1022);
        return s.toString();
    }

    /**
     * Balance request (group 20, code 7) with name, custId and client version, with an
     * acknowledgement request.
     */
    public final void sendBalanceQuery() {
        MainMIDlet.onTabSelected(MainMIDlet.gameTab);
        packetSender.newPacket((byte)20, (byte)7).writeString(userName != null ? userName : "").writeString(custId).writeString(MainMIDlet.clientVersion).setNeedsAck(true).send();
    }

    @Override
    public final void run() {
        ResourceCache.debugEnabled = true;
        MainMIDlet.loadGameProperties();
        GameModule.RESOURCES = ResourceCache.INSTANCE.loadPack("mdata.pack");
        ResourceKey.initResources();
        // The touch pack is loaded only when getScreenSize returns nonzero.
        if(MainMIDlet.getScreenSize() != 0)
            MainMIDlet.getResource(true, "touch.pack");
        // Milestones only raise progress, so the ticking task's higher value is never pushed back.
        if(progress < 30)
            progress = 30;
        ResourceCache.INSTANCE.loadPack("img.pack");
        if(progress < 50)
            progress = 50;
        ResourceCache.INSTANCE.loadPack("face.pack");
        if(progress < 60)
            progress = 60;
        ResourceCache.INSTANCE.loadPack("battle.pack");
        if(progress < 70)
            progress = 70;
        DataNode datamap = new DataNode();
        datamap.addWatcher("opts", new DataNode());
        MainMIDlet.loadForm("nmenu", datamap, false);
        PropertyBundle rootproperties = (PropertyBundle)MainMIDlet.getResource(false, "mobile.bprp");
        rootproperties.getInt("cache");
        // Each key name's group size is read from mobile.bprp as a string and parsed; a missing or
        // non-numeric value makes parseInt throw and ends the loader thread early.
        for(int i = 0; i < SkillScreen.keyNames.length; i++)
        {
            String s1 = rootproperties.getString(SkillScreen.keyNames[i]);
            ResourceCache.INSTANCE.setGroupSize(SkillScreen.keyNames[i], Integer.parseInt(s1));
        }

        int j = rootproperties.getInt("mt_");
        // A value of -1 means no "mt_" entry, and the group size falls back to 40.
        if(j != -1)
            ResourceCache.INSTANCE.setGroupSize("mt_", j);
        else
            ResourceCache.INSTANCE.setGroupSize("mt_", 40);

        PropertyBundle rootproperties1 = (PropertyBundle)MainMIDlet.getResource(false, "pems.bprp");
        // The array is sized by the table's entry count and filled by key "pems"+k, so a gap in
        // the numbering leaves a null slot (Hashtable.get) and the highest key goes unread.
        permissions = new Object[rootproperties1.getTable().size()];
        for(int k = 0; k < permissions.length; k++)
            permissions[k] = rootproperties1.getTable().get((new StringBuffer()).append("pems").append(k).toString());

        MainMIDlet.loadUserProperties();
        MainMIDlet.registerHandlers();
        userName = MainMIDlet.userProperties.getString("uname");
        password = MainMIDlet.userProperties.getString("upass");
        // Saved credentials switch off free play only when both name and password are non-empty.
        if(userName != null && !"".equals(userName))
            if(password != null && !"".equals(password))
                freeEnabled = false;

        progress = 100;
        ResourceCache.debugEnabled = false;
    }

    static  {
        // Built once, so the custId value at class initialization is the one that goes into the
        // address.
        connectUrl = (new StringBuffer()).append("203.0.113.11:9088/gameinterface/UpdateSession?netElementId=YOUR_NET_ELEMENT_ID&cpId=YOUR_CP_ID&cpProductId=YOUR_CP_PRODUCT_ID&channelId=YOUR_CHANNEL_ID&custId=").append(custId).toString();
        // Created last, so the constructor and any early caller see every static field already
        // assigned.
        instance = new GameHandler();
    }
}
