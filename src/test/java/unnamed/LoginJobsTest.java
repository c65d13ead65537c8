/*
 * Drives the login menu's jobs on Robolectric against one GameServers instance that is kept in a
 * static field and shared by every test. The first @Before boots EaActivity. Each later @Before
 * posts goroot(main), so every test begins on the "main" form. A test posts actions as widgets
 * would, waits for a form with waitFor, and then reads what the servers received through
 * sent(major, minor). Packets the servers do not produce are built here and handed to a channel's
 * session through receive(). saved() reads user.bprp back from the record store to check what the
 * game persisted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameStart.formName;
import static unnamed.GameStart.idle;
import static unnamed.GameStart.post;
import static unnamed.GameStart.waitFor;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.MainMIDlet;
import com.ea.product.clol.EaActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameServers;
import stubs.server.Wire;

/**
 * The start and the login menu's jobs (GameHandler): EaActivity started once as the launcher starts it,
 * its servers the stand-in of stubs/server; each job fired as the menu's and forms' buttons fire it. Packets the
 * stand-in does not send this way (message box, resource files, a list of several areas or lines) are answered
 * in the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LoginJobsTest {
  /** The game reads the servers' addresses once, at its start: one stand-in for every test. */
  private static GameServers servers;

  /**
   * The servers' addresses must be in system properties and AppManager before the activity is
   * built, because the game reads them only once, at its start.
   */
  @Before
  public void startOnTheLoginMenu() throws Exception {
    // servers is static, so only the first test in this class loader boots the game; later tests
    // reuse the running game and only navigate back to the menu.
    if (servers == null) {
      // these jobs log in without the resource update step (ServerLoginTest takes it)
      servers = GameServers.start().resourceUpdate(false).setSystemProperties();
      // Copies every app property into AppManager before setup(), so the activity sees them as
      // soon as it starts.
      servers.appProperties().forEach(AppManager.getInstance()::setProperty);
      Robolectric.buildActivity(EaActivity.class).setup();
    } else {
      post("goroot", "main");
    }
    // Both branches end here, so every test body can assume the "main" form is current.
    waitFor("the login menu", () -> "main".equals(formName()));
  }

  @Test
  public void startLoadsTheDataAndEndsOnTheLoginMenu() throws Exception {
    // After startup the current screen is "rsld" and the menu form carries the client version and
    // title animation.
    assertEquals("rsld", GameContext.getCurrentScreen().getName());
    DataNode menu = form().getContext();
    assertEquals(MainMIDlet.clientVersion, menu.getString("_versP"));
    assertEquals("mt_titi.anmt", menu.getString("anisc"));
    // A progress of 100 means the start-up loading ran to its end.
    assertEquals(100, GameHandler.instance.progress);
    // The default network entry "httpd" has id "0" in the resource table and is also the value
    // saved as netset.
    assertEquals("0", ResourceKey.resourceCmbl.lookup("httpd", "id"));
    assertEquals("httpd", MainMIDlet.userProperties.getString("netset"));
    assertNotNull(GameModule.loadDef("area"));
    // a connection lost before the first map entry (MainMIDlet.onError) goes back to this menu
    post("gooute", "lgon");
    waitFor("the login form", () -> "lgon".equals(formName()));
    // Called directly, as the error path would call it; it must bring the "main" form back from
    // the login form.
    GameHandler.instance.returnToMainMenu();
    waitFor("the login menu", () -> "main".equals(formName()));
  }

  @Test
  public void loginSendsNameAndPasswordAndAnEmptyFieldGetsATip() throws Exception {
    post("gooute", "lgon");
    waitFor("the login form", () -> "lgon".equals(formName()));
    // The servers' received list grows across tests because the servers are shared, so this
    // baseline count is taken instead of expecting zero.
    int logins = servers.received(1, 4).size();
    // Log in as its tap fires it, the password left empty: the tip shows over the form, which stays for a retry
    Dialog logIn = form();
    ((InputField) logIn.findByName("user")).setText(GameServers.USER);
    ((InputField) logIn.findByName("pass")).setText("");
    ((ScriptedElement) logIn.findByName("list")).hasPendingWork();
    // Gives the posted job 200 ms to run before the form is checked.
    idle(200);
    assertEquals("Please enter the \u5bc6\u7801", form().getContentValue());
    // The login dialog is still on the screen under the tip, so the player can retry without
    // reopening it.
    assertTrue(GameContext.getCurrentScreen().containsItem(logIn));
    // The count is unchanged: an empty password sends no 1/4 packet.
    assertEquals(logins, servers.received(1, 4).size());

    post("gooute", "lgon");
    // Fills the form's fields with the name and password and submits it.
    post("lgon", GameServers.USER, GameServers.PASSWORD);
    // The saved uname only changes when the login reply is handled, so this waits for the whole
    // round trip.
    waitFor("the login reply", () -> GameServers.USER.equals(saved().getString("uname")));
    // The 1/4 body holds the name, the password, and then a string of '|'-separated fields.
    DataInputStream login = sent(1, 4);
    assertEquals(GameServers.USER, login.readUTF());
    assertEquals(GameServers.PASSWORD, login.readUTF());
    assertTrue(login.readUTF().contains("|phone=11111111111|")); // the stand-in knows no number
    // The password is persisted in user.bprp next to the name.
    assertEquals(GameServers.PASSWORD, saved().getString("upass"));
  }

  @Test
  public void registerSendsTheNewAccount() throws Exception {
    post("gooute", "regt");
    waitFor("the register form", () -> "regt".equals(formName()));
    post("regt", "ayla", "pw1");
    waitFor("the new account", () -> "ayla".equals(saved().getString("uname")));
    DataInputStream register = sent(1, 3);
    // Three UTF strings are joined with spaces: "ayla" + " " + "pw1" + " " + "" gives "ayla pw1 ",
    // so the third field of the 1/3 body is empty.
    assertEquals("ayla pw1 ", register.readUTF() + " " + register.readUTF() + " " + register.readUTF());
  }

  @Test
  public void quickPlayGetsANewAccountThenPlaysWithIt() throws Exception {
    // With no user name set, frab makes the servers create a guest account.
    GameHandler.instance.userName = null;
    post("frab");
    // Waits until the saved name starts with "guest"; a null check comes first because uname is
    // unset until the reply arrives.
    waitFor("the new account", () -> saved().getString("uname") != null && saved().getString("uname").startsWith("guest"));
    String guest = saved().getString("uname");
    post("goroot", "main");
    waitFor("the login menu", () -> "main".equals(formName()));
    post("quik");
    // await blocks for up to 5000 ms until a 1/7 packet has arrived.
    assertTrue(servers.await(1, 7, 5000));
    DataInputStream quick = sent(1, 7);
    // Quick play sends the guest name and password that were saved earlier.
    assertEquals(guest + " " + saved().getString("upass"), quick.readUTF() + " " + quick.readUTF());
  }

  @Test
  public void chargeRecordsSearchWithThePresetChoices() throws Exception {
    post("dscx", "dsxf"); // the Records menu's spending records
    waitFor("the record query", () -> "dscx".equals(formName()));
    post("dssa"); // Search, nothing tapped: today (1), client items (3)
    assertTrue(servers.await(20, 5, 5000));
    DataInputStream query = sent(20, 5);
    // The three leading strings of the 20/5 body are skipped.
    query.readUTF();
    query.readUTF();
    query.readUTF();
    // An int, a UTF string and an int are joined with spaces: "1" + " " + "" + " " + "3" gives "1
    // 3"; the double space shows that the middle string is empty.
    assertEquals("1  3", query.readInt() + " " + query.readUTF() + " " + query.readInt());
  }

  @Test
  public void changePasswordSendsOldAndNewAndTheAnswerIsShown() throws Exception {
    post("gooute", "etpd");
    waitFor("the password form", () -> "etpd".equals(formName()));
    // a wrong old password: the box, and fire closes it alone: the form shows again for a second try
    post("etpd", GameServers.USER, "0000", GameServers.PASSWORD);
    // The box's "mess" text shows the server's refusal for the wrong old password.
    waitFor("the box", () -> "Wrong account or password".equals(((WrapText) form().findByName("mess")).getText()));
    // Key event 10 with key 16 goes to the box's focus owner and closes the box.
    GameContext.getDisplay().getFocusOwner().handleKey((byte) 10, 16);
    idle(200);
    // Only the box was removed, so the password form is current again.
    assertEquals("etpd", formName());
    post("etpd", GameServers.USER, GameServers.PASSWORD, GameServers.PASSWORD);
    waitFor("the answer", () -> "Password changed".equals(form().getContentValue()));
    // Only the user field of the 1/11 body is checked.
    DataInputStream change = sent(1, 11);
    assertEquals(GameServers.USER, change.readUTF());
  }

  @Test
  public void settingsToggleNetAndFluxAndSaveThem() throws Exception {
    post("goroot", "setg");
    waitFor("the settings", () -> "setg".equals(formName()));
    // The settings form labels start as "net" and "high".
    assertEquals("net high", form().getContext().getString("_cnetP") + " " + form().getContext().getString("_fluxP"));
    // Each chag flips one setting: one flip of each turns the labels to "wap low".
    post("chag", "netset");
    post("chag", "fluxset");
    assertEquals("wap low", form().getContext().getString("_cnetP") + " " + form().getContext().getString("_fluxP"));
    // Each flip is written to user.bprp at once ("httpa", "low"), before sset is pressed.
    assertEquals("httpa low", saved().getString("netset") + " " + saved().getString("fluxset"));
    // Flipping both settings a second time returns them to their start values.
    post("chag", "netset");
    post("chag", "fluxset");
    post("sset");
    // After sset the saved values are back to "httpd high", and the form returns to the login
    // menu.
    assertEquals("httpd high", saved().getString("netset") + " " + saved().getString("fluxset"));
    waitFor("the login menu", () -> "main".equals(formName()));
  }

  @Test
  public void areaAndLineListsLeadToTheRoleList() throws Exception {
    post("gooute", "lgon"); // the log-in token that 2/1 carries
    post("lgon", GameServers.USER, GameServers.PASSWORD);
    // After a login the servers' reply leads to the area list form "arlt".
    waitFor("the stand-in's area list", () -> "arlt".equals(formName()));
    // A 1/5 packet replaces the area list: a short count, then one "area" record per entry.
    receive(MainMIDlet.loginTab, 1, 5, out -> {
      out.writeShort(2);
      GameStart.record("area", "id", 1, "name", "East", "host", "").write(out);
      GameStart.record("area", "id", 2, "name", "West", "host", "").write(out);
    });
    // texts() gathers the StyledText children in order, so the list shows the two names in the
    // order they were sent.
    assertEquals("arlt [East, West]", formName() + " " + texts(form().findByName("_areaL")));
    // A 1/6 packet with two "line" records switches to the line list form "lnlt".
    receive(MainMIDlet.loginTab, 1, 6, out -> {
      out.writeShort(2);
      GameStart.record("line", "id", 1, "name", "Line 1").write(out);
      GameStart.record("line", "id", 2, "name", "Line 2").write(out);
    });
    assertEquals("lnlt [Line 1, Line 2]", formName() + " " + texts(form().findByName("_lineL")));
    post("gorole", "rllt", "1", "Line 1");
    waitFor("the role list", () -> "rllt".equals(formName()));
    // Entering the role list sends a 2/1 packet.
    assertNotNull(sent(2, 1));
  }

  @Test
  public void serverMessageBoxShowsItsButtons() throws Exception {
    // Selects the login tab before its session is given a packet.
    MainMIDlet.onTabSelected(MainMIDlet.loginTab);
    // 1/-5 body: a title, a message, a short count, then a label and an action for each button.
    receive(MainMIDlet.loginTab, 1, -5, out -> {
      out.writeUTF("News");
      out.writeUTF("The server restarts at noon");
      out.writeShort(2);
      out.writeUTF("OK");
      out.writeUTF("close");
      out.writeUTF("Later");
      out.writeUTF("close");
    });
    assertEquals("firm The server restarts at noon", formName() + " " + form().getContext().getString("mess"));
    // The "buttoms" widget shows only the labels, in order; the actions are not shown.
    assertEquals("[OK, Later]", texts(form().findByName("buttoms")).toString());
  }

  @Test
  public void resourceUpdateSavesTheFilesItReceives() throws Exception {
    MainMIDlet.onTabSelected(MainMIDlet.loginTab);
    // The bytes of b/pems.bprp from the test data.
    byte[] file = GameStart.dataFile("b/pems.bprp");
    // 101/1 body: the client's version, the new version, a file count, then the length and bytes
    // of each file.
    receive(MainMIDlet.resourceTab, 101, 1, out -> {
      out.writeUTF(MainMIDlet.clientVersion);
      out.writeUTF("1.1");
      out.writeInt(1);
      out.writeInt(file.length);
      out.write(file);
    });
    // Each received file is stored under /resor/.
    assertNotNull(ResourceCache.getResourceStream("/resor/pems.bprp"));
    // The new version "1.1" is saved as rver.
    assertEquals("1.1", saved().getString("rver"));
  }

  @Test
  public void proxyListFromTheHttpReplyGivesTheLinesServer() throws Exception {
    ((MainMIDlet) GameScreen.getCurrent()).fetchProxyList();
    // The list is ready once a "proxy" resource has been stored.
    waitFor("the proxy list", () -> ResourceCache.getResourceStream("proxy") != null);
    assertTrue(servers.requests().toString().contains("/wap/cinit.jsp?pgid=10"));
    MainMIDlet.onTabSelected(MainMIDlet.gameTab);
    // After the game tab is selected, its session uses the second comma-separated entry of
    // ServerAddresses.
    assertEquals(servers.appProperties().get("ServerAddresses").split(",")[1], MainMIDlet.gameTab.getSession().address);
  }

  @Test
  public void exitOpensThePortalAndEndsTheGame() throws Exception {
    // Collects everything the platform's opener is handed, in order.
    List<Object> exits = new ArrayList<>();
    AppManager.getInstance().setListener(exits::add); // the platform's opener (AppJobsTest has its own job)
    // handle() records "!exit" and returns false for it; every other action returns true.
    FrameHandler exit = new FrameHandler() {
      @Override public boolean handle(Object name, Object[] args) {
        return !("!exit".equals(name) && exits.add(name));
      }
      @Override public void activate() {}
    };
    GameContext.getHandlers().add(exit); // in the game's place, which would end the test's process
    try {
      post("goroot", "exit");
      // the about page offers the official site (opened here), the client's update, the game channel's page
      // (grexit1: the exit page, which visits the address, jwap) and the points centre
      post("goroot", "abut");
      // actions() lists the button calls depth first, so the about page's five buttons appear in
      // the order they are laid out.
      assertEquals("[goroot[offc], upclient[], grexit1[], goroot[dszq, main], goroot[main]]",
          actions(form()).toString());
      // exit.bxml is built as a standalone screen; its buttons call jwap and then !exit.
      assertEquals("[jwap[], !exit[]]", actions(GameContext.createScreen(MainMIDlet.resolvePath("exit.bxml"), new DataNode())).toString());
      post("goroot", "offc");
    } finally {
      GameContext.getHandlers().remove(exit);
      AppManager.getInstance().setListener(com.ea.android.eadroid.core.EaActivity.getInstance());
    }
    // goroot(exit) leads to the exit address and then !exit; offc leads to the official address
    // and then !exit.
    assertEquals("[http://" + MainMIDlet.exitUrl + ", !exit, http://" + MainMIDlet.officUrl + ", !exit]",
        exits.toString());
  }

  /** The actions of the buttons in a widget, depth first, each as "name[arguments]". */
  private static List<String> actions(Component widget) {
    List<String> actions = new ArrayList<>();
    // Walks the sibling chain and recurses into every child, so a button's own action comes before
    // the actions of its descendants.
    for (Component child = widget.getFirstChild(); child != null; child = child.next) {
      if (child instanceof ScriptedElement) {
        // The button's call is the FunctionCall stored under key 51.
        FunctionCall call = (FunctionCall) child.getValueFor(51);
        actions.add(call.getName() + java.util.Arrays.toString(call.getArguments()));
      }
      actions.addAll(actions(child));
    }
    return actions;
  }

  // helpers

  private static Dialog form() {
    // The display's current item is the dialog on top.
    return GameContext.getDisplay().getCurrentItem();
  }

  /** The body of the last packet of a group that the stand-in received. */
  private static DataInputStream sent(int major, int minor) {
    // Only the last packet of the group is read; if the group has no packets, get(-1) throws.
    List<Wire.Packet> packets = servers.received(major, minor);
    // A fresh stream over the body, so the caller reads the fields from the start.
    return new DataInputStream(new ByteArrayInputStream(packets.get(packets.size() - 1).body));
  }

  /** user.bprp as saved in the record store. */
  private static PropertyBundle saved() {
    // Read from the record store on each call, so it shows what was persisted, not what is in
    // memory.
    return (PropertyBundle) ResourceCache.INSTANCE.readStream(ResourceCache.getResourceStream("user.bprp"));
  }

  /** The texts shown in a widget, in order. */
  private static List<String> texts(Component widget) {
    List<String> texts = new ArrayList<>();
    // Same depth-first walk as actions(), collecting StyledText texts.
    for (Component child = widget.getFirstChild(); child != null; child = child.next) {
      if (child instanceof StyledText) {
        texts.add(((StyledText) child).getText());
      }
      texts.addAll(texts(child));
    }
    return texts;
  }

  /** A packet from the server on a channel's session, handed in as its receiving thread does. */
  private static void receive(PacketChannel channel, int major, int minor, GameStart.Body body) throws Exception {
    // The packet header is set from the group; the body is written into the packet's buffer.
    Packet packet = new Packet((byte) 0, (byte) major, (byte) minor, (byte) 2, 0, 0, (short) 0);
    body.write(packet.buffer.output);
    // Reloads the buffer, so the body just written can be read back by the handler.
    packet.buffer.reloadThroughStream();
    channel.getSession().deliver(packet);
    // Gives the handler 200 ms to run before the caller asserts.
    idle(200);
  }
}
