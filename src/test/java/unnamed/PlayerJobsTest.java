package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.product.MainMIDlet;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The player's jobs: the bag and equipment, depot, auctions, mail, tasks, chat, NPC talk and the
 * tutorial, through the modules MainMIDlet registers: packets handed in as the network does (GameStart's
 * session), actions posted as the pages' widgets post them, on the pages of src/data/b.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayerJobsTest {
  @Before
  public void enterGame() throws Exception {
    GameStart.start();
    GameStart.pauseClocks();
    enterRole();
    GameStart.enterMap1();
    GameStart.home().show();
    GameStart.session.takeSent();
  }

  @After
  public void resume() {
    GameStart.resumeClocks();
    TutorialGuide.instance.reset(); // no tutorial left running for later tests
    GameStart.leavePages();
  }

  /**
   * Role 501 enters (2,4) with a bag whose first page holds a Sword (equp 901) and 5 Potions (prop 911), one
   * equipment set wearing an Axe (equp 902) in the right hand, and the task Wolves (701: 2 of 5 wolves, a fly point).
   */
  static void enterRole() throws IOException {
    GameStart.receive(2, 4, out -> {
      out.writeByte(0);
      out.writeByte(0);
      GameStart.record("role", "id", 501, "name", "Ayla", "job", "1", "grade", 30, "cplx", "01",
          "weqps", list(GameStart.record("weqp", "id", 1, "rhs", 1,
              "rhand", GameStart.record("equp", "id", 902, "name", "Axe", "icon", "sk_1", "type", "axe"))),
          "tasks", list(GameStart.record("task", "id", 701, "name", "Wolves", "state", "get",
              "dsts", list(GameStart.record("dst", "id", 8001, "name", "Wolf", "type", "mnst", "num", 5, "fnum", 2)),
              "flys", list(GameStart.record("fyfg", "id", 9, "name", "Camp", "mapn", "Meadow", "mapx", 4, "mapy", 5)))))
          .write(out);
      out.writeShort(4); // the bag's 4 pages: page 0 of 4 slots, 2 filled; pages 1-2 of 2 empty slots, 3 closed
      out.writeShort(4);
      out.writeShort(2);
      slot(out, 0, 901, "equp", 1);
      slot(out, 1, 911, "prop", 5);
      for (int page = 1; page < 4; page++) {
        out.writeShort(page < 3 ? 2 : 0);
        out.writeShort(0);
      }
      out.writeShort(2);
      out.writeUTF("equp");
      GameStart.record("equp", "id", 901, "name", "Sword", "icon", "sk_1", "type", "sword").write(out);
      out.writeUTF("prop");
      GameStart.record("prop", "id", 911, "name", "Potion", "icon", "sk_2", "type", "drug", "cnuse", 1, "cndrp", 1)
          .write(out);
    });
  }

  /** A "grup" field: short count, then the records. */
  static GameStart.Body list(GameStart.Body... records) {
    return out -> {
      out.writeShort(records.length);
      for (GameStart.Body record : records) {
        record.write(out);
      }
    };
  }

  static void slot(java.io.DataOutputStream out, int index, int id, String cate, int num) throws IOException {
    out.writeShort(index);
    out.writeInt(id);
    out.writeUTF(cate);
    out.writeShort(num);
  }

  /** An action as a widget posts it: "name(arg,..)" to every module MainMIDlet registered. */
  static void act(String action) {
    GameContext.post(GameContext.createMessage(action, null));
  }

  static RootScreen page() {
    return GameContext.getCurrentScreen();
  }

  /** The n-th row of a list widget. */
  static Component row(Component list, int n) {
    Component row = list.getFirstChild();
    for (int i = 0; i < n; i++) {
      row = row.next;
    }
    return row;
  }

  /** Focuses a widget within its focus group (the page's, or its tab's), as the arrow keys would. */
  static void focus(Component widget) {
    widget.getFocusOwner().setFocus(widget);
  }

  /** The text a widget shows (a button's is its first child). */
  static String text(Component widget) {
    return ((StyledText) (widget instanceof StyledText ? widget : widget.getFirstChild())).getText();
  }

  /** The count typed into the input form and confirmed with its action. */
  static void type(String count) {
    ((StyledText) page().findByName("inp")).setText(count);
    act(page().findByName("ok").getContext().getString("act"));
  }

  /** The packets of one group sent since the last call, each read as "field field ..." by the given kinds (b s i t). */
  static String sent(int major, int minor, String kinds) {
    StringBuilder all = new StringBuilder();
    for (Packet packet : GameStart.sent(major, minor)) {
      all.append(all.length() > 0 ? ", " : "");
      for (int i = 0; i < kinds.length(); i++) {
        char kind = kinds.charAt(i);
        all.append(i > 0 ? " " : "").append(kind == 'b' ? packet.readByte() : kind == 's' ? packet.readShort()
            : kind == 'i' ? packet.readInt() : packet.readString());
      }
    }
    return all.toString();
  }

  /** Picks an option (by id) of the menu or message box shown over the page, as its button does. */
  static void option(String id) {
    Component button = page().getCurrentForm().findByName(id);
    assertTrue(id + " offered", !"false".equals(button.getContext().getString("value")));
    Dialog menu = page().getCurrentForm();
    act(button.getContext().getString("action"));
    menu.detach(); // a chosen menu closes after its action, as ScriptedElement does
  }

  // Bag and equipment

  @Test
  public void bagAndEquipmentPagesShowThePlayersItems() throws Exception {
    act("goitem(rpag)");
    assertEquals("rpag", page().getName());
    Component bag = page().findByName("bg0");
    assertEquals("Sword x1", text(row(bag, 0)));
    assertEquals("Potion x5", text(row(bag, 1)));
    GameContext.getCanvas().run(0); // a pass of the canvas lays the page out: the slots have room
    assertTrue(row(bag, 1).isShown() && row(bag, 1).getHeight() > 0 && page().findByName("pa0").getHeight() > 0);
    act("gorequ(reql)");
    assertEquals("reql", page().getName());
    assertEquals("Sword x1", text(row(page().findByName("bg0"), 0)));
    assertTrue(page().findByName("rhand").getFirstChild() instanceof ImageWidget); // the worn part's icon, then its name
    assertEquals("Axe", text(page().findByName("rhand").getFirstChild().next));
    GameContext.getCanvas().run(0);
    Component hand = page().findByName("rhand");
    assertTrue(hand.getHeight() > 0 && hand.getY() + hand.getHeight() <= page().findByName("pa0").getY());
    // Equip's pushes: the sword worn (2/-3), its bag slot emptied (7/-4); the page shows both as it stays open
    GameStart.receive(2, -3, out -> {
      out.writeByte(SkillScreen.instance.getEquipId());
      out.writeUTF("rhand");
      out.writeByte(0);
      GameStart.record("equp", "id", 901, "name", "Sword", "icon", "sk_1", "type", "wood", "wearcur", 9).write(out);
    });
    GameStart.receive(7, -4, out -> {
      out.writeByte(0);
      out.writeShort(0);
      out.writeUTF("equp");
      out.writeInt(901);
      out.writeShort(1);
    });
    assertEquals("Sword", text(hand.getFirstChild().next));
    assertEquals(" ", text(row(page().findByName("bg0"), 0)));
  }

  @Test
  public void equipmentUpdateReachesASwordThatLiesBehindAPotion() throws Exception {
    act("goitem(rpag)");
    GameStart.receive(7, -3, out -> { // the slots replaced: a Potion in the first, the Sword in the third
      out.writeInt(2);
      out.writeByte(0);
      GameStart.record("itmz", "index", 0, "cate", "prop", "id", 911, "num", 1).write(out);
      out.writeByte(0);
      GameStart.record("itmz", "index", 2, "cate", "equp", "id", 901, "num", 1).write(out);
    });
    GameStart.receive(4, 4, GameStart.record("equp", "id", 901, "name", "Blade", "icon", "sk_1", "type", "sword"));
    act("goitem(rpag)");
    assertEquals("Blade x1", text(row(page().findByName("bg0"), 2)));
  }

  @Test
  public void roleInfoListsTheFieldsByTeamAndReputationTheStandings() throws Exception {
    act("gorole(rlif)"); // role info: role.cxml's team 1, then team 2 (labels from its "name" column)
    assertEquals("rlif", page().getName());
    assertEquals("\u7b49\u7ea7: 30", text(row(page().findByName("t1"), 0)));
    act("tupg");
    assertEquals("\u654f\u6377: 0", text(row(page().findByName("t1"), 0)));
    act("gorepu(repu)");
    assertEquals("repu", page().getName());
    assertEquals("0", sent(17, 3, "s"));
    GameStart.receive(17, 3, out -> {
      out.writeShort(1); // standings, per page, on this page: name, state, contribution, points, next
      out.writeShort(8);
      out.writeShort(1);
      out.writeUTF("Village");
      out.writeUTF("Friendly");
      out.writeInt(5);
      out.writeInt(120);
      out.writeInt(500);
    });
    assertEquals("Village: Friendly (5)", text(row(page().findByName("rl"), 0)));
  }

  @Test
  public void itemActionsSendTheirPackets() throws Exception {
    act("goitem(rpag)");
    Component bag = page().findByName("bg0");
    focus(row(bag, 1)); // the potions
    act("menu");
    assertFalse(page().getCurrentForm().findByName("equp").isVisible()); // a potion can't be worn: not listed
    assertTrue(page().getCurrentForm().findByName("use").isVisible());
    option("use");
    assertEquals("0 1 911 0 501", sent(5, 1, "bsibi"));
    act("menu");
    option("drop1");
    type("0"); // refused (the numeric field turns an erased amount into 0)
    assertEquals("", sent(7, 1, "bstis"));
    type("2");
    assertEquals("0 1 prop 911 2", sent(7, 1, "bstis"));
    act("menu");
    option("move1");
    assertEquals("0 1 prop 911 5 1", sent(7, 2, "bstisb"));
    // the potions on page 2 (7/3): its tab "pa1" acts on its own slots, and offers the way back to page 1
    GameStart.receive(7, 3, out -> {
      out.writeByte(1);
      out.writeShort(2);
      out.writeShort(1);
      slot(out, 0, 911, "prop", 5);
    });
    MenuController.switchPanel("pa1");
    focus(row(page().findByName("pa1").findByName("bg0"), 0));
    act("menu");
    assertFalse(page().getCurrentForm().findByName("move1").isVisible());
    option("use");
    assertEquals("1 0 911 0 501", sent(5, 1, "bsibi"));
    act("menu");
    option("move0");
    assertEquals("1 0 prop 911 5 0", sent(7, 2, "bstisb"));
    MenuController.switchPanel("pa0");
    act("menu");
    option("taxis");
    assertEquals("0 DEFU", sent(7, 3, "bt"));
    focus(row(bag, 0)); // the sword
    act("menu");
    option("equp");
    assertEquals(SkillScreen.instance.getEquipId() + " 0 0 901", sent(4, 1, "ibsi"));

    act("gorequ(reql)");
    Component hand = page().findByName("rhand");
    focus(hand);
    act("menu");
    option("eqdi");
    assertEquals("0 rhand", sent(4, 2, "it"));
  }

  @Test
  public void depotOpensTakesOutAndPutsIn() throws Exception {
    act("depot");
    assertEquals(1, GameStart.sent(7, 6).size());
    GameStart.receive(7, 6, out -> {
      out.writeShort(9); // the depot's pack (id 9): 3 slots, 7 Ores (prop 912) in slot 0
      out.writeShort(3);
      out.writeShort(1);
      slot(out, 0, 912, "prop", 7);
      out.writeShort(1);
      out.writeUTF("prop");
      GameStart.record("prop", "id", 912, "name", "Ore", "icon", "sk_2", "type", "matl").write(out);
    });
    assertEquals("depot", page().getName());
    Component depot = page().findByName("dpit");
    assertEquals("Ore x7", text(row(depot, 0)));
    focus(row(depot, 0));
    act("menu(gout)");
    option("gout");
    type("3");
    assertEquals("0 912 prop 3", sent(7, 7, "sits"));
    GameStart.receive(7, 7, out -> slot(out, 0, 912, "prop", 3));
    assertEquals("Ore x4", text(row(page().findByName("dpit"), 0)));

    focus(row(page().findByName("dpbg"), 0)); // the sword, one: put in without a count
    act("menu(gtin)");
    option("gtin");
    assertEquals("0 0 equp 901 1", sent(7, 8, "bstis"));
    GameStart.receive(7, 8, out -> {
      out.writeShort(1);
      slot(out, 1, 901, "equp", 1);
    });
    assertEquals("Sword x1", text(row(page().findByName("dpit"), 1)));
  }

  // Mail

  @Test
  public void mailListReadTakeAttachmentsAndDelete() throws Exception {
    act("gomail(mlst)");
    assertEquals("0", sent(11, 1, "s"));
    GameStart.receive(11, 1, out -> {
      out.writeShort(1); // mails, per page, on this page
      out.writeShort(16);
      out.writeShort(1);
      GameStart.record("mail", "id", 3001, "from", "Bran", "frid", 602, "text", "Hello", "time", "20261214 12:00",
          "ibag", 1, "gold", 5, "pack", list(GameStart.record("itmz", "index", 0, "cate", "prop", "id", 911, "num", 2)))
          .write(out);
    });
    Component mail = row(page().findByName("mails"), 0);
    assertEquals("Bran: Hello", text(mail));
    focus(mail);
    act("menu");
    option("mread");
    assertEquals("mlrd", page().getName());
    assertEquals("3001", sent(11, 6, "i"));
    Component attachment = row(page().findByName("mpg"), 0);
    assertEquals("Potion x2", text(attachment));
    focus(attachment);
    act("menu");
    option("ganex");
    assertEquals("3001", sent(11, 4, "i"));
    GameStart.receive(11, 4, out -> out.writeInt(3001));
    assertEquals("mlst", page().getName());
    assertEquals("0", sent(11, 1, "s"));

    focus(row(page().findByName("mails"), 0));
    act("menu");
    option("mdel");
    assertEquals("This letter is unread. Delete it?", page().getCurrentForm().getContext().getString("mess"));
    option("bt1"); // the message box's second button: confirm
    assertEquals("3001", sent(11, 3, "i"));
  }

  @Test
  public void mailWithMoneyAndAnItemIsSentAndGmMailToo() throws Exception {
    act("gomail(msed,Bran)");
    focus(row(page().findByName("mpg"), 0));
    act("menu");
    option("pprp");
    Dialog bag = page().getCurrentForm();
    focus(row(bag.findByName("bg0"), 1)); // the potions
    assertFalse("the bag's OK takes no focus from the chosen item", bag.findByName("psac").isInteractive());
    act(bag.getContext().getString("psac"));
    option("into");
    type("2");
    page().getCurrentForm().detach(); // the count input
    page().getCurrentForm().detach(); // the bag
    assertEquals("Potion x2", text(row(page().findByName("mpg"), 0)));
    ((StyledText) page().findByName("pgo")).setText("1");
    ((StyledText) page().findByName("mess")).setText("For you");
    act("smail");
    assertEquals("Bran For you 1 0 0 0 0 0 1 1 prop 911 2", sent(11, 2, "ttiiiiiisstis"));

    act("gogm(gmml)");
    act("smgm(#gmto.text,#gmtx.text)"); // nothing typed: a message, nothing sent, the page stays
    assertEquals("firm", page().getCurrentForm().getName());
    page().getCurrentForm().detach();
    assertEquals("gmml", page().getName());
    ((StyledText) page().findByName("gmtx")).setText("Help");
    act("smgm(#gmto.text,#gmtx.text)"); // the send button's action
    assertEquals("GM Help 0 0 0 0 0 0 0", sent(11, 2, "ttiiiiiis"));
  }

  // Tasks

  @Test
  public void taskListDetailsFindFlyAndDelete() throws Exception {
    act("gotask(tlst)");
    Component task = row(page().findByName("tl"), 0);
    assertEquals("Wolves", text(task));
    focus(task);
    act("focus");
    assertTrue(text(page().findByName("mesn")).startsWith("Task:Wolves")); // the task table's label
    assertTrue(text(page().findByName("mesd")).contains("Wolf:2/5"));
    assertTrue(text(page().findByName("tfly")).contains("fls(9,4,5)"));
    act("menu");
    option("mfind");
    assertEquals("701", sent(8, 7, "i"));
    GameStart.receive(3, -18, out -> { // the way: the task, no other map, the goal's tile
      out.writeInt(701);
      out.writeByte(0);
      out.writeByte(9);
      out.writeByte(4);
    });
    for (String drawn : new String[] {"waypointIndices", "waypointImage"}) { // MapScreen.render draws a ball a tile
      java.lang.reflect.Field field = MapScreen.class.getDeclaredField(drawn);
      field.setAccessible(true);
      assertTrue(drawn, field.get(MapCanvas.getCamera()) != null);
    }
    act("menu");
    option("flyd");
    assertEquals("701", sent(8, 6, "i"));
    act("menu");
    option("del");
    option("bt1");
    assertEquals("701", sent(8, 3, "i"));
    GameStart.receive(8, 3, out -> {
      out.writeInt(701);
      out.writeUTF("");
    });
    assertEquals(null, page().findByName("tl").getFirstChild());
  }

  @Test
  public void taskFlyLinkToATileBeyond127SendsTheFly() throws Exception {
    act("gotask(tlst)");
    focus(row(page().findByName("tl"), 0));
    act("fls(9,200,150)"); // a fly link in the task's details, on a large map
    assertEquals("9 200 150", sent(18, 4, "iss"));
  }

  // Chat

  @Test
  public void chatSendsOnAChannelFilesLinesInTheirTabsAndFollowsLogLinks() throws Exception {
    act("gochat(chat)");
    assertEquals("talk", page().getName());
    act("selc(#world)"); // the world channel's button
    ((StyledText) page().findByName("ctxt")).setText("Hello all #01");
    act("send(#cpn.text,#ctxt.text)");
    assertEquals("world  Hello all <img src=\"smile.cpng\"/>", sent(15, 1, "ttt")); // the first face (phiz)

    act("gochat(clog)");
    GameStart.receive(15, -1, out -> {
      out.writeInt(2);
      for (String[] line : new String[][] {{"world", "Bran", "Hi Ayla"}, {"ctask", "", "Wolves done"}}) {
        out.writeUTF(line[0]);
        out.writeInt(602);
        out.writeUTF(line[1]);
        out.writeUTF(line[2]);
        out.writeUTF("");
      }
    });
    assertTrue(java.util.Arrays.toString(ChatView.getMessages("world")).contains("Hi Ayla"));
    String all = java.util.Arrays.toString(ChatView.getMessages("chall"));
    assertTrue(all.contains("Hi Ayla") && !all.contains("Wolves done"));
    String log = text(page().findByName("cham"));
    assertTrue(log.contains("pn(world,602)") && log.contains("Hi Ayla"));
    GameContext.getCanvas().run(0); // a pass of the canvas lays the rich text out
    Component link = page().findByName("cham").getFirstChild();
    while (!(link instanceof LayoutElement)) {
      link = link.next;
    }
    assertEquals("Bran", text(link));
    focus(link);
    act("pn(world,602)"); // the name's link: its menu
    option("cfrid");
    assertEquals("602", sent(16, 1, "i"));
    act("gn(901,equp)"); // an item's link
    assertEquals("901 0", sent(4, 3, "ib"));
    GameStart.receive(4, 3, GameStart.record("equp", "id", 901, "name", "Sword", "type", "wood", "grade", 1, "power", 2));
    String sword = page().getCurrentForm().getContext().getString("mess"); // its sockets (ceq1) and unbound share (bindv)
    assertTrue(sword, sword.contains("Grade:") && sword.contains("Power:") && sword.contains("1/(2)"));
    page().getCurrentForm().detach();
    act("gn(911,prop)"); // its details: the answer's record, shown
    assertEquals("911", sent(5, 2, "i"));
    GameStart.receive(5, 2, GameStart.record("prop", "id", 911, "name", "Potion", "grade", 1, "desc", "Heals 20"));
    String details = page().getCurrentForm().getContext().getString("mess");
    assertTrue(details, details.startsWith("Potion<br/>Grade:1") && details.endsWith("Heals 20<br/>"));
    page().getCurrentForm().detach();

    // the channel tabs (radio buttons named by index): focusing marks one, choosing it shows its channel's lines
    Component tabs = page().findByName("tf");
    act("olfs(3)");
    assertTrue(((SelectableItem) row(tabs, 3)).isSelected() && !((SelectableItem) row(tabs, 1)).isSelected());
    act("tbbn(3)");
    assertTrue(!text(page().findByName("cham")).contains("Hi Ayla"));
    act("tbbn(1)");
    assertTrue(text(page().findByName("cham")).contains("Hi Ayla"));
    // the map's option "Chat": the log of all channels, the private tab focused
    GameStart.home().show();
    act("chat");
    assertEquals("clog", page().getName());
    assertTrue(text(page().findByName("cham")).contains("Hi Ayla"));
    assertEquals("7", page().getFocusOwner().getFocus().getName());

    // an item of the bag linked into a line ("Item" lists the bag, its OK adds the name), sent as a link
    act("gochat(chat)");
    ((StyledText) page().findByName("ctxt")).setText("Look");
    act("cbtn(#ctxt.text,item)");
    focus(row(page().getCurrentForm().findByName("bg0"), 0));
    act("gname");
    act("puse");
    assertEquals("Look[Sword]", page().getContext().getString("tbut"));
    act("send(#cpn.text,#ctxt.text)");
    assertTrue(sent(15, 1, "ttt").contains("Look<span class=\"cg\"><a href=\"gn(901,equp)\">[Sword]</a></span>"));
  }

  // Auctions

  /** A list reply of group 10: total and per page, then the rows the body writes. */
  static void receiveList(int minor, int rows, GameStart.Body row) throws IOException {
    GameStart.receive(10, minor, out -> {
      out.writeShort(rows);
      out.writeShort(10);
      out.writeShort(rows);
      row.write(out);
    });
  }

  static final GameStart.Body SWORD_AUCTION = out -> {
    out.writeInt(4001);
    out.writeUTF("equp");
    out.writeInt(901);
    out.writeUTF("Sword");
    out.writeByte(1);
    out.writeUTF("gold");
    out.writeInt(100); // current price
    out.writeInt(0); // no buyout
  };

  @Test
  public void auctionsBrowseSearchBidSellAndCancel() throws Exception {
    act("auct");
    option("lljp");
    assertEquals("0", sent(10, 13, "s"));
    receiveList(13, 1, SWORD_AUCTION);
    Component sword = row(page().findByName("rpmi"), 0);
    assertEquals("Sword(1) 100", text(sword));
    ((StyledText) page().findByName("skey")).setText("Sword");
    act("serh(#skey.text)");
    assertEquals("Sword   0", sent(10, 1, "ttts"));
    focus(sword);
    act("menu");
    option("auct");
    type("105"); // below 100 + 10%: refused
    assertEquals("", sent(10, 2, "ii"));
    type("120");
    assertEquals("4001 120", sent(10, 2, "ii"));

    GameStart.home().show();
    act("auct");
    option("yxpm");
    act("seli");
    option("pmwp"); // an item of the bag
    Dialog bag = page().getCurrentForm();
    focus(row(bag.findByName("bg0"), 1)); // the potions
    act(bag.getContext().getString("psac"));
    option("auto");
    type("2");
    bag.detach();
    act("send(gold,50,80,cheap)");
    assertEquals("0 1 prop 911 2 gold cheap 50 80", sent(10, 3, "bstibttii"));

    GameStart.home().show();
    act("auct");
    option("wopm");
    assertEquals("   0", sent(10, 1, "ttts"));
    receiveList(1, 1, SWORD_AUCTION);
    focus(row(page().findByName("rpmi"), 0));
    act("menu");
    option("quit");
    assertEquals("4001 0", sent(10, 4, "is"));
  }

  @Test
  public void wantedItemsArePostedListedCancelledAndSoldTo() throws Exception {
    GameStart.Body wanted = out -> {
      out.writeInt(5001);
      out.writeUTF("Ore");
      out.writeShort(3);
      out.writeUTF("gold");
      out.writeInt(20);
    };
    act("auct");
    option("yxsg");
    ((StyledText) page().findByName("wnam")).setText("Ore");
    ((StyledText) page().findByName("wnum")).setText("3");
    ((StyledText) page().findByName("wpri")).setText("20");
    act("wbuy(#wnam.text,#wnum.text,gold,#wpri.text,#wrmk.text)");
    assertEquals("prop Ore 3 gold 20 -", sent(10, 7, "ttstit"));

    GameStart.home().show();
    act("auct");
    option("wdsg");
    assertEquals("   0", sent(10, 8, "ttts"));
    receiveList(8, 1, wanted);
    assertEquals("Ore 3 20", text(row(page().findByName("rpmi"), 0)));
    focus(row(page().findByName("rpmi"), 0));
    act("menu");
    option("cxsg");
    assertEquals("5001 0", sent(10, 10, "is"));

    GameStart.home().show();
    act("auct");
    option("lisg");
    assertEquals("0", sent(10, 14, "s"));
    receiveList(14, 1, wanted);
    focus(row(page().findByName("rpmi"), 0));
    act("menu");
    option("sale");
    type("2");
    assertEquals("5001 2", sent(10, 12, "ii"));
  }

  // NPC talk and the tutorial

  @Test
  public void npcTalkOffersATaskThatIsAccepted() throws Exception {
    GameStart.receive(14, 1, out -> {
      out.writeUTF("Bears roam the woods.");
      out.writeByte(1);
      GameStart.record("task", "id", 702, "name", "Bears", "state", "").write(out);
    });
    String words = page().getCurrentForm().getContext().getString("mess");
    assertTrue(words.startsWith("Bears roam the woods.") && words.contains("Bears"));
    option("bt1"); // accept
    assertEquals("702", sent(14, 2, "i"));
    GameStart.receive(14, 2, GameStart.record("task", "id", 702, "name", "Bears", "state", "get"));
    assertEquals("Bears", SkillScreen.instance.findTaskById(702).getName());
    assertEquals(null, MenuActionHandler.instance.task);
  }

  @Test
  public void tutorialHighlightsItsStepAndAdvancesOnTheAwaitedAction() throws Exception {
    RootScreen risk = MenuController.getRiskPanel();
    risk.show();
    GameContext.getCanvas().run(0);
    // the server reports the equipment tutorial's task (1) taken: its first step points at the menu button
    GameStart.receive(14, 2, GameStart.record("task", "id", 1, "name", "Gear up", "state", "get"));
    Component menu = risk.findByName("menu");
    assertEquals(menu, GameContext.getCanvas().getView2());
    assertEquals("3", menu.getProperty("flash", false));
    act("gorequ(reql)"); // not the step's action: the step stays
    risk.show();
    assertEquals(menu, GameContext.getCanvas().getView2());
    act("fstm");
    assertEquals(page().findByName("play"), GameContext.getCanvas().getView2()); // the main menu's "play"
    assertEquals("0", menu.getProperty("flash", false));
  }
}
