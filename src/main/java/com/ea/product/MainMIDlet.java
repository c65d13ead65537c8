/*
 * Acts as the app's start screen and the shared network and layout helper for the rest of the
 * program, mostly through static state. onEnter records the canvas size, which later picks the b,
 * m or s folder for every layout path; onExit then reads app properties, sets the network mode and
 * registers the game handler. loadUserProperties restores saved settings and any stored proxy
 * list. fetchProxyList leads to onBytes and readProxyList, which fill the server tables that
 * onTabSelected uses to open sessions on the three packet channels. The listener callbacks show or
 * hide a shared connecting popup and may switch the saved network type.
 */
package com.ea.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppBase;
import unnamed.WorkerTask;
import unnamed.TaskScheduler;
import unnamed.FrameHandler;
import unnamed.RootScreen;
import unnamed.TileMap;
import unnamed.GameScreen;
import unnamed.ResourceCache;
import unnamed.ResourceModel;
import unnamed.NetClient;
import unnamed.PropertyBundle;
import unnamed.Dialog;
import unnamed.Console;
import unnamed.MapCanvas;
import unnamed.SkillScreen;
import unnamed.GameCharacter;
import unnamed.ItemSlot;
import unnamed.DataNode;
import unnamed.GameContext;
import unnamed.SymmetryTables;
import unnamed.StringSplitter;
import unnamed.ResourceKey;
import unnamed.ChatView;
import unnamed.MenuController;
import unnamed.GameHandler;
import unnamed.MailPage;
import unnamed.ShopPanel;
import unnamed.AuctionHandler;
import unnamed.TaskHandler;
import unnamed.SkillMenuHandler;
import unnamed.RoleManager;
import unnamed.MenuActionHandler;
import unnamed.TutorialGuide;
import unnamed.BattleController;
import unnamed.ChatController;
import unnamed.Packet;
import unnamed.PacketListener;
import unnamed.HttpRequest;
import unnamed.ResponseCallback;
import unnamed.PacketChannel;
import unnamed.PacketHandler;
import unnamed.Component;

public class MainMIDlet extends GameScreen implements WorkerTask, PacketListener, ResponseCallback {
 public MainMIDlet() {}
 /**
  * Set from the canvas in onEnter and read by every path and size helper; until then both are
  * zero, which falls into the small bucket.
  */
 public static int screenWidth;
 public static int screenHeight;
 public static String clientId;
 /**
  * Holds netset, phonenum, the display flags and the stored versions; saveUserProperties writes it
  * under the key user.bprp.
  */
 public static PropertyBundle userProperties;
 public static PropertyBundle gameProperties;
 /**
  * Row 0 holds HTTP servers and row 1 socket servers; readProxyList replaces both rows, and
  * onTabSelected reads only row 1.
  */
 private static String[][] serverAddresses = { { "203.0.113.10:39999" }, { "203.0.113.10:29999" } }; 

 public static String initUrl = "203.0.113.10:4001/wap/cinit.jsp";
 private static String logonUrl = "logon.example:13001/wap/clogon.jsp";

 public static String resourceUrl = "203.0.113.20:18001/wap/cres.jsp";
 /**
  * The first of the five bytes of the game session key built in onTabSelected.
  */
 public static byte headerByte = 10;

 private static boolean cacheEnabled = false;
 /**
  * Sent as the pgid query value by fetchProxyList.
  */
 private static int pageId = 10;

 public static String clientVersion = "1.0.3";
 public static String resourceVersion = "1.0";
 public static String isText = " ";
 public static String channel = "001";

 public static String userAgent = "NokiaN73";

 public static String exitUrl = "portal.example";

 public static String officUrl = "portal.example";
 public static String showUrl = "";
 /**
  * Each channel gets its NetClient session from onTabSelected, and isBusy checks all three for a
  * waiting session.
  */
 public static PacketChannel loginTab = PacketChannel.create("\u767B\u5F55");
 public static PacketChannel gameTab = PacketChannel.create("\u6E38\u620F");
 public static PacketChannel resourceTab = PacketChannel.create("\u8D44\u6E90");

 /**
  * Maps a line id, taken from the second byte of each header in the proxy list, to that group's
  * server addresses; the first group that lists a line keeps it.
  */
 private static Hashtable serverGroups = new Hashtable();

 /**
  * Both caches are keyed by the bare resource name, without bucket folder or extension;
  * clearPageCache and resetMenus empty them.
  */
 private static Hashtable<String, RootScreen> pageCache = new Hashtable<String, RootScreen>();
 private static Hashtable<String, Dialog> formCache = new Hashtable<String, Dialog>();

 /**
  * showMessage pairs this single label with the single action in closeLabels, so the message
  * dialog gets one button.
  */
 private static String[] backLabels = {"\u8FD4\u56DE"};

 private static String[] closeLabels = {"close"};

 /**
  * Only onExit assigns it, giving 1 for medium and large screens and 2 for small ones.
  */
 private static int netMode = 0;

 /**
  * Created on the first setConnecting(true) and reused after that.
  */
 private static Component connectPage;

