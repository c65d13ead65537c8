/*
 * Covers MenuController's jobs after a role has entered the game: the map entry, players, monsters
 * and effects appearing and leaving, the main menu with its sub-menus, and the list pages behind
 * them. Each test delivers server packets through GameStart.receive and posts widget actions
 * through act(). The outgoing packets are then checked with sent(), which asserts that exactly one
 * packet of the group went out since the last look. screen(), form() and menu() read the current
 * page, its top form and that form's "opts" actions. pick() focuses a row as the player would
 * before an action that works on the focused row. Reflection reaches private fields of ShapeNode
 * and MapCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MenuController's jobs: map entry and map updates, the main menu and its pages. Packets come in
 * as the network hands them to the modules MainMIDlet registered; actions go out as widgets post them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameStart.DeviceSleep.class)
public class MenuJobsTest {
  @Before
  public void enterGame() throws Exception {
    // The tests share the game's static state, so each one restarts the game and enters the role
    // again.
    GameStart.start();
    GameStart.newBackBuffer();
    // The primary scheduler stays paused for the whole test and is resumed in @After.
    TaskScheduler.primary.paused = true;
    new RootScreen((byte) 0).show(); // the role is entered from the login pages, not from a page of the last test
    GameStart.enterRole();
    // Consumes the packets sent during the role entry, so each test's sent() sees only its own
    // packets.
    GameStart.sent(0, 0);
  }

  @After
  public void resume() {
    // The paused flag is static, so it is reset after every test, whether the test passed or
    // failed.
    TaskScheduler.primary.paused = false;
  }

  /** An action as a widget posts it: "name(arg,..)" to every module MainMIDlet registered. */
  private static void act(String action) {
    // createMessage parses "name(arg,..)" into a message that post hands to the modules.
    GameContext.post(GameContext.createMessage(action, null));
  }

  private static String screen() {
    return GameContext.getCurrentScreen().getName();
  }

  private static Dialog form() {
    return GameContext.getCurrentScreen().getCurrentForm();
  }

  /** The actions of the entries (list "opts") of the menu shown over the page (gmain, optn). */
  private static List<String> menu() {
    List<String> actions = new ArrayList<>();
    // Follows the "opts" list from its head, keeping each entry's action string.
    for (ListNode entry = form().getContext().getAttribute("opts").getHead(); entry != null; entry = entry.getNext()) {
      actions.add(((DataNode) entry).getString("action"));
    }
    return actions;
  }

  /** Row i of the page's list, focused as the player picks it. */
  private static DataNode pick(String list, int i) {
    ListNode row = GameContext.getCurrentScreen().getContext().getAttribute(list).getHead();
    // Walks i steps from the head, so i must be smaller than the list's length or getNext runs off
    // the end.
    for (int k = 0; k < i; k++) {
      row = row.getNext();
    }
    Component widget = GameStart.widgetOf(GameContext.getCurrentScreen(), (DataNode) row);
    // Fails if the row has no widget on the page.
    assertNotNull("row " + i + " of " + list + " shown", widget);
    GameContext.getCurrentScreen().getFocusOwner().setFocus(widget);
    return (DataNode) row;
  }

  /** The one packet of a group sent since the last look. */
  private static Packet sent(int major, int minor) {
    List<Packet> packets = GameStart.sent(major, minor);
    // Zero packets or a duplicate packet both fail the assertion.
    assertEquals(major + "/" + minor + " sent", 1, packets.size());
    return packets.get(0);
  }

  /** What the page's world widget of that name draws. */
  private static Object shapeOf(String name) throws Exception {
    // "shape" is private in ShapeNode, so reflection reads which object the widget draws.
    Field shape = ShapeNode.class.getDeclaredField("shape");
    shape.setAccessible(true);
    return shape.get(GameContext.getCurrentScreen().findByName(name));
  }

  /** The map entry as the server sends it: (3,-13) the loading message, (3,-1) map 1 of m1.scns, the player at x, y. */
  private static void enterMap(int x, int y) throws IOException {
    // 3/-13 carries only the loading message.
    GameStart.receive(3, -13, out -> out.writeUTF("Entering Meadow"));
    mapData(x, y);
  }

  private static void mapData(int x, int y) throws IOException {
    // 3/-1 holds the map id 1, the map name, the raw scene bytes, an empty string, and the
    // player's x and y as ints.
    GameStart.receive(3, -1, out -> {
      out.writeInt(1);
      out.writeUTF("Meadow");
      out.write(GameStart.dataFile("b/m1.scns"));
      out.writeUTF("");
      out.writeInt(x);
      out.writeInt(y);
    });
  }

  @Test
  public void enteringAMapShowsTheLoadingPageThenTheMapWithThePlayer() throws Exception {
    GameStart.receive(3, -13, out -> out.writeUTF("Entering Meadow"));
    assertEquals("load", screen());
    // The loading page's "loading" widget draws LoadingScreen.instance.
    assertSame(LoadingScreen.instance, shapeOf("loading"));
    assertEquals("lomg", form().getName());
    assertEquals("Entering Meadow", form().getContext().getString("mess"));

    mapData(72, 40);
    // Once the map data arrives, the "risk" screen shows and its "wrisk" widget draws
    // MapCanvas.instance.
    assertEquals("risk", screen());
    assertSame(MapCanvas.instance, shapeOf("wrisk"));
    assertEquals("Meadow", MapCanvas.instance.getCurrentMap().getString("name"));
    Walker player = SkillScreen.instance.getCharacter();
    assertEquals(72, player.posX);
    assertEquals(40, player.posY);
    assertTrue(MapCanvas.getCamera().containsActor(player));
    assertEquals(1, SkillScreen.instance.getState().getInt("cmpid"));
    // Loading is over once the map is shown.
    assertEquals(false, GameContext.screenLoading);
  }

  /** Team groups (3,-16): each an unused int, its members' ids, a path (none) and a trailing byte. */
  private static void teams(int[]... groups) throws IOException {
    GameStart.receive(3, -16, out -> {
      // Each group is written as an unused int 0, a member count, the member ids, and two zero
      // bytes.
      out.writeByte(groups.length);
      for (int[] group : groups) {
        out.writeInt(0);
        out.writeByte(group.length);
        for (int id : group) {
          out.writeInt(id);
        }
        out.writeByte(0);
        out.writeByte(0);
      }
    });
  }

  @Test
  public void otherPlayersArriveMoveWithTheirTeamsAndLeave() throws Exception {
    enterMap(72, 40);
    teams(new int[] {501}, new int[] {602});
    // Of the ids 501 and 602 only 602 is asked for, in a 3/11 packet with count 1; 501 is not
    // asked, so it is already known.
    Packet ask = sent(3, 11);
    assertEquals(1, ask.readByte());
    assertEquals(602, ask.readInt());
    // The 3/11 reply holds a count, an srle record, and x, y shorts.
    GameStart.receive(3, 11, out -> {
      out.writeByte(1);
      GameStart.record("srle", "id", 602, "name", "Bran", "job", "1", "grade", 3).write(out);
      out.writeShort(120);
      out.writeShort(88);
    });
    SkillScreen bran = MapCanvas.instance.getPlayer(602);
    assertEquals("Bran", bran.getName());
    assertEquals(120, bran.getCharacter().posX);
    // Repeating the team sync puts the now-known player on the camera.
    teams(new int[] {501}, new int[] {602});
    assertTrue(MapCanvas.getCamera().containsActor(bran.getCharacter()));
    // 3/-14 adds a player from two bytes, a record and a position; 603 lands at y 24.
    GameStart.receive(3, -14, out -> {
      out.writeByte(1);
      out.writeByte(1);
      GameStart.record("srle", "id", 603, "name", "Cara", "job", "1", "grade", 5).write(out);
      out.writeShort(40);
      out.writeShort(24);
    });
    assertEquals(24, MapCanvas.instance.getPlayer(603).getCharacter().posY);
    // 3/-17 moves the own player to 104, 56.
    GameStart.receive(3, -17, out -> {
      out.writeInt(104);
      out.writeInt(56);
    });
    assertEquals(104, SkillScreen.instance.getCharacter().posX);

    // 3/-12 holds a count and then the ids to remove; both players and their walkers leave the
    // camera.
    GameStart.receive(3, -12, out -> {
      out.writeShort(2);
      out.writeInt(602);
      out.writeInt(603);
    });
    assertEquals(null, MapCanvas.instance.getPlayer(602));
    assertEquals(null, MapCanvas.instance.getPlayer(603));
    assertTrue(!MapCanvas.getCamera().containsActor(bran.getCharacter()));
  }

  /** One of MapCanvas's tables of what stands on the map. */
  private static java.util.Hashtable<?, ?> onMap(String table) throws Exception {
    // The tables are private fields of MapCanvas, read by name through reflection.
    Field field = MapCanvas.class.getDeclaredField(table);
    field.setAccessible(true);
    return (java.util.Hashtable<?, ?>) field.get(MapCanvas.instance);
  }

  @Test
  public void monstersGatherPointsAndEffectsArriveAndLeave() throws Exception {
    enterMap(72, 40);
    // 3/-6 holds a count of mmnt records, stored by id in "monsters", then a count of mnst
    // records, stored in "templates".
    GameStart.receive(3, -6, out -> {
      out.writeShort(1);
      GameStart.record("mmnt", "id", 41, "name", "Wolf", "amt", "npc_npc.anmt", "mapx", 1, "mapy", 6).write(out);
      out.writeShort(1);
      GameStart.record("mnst", "id", 7, "name", "Wolf", "amt", "npc_npc.anmt", "grade", 4).write(out);
    });
    assertEquals("Wolf", ((GameCharacter) onMap("monsters").get(41)).getName());
    assertEquals(1, onMap("templates").size());
    // 3/-7 holds a count and then mskl records, reachable through getObject.
    GameStart.receive(3, -7, out -> {
      out.writeShort(1);
      GameStart.record("mskl", "id", 51, "name", "Herbs", "amt", "npc_npc.anmt", "mapx", 0, "mapy", 3).write(out);
    });
    assertEquals("Herbs", MapCanvas.instance.getObject(51).getName());
    // 3/-10 holds a count and then, for each effect, its name, its parts, an int and two shorts;
    // the effect is stored by name.
    GameStart.receive(3, -10, out -> {
      out.writeShort(1);
      out.writeUTF("fire");
      out.write(new byte[] {0, 0, 0, 0, 0}); // no images, shapes or frames
      out.writeInt(0);
      out.writeShort(5);
      out.writeShort(7);
    });
    assertNotNull(onMap("effects").get("fire"));

    // Removals go by id for 3/-2 and 3/-8 and by name for 3/-11, and they empty all three tables.
    GameStart.receive(3, -2, out -> out.writeInt(41));
    GameStart.receive(3, -8, out -> out.writeInt(51));
    GameStart.receive(3, -11, out -> out.writeUTF("fire"));
    assertEquals(0, onMap("monsters").size());
    assertEquals(null, MapCanvas.instance.getObject(51));
    assertEquals(0, onMap("effects").size());
  }

  @Test
  public void mainMenuOpensItsNineEntriesAndEachSubMenu() throws Exception {
    enterMap(72, 40);
    act("fstm");
    assertEquals("gmain", form().getName());
    assertEquals(Arrays.asList("mnext(shops)", "mnext(reshs)", "goplay(rols)", "gopets(plst)", "mnext(socis)",
        "mnext(colls)", "mnext(maps)", "gomfly", "mnext(syss)"), menu());
    // Each row is a sub-menu action, then its nine expected entries; the empty strings are slots
    // whose action is empty, because menu() must equal the nine items exactly.
    String[][] pages = {
        {"mnext(shops)", "gomall", "gocm", "", "", "", "", "", "", ""},
        {"mnext(reshs)", "wapsf", "fee(czqd,szxcz)", "fee(czqd,sdkcz)", "fee(czqd,jwkcz)", "fee(czqd,ztkcz)",
            "fee(czqd,dxkcz)", "bank", "mnext(scores)", ""},
        {"mnext(scores)", "inte", "felog", "", "", "", "", "", "", ""},
        {"goplay(rols)", "gorole(rlif)", "gorequ(reql)", "goitem(rpag)", "mnext(sks)", "gotask(tlst)", "goskil(live)",
            "goach(achie)", "godei(rdgl)", "gorepu(repu)"},
        {"mnext(sks)", "goskil(talt)", "goskil(skli)", "", "", "", "", "", "", ""},
        {"mnext(socis)", "gochat(chat)", "gochat(clog)", "mnext(fries)", "mnext(facs)", "mnext(teams)", "mnext(tops)",
            "mnext(teas)", "", ""},
        {"mnext(fries)", "gofred(fdls)", "fradd", "gofred(bkls)", "bradd", "gofred(rhjs)", "", "", "", ""},
        {"mnext(facs)", "gofact(falt)", "gofact(tosta)", "gofact(leve)", "", "", "", "", "", ""},
        {"mnext(teams)", "leave", "goteam(teaml)", "", "", "", "", "", "", ""},
        {"mnext(tops)", "gorank(grolt)", "gorank(monlt)", "gorank(pklt)", "gorank(fatlt)", "gorank(lonlt)", "", "", "", ""},
        {"mnext(teas)", "goprent", "goleave", "", "", "", "", "", "", ""},
        {"mnext(colls)", "book(pet)", "fuye", "goac(acli)", "godo(doin)", "", "", "", "", ""},
        {"mnext(maps)", "gommap(1,rejie)", "gommap(1,mojie)", "", "", "", "", "", "", ""},
        {"mnext(syss)", "gopbd", "gohome", "goset(sset)", "goks(keys)", "gogm(gmml)", "gooltm", "goolin", "rexit", ""}};
    for (String[] page : pages) {
      // Opens each sub-menu from wherever the last action left the menu.
      act(page[0]);
      assertEquals(page[0], Arrays.asList(page).subList(1, 10), menu());
      // each entry shows its image (a placeholder with the entry's word), not the image's file name
      for (ListNode entry = form().getContext().getAttribute("opts").getHead(); entry != null; entry = entry.getNext()) {
        String pic = ((DataNode) entry).getString("pic");
        // Entries with no pic are skipped.
        if (!"".equals(pic)) {
          // The first child of each entry's widget is an ImageWidget with a non-null source.
          assertNotNull(pic, ((ImageWidget) GameStart.widgetOf(form(), (DataNode) entry).getFirstChild()).getSource());
        }
      }
    }
    // an entry of another module reaches it: the skill tree asks for its pages
    act("goskil(talt)");
    sent(6, 5);    // the line change (system menu): the area's lines (kept from the login server's 1/6 answer) show over the map
    // A one-line list is set as the game's line list under "_lineL".
    GameHandler.instance.lineList = new DataNode();
    GameHandler.instance.lineList.addWatcher("_lineL", new DataNode().setValue("id", "2").setValue("name", "Line 2"));
    // Closes every form, so the line form opens over the bare map.
    while (form() != null) {
      form().detach();
    }
    act("goolin");
    assertEquals("opln", form().getName());
    // The line form shows the one line from the list set above.
    assertEquals(1, form().getContext().getAttribute("_lineL").getSize());
  }

  @Test
  public void worldMapRequestShowsTheWorldsMapsKeysChooseOneFliesAndGoesBack() throws Exception {
    enterMap(72, 40);
    worldMap();
    // Back (the right soft key) leaves the world map
    GameContext.getCurrentScreen().getFocusOwner().handleKey((byte) 10, 64);
    assertEquals("risk", screen());
    // Leaving the world map clears MapCanvas.mapInstance.
    assertEquals(null, MapCanvas.mapInstance);
    // keys: right selects the next map (the focus stays), fire opens its menu
    worldMap();
    FocusManager keys = GameContext.getCurrentScreen().getFocusOwner();
    Component world = GameContext.getCurrentScreen().findByName("wsenc");
    keys.setFocus(world); // as the shown page focuses it
    GameContext.getCanvas().run(0); // a pass of the canvas lays the page out
    // Key 8 selects map 2, the Glade at mapx 90, which lies to the right of the Meadow at 10.
    keys.handleKey((byte) 10, 8);
    assertEquals(2, MapCanvas.mapInstance.getSelectedMapId());
    assertSame(world, keys.getFocus());
    keys.handleKey((byte) 10, 16);
    // Key 16 opens the selected map's menu, "mmsg" and "mtsk".
    assertEquals(Arrays.asList("mmsg", "mtsk"), menu());
    form().detach();
    // the page's Fly: to the chosen map (3/6; the server's map entry follows)
    keys.setFocus(GameContext.getCurrentScreen().findByName("fly"));
    keys.handleKey((byte) 10, 16);
    // Fly sends 3/6 with the chosen map id, 2.
    assertEquals(2, sent(3, 6).readInt());
  }

  /** The world map asked for (3/4) and shown: the meadow (selected) and the glade to its right. */
  private static void worldMap() throws Exception {
    // The request is the byte 1 and the string "mojie", the action's arguments.
    act("gommap(1,mojie)");
    Packet ask = sent(3, 4);
    assertEquals(1, ask.readByte());
    assertEquals("mojie", ask.readString());
    // The reply echoes the key, then gives a count of 2, the selected id 1, two mmap records, and
    // a trailing short 0.
    GameStart.receive(3, 4, out -> {
      out.writeUTF("mojie");
      out.writeShort(2);
      out.writeInt(1);
      GameStart.record("mmap", "id", 1, "name", "Meadow", "minl", 1, "maxl", 9, "open", 1, "mico", "mic_1.cpng",
          "mapx", 10, "mapy", 10).write(out);
      GameStart.record("mmap", "id", 2, "name", "Glade", "minl", 2, "maxl", 9, "open", 1, "mico", "mic_1.cpng",
          "mapx", 90, "mapy", 10).write(out);
      out.writeShort(0);
    });
    assertEquals("msenc", screen());
    assertSame(MapCanvas.mapInstance, shapeOf("wsenc"));
    assertEquals(1, MapCanvas.mapInstance.getSelectedMapId());
  }

  @Test
  public void flyPageListsThePlacesSavesDeletesAndFlies() throws Exception {
    enterMap(72, 40);
    act("gomfly");
    assertEquals("mfly", screen());
    // Consumes the list request the page sent when it opened.
    sent(18, 1);
    // 18/1 holds a count of 2, row 0 with id 5, "Gate" and tile 9, 5, and row 1 with id -1, an
    // empty name and 0, 0.
    GameStart.receive(18, 1, out -> {
      out.writeShort(2);
      out.writeInt(5);
      out.writeUTF("Gate");
      out.writeShort(9);
      out.writeShort(5);
      out.writeInt(-1);
      out.writeUTF("");
      out.writeShort(0);
      out.writeShort(0);
    });
    // Row names are shown numbered from 1.
    assertEquals("1.Gate", pick("flyt", 0).getString("name"));
    pick("flyt", 1);
    act("fsav");
    // The first byte matches the picked row, 1; the second byte is 0 for a save.
    Packet save = sent(18, 3);
    assertEquals(1, save.readByte());
    assertEquals(0, save.readByte());
    pick("flyt", 0);
    act("fdel");
    Packet delete = sent(18, 3);
    // Deleting row 0 gives bytes 0, then 1.
    assertEquals(0, delete.readByte());
    assertEquals(1, delete.readByte());
    act("fopn");
    sent(18, 2);
    act("pfly");
    // pfly sends the focused row 0: id 5 and tile 9, 5; the page then returns to the map.
    Packet fly = sent(18, 4);
    assertEquals(5, fly.readInt());
    assertEquals(9, fly.readShort());
    assertEquals(5, fly.readShort());
    assertEquals("risk", screen());
  }

  /** A list reply of friends or blacklist (16,8 / 16,10): total, page size, rows (id, name, grade, state). */
  private static void people(int minor, int id, String name) throws IOException {
    GameStart.receive(16, minor, out -> {
      // The reply holds total 1, page size 16 and count 1, then id, name, grade 12 and state.
      out.writeShort(1);
      out.writeShort(16);
      out.writeShort(1);
      out.writeInt(id);
      out.writeUTF(name);
      out.writeShort(12);
      out.writeUTF("online");
    });
  }

  @Test
  public void friendsAndBlacklistPagesListAndRemove() throws Exception {
    enterMap(72, 40);
    act("gofred(fdls)");
    assertEquals("fdls", screen());
    // The first list request asks for offset 0.
    assertEquals(0, sent(16, 8).readShort());
    people(8, 7002, "Dora");
    assertEquals("Dora", pick("_flst", 0).getString("name"));
    // A total of 1 with a page size of 16 gives apage 1.
    assertEquals(1, GameContext.getCurrentScreen().getContext().getInt("apage"));
    act("fdmenu"); // the row's menu (bundle fdls): details, chat, remove
    assertEquals(Arrays.asList("rmsg", "talk", "desty"), menu());
    // The last of the row's options is named "Remove".
    assertEquals("Remove", ((DataNode) form().getContext().getAttribute("opts").getTail()).getString("name"));
    act("rmsg");
    // "rmsg" sends 2/5 with the focused row's id.
    assertEquals(7002, sent(2, 5).readInt());
    act("rmrl(7002,Dora,12)"); // the same player near the role on the map (bundle mrsk)
    assertTrue(menu().containsAll(Arrays.asList("talk", "friend", "bklst", "look", "bout", "pk", "sewar")));
    act("delbk(7002)");
    // On the friends page delbk sends 16/9; on the blacklist page the same action sends 16/11.
    assertEquals(7002, sent(16, 9).readInt());

    act("gofred(bkls)");
    assertEquals("bkls", screen());
    assertEquals(0, sent(16, 10).readShort());
    people(10, 7003, "Evan");
    assertEquals("Evan", pick("_flst", 0).getString("name"));
    act("delbk(7003)");
    assertEquals(7003, sent(16, 11).readInt());
    act("gofred(rhjs)"); // the players to meet
    assertEquals("rhjs", screen());
    // The 16/22 request starts with an int, where the friend and blacklist requests start with a
    // short.
    assertEquals(0, sent(16, 22).readInt());
    GameStart.receive(16, 22, out -> { // total, page size, rows: id, name, grade, job
      out.writeShort(1);
      out.writeShort(16);
      out.writeShort(1);
      out.writeInt(7004);
      out.writeUTF("Finn");
      out.writeShort(12);
      out.writeUTF("1");
    });
    assertEquals("Finn", pick("_flst", 0).getString("name"));

    act("fradd"); // add a friend by name (page cfac, its OK button's action)
    assertEquals("cfac", screen());
    act("fadd(#tf.text)"); // nothing typed: a message, nothing sent, the page stays
    assertEquals("firm", form().getName());
    assertEquals(0, GameStart.sent(16, 27).size());
    form().detach();
    ((StyledText) GameContext.getCurrentScreen().findByName("tf")).setText("Dora");
    act("fadd(#tf.text)");
    // 16/27 carries the typed name.
    assertEquals("Dora", sent(16, 27).readString());
  }

  @Test
  public void teamListOffersAMembersOptionsAndLeaving() throws Exception {
    enterMap(72, 40);
    // 3/-4 holds a byte, a member count of 2, their srle records, and two zero bytes.
    GameStart.receive(3, -4, out -> {
      out.writeByte(1);
      out.writeByte(2);
      GameStart.record("srle", "id", 501, "name", "Ayla", "job", "1", "grade", 10).write(out);
      GameStart.record("srle", "id", 602, "name", "Bran", "job", "1", "grade", 3).write(out);
      out.writeByte(0);
      out.writeByte(0);
    });
    act("goteam(teaml)");
    assertEquals("teaml", form().getName());
    // The second entry of "topt" is the second member.
    ListNode bran = form().getContext().getAttribute("topt").getHead().getNext();
    assertEquals("temu(602,Bran)", ((DataNode) bran).getString("action"));
    act("temu(602,Bran)");
    assertTrue(menu().contains("tadd"));
    act("tadd");
    assertEquals(602, sent(16, 1).readInt());
    act("leave");
    // Leaving sends 16/5 with 501, the first member's id.
    assertEquals(501, sent(16, 5).readInt());
  }

  @Test
  public void rankingPageListsARankingAndPagesOn() throws Exception {
    enterMap(72, 40);
    act("gorank(grolt)");
    assertEquals("llst", screen());
    Packet ask = sent(16, 12);
    assertEquals("grolt", ask.readString());
    assertEquals(0, ask.readShort());
    GameStart.receive(16, 12, out -> {
      out.writeShort(20);
      out.writeShort(10);
      out.writeShort(1);
      out.writeInt(602);
      out.writeUTF("Bran");
      out.writeUTF("1");
      out.writeInt(40);
    });
    assertEquals(40, pick("rlst", 0).getInt("value"));
    assertEquals(2, GameContext.getCurrentScreen().getContext().getInt("apage"));
    act("next");
    ask = sent(16, 12);
    assertEquals("grolt", ask.readString());
    assertEquals(10, ask.readShort());
  }

  @Test
  public void listPagesGoBackToTheMapByTheRightSoftKey() throws Exception {
    enterMap(72, 40);
    // Each pair is the action that opens a page and the screen name that page has.
    String[][] pages = {{"goach(achie)", "achie"}, {"godei(rdgl)", "rdgl"}, {"gofred(fdls)", "fdls"},
        {"gofred(bkls)", "bkls"}, {"book(pet)", "tpet"}, {"godo(doin)", "doin"}, {"goset(sset)", "sset"},
        {"felog", "rlog"}, {"goitem(rpag)", "rpag"}, {"gorequ(reql)", "reql"}, {"gochat(chat)", "talk"},
        {"gochat(clog)", "clog"}};
    for (String[] page : pages) {
      act(page[0]);
      // Every page opens on top of the map.
      assertEquals(page[1], screen());
      // the key as the page's key handler gets it: 64, the right soft key
      GameContext.getCurrentScreen().getFocusOwner().handleKey((byte) 10, 64);
      assertEquals(page[1] + " left", "risk", screen());
    }
  }

  @Test
  public void achievementsListAndClaimTitlesListAndUse() throws Exception {
    enterMap(72, 40);
    act("goach(achie)");
    assertEquals("achie", screen());
    // The achievement request starts at 0; the reply holds an int total, a short page size, a
    // short count, then ache records.
    assertEquals(0, sent(17, 1).readInt());
    GameStart.receive(17, 1, out -> {
      out.writeInt(1);
      out.writeShort(16);
      out.writeShort(1);
      GameStart.record("ache", "id", 81, "name", "Hunter", "finh", 100, "bree", 1).write(out);
    });
    // With finh 100 the shown status starts with "100%(".
    assertTrue(pick("_achl", 0).getString("acst").startsWith("100%("));
    act("menu"); // the achievement's menu (bundle achie)
    assertEquals(Arrays.asList("msg", "gach"), menu());
    act("gach");
    // gach claims the focused achievement, 81.
    assertEquals(81, sent(17, 2).readInt());

    act("godei(rdgl)");
    assertEquals("rdgl", screen());
    // The title list follows the same layout, with rtit records.
    assertEquals(0, sent(17, 4).readInt());
    GameStart.receive(17, 4, out -> {
      out.writeInt(1);
      out.writeShort(16);
      out.writeShort(1);
      GameStart.record("rtit", "id", 91, "name", "Brave", "cnuse", 0).write(out);
    });
    assertEquals("Brave", pick("_rtls", 0).getString("name"));
    act("menu"); // the title's menu (bundle rtit)
    assertEquals(Arrays.asList("msg", "usep", "canl"), menu());
    act("usep");
    // usep sends the focused title's id, 91.
    assertEquals(91, sent(17, 5).readInt());
  }

  @Test
  public void activityListMessageAndChoice() throws Exception {
    enterMap(72, 40);
    act("goac(acli)");
    // Consumes the list request sent when the page opened.
    sent(16, 29);
    // 16/29 holds a count and then, for each row, an id, a name and a text.
    GameStart.receive(16, 29, out -> {
      out.writeShort(1);
      out.writeInt(61);
      out.writeUTF("Fair");
      out.writeUTF("Spring fair");
    });
    assertEquals("acli", screen());
    pick("tlst", 0);
    act("info");
    assertEquals(61, sent(16, 30).readInt());
    // 16/30 holds the id, the message, a choice count, and then each choice's label and int value.
    GameStart.receive(16, 30, out -> {
      out.writeInt(61);
      out.writeUTF("Join the fair?");
      out.writeShort(1);
      out.writeUTF("Join");
      out.writeInt(2);
    });
    assertEquals("acms", screen());
    assertEquals("Join the fair?", GameContext.getCurrentScreen().getContext().getString("mes"));
    act("menu");
    // The menu's action takes the choice's value, 2, as its argument.
    assertEquals(Arrays.asList("comp(2)"), menu());
    act("comp(2)");
    Packet choice = sent(16, 31);
    assertEquals(61, choice.readInt());
    // 16/31 carries the activity id and the chosen value.
    assertEquals(2, choice.readInt());
  }

  @Test
  public void rewardsListAndClaim() throws Exception {
    enterMap(72, 40);
    act("godo(doin)");
    // Consumes the list request the page sent.
    sent(14, 16);
    assertEquals("doin", screen());
    GameStart.receive(14, 16, out -> {
      out.writeShort(1);
      out.writeInt(71);
      out.writeUTF("Gift");
      out.writeUTF("A gift");
      out.writeByte(0);
    });
    pick("_dolis", 0);
    act("awget");
    Packet claim = sent(14, 17);
    assertEquals(71, claim.readInt());
    // The claim carries the picked row's id and an empty string.
    assertEquals("", claim.readString());
  }

  @Test
  public void petBookListsPetsAndShowsOne() throws Exception {
    enterMap(72, 40);
    act("book(pet)");
    assertEquals("tpet", screen());
    // The pet book asks from offset 0.
    assertEquals(0, sent(19, 1).readShort());
    // Total 2, page size 15 and count 2; the first row is a flag 1 with an id, name and int, and
    // the second is only a flag 0.
    GameStart.receive(19, 1, out -> {
      out.writeShort(2);
      out.writeShort(15);
      out.writeShort(2);
      out.writeByte(1);
      out.writeInt(31);
      out.writeUTF("Cub");
      out.writeInt(3);
      out.writeByte(0);
    });
    // A row with flag 0 is shown with the name "????".
    assertEquals("????", ((DataNode) pick("tlst", 0).getNext()).getString("name"));
    // The focus is still on row 0, so rmsg asks for pet 31.
    act("rmsg");
    assertEquals(31, sent(19, 2).readInt());
    // 19/2 answers with a pett record, and its page "tmes" shows the name.
    GameStart.receive(19, 2, GameStart.record("pett", "id", 31, "name", "Cub"));
    assertEquals("tmes", screen());
    assertEquals("Cub", GameContext.getCurrentScreen().getContext().getString("name"));
  }

  @Test
  public void rechargeCardGoesOutAndUnpaidPointsAndRecordsComeBackEmpty() throws Exception {
    enterMap(72, 40);
    act("fee(czqd,szxcz)");
    assertEquals("clst", screen());
    assertEquals("Shenzhouxing", GameContext.getCurrentScreen().getContext().getString("title"));
    assertEquals("szxcz", sent(20, 1).readString());
    // 20/1 holds a count, then for each card its id 3, value 50, another short, and a label.
    GameStart.receive(20, 1, out -> {
      out.writeShort(1);
      out.writeShort(3);
      out.writeShort(50);
      out.writeShort(500);
      out.writeUTF("50 yuan");
    });
    pick("clst", 0);
    act("menu");
    assertEquals("card", screen());
    act("send(1234567,8888)");
    // 20/2 carries the card type, the picked id and value, then the two typed strings from the
    // send action's arguments.
    Packet card = sent(20, 2);
    assertEquals("szxcz", card.readString());
    assertEquals(3, card.readShort());
    assertEquals(50, card.readShort());
    assertEquals("1234567", card.readString());
    assertEquals("8888", card.readString());

    act("!risk"); // back on the map, the menu's points page
    act("mnext(scores)");
    act("inte");
    sent(20, 3);
    // A points value of 0 is shown in a "firm" message form.
    GameStart.receive(20, 3, out -> out.writeInt(0));
    assertEquals("firm", form().getName()); // the points: 0
    act("felog");
    assertEquals("rlog", screen());
    sent(20, 4);
    GameStart.receive(20, 4, out -> out.writeShort(0));
    // An empty 20/4 list leaves the page's "rlog" attribute null.
    assertEquals(null, GameContext.getCurrentScreen().getContext().getAttribute("rlog"));
  }

  @Test
  public void settingsPageSendsTheRefusalFlags() throws Exception {
    enterMap(72, 40);
    act("goset(sset)");
    assertEquals("sset", screen());
    act("tere(right)");
    act("lere(left)");
    // Consumes the packets of the first two taps, so only the packet from the third tap is read.
    GameStart.sent(0, 0);
    act("fare(right)");
    Packet flags = sent(2, 21);
    // The 2/21 packet carries all three flags, in the order tere, lere, fare; "right" gives 1 and
    // "left" gives 0.
    assertEquals(1, flags.readByte());
    assertEquals(0, flags.readByte());
    assertEquals(1, flags.readByte());
    DataNode page = GameContext.getCurrentScreen().getContext();
    // The labels follow the same flags: the first and third labels are the same, and the middle
    // one differs.
    assertEquals("\u5f00\u542f \u5173\u95ed \u5f00\u542f", page.getString("_tere") + " " + page.getString("_lere")
        + " " + page.getString("_fare"));
  }

  @Test
  public void phoneBindingFormOpensAndSendsTheNumber() throws Exception {
    enterMap(72, 40);
    act("gopbd");
    assertEquals("phbd", form().getName());
    act("senb(13800138000)");
    // The number from the action's argument is sent as the 2/25 string.
    assertEquals("13800138000", sent(2, 25).readString());
  }

  @Test
  public void leavingTheGameReturnsToTheLoginMenu() throws Exception {
    enterMap(72, 40);
    act("rexit");
    // Consumes the 2/14 request; an empty 2/14 reply returns to "rsld" with the "main" form.
    sent(2, 14);
    GameStart.receive(2, 14, out -> {});
    assertEquals("rsld", screen());
    assertEquals("main", form().getName());
    // Leaving clears SkillScreen.instance.
    assertEquals(null, SkillScreen.instance);
  }
}
