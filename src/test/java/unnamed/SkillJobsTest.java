/*
 * Plays the skill screens end to end: the @Before enters role 501 through a (2,4) reply, enters
 * the map, shows the home page and drops the setup's packets, then each test posts actions as
 * widget strings, presses keys or taps the screen, runs canvas frames and checks the packets
 * GameStart.sent returns. Small helpers build reply bodies (list, tale, formulas) and decode
 * outgoing packets (sentShortcuts, sentFormulaRequests) in the field order the game writes them.
 * Most assertions read player state from SkillScreen.instance, which the replies fill. Clocks are
 * paused for the test and resumed in @After, which also leaves the pages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The skill jobs: packets handed in as the network does (GameStart's session, to the
 * handlers MainMIDlet registers), the pages' actions posted as their widgets post them, on the pages of
 * src/data/b (talt, skli, live, flst, optn, inpu1, mlod .bxml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SkillJobsTest {
  @Before
  public void enterGame() throws Exception {
    GameStart.start();
    GameStart.pauseClocks();
    ContextManager.INSTANCE.setScene(GameContext.getCanvas()); // as the start leaves it (a test before may not)
    // The static shortcut map is emptied, so each test starts with no keys bound.
    SkillMenuHandler.shortcutMap.clear();
    enterRole();
    GameStart.enterMap1();
    GameStart.home().show(); // the page the skill pages open over (the map page "risk" in the game)
    // Drops the packets the setup itself sent, so the tests' counts begin with their own actions.
    GameStart.session.takeSent();
  }

  @After
  public void resume() {
    GameStart.resumeClocks();
    GameStart.leavePages();
  }

  /** A "grup" field: short count, then each record of the type. */
  static GameStart.Body list(String type, Object[]... records) {
    // For example, list("skil", a, b) writes the short 2, then record a and record b.
    return out -> {
      out.writeShort(records.length);
      for (Object[] fields : records) {
        GameStart.record(type, fields).write(out);
      }
    };
  }

  /**
   * The player enters the game (2,4) as role 501 with 3 unspent of 15 skill points, the skills Slash
   * (to use) and Guard (passive), the life skill Smithing in the first of 2 open slots, and a bag of
   * one sword and one stone skill (a "skil" item in the bag).
   */
  static SkillScreen enterRole() throws IOException {
    // Two leading zero bytes, then the role record: slpot 3 of spota 15 points, lsnm 2, and the
    // nested skils, lives and weqps lists.
    GameStart.receive(2, 4, out -> {
      out.writeByte(0);
      out.writeByte(0);
      GameStart.record("role", "id", 501, "name", "Ayla", "job", "1", "grade", 30, "hp", 120, "maxhp", 200,
          "mp", 30, "maxmp", 60, "exp", 50, "mxexp", 200, "slpot", 3, "spota", 15, "lsnm", 2,
          "skils", list("skil", new Object[] {"id", 401, "name", "Slash", "icon", "sk_1", "type", "zl"},
              new Object[] {"id", 402, "name", "Guard", "icon", "sk_2", "type", "bdjn"}),
          "lives", list("lvsk", new Object[] {"id", 801, "name", "Smithing", "icon", "sk_1", "adept", 5,
              "admax", 100, "lname", "Novice"}),
          "weqps", list("weqp", new Object[] {"id", 1})).write(out);
      // The pack's header: its count (1), its slot count (4) and its filled count (2), then each
      // filled slot as a short (0, then 1), the item id, its type and a short 1.
      out.writeShort(1); // one pack: the bag, 4 slots, 2 filled
      out.writeShort(4);
      out.writeShort(2);
      out.writeShort(0);
      out.writeInt(901);
      out.writeUTF("equp");
      out.writeShort(1);
      out.writeShort(1);
      out.writeInt(951);
      out.writeUTF("skil");
      out.writeShort(1);
      // The items follow as a count, then each as its type string and its record, matching the ids
      // 901 and 951 above.
      out.writeShort(2); // the items of the bag
      out.writeUTF("equp");
      GameStart.record("equp", "id", 901, "name", "Sword", "icon", "sk_1", "type", "sword").write(out);
      out.writeUTF("skil");
      GameStart.record("skil", "id", 951, "name", "Flame", "icon", "sk_2", "type", "zl").write(out);
    });
    // The instance returned is the one the reply filled.
    return SkillScreen.instance;
  }

  /** An action as a widget posts it: "name(arg,..)" to every module MainMIDlet registered. */
  static void act(String action) {
    // The action string is made into a message with no extra data and posted like any other.
    GameContext.post(GameContext.createMessage(action, null));
  }

  /** One pass of the canvas (input, layout, paint). */
  static void frame() {
    GameContext.getCanvas().run(0);
  }

  static String screen() {
    return GameContext.getCurrentScreen().getName();
  }

  // Jobs

  @Test
  public void enteringARoleFillsThePlayersValuesBagAndSkills() throws Exception {
    SkillScreen player = SkillScreen.instance;
    assertEquals(501, player.getRoleId());
    assertEquals("Ayla", player.getName());
    assertEquals(120, player.getStat("hp"));
    // exp 50 of mxexp 200 gives "25%".
    assertEquals("25%", player.computeValue("prcet"));
    // The expected text comes from the same formatter rather than from a literal.
    assertEquals(GameModule.formatFixed(120, 200, 4, 3), player.computeValue("pthp"));
    PackModule bag = (PackModule) player.computeValue("rbag");
    assertEquals("Sword", ((ItemSlot) bag.getItems().nodeAt(0)).getItemText());
    NodeIterator skills = (NodeIterator) player.computeValue("rskil");
    assertEquals("Slash", ((GameModule) skills.next()).getName());
    assertEquals("Guard", ((GameModule) skills.next()).getName());
    NodeIterator lives = (NodeIterator) player.computeValue("lskil");
    GameItem smithing = (GameItem) lives.next();
    assertEquals("Smithing<br/>Skill:5<br/>Rank:Novice<br/>", smithing.buildSummary()); // its Info
    // With lsnm 2 and one life skill the levels read 1 for the filled slot, 0 for the open one and
    // -1 past them.
    assertEquals(1, player.stoneLevels[0]);
    assertEquals(0, player.stoneLevels[1]);
    assertEquals(-1, player.stoneLevels[2]);
  }

  /**
   * Builds a "tale" record: werex is the column, werey the row, currn the points spent of curra 5,
   * fron the prerequisite's id (-1 for none).
   */
  static Object[] tale(int id, String name, int column, int row, int points, int prerequisite) {
    return new Object[] {"id", id, "name", name, "icon", "sk_1", "type", "other", "werex", column, "werey", row,
        "currn", points, "curra", 5, "fron", prerequisite, "desc", name + ": strength +1 a point"};
  }

  /**
   * The skill tree (6,5): the pages Warrior (Bash, Cleave; Whirl after Bash; Slam in row 2) and Guard,
   * then the four stone slots: Frost in slot 0, slot 1 open, slots 2 and 3 closed.
   */
  static RootScreen openSkillTree() throws IOException {
    act("goskil(talt)");
    // goskil(talt) sends exactly one (6,5) request before the reply is handed in.
    assertEquals(1, GameStart.sent(6, 5).size());
    GameStart.receive(6, 5, out -> {
      // Two talent pages, each a name, a short count and its tale records; then the byte 4 and one
      // byte a stone slot: 1 followed by a skil record when filled, 0 open, -1 closed.
      out.writeByte(2);
      out.writeUTF("Warrior");
      out.writeShort(4);
      GameStart.record("tale", tale(1001, "Bash", 0, 0, 0, -1)).write(out);
      GameStart.record("tale", tale(1002, "Cleave", 1, 0, 0, -1)).write(out);
      GameStart.record("tale", tale(1003, "Whirl", 0, 1, 0, 1001)).write(out);
      GameStart.record("tale", tale(1004, "Slam", 0, 2, 0, -1)).write(out);
      out.writeUTF("Guard");
      out.writeShort(1);
      GameStart.record("tale", tale(1011, "Block", 0, 0, 0, -1)).write(out);
      out.writeByte(4);
      out.writeByte(1);
      GameStart.record("skil", "id", 961, "name", "Frost", "icon", "sk_2", "type", "zl").write(out);
      out.writeByte(0);
      out.writeByte(-1);
      out.writeByte(-1);
    });
    act("onpg0"); // the handler opens the page last shown
    // A frame lays out and paints the page, so its grids have sizes before tests measure or tap
    // them.
    frame();
    return GameContext.getCurrentScreen();
  }

  /** A key (game action: 1 up, 2 down, 4 left, 8 right, 16 fire) pressed on a page's world widget. */
  static void key(RootScreen page, String world, int action) {
    // Script event 10 is fired on the widget with the game action; the frame after it lets the
    // page update before the next check.
    page.findByName(world).fireScript((byte) 10, action);
    frame();
  }

  /** The action of an option of the menu (optn) or message box (firm) shown over the page. */
  static String option(String id) {
    // The option must be on the current form; what is returned is the action its button would
    // post, not the button.
    Component button = GameContext.getCurrentScreen().getCurrentForm().findByName(id);
    assertNotNull(id + " offered", button);
    return button.getContext().getString("action");
  }

  @Test
  public void skillTreeShowsItsPagesLearnsOpensAndFillsStoneSlots() throws Exception {
    SkillScreen player = SkillScreen.instance;
    RootScreen page = openSkillTree();
    assertEquals("talt", page.getName());
    DataNode context = page.getContext();
    assertEquals("Warrior", context.getValue("name0"));
    assertEquals("Guard", context.getValue("name1"));
    assertEquals("nextp", context.getValue("soft"));
    // The stone slots are page 2, after the two talent pages, so Frost sits at [2][0].
    assertEquals("Frost", player.slotItems[2][0].getName());
    assertEquals(page.findByName("tskill0").getWidth(), player.screenWidth); // the grid was laid out and drawn

    // the talent under the cursor (Bash): its Info tells what it does
    key(page, "tskill0", 16);
    // The learn action is kept for later, since opening the Info form leaves that menu.
    String learning = option("lean");
    act(option("mes"));
    Dialog info = GameContext.getCurrentScreen().getCurrentForm();
    assertEquals("Bash: strength +1 a point<br/>", info.getContext().getString("mess"));
    // Detaching the Info form lets the next actions reach the page again.
    info.detach();
    // learn Bash: confirm, (6,3) id and one point; the server's update
    act(learning);
    // After the confirm, (6,3) carries the talent id as an int and one point as a short.
    act(option("bt1"));
    Packet learn = GameStart.sent(6, 3).get(0);
    assertEquals(1001, learn.readInt());
    assertEquals(1, learn.readShort());
    // The (6,-1) record sets Bash to currn 1; the empty (6,3) reply follows it.
    GameStart.receive(6, -1, GameStart.record("tale", tale(1001, "Bash", 0, 0, 1, -1)));
    GameStart.receive(6, 3, out -> {});
    assertEquals(1, player.getSlotItem(1001).getShortValue("currn"));

    // the stone page: slot 2 is closed, so its menu opens it (2,9); the server clears it (2,9)
    act("onpg2");
    // On the stone page two right keys move from slot 0 to slot 2, and fire opens that slot's
    // menu.
    key(page, "tskill2", 8);
    key(page, "tskill2", 8);
    key(page, "tskill2", 16);
    act(option("open"));
    assertEquals(2, GameStart.sent(2, 9).get(0).readByte());
    // The server's (2,9) echo of slot 2 sets that slot's entry in slotStones to 0, the open state.
    GameStart.receive(2, 9, out -> out.writeByte(2));
    assertEquals(0, player.slotStones[2]);

    // now open, its menu inserts a stone skill from the bag (6,4): bag slot 1 (Flame), into slot 2
    key(page, "tskill2", 16);
    act(option("mosa"));
    Dialog bag = GameContext.getCurrentScreen().getCurrentForm();
    Component flame = bag.findByName("bg0").getFirstChild();
    bag.getFocusOwner().setFocus(flame);
    // The bag form's psac action posts the focused item's choice; insr then sends (6,4).
    act(bag.getContext().getString("psac"));
    act(option("insr"));
    Packet insert = GameStart.sent(6, 4).get(0);
    // The (6,4) packet is a byte 0, the bag slot 1 as a short, the item id 951 and the target
    // stone slot 2.
    assertEquals(0, insert.readByte());
    assertEquals(1, insert.readShort());
    assertEquals(951, insert.readInt());
    assertEquals(2, insert.readByte());
    // The server's skil record puts Flame into stone page slot 2.
    GameStart.receive(6, 4, GameStart.record("skil", "id", 951, "name", "Flame", "icon", "sk_2", "type", "zl"));
    assertEquals("Flame", player.slotItems[2][2].getName());
  }

  /** Focuses the n-th row of a list on the page or form, as the arrow keys would. */
  static Component focus(Component list, int n) {
    // Walks next links from the first row, so n must be below the list's row count.
    Component row = list.getFirstChild();
    for (int i = 0; i < n; i++) {
      row = row.next;
    }
    list.getFocusOwner().setFocus(row);
    return row;
  }

  /** The key/skill pairs of each (2,19) sent since the last call, e.g. "1=s_401 3= 7= 9=". */
  static String sentShortcuts() {
    StringBuilder all = new StringBuilder();
    // Each (2,19) packet is an int count, that many key/skill pairs (int, string), then a byte
    // that must be 0; pairs from all packets are joined by spaces, and nothing sent gives "".
    for (Packet packet : GameStart.sent(2, 19)) {
      int n = packet.readInt();
      for (int i = 0; i < n; i++) {
        all.append(packet.readInt()).append('=').append(packet.readString()).append(' ');
      }
      assertEquals(0, packet.readByte()); // boolean false
    }
    return all.toString().trim();
  }

  @Test
  public void shortcutPageSetsSkillsOnKeysAndUsesThem() throws Exception {
    act("goskil(skli)");
    RootScreen page = GameContext.getCurrentScreen();
    assertEquals("skli", page.getName());
    Component skills = page.findByName("slist");
    focus(skills, 0); // Slash
    // Binding key 1 sends all four keys in one packet, only key 1 carrying "s_401", the "s_" form
    // of Slash's id.
    act("set1");
    assertEquals("1=s_401 3= 7= 9=", sentShortcuts());
    focus(skills, 1); // Guard, a passive skill: refused
    act("set7");
    assertEquals("", sentShortcuts());
    page.getCurrentForm().detach(); // the refusal's message
    focus(skills, 0);
    // The frame lays the keys out, so the tap below lands on key 9's drawn button.
    frame();
    Component nine = focus(page.findByName("pkeys"), 3);
    // The skill is focused again after the key row took focus, since the tap binds the focused
    // skill.
    focus(skills, 0);
    tap(nine.getAbsoluteX() + nine.getWidth() / 2, nine.getAbsoluteY() + nine.getHeight() / 2); // the key's own button
    assertEquals("1=s_401 3= 7= 9=s_401", sentShortcuts());
    ListNode key = SkillScreen.instance.getAttribute("pkeys").getHead();
    // The first key's picture becomes Slash's icon sk_1 with .cpng added.
    assertEquals("sk_1.cpng", ((DataNode) key).getValue("pico"));
  }

  @Test
  public void skillKeyTutorialRunsToItsLastStep() throws Exception {
    // its task (5) taken: each step finds its widget (else the tutorial ends), the last the key "1" on skli
    GameStart.receive(14, 2, GameStart.record("task", "id", 5, "name", "Keys", "state", "get"));
    // Each step must find its widget or the tutorial ends, so the steps are posted in this order.
    for (String step : new String[] {"fstm", "goplay(rols)", "mnext(sks)", "goskil(skli)"}) {
      act(step);
    }
    // The canvas's second view is the tutorial's target, key "1".
    assertEquals("1", GameContext.getCanvas().getView2().getName());
    focus(GameContext.getCurrentScreen().findByName("slist"), 0);
    act("pkset(1)");
    assertEquals("1=s_401 3= 7= 9=", sentShortcuts());
    // Binding that key runs the tutorial through its last step, so none is left.
    assertFalse(TutorialGuide.instance.hasStep());
  }

  @Test
  public void usingTheFocusedSkillSendsItsId() throws Exception {
    act("goskil(skli)");
    focus(GameContext.getCurrentScreen().findByName("slist"), 0);
    act("use");
    // use sends (6,1) with the focused skill's id, Slash's 401.
    assertEquals(401, GameStart.sent(6, 1).get(0).readInt());
  }

  /** The (6,7) formula list requests sent since the last call: "skill filter sort offset". */
  static String sentFormulaRequests() {
    StringBuilder all = new StringBuilder();
    // Each (6,7) packet reads as int skill id, filter string, sort string and short offset, joined
    // with ", ", e.g. "801 wpn mrpx 0".
    for (Packet packet : GameStart.sent(6, 7)) {
      all.append(all.length() > 0 ? ", " : "").append(packet.readInt()).append(' ').append(packet.readString())
          .append(' ').append(packet.readString()).append(' ').append(packet.readShort());
    }
    return all.toString();
  }

  /** The count typed into the input form and confirmed. */
  static void typeCount(String count) {
    ((StyledText) GameContext.getCurrentScreen().findByName("inp")).setText(count);
    // innm confirms whatever text was set in "inp", so the same path serves valid and refused
    // counts.
    act("innm");
  }

  @Test
  public void lifeSkillListsFormulasSortsPagesAndMakesTheTypedCount() throws Exception {
    act("goskil(live)");
    assertEquals("live", screen());
    act("oact(0)"); // Smithing's slot: its formula groups (6,12), the server's groups, one chosen
    act("mlst");
    // (6,12) asks for the formula groups of Smithing, id 801.
    assertEquals(801, GameStart.sent(6, 12).get(0).readInt());
    GameStart.receive(6, 12, out -> {
      out.writeShort(1);
      out.writeUTF("wpn");
      out.writeUTF("Weapons");
    });
    ListNode group = GameContext.getCurrentScreen().getCurrentForm().getContext().getAttribute("opts").getHead();
    // Posting the group's own action sends the first list request: sort mrpx at offset 0.
    act(((DataNode) group).getString("action"));
    assertEquals("801 wpn mrpx 0", sentFormulaRequests());
    assertEquals("flst", screen());
    GameStart.receive(6, 7, out -> {
      // Total 40, 16 a page, 2 on this page; each fmla record is followed by a short, 5 for Blade
      // and 0 for Axe. 40 at 16 a page is 16+16+8, hence "1/3".
      out.writeShort(40); // 40 formulas, 16 a page
      out.writeShort(16);
      out.writeShort(2);
      GameStart.record("fmla", "id", 701, "name", "Blade", "llev", 3).write(out);
      out.writeShort(5);
      GameStart.record("fmla", "id", 702, "name", "Axe", "llev", 9).write(out);
      out.writeShort(0);
    });
    DataNode list = GameContext.getCurrentScreen().getContext();
    assertEquals("1/3", list.getValue("pfpn"));
    assertEquals(2, list.getAttribute("make").getSize());

    // A new sort asks again from offset 0.
    act("djpx");
    assertEquals("801 wpn djpx 0", sentFormulaRequests());
    focus(GameContext.getCurrentScreen().findByName("make"), 0); // Blade, 5 can be made
    act("menu");
    assertEquals("next", option("next"));
    act("next");
    // next asks from the following page's offset, 0+16.
    assertEquals("801 wpn djpx 16", sentFormulaRequests());

    act("make");
    // A count of 0 is refused with the firm box, and 9 is refused because Blade's short is 5;
    // neither sends (6,9).
    typeCount("0"); // refused: nothing to make
    assertEquals("firm", GameContext.getCurrentScreen().getCurrentForm().getName());
    typeCount("9"); // refused: only 5 can be made
    assertEquals(0, GameStart.sent(6, 9).size());
    typeCount("2");
    for (int item = 0; item < 2; item++) { // the bar runs to 100 in steps of 3, then the item is made
      // run(513) is called until it returns true, then onRemoved(513), once for each item, so two
      // counts give two (6,9) packets.
      while (!SkillMenuHandler.INSTANCE.run(513)) {
      }
      SkillMenuHandler.INSTANCE.onRemoved(513);
    }
    List<Packet> made = GameStart.sent(6, 9);
    assertEquals(2, made.size());
    assertEquals(701, made.get(1).readInt());
  }

  @Test
  public void gatheringRunsTheBarThenAsksAndShowsTheYield() throws Exception {
    // A (3,-9) record puts gatherable 51 at map cell (0,3).
    GameStart.receive(3, -9, GameStart.record("mskl", "id", 51, "name", "Herbs", "amt", "npc_npc.anmt", "mapx", 0,
        "mapy", 3));
    MapCanvas.instance.getObject(51).transform(0, null); // the player arrives at it
    act(option("bt0"));
    // 101 ticks of the map, 0 to 100, run the bar before (6,13) is sent.
    for (int tick = 0; tick <= 100; tick++) {
      MapCanvas.instance.run(2);
    }
    Packet gather = GameStart.sent(6, 13).get(0);
    // (6,13) carries the object id 51 and then the int 1.
    assertEquals(51, gather.readInt());
    assertEquals(1, gather.readInt());
    // Of the reply, skill 801's id and its new adept 6 are checked here, and the box then offers
    // colt.
    GameStart.receive(6, 13, out -> {
      out.writeInt(801);
      out.writeByte(1);
      out.writeUTF("Adept");
      out.writeInt(6);
      out.writeInt(100);
      out.writeByte(1);
      out.writeByte(1);
      out.writeUTF("Herb");
      out.writeByte(3);
    });
    assertEquals(6, SkillScreen.instance.findSkillById(801).getInt("adept"));
    assertEquals("colt", option("bt0"));
  }

  // Rules the jobs rest on

  /** The text of the message box shown over the page. */
  static String message() {
    return GameContext.getCurrentScreen().getCurrentForm().getContext().getString("mess");
  }

  @Test
  public void talentIsLearnedOnlyInAnUnlockedRowAfterItsPrerequisiteIsFull() throws Exception {
    RootScreen page = openSkillTree();
    // The refusal's text is looked up rather than written out, so the check follows the message
    // table.
    String refused = GameContext.getMessage("SKILL_ADD_RULE");
    key(page, "tskill0", 2); // Whirl, after Bash (0 of 5)
    act("lean");
    assertEquals(refused, message());
    // Bash at currn 5 of curra 5 is full, so Whirl, whose fron is 1001, can now be learned.
    GameStart.receive(6, -1, GameStart.record("tale", tale(1001, "Bash", 0, 0, 5, -1)));
    act("lean");
    // An allowed learn shows a confirm whose bt1 posts leand, and leand sends (6,3) for Whirl.
    assertEquals("leand", option("bt1"));
    act("leand");
    assertEquals(1003, GameStart.sent(6, 3).get(0).readInt());
    // The 12 matches the role's spota 15 less its slpot 3.
    key(page, "tskill0", 2); // Slam, row 2: 12 points spent unlock rows 0 and 1 only
    act("lean");
    assertEquals(refused, message());
  }

  @Test
  public void tapOnATalentAsDrawnSelectsItAndASecondTapOpensItsMenu() throws Exception {
    RootScreen page = openSkillTree();
    Component grid = page.findByName("tskill0");
    // Cleave (column 1, row 0) is drawn a quarter and a sixth of the grid's width in, a quarter down
    int x = grid.getAbsoluteX() + grid.getWidth() / 4 + grid.getWidth() / 6;
    int y = grid.getAbsoluteY() + grid.getHeight() / 4;
    // Both taps must leave Cleave selected: the first selects it, the second opens the menu
    // checked below.
    for (int tap = 0; tap < 2; tap++) {
      tap(x, y);
      assertEquals("Cleave", SkillScreen.instance.getSelectedTaleItem().getName());
    }
    assertEquals("lean", option("lean"));
  }

  /** A touch at a point of the screen, as a finger gives it. */
  static void tap(int x, int y) {
    // Each touch is followed by a frame, so the down is handled before the up arrives.
    View view = DeviceLoader.device.getScreen().getView();
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    frame();
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    frame();
  }

  static boolean offered(String id) {
    // True when the form shown over the page holds a widget of that name.
    return GameContext.getCurrentScreen().getCurrentForm().findByName(id) != null;
  }

  /** The server's formula list (6,7): total formulas at 16 a page, this page's Blade (5 can be made). */
  static void formulas(int total) throws IOException {
    // One formula a page, Blade with 5 makeable, under the given total; Blade is focused so menu
    // actions apply to it.
    GameStart.receive(6, 7, out -> {
      out.writeShort(total);
      out.writeShort(16);
      out.writeShort(1);
      GameStart.record("fmla", "id", 701, "name", "Blade", "llev", 3).write(out);
      out.writeShort(5);
    });
    focus(GameContext.getCurrentScreen().findByName("make"), 0);
  }

  @Test
  public void formulaPagesAreCountedUpAndEachPageAsksFromItsOffset() throws Exception {
    act("goskil(live)");
    act("oact(0)");
    act("fmlst(wpn)");
    // The request fmlst sent is dropped, so the next check sees only later requests.
    GameStart.sent(6, 7);
    // 33 at 16 a page is 16+16+1, three pages.
    formulas(33); // 2 full pages and 1 more
    assertEquals("1/3", GameContext.getCurrentScreen().getContext().getValue("pfpn"));
    act("menu");
    assertTrue(offered("next") && !offered("prev") && !offered("turn")); // a page to type only past 3
    act("turn");
    ((StyledText) GameContext.getCurrentScreen().findByName("inp")).setText("2");
    // Page 2 of the typed form asks from offset (2-1)*16 = 16.
    act("inau");
    assertEquals("801 wpn mrpx 16", sentFormulaRequests());
    formulas(33);
    assertEquals("2/3", GameContext.getCurrentScreen().getContext().getValue("pfpn"));
    act("menu");
    assertTrue(offered("prev"));
    act("prev");
    assertEquals("801 wpn mrpx 0", sentFormulaRequests());
    // 32 at 16 a page is exactly 2 pages with no remainder, so "1/2".
    formulas(32); // exactly 2 pages
    assertEquals("1/2", GameContext.getCurrentScreen().getContext().getValue("pfpn"));
  }

  @Test
  public void keysSetStayBoundWhenThePageOpensAgainAndInItsKeyMenu() throws Exception {
    SkillMenuHandler.shortcutMap.put(1, "s_401"); // set before
    act("goskil(skli)");
    StringBuilder icons = new StringBuilder();
    for (ListNode key = SkillScreen.instance.getAttribute("pkeys").getHead(); key != null; key = key.getNext()) {
      icons.append(((DataNode) key).getValue("pico")).append(' ');
    }
    // Key 1, bound before the page opened, shows Slash's icon; the three unbound keys show
    // ui_bn1.cpng.
    assertEquals("sk_1.cpng ui_bn1.cpng ui_bn1.cpng ui_bn1.cpng", icons.toString().trim());
    act("keys");
    assertEquals("Slash", GameContext.getCurrentScreen().getCurrentForm().findByName("kset(1)").getContext()
        .getValue("name"));
    focus(GameContext.getCurrentScreen().findByName("slist"), 0);
    // Drops earlier (2,19) packets, so the next check sees only kset(3)'s.
    sentShortcuts();
    act("kset(3)");
    // Key 3 takes the focused Slash while key 1 keeps it, and both show in one packet.
    assertEquals("1=s_401 3=s_401 7= 9=", sentShortcuts());
  }

  @Test
  public void skillsRemovedTogetherLeaveTheListAndTheBattlesChoice() throws Exception {
    SkillScreen player = SkillScreen.instance;
    BattleController.roleSkill = player.findOwnedSkill(401);
    GameStart.receive(2, -11, out -> {
      // (2,-11) is an int count (2), then that many skill ids.
      out.writeInt(2);
      out.writeInt(401);
      out.writeInt(402);
    });
    assertNull(player.findOwnedSkill(401));
    assertNull(player.findOwnedSkill(402));
    // The battle's chosen skill was one of the removed ones, so it is cleared with them.
    assertNull(BattleController.roleSkill);
  }
}