 /**
  * Builds or reuses a screen layout. In net modes 4 and 5 the resource cache is cleared and the
  * page is always built fresh and marked to refresh on show. Otherwise attribute 65 of the layout
  * sets the policy: a new page is cached unless it says nocache. A cached page marked cache is
  * rebound to the new node. One marked cacheclone is rebuilt, and the rebuilt copy is not put back
  * into the cache. Any other value returns the cached page still bound to its old node.
  */
 public static RootScreen loadCachedPage(String resourceName, DataNode node) {
  RootScreen page = null;
  String path = resolvePath(resourceName + ".bxml");
  if (isNetMode4() || isNetMode5()) {
   ResourceCache.INSTANCE.clearCache();
   setConnecting(true);
   page = GameContext.createScreen(path, node);
   setConnecting(false);
   page.refreshOnShow = true;
  } else {
   page = pageCache.get(resourceName);
   if (page == null) {
    setConnecting(true);
    page = GameContext.createScreen(path, node);
    setConnecting(false);
    if (page.getName() == null) {
     page.setName(resourceName);
    }
    // The page is named before it is cached, so a later cache hit skips the naming fallback below.
    if(!page.getValueFor(65).equals("nocache")) pageCache.put(resourceName, page);
   } else  if (page.getValueFor(65).equals("cache")) {
    page.transferListeners(node);
    page.setContext(node);
   } else  if (page.getValueFor(65).equals("cacheclone")) {
    page = GameContext.createScreen(path, node);
   }
  }
  if (page.getName() == null) {
   page.setName(resourceName);
  }
  return page;
 }

 /**
  * With adaptation set, this adds the same bucket folder as resolvePath. For example, 640x360
  * gives b/url, and 400x240 gives s/url because a height of 240 is not above 240.
  */
 public static ResourceModel getResource(boolean adaptation,String url) {
  return (adaptation?(screenWidth>480&&screenHeight>=320 ?ResourceCache.INSTANCE.getModel("b"+"/"+url): (screenWidth > 320 && screenHeight > 240 ? ResourceCache.INSTANCE
    .getModel("m"+"/"+url) : ResourceCache.INSTANCE.getModel("s"+"/"+url))):ResourceCache.INSTANCE.getModel(url));
 }


 /**
  * Same cache policy as loadCachedPage, but for dialogs. Setting always builds with createDialog;
  * otherwise the layout goes through loadPage and is cast to Dialog. If the cached form is already
  * on the current screen, a new one is loaded so the shown instance is not reused, and that copy
  * is not cached. showPopup is called here only for a form taken from the cache.
  */
 public static Dialog loadForm(String resourceName, DataNode node, boolean always) {
  Dialog form = null;
  String resourceNamedir=resolvePath(resourceName + ".bxml");
  if (isNetMode4() || isNetMode5()) {
   if (always) {
    form = GameContext.createDialog(resourceNamedir, node);
    // In net modes 4 and 5 no cache is used, and each new form is marked dirty.
    form.markDirty();
   } else {
    form = (Dialog) loadPage(resourceName + ".bxml", node);
    form.markDirty();
   }
  } else {
   form = getCachedForm(resourceName);
   if (form == null) {
    if (always) {
     form = GameContext.createDialog(resourceNamedir, node);
     if(!form.getValueFor(65).equals("nocache")) formCache.put(resourceName, form);
    } else {
     form = (Dialog) loadPage(resourceName + ".bxml", node);
     if(!form.getValueFor(65).equals("nocache")) formCache.put(resourceName, form);
    }
   } else {
    if (GameContext.getCurrentScreen().containsItem(form)) {
     form = (Dialog) loadPage(resourceName + ".bxml", node);
    } else  if (form.getValueFor(65).equals("cache")) {
     form.transferListeners(node);
     form.setContext(node);
    } else  if (form.getValueFor(65).equals("cacheclone")) {
     form = (Dialog) form.cloneFor(node);
    }
    if (always) {
     GameContext.getDisplay().showPopup(form);
    }
   }
  }
  if (form.getName() == null) {
   form.setName(resourceName);
  }
  return form;
 }

 /**
  * Fills the firm layout with the text under mess and one child per button under buttoms, with ids
  * bt0, bt1 and so on. Buttons are added only when both arrays have the same length, and actions
  * must not be null when buttonNames is set. For example, showMessage adds a single child, bt0.
  */
 public static Dialog showMessageDialog(String messageText, String[] buttonNames, String[] actions) {
  DataNode node = new DataNode();
  node.setValue("mess", messageText);
  if ((buttonNames != null) && (buttonNames.length == actions.length)) {
   for (int i = 0, length = actions.length; i < length; i++) {
    DataNode button = new DataNode();
    button.setValue("id", "bt" + i);
    button.setValue("name", buttonNames[i]);
    button.setValue("action", actions[i]);
    node.addWatcher("buttoms", button);
   }
  }
  return loadForm("firm", node, true);
 }



 /**
  * The length of icons sets the item count, so ids and actions must be at least that long. An
  * empty id leaves the item's id unset. The items fill the opts list of the gmain layout.
  */
 public static Dialog showOptionsPage(String[] ids, String[] icons, String[] actions) {
  DataNode node = new DataNode();
  for (int i = 0; i < icons.length; i++) {
   DataNode item = new DataNode();
   if (!"".equals(ids[i])) {
    item.setValue("id", ids[i]);
   }
   item.setValue("action", actions[i]);
   item.setValue("pic", icons[i]);
   node.addWatcher("opts", item);
  }
  return loadForm("gmain", node, true);
 }





 /**
  * The bundle key serves as both id and action, and its bundle value is the shown name.
  */
 public static DataNode makeOption(PropertyBundle bundle, String key) {
  DataNode item = new DataNode().setValue("id", key).setValue("name", bundle.getString(key));
  item.setValue("action", key);
  return item;
 }

 /**
  * The second argument becomes id and action, and the first becomes the shown name.
  */
 public static DataNode makeNamedOption(String key, String value) {
  DataNode item = new DataNode().setValue("id", value).setValue("name", key);
  item.setValue("action", value);
  return item;
 }

 public static DataNode makeActionOption(String id, String action, String name) {
  return new DataNode().setValue("id", id).setValue("action", action).setValue("name", name);
 }

 public static void onTabSelected(PacketChannel tab) {
  NetClient session;
  // the login tab also sets up the resource tab
  if (tab == loginTab) {
   session = NetClient.create(getNetId());
   session.setAddress(logonUrl);
   session.setName(tab.getName());
   session.setListener((MainMIDlet) getCurrent());
   GameHandler.refreshUserName();
   tab.setSession(session);
   tab = resourceTab;
  }
  if (tab == gameTab) {
   session = NetClient.create(2);
   String addr = null;
   if (serverGroups != null) {
    String[] addrs = (String[]) serverGroups.get(new Integer(GameHandler.instance.lineId));
    if (addrs != null) {
     if (addrs.length == 1) {
      addr = addrs[0];
     } else {
      // The outer loop runs over the socket list, so the socket list order sets the priority, not
      // the group's order.
      for (int i = 0, length = serverAddresses[1].length; i < length; i++) {
       for (int j = 0; j < addrs.length; j++) {
        if (serverAddresses[1][i].equals(addrs[j])) {
         addr = addrs[j];
         break;
        }
       }
       if (addr != null) {
        break;
       }
      }
     }
    }
   }
   if (addr == null) {
    addr = serverAddresses[1][0];
   }
   GameHandler.refreshUserName();
   session.setAddress(addr);
   session.setName(tab.getName());
   session.setListener((MainMIDlet) getCurrent());
   session.setSessionKey(new byte[] { headerByte, (byte) GameHandler.instance.lineId,
     (byte) GameHandler.instance.areaId, (byte) 0xff, (byte) 0xff });
   tab.setSession(session);
  } else  if (tab == resourceTab) {
   session = NetClient.create(getNetId());
   session.setName(tab.getName());
   session.setAddress(resourceUrl);
   session.setListener((MainMIDlet) getCurrent());
   // The resource session uses protocol version -1 and up to 10 per batch. It gets two packets of
   // type 101, numbered 11 and 12, created without acks, and the first is kept as the resource
   // cache's server client.
   session.protocolVersion = -1;
   session.maxBatch = 10;
   GameHandler.refreshUserName();
   tab.setSession(session);
   ResourceCache.INSTANCE.serverClient = resourceTab.newPacket((byte) 101, (byte) 11).setNeedsAck(false);
   resourceTab.newPacket((byte) 101, (byte) 12).setNeedsAck(false);
  }
 }

 /**
  * Registers each singleton in this order through releaseResource, which adds it as a frame
  * handler, a packet handler or both.
  */
 public static void registerHandlers() {
  releaseResource(TutorialGuide.instance);
  releaseResource(RoleManager.instance);


  releaseResource(MenuActionHandler.instance);

  releaseResource(MenuController.instance);


  releaseResource(MailPage.INSTANCE);


  releaseResource(TaskHandler.INSTANCE);

  releaseResource(ShopPanel.instance);



  releaseResource(BattleController.instance);






  releaseResource(SkillMenuHandler.INSTANCE);

  releaseResource(ChatController.instance);



  releaseResource(AuctionHandler.instance);
 }

 /**
  * An object implementing both interfaces joins both lists; null or an object with neither
  * interface is ignored.
  */
 private static void releaseResource(Object object) {
  if (object instanceof FrameHandler) {
   GameContext.getHandlers().add((FrameHandler) object);
  }
  if (object instanceof PacketHandler) {
   PacketChannel.instance.addHandler((PacketHandler) object);
  }
 }

 @Override
 public final boolean run(int index) {
  return false;
 }



 /**
  * Empty text shows NUM_MES. The text is parsed with parseShort, so non-numeric input or a value
  * outside -32768..32767 throws NumberFormatException. Zero shows NUM_MES2, and a value above the
  * slot's num shows NUM_MES1. For example, with num 5, "6" fails and "3" passes.
  */
 public static boolean checkNumber(String numberText, ItemSlot slot) {
  if ("".equals(numberText)) {
   showMessage(GameContext.getMessage("NUM_MES"));
   return false;
  } else {
   int curnum = Short.parseShort(numberText);
   if (curnum == 0) {
    showMessage(GameContext.getMessage("NUM_MES2"));
    return false;
   } else if (curnum > slot.getIntValue("num")) {
    showMessage(GameContext.getMessage("NUM_MES1"));
    return false;
   }
   return true;
  }
 }

 /**
  * Uses a default total of 1000.
  */
 public static void showInput(String actions, int inputLimit) {
  showInputDialog(actions, inputLimit, 1000);
 }

 /**
  * Maps the action code to a maximum size (2 to 8), a label and a follow-up act, all stored on the
  * same node since item aliases node. An unknown code leaves those three unset but still sets bid,
  * inum and numax.
  */
 public static void showInputDialog(String actions, int inputLimit, int total) {
  DataNode node = new DataNode();
  DataNode item = node;
  item.setValue("bid", actions);
  if (("inpu").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "incn");
  } else if (("innm").equals(actions)) {
   node.setInt("mxsz", 3);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "innm");
  } else if (("iget").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "inca");
  } else if (("auct").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "inau");
  } else if (("aupr").equals(actions)) {
   node.setValue("txt", "\u4EF7\u94B1:");
   node.setInt("mxsz", 6);
   node.setValue("act", "inpr");
  } else if (("oauc").equals(actions)) {
   node.setValue("txt", "\u4EF7\u94B1:");
   node.setInt("mxsz", 8);
   node.setValue("act", "inpr");
  } else if (("wbse").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "wbse");
  } else if (("gbuy").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "inga");
  } else if (("iback").equals(actions)) {
   node.setInt("mxsz", 2);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "ibak");
  } else if (("iymo").equals(actions)) {
   node.setInt("mxsz", 6);
   node.setValue("txt", "\u5E74\u6708");
   node.setValue("act", "dszqcx");
  } else if (("indscz").equals(actions)) {
   node.setInt("mxsz", 3);
   node.setValue("txt", "\u6570\u91CF:");
   node.setValue("act", "idsczn");
  }
  node.setInt("inum", inputLimit);
  node.setInt("numax", total);
  // getScreenSize returns 0 only for the medium bucket, which gets inpu; every other size gets
  // inpu1.
  String child=(getScreenSize() != 0) ? "inpu1" : "inpu";
  loadForm(child, node, true);
 }

 /**
  * The first show creates the wrapped cnct page without calling showPopup here, and later shows
  * pop it up if it is hidden. Each show sets the frame delay to screenWidth minus 40, so a width
  * of 360 gives 320. Hiding detaches the page and cancels the task held in its cachedView, which
  * needs the wrapped page to be a Dialog.
  */
 private static void setConnecting(boolean connecting) {
  if (connecting) {
   if (connectPage == null) {
    connectPage = GameContext.wrapWidget(loadPage("cnct.bxml", null));
   } else if (!connectPage.isShown()) {
    GameContext.getDisplay().showPopup(connectPage);
   }
   GameContext.getCanvas().setFrameDelay(screenWidth - 40);
  } else if (connectPage != null) {
   connectPage.detach();
   TaskScheduler.primary.cancel(((Dialog) connectPage).cachedView);
  }
 }

 private static boolean readProxyList(DataInputStream input) {
  boolean result = false;
  try {
   String httpName=input.readUTF();
   int socketLength = input.readInt();
   String logss="socketServersSize=" + socketLength;
   String[] socketServers = readStrings(input, socketLength);
   serverAddresses[1] = socketServers;
   int jmax = input.readInt();
   String httpzs="httpServersSize=" + jmax;
   String[] httpServers = readStrings(input, jmax);
   serverAddresses[0] = httpServers;
   byte[] bytes = new byte[5];
   int serverGroupSize = input.readInt();
   for (int k = 0; k < serverGroupSize; k++) {
    int serverSize = input.readInt();
    String[] servers = readStrings(input, serverSize);
    int headerSize = input.readInt();
    for (int m = 0; m < headerSize; m++) {
     input.readFully(bytes);
     String test="header "+bytes[0]+"_"+bytes[1]+"_"+bytes[2] ;
     if (!serverGroups.containsKey(new Integer(bytes[1]))) {
      serverGroups.put(new Integer(bytes[1]), servers);
     }
    }
   }
   result = true;
  } catch (Exception ex) {
   Console.logError("createProxyAddresses", ex);
   result = false;
  }
  return result;
 }

 /**
  * A negative count throws, so a corrupt length fails the whole read; zero gives an empty array.
  */
 private static String[] readStrings(DataInputStream input, int count) throws IOException {
  if (count < 0) {
   throw new IOException("size=" + count);
  }
  Vector list = new Vector();
  for (int i = 0; i < count; i++) {
   list.addElement(input.readUTF());
  }
  String[] result = new String[list.size()];
  list.copyInto(result);
  return result;
 }

 /**
  * The id is also stored as the tag.
  */
 public static DataNode makeTagOption(String name, String id, String action) {
  return new DataNode().setValue("id", id).setValue("tag", id).setValue("name", name).setValue("action", action);
 }

 /**
  * resource must include its extension; only the path gets the bucket folder, and the name keeps
  * the extension.
  */
 public static Component loadPage(String resource, DataNode node) {
  Component page = GameContext.createWidget(resolvePath(resource), node);
  if (page.getName() == null) {
   page.setName(resource);
  }
  return page;
 }

 /**
  * Adds one child to opts per bundle key, in the order getKeys returns. Each child's id and action
  * are the key, its name is the key's value, and its value flag is true.
  */
 public static DataNode buildOptionList(String path) {
  DataNode node = new DataNode();
  PropertyBundle bundle = PropertyBundle.load(path);
  Vector vector = bundle.getKeys();
  for (int i = 0; i < vector.size(); i++) {
   DataNode n = new DataNode();
   n.setValue("id", vector.elementAt(i).toString());
   n.setValue("action", vector.elementAt(i).toString());
   n.setValue("name", bundle.getString(vector.elementAt(i).toString()));
   n.setFlag("value", true);
   node.addWatcher("opts", n);
  }
  return node;
 }

 @Override
 public final void onSent(Packet packet) {
  // Only when no channel is waiting can the popup close, and only for a packet with a non-negative
  // minor.
  if (!isBusy()) {
   Packet[] children = packet.buffer.getItems();
   boolean loading = false;
   // packets of group 25867 keep the connecting page shown
   if (packet.isRoot() && children != null) {
    for (int i = 0; i < children.length; i++) {
     if (25867 == children[i].getGroupCode()) {
      loading = true;
      break;
     }
    }
   } else  if (25867 == packet.getGroupCode()) {
    loading = true;
   }
   if (!loading) {
    if (packet.minor >= 0) {
     setConnecting(false);
    }
   }
  }
  // Records that at least one packet has gone out since the last reset by onDisconnected.
  if (!hasReceived) {
   hasReceived = true;
  }
 }

 @Override
 public final void onReceived(Packet packet) {
  // Only type -4 is handled: a string is read from the packet and shown as an alert; other types
  // are ignored.
  switch (packet.type) {
   case -4:
    GameContext.showAlert(packet.readString());
    break;
   default:
    break;
  }
 }

 @Override
 public final void onBytes(int result, byte[] content) {
  DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
  switch (result) {
   case 0:
    if (readProxyList(in)) {
     proxyReady = true;
     ResourceCache.saveToRmsByKey("proxy", content);
    }
    break;
  }
 }

 @Override
 public final void onText(int id, String text) {
  boolean LoginSucess = true;
  if (id >= 2 && id <= 9) {
   int jieguo = 0;
   String hRet = substringBetween(text, "hRet=", "\r");
   String status = substringBetween(text, "status=", "\r");
   if ("1".equals(hRet)) {

   } else if ("".equals(hRet)) {
   } else {
    jieguo = 1;
   }
   if (jieguo == 0) {
    String value = "\u8FDE\u63A5\u79FB\u52A8\u670D\u52A1\u5668\u51FA\u9519\uFF0C\u9519\u8BEF\u4EE3\u7801" + status;
    value += ";\u64CD\u4F5C\u5931\u8D25\uFF0C\u8BF7\u8054\u7CFB\u5BA2\u670D";
    GameContext.showAlert(value);
    LoginSucess = false;
   }
   if (!LoginSucess) {
    if (id == 2 && GameHandler.instance.progress != 100) {
     GameHandler.instance.progress = 100;
     ResourceCache.debugEnabled = false;
    }
   } else {
    switch (id) {
     case 2:
      GameHandler.sendBindCheck();
      break;
     case 3:
      GameHandler.sendStat(GameHandler.instance.userName, GameHandler.instance.password);
      break;
     case 4:
      GameHandler.instance.sendChargeAmount(GameHandler.instance.chargeAmount);
      break;
     case 5:
      GameHandler.instance.sendBalanceQuery();
      break;
     case 6:
      // The selected index is parsed and shifted by one, so non-numeric input throws
      // NumberFormatException.
      GameHandler.instance.sendPayRecord(Integer.parseInt(GameHandler.instance.selectedSj) + 1,
        GameHandler.instance.inputValue);
      break;
     case 7:
      GameHandler.instance.sendConsumeRecord(Integer.parseInt(GameHandler.instance.selectedSjAlt) + 1,
        GameHandler.instance.inputValue, Integer.parseInt(GameHandler.instance.selectedLx));
      break;
     case 8:
      GameHandler.sendStatAlt(GameHandler.instance.userName, GameHandler.instance.password);
      break;
     case 9:
      GameHandler.sendQueryStatus();
      break;
    }
   }
  } else if (id == 10) {
   boolean isSuccess = false;
   String hRet = substringBetween(text, "hRet=", "\r");
   String status = substringBetween(text, "status=", "\r");
   if ("1".equals(hRet)) {
   } else if ("".equals(hRet)) {
   } else {
    isSuccess = true;
   }
   if (!isSuccess) {
    String value = "\u8FDE\u63A5\u79FB\u52A8\u670D\u52A1\u5668\u51FA\u9519\uFF0C\u9519\u8BEF\u4EE3\u7801" + status;
    value += ";\u64CD\u4F5C\u5931\u8D25\uFF0C\u8BF7\u8054\u7CFB\u5BA2\u670D";
    GameContext.showAlert(value);
   }
  }
 }

 /**
  * Returns the text after start up to terminator. For example, "hRet=0\rstatus=5\r" with "status="
  * gives "5". A missing start gives an empty string, and a missing terminator gives the rest of
  * the text.
  */
 private static String substringBetween(String text, String start, String terminator) {
  String result = "";
  int position = text.indexOf(start);
  if (position != -1) {
   int terminatorPosition = text.indexOf(terminator, position + start.length());
   if (terminatorPosition != -1) {
    result = text.substring(position + start.length(), terminatorPosition);
   } else {
    result = text.substring(position + start.length());
   }
  }
  return result;
 }

 /**
  * Fetched at most once per instance after success, because onBytes sets proxyReady. The request
  * goes to initUrl with pgid, on the saved network type, and its reply reaches onBytes as id 0.
  */
 public final void fetchProxyList() {
  if (!proxyReady) {
   HttpRequest request = new HttpRequest("\u66F4\u65B0\u4EE3\u7406\u5217\u8868", 0);
   request.setNetworkType(getNetId());
   request.setCallback(this);
   request.request(0, initUrl + "?pgid=" + pageId);
  }
 }

 public static Dialog getCachedForm(String resourceName) {
  return formCache.get(resourceName);
 }

 /**
  * Adds only the .cxml extension, with no bucket folder.
  */
 public static InputStream openCxml(String resourceName) {
  return ResourceCache.openStream(resourceName + ".cxml");
 }

 public static Dialog showMessage(String messageText) {
  return showMessageDialog(messageText, backLabels, closeLabels);
 }

 @Override
 public void onError(int scope, Throwable throwable, Object request, String resource) {
  Console.logError(resource, throwable);
  switch (scope) {
   case -99: {
    if ("timeout".equals(request)) {
     switchNetwork("");
     getPhoneNumber();
    }
   }
   break;
   case 0: {
    if ("timeout".equals(request)) {
     switchNetwork("");
    }
   }
   break;
   case 2:
    GameHandler.instance.progress = 100;
    ResourceCache.debugEnabled = false;
    break;
  }
 }

 /**
  * Runs at most once per instance. httpd becomes httpa and any other value becomes httpd. The new
  * value is saved before the alert names it through the lookup table, with message appended.
  */
 private void switchNetwork(String message) {
  if (!netSwitched) {
   netSwitched = true;
   String httpOrSocket = userProperties.getString("netset");
   if (httpOrSocket.equals("httpd")) {
    httpOrSocket = "httpa";
   } else {
    httpOrSocket = "httpd";
   }
   userProperties.putProperty("netset", httpOrSocket);
   saveUserProperties();
   GameContext.showAlert("\u68C0\u6D4B\u5230\u5F53\u524D\u8054\u7F51\u65B9\u5F0F\u4E0D\u7A33\u5B9A\uFF0C\u5DF2\u4E3A\u60A8\u81EA\u52A8\u4FEE\u6539\u4E3A"
     + ResourceKey.resourceCmbl.lookup(httpOrSocket, "name")
     + "\uFF0C\u5982\u9700\u624B\u52A8\u8BBE\u7F6E\u53EF\u5728\u5F53\u524D\u9875\u9762\u8BBE\u7F6E\u4E2D\u4FEE\u6539\u3002" + message);
  }
 }

 public static void clearTab() {
  gameTab.flush();
 }

 /**
  * Looks up the saved netset name in the id column of the lookup table. A non-numeric entry throws
  * NumberFormatException.
  */
 public static int getNetId() {
  String name = userProperties.getString("netset");
  return Integer.parseInt(ResourceKey.resourceCmbl.lookup(name, "id"));
 }

 /**
  * A missing stored bundle is rebuilt from defaults: network httpd, low traffic in modes 3 to 5,
  * and display flags copied from mobile.bprp, where "1" means true. It is then saved. The flags
  * are then copied into the map and chat statics, and a stored proxy list is applied. A changed
  * client version clears the record store, and resourceVersion is taken from the stored rver. Any
  * exception logs and skips the remaining steps.
  */
 public static void loadUserProperties() {
  try {
   InputStream fileName = ResourceCache.getResourceStream("user.bprp");
   if (fileName != null) {
    userProperties = (PropertyBundle) ResourceCache.INSTANCE.readStream(fileName);
   }
   if (userProperties == null) {
    userProperties = PropertyBundle.create("user.bprp");
    userProperties.putProperty("netset", "httpd");
    if (isNetMode4() || isNetMode3() || isNetMode5()) {
     userProperties.putProperty("fluxset", "low");
    } else {
     userProperties.putProperty("fluxset", "high");
    }
    PropertyBundle mobile = (PropertyBundle) ResourceCache.INSTANCE.getModelNoLoad("mobile.bprp");
    userProperties.putProperty("uophpmp", TileMap.boolToString("1".equals(mobile.getString("uophpmp"))));
    userProperties.putProperty("uopmap", TileMap.boolToString("1".equals(mobile.getString("uopmap"))));
    userProperties.putProperty("uopname", mobile.getString("uopname"));
    userProperties.putProperty("uopanmt", mobile.getString("uopanmt"));
    userProperties.putProperty("uopbs", TileMap.boolToString("1".equals(mobile.getString("uopbs"))));
    userProperties.putProperty("uopam", TileMap.boolToString("1".equals(mobile.getString("uopam"))));
    userProperties.putProperty("uopfm", TileMap.boolToString("1".equals(mobile.getString("uopfm"))));
    userProperties.putProperty("uopwlm", TileMap.boolToString("1".equals(mobile.getString("uopwlm"))));
    userProperties.putProperty("uopmam", TileMap.boolToString("1".equals(mobile.getString("uopmam"))));
    userProperties.putProperty("uosys", TileMap.boolToString("1".equals(mobile.getString("uosys"))));
    userProperties.putProperty("ocver", clientVersion);
    userProperties.putProperty("rver", resourceVersion);
    saveUserProperties();
   }
   MapCanvas.canTapRole = TileMap.parseBoolean(userProperties.getString("uophpmp"));
   MapCanvas.showMinimap = TileMap.parseBoolean(userProperties.getString("uopmap"));
   MapCanvas.overlayLevel = Integer.parseInt(userProperties.getString("uopname"));
   MapCanvas.layerLevel = Integer.parseInt(userProperties.getString("uopanmt"));
   GameCharacter.updateEnabled = TileMap.parseBoolean(userProperties.getString("uopbs"));
   ChatView.chatVisible = TileMap.parseBoolean(userProperties.getString("uopam"));
   ChatView.showFaction = TileMap.parseBoolean(userProperties.getString("uopfm"));
   ChatView.showWorld = TileMap.parseBoolean(userProperties.getString("uopwlm"));
   ChatView.showMap =TileMap. parseBoolean(userProperties.getString("uopmam"));
   ChatView.showSystem = TileMap.parseBoolean(userProperties.getString("uosys"));
      InputStream in = ResourceCache.getResourceStream("proxy");
   if (in != null) {
    readProxyList(new DataInputStream(in));
   }
   if (!userProperties.getString("ocver").equals(clientVersion)) {
    userProperties.putProperty("ocver", clientVersion);
    ResourceCache.clearRms();
   }
   resourceVersion = userProperties.getString("rver");
  } catch (Exception e) {
   Console.logError("\u8F7D\u5165userProperty", e);
  }
 }

 /**
  * Serializes the whole bundle and stores the bytes under user.bprp. Failures are only logged.
  */
 public static void saveUserProperties() {
  try {
   PropertyBundle properties = userProperties;
   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   DataOutputStream dos = new DataOutputStream(bos);
   properties.write(dos);
   byte[] b = bos.toByteArray();
   ResourceCache.saveToRmsByKey("user.bprp", b);
  } catch (Exception e) {
   Console.logError("saveProperties", e);
  }
 }

 /**
  * On failure the error is logged and gameProperties keeps its earlier value.
  */
 public static void loadGameProperties() {
  try {
   gameProperties = (PropertyBundle) ResourceCache.INSTANCE.getModelNoLoad("game.bprp");
  } catch (Exception e) {
   Console.logError("loadProperties", e);
  }
 }



 /**
  * Cached in phonenum. When the fetch returns null, a fixed eleven-digit default is stored, so
  * later calls do not fetch again.
  */
 public static String getPhoneNumber() {
  String phoneNumber = userProperties.getString("phonenum");
  if (phoneNumber == null) {
   phoneNumber = HttpRequest.fetchMobileNumber(getNetId(), (MainMIDlet) getCurrent());
   if (phoneNumber == null) {
    phoneNumber = "11111111111";
   }
   userProperties.putProperty("phonenum", phoneNumber);
   saveUserProperties();
  }
  return phoneNumber;
 }







 /**
  * Also detaches every listener of the skill screen's node by clearing its context, walking
  * backward, and then empties the listener list.
  */
 public static void clearPageCache() {
  if (pageCache != null) {
   pageCache.clear();
  }
  if (SkillScreen.instance != null) {
   DataNode node = SkillScreen.instance;
   if (node.listeners != null) {
    for (int i = node.listeners.size() - 1; i >= 0; i--) {
     ((Component) node.listeners.elementAt(i)).setContext((DataNode) null);
    }
    node.listeners.removeAllElements();
   }
  }
 }

 /**
  * Drops the cached forms (menus, message and input dialogs), so they are built afresh.
  */
 public static void resetMenus() {
  formCache.clear();
 }

 @Override
 public final void onConnected() {
  if (isBusy()) {
   setConnecting(true);
  }
 }



 @Override
 public final void onError(Throwable exception, Object code, String resource) {
  Console.logError(resource, exception);
  if (!isBusy()) {
   setConnecting(false);
  }
  if ("timeout".equals(code)) {
   switchNetwork("\u8BF7\u91CD\u8BD5");
  } else {
   if ("noConnect".equals(code)) {
    GameHandler.instance.returnToMainMenu();
   } else if ("disconnect".equals(code)) {
    if (MapCanvas.instance != null) {
     return;
    }
   }
   Dialog transition = GameContext.getDisplay().getCurrentItem();
   if (transition != null) {
    if (!resource.equals(transition.getContentValue())) {
     GameContext.showAlert(resource);
    }
   } else {
    GameContext.showAlert(resource);
   }
  }
 }

 public static void showHomePage() {
  GameContext.getCurrentScreen().removeChildrenById(41);
 }

 @Override
 public final void onDisconnected() {
  if (!resumed) {
   resumed = true;
   hasReceived = false;
  }
 }

 /**
  * True while any of the three channels has a session waiting for a reply.
  */
 private static boolean isBusy() {
  return (loginTab.getSession() != null && loginTab.getSession().isWaiting())
    || (gameTab.getSession() != null && gameTab.getSession().isWaiting())
    || (resourceTab.getSession() != null && resourceTab.getSession().isWaiting());
 }



 public static ResourceModel getRawImage(String pic) {
  return ResourceCache.INSTANCE.peekModel(pic);
 }





 /**
  * For example, 800x480 gives b/, 480x320 gives m/ because the width is not above 480, and 320x240
  * gives s/.
  */
 public static String resolvePath(String fileName) {
  return (screenWidth>480&&screenHeight>=320 ?"b"+"/"+fileName: (screenWidth > 320 && screenHeight > 240 ? "m"+"/"+fileName: "s"+"/"+fileName));
 }

 /**
  * These buckets do not match resolvePath. For example, 480x320 gives 2 but the m folder, and
  * 500x300 gives 3 but also m.
  */
 public static int getScreenSize() {
  return (screenWidth >= 500 && screenHeight >= 300 ? 3
    : (screenWidth >= 480 && screenHeight >= 320 ? 2 : (screenWidth > 320 && screenHeight > 240 ? 0 : 1)));
 }

 /**
  * The same buckets as resolvePath: large is the "b" folder, medium "m" and small "s".
  */
 public static boolean isLargeScreen() {
  return screenWidth > 480 && screenHeight >= 320;
 }

 public static boolean isMediumScreen() {
  return !isLargeScreen() && screenWidth > 320 && screenHeight > 240;
 }

 public static boolean isSmallScreen() {
  return !isLargeScreen() && !isMediumScreen();
 }

 public static final boolean isNetMode1() {
  return (netMode == 1);
 }

 public static final boolean isNetMode2() {
  return (netMode == 2);
 }

 public static final boolean isNetMode3() {
  return (netMode == 3);
 }

 public static final boolean isNetMode4() {
  return (netMode == 4);
 }

 public static final boolean isNetMode5() {
  return (netMode == 5);
 }

 /**
  * A touch screen: the device sends pointer events.
  */
 public static boolean isTouchScreen() {
  return com.ea.android.eadroid.core.DeviceLoader.device.hasPointerEvents();
 }

 /**
  * How the map is walked on a touch screen: 2 by tapping only; above 2 also with the on-screen
  * direction pad and its frame. The app property ControlMode sets it (default 2).
  */
 public static int getControlMode() {
  return "".equals(getAppProperty("ControlMode")) ? 2 : Integer.parseInt(getAppProperty("ControlMode"));
 }

 /**
  * The minimap sits at the bottom centre on a screen taller than wide, else at the top right.
  */
 public static boolean isBottomLayout() {
  return screenHeight > screenWidth;
 }

 /**
  * This build is neither the mobile platform's nor a carrier's; those read their player limit
  * from mobile.bprp.
  */
 public static boolean isMobilePlatform() {
  return false;
 }

 public static boolean isMobileCarrier() {
  return false;
 }


 /**
  * Checks for the named class by reflection; any exception is logged and gives false.
  */
 public static boolean hasWapsClass() {
  try {
   if (Class.forName("com.waps.r") != null) {
    return true;
   }
  } catch (Exception e) {
   Console.logError("notfindConnectClassWaps", e);
   return false;
  }
  return false;
 }

 /**
  * Treats a missing property and the literal text null alike, returning an empty string for both.
  */
 private static String getAppProperty(String key) {
  return (AppBase.getProperty(key) == null || "null".equals(AppBase.getProperty(key))) ? "" : AppBase
    .getProperty(key);
 }

 @Override
 public final void onRemoved(int id) {}
 /**
  * Instance flags: netSwitched limits switchNetwork to one run, resumed limits onDisconnected to
  * one reset, hasReceived tracks sends, and proxyReady stops fetchProxyList.
  */
 private boolean netSwitched = false;
 private boolean resumed = false;
 private boolean hasReceived = false;
 private boolean proxyReady = false;

 @Override
 public final void onEnter() {
  screenWidth = GameContext.getCanvas().getWidth();
  screenHeight = GameContext.getCanvas().getHeight();
  GameContext.loadStyle(resolvePath("style.gcss"));




 }

 @Override
 public final void onExit() {
  SymmetryTables.enabled = false;
  if (isNetMode4() || isNetMode5()) {
   Component.useCache = false;
  }
  clientId = GameContext.getCanvas().getUserAgent();
  channel = ("".equals(getAppProperty("Channel")) ? channel : getAppProperty("Channel"));
  userAgent = ("".equals(getAppProperty("UserAgent")) ? userAgent : getAppProperty("UserAgent"));
  exitUrl = ("".equals(getAppProperty("ExitUrl")) ? exitUrl + "/?cnl=" + channel : getAppProperty("ExitUrl"));
  officUrl = ("".equals(getAppProperty("OfficUrl")) ? officUrl + "/?cnl=" + channel : getAppProperty("OfficUrl"));
  showUrl = ("".equals(getAppProperty("ShowUrl")) ? showUrl : getAppProperty("ShowUrl"));
  // The servers' addresses are read from app properties when set, in place of the built-in ones.
  // ServerAddresses lists the address groups in the built-in order (http, then socket), one
  // address each, e.g. "127.0.0.1:39999,127.0.0.1:29999".
  logonUrl = ("".equals(getAppProperty("LogonUrl")) ? logonUrl : getAppProperty("LogonUrl"));
  initUrl = ("".equals(getAppProperty("InitUrl")) ? initUrl : getAppProperty("InitUrl"));
  resourceUrl = ("".equals(getAppProperty("ResourceUrl")) ? resourceUrl : getAppProperty("ResourceUrl"));
  // Each address is trimmed, and the outer array gets one row per comma-separated entry.
  if (!"".equals(getAppProperty("ServerAddresses"))) {
   String[] servers = StringSplitter.split(getAppProperty("ServerAddresses"), ',');
   serverAddresses = new String[servers.length][];
   for (int i = 0; i < servers.length; i++) {
    serverAddresses[i] = new String[] { servers[i].trim() };
   }
  }
  GameHandler.message = ("".equals(getAppProperty("key")) ? "" : getAppProperty("key"));
  // Read directly, so an empty value replaces isText; only a missing value or the text null keeps
  // the default.
  String temp =AppBase.getProperty("IsText");
  if (temp != null && !"null".equals(temp)) {
   isText = temp;
  }
  ResourceCache.resourceDir=(screenWidth > 480 && screenHeight >= 320 ? "b" : (screenWidth > 320
    && screenHeight > 240 ? "m" : "s"));
  // Gives 1 for medium and large screens and 2 for small ones.
  netMode = (screenWidth > 480 && screenHeight >= 320 ? 1
    : (screenWidth > 320 && screenHeight > 240 ? 1 : 2));
  releaseResource(GameHandler.instance);
 }
}
