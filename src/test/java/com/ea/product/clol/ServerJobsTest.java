/*
 * Plays one long session through the game's jobs, from quick-play login to leaving the game. The
 * servers are pointed at before the test and released after it. Each job is started either by
 * posting a UI action through GameStart.post or by building the request packet on
 * MainMIDlet.gameTab, with its fields in the order that job reads them. GameStart.waitFor then
 * polls the client's static state (SkillScreen.instance, MapCanvas.instance, GameContext's current
 * screen and dialog) until the reply has been applied. servers.received(main, sub) counts what
 * reached the server side. The steps build on each other: bag positions, item counts, money and
 * open screens left by one step are what the next step's expected numbers start from, so a step
 * can't be moved or dropped without recomputing those numbers.
 */
package com.ea.product.clol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameStart.formName;
import static unnamed.GameStart.post;
import static unnamed.GameStart.waitFor;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameServers;
import unnamed.BattleCanvas;
import unnamed.ChatView;
import unnamed.GameContext;
import unnamed.GameHandler;
import unnamed.GameModule;
import unnamed.GameStart;
import unnamed.ItemSlot;
import unnamed.MapCanvas;
import unnamed.MessageQueue;
import unnamed.PlayerData;
import unnamed.SkillScreen;
import unnamed.Component;

/**
 * The game's jobs against the stand-in for its servers (stubs/server): EaActivity started as the launcher starts it,
 * quick play with the saved account (GameHandler's 1/7, as the login menu's quick-play choice sends it) into the map,
 * then each job's request sent as its module sends it; checks what the client built from the stand-in's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerJobsTest {
  /**
   * Handle returned by GameStart.pointAt; kept so the test can read received packets and request
   * lines, and so unpoint gets the same object back.
   */
  private GameServers servers;

  @Before
  public void startServers() throws Exception {
    // Hands the shared GameServers instance to GameStart.pointAt; the returned value, not the
    // argument, is what the test later queries and unpoints.
    servers = GameStart.pointAt(GameServers.shared());
  }

  @After
  public void stopServers() {
    // Undoes startServers' pointAt with the same object; JUnit runs an @After method even when the
    // test body throws.
    GameStart.unpoint(servers);
  }

  @Test
  public void entersWithBagSkillsTasksThenChatsUsesEquipsAndFights() throws Exception {
    // The login menu has to be up before sendStatAlt sends the quick-play login.
    GameStart.startToLoginMenu();
    // The map wait below needs the map loaded, the screen named "risk" and NPC 9001 present,
    // because the later steps read bag, role and map state that exists only after the enter reply.
    GameHandler.sendStatAlt(GameServers.USER, GameServers.PASSWORD);
    waitFor("the map", () -> MapCanvas.instance != null && MapCanvas.instance.getCurrentMap() != null
        && "risk".equals(GameContext.getCurrentScreen().getName()) && MapCanvas.instance.getNpc(9001) != null);
    // the account's message box (1/-5) with two buttons; "Points" sends its packet (20/3 -> 5123: no points)
    waitFor("the message box", () -> "firm".equals(formName())
        && GameContext.getDisplay().getCurrentItem().getContext().getAttribute("buttoms").getSize() == 2);
    // Requiring exactly one 20/3 packet before "close" shows the Points button sent its request
    // once.
    post("sendpt", "0", "20", "3");
    waitFor("the points answered", () -> servers.received(20, 3).size() == 1);
    post("close");

    // the enter reply (2/4): bag page, item cache, skills and tasks of the role record
    ItemSlot herb = SkillScreen.instance.getState().getMainSlot().getItem(0);
    // Starting bag page: slot 0 holds herb 4001 ("prop") with a count of 3 and slot 1 holds the
    // sword 3001; the later herb waits count down and up from this 3.
    assertEquals("prop", herb.getStringField("cate"));
    assertEquals(4001, herb.getItemLevel());
    assertEquals(3, herb.getShortValue("num"));
    assertEquals(3001, SkillScreen.instance.getState().getMainSlot().getItem(1).getItemLevel());
    assertNotNull(SkillScreen.instance.findOwnedSkill(6001));
    assertNotNull(SkillScreen.instance.findTaskById(7101));
    // The use packets below name their target by this role id.
    int roleId = SkillScreen.instance.getRoleId();

    // chat: the line comes back on its channel (15/1 -> 15/-1)
    MainMIDlet.gameTab.newPacket((byte) 15, (byte) 1).writeString("world").writeString("").writeString("hello there")
        .send();
    // channel reads the buffer by reflection; Arrays.toString joins the entries, so a substring
    // match works whatever type the entries are.
    waitFor("the chat line", () -> Arrays.toString(channel("world")).contains("hello there"));

    // use a herb on the role (5/1): one fewer
    int hp = SkillScreen.instance.getInt("hp");
    // Fields: bag page 0, bag index 0, item 4001, a zero byte, target role; the herb count goes
    // from 3 to 2.
    MainMIDlet.gameTab.newPacket((byte) 5, (byte) 1).writeByte((byte) 0).writeShort((short) 0).writeInt(4001)
        .writeByte((byte) 0).writeInt(roleId).send();
    waitFor("the herb used", () -> SkillScreen.instance.getState().getMainSlot().getItem(0).getShortValue("num") == 2);
    // Uses >= rather than >, so a role already at full health still passes.
    assertTrue(SkillScreen.instance.getInt("hp") >= hp);
    // the Net is for catching: Options -> Items (fstp) lists the herb alone, and the Net's use (5/1) is refused
    post("fstp");
    waitFor("the items", () -> "fstp".equals(formName()));
    // One entry in "items" means the herb is listed and the Net is not.
    assertEquals(1, GameContext.getDisplay().getCurrentItem().getContext().getAttribute("items").getSize());
    // Detaching the dialog keeps the next formName wait from matching the form that is still open.
    GameContext.getDisplay().getCurrentItem().detach();
    // Same layout as the herb use, with bag index 2 and item 4002; the refusal is shown as an
    // "info" box.
    MainMIDlet.gameTab.newPacket((byte) 5, (byte) 1).writeByte((byte) 0).writeShort((short) 2).writeInt(4002)
        .writeByte((byte) 0).writeInt(roleId).send();
    waitFor("the Net refused", () -> "info".equals(formName()));
    GameContext.getDisplay().getCurrentItem().detach();
    // The Net's count in slot 2 is still 2, so the refused use changed nothing in the bag.
    assertEquals(2, SkillScreen.instance.getState().getMainSlot().getItem(2).getShortValue("num"));

    // equip the sword (4/1): worn, gone from the bag
    MainMIDlet.gameTab.newPacket((byte) 4, (byte) 1).writeInt(0).writeByte((byte) 0).writeShort((short) 1)
        .writeInt(3001).send();
    // Wearing the sword and removing it from the bag are waited for separately, since both must be
    // seen before going on.
    waitFor("the sword worn", () -> SkillScreen.instance.getEquipItem(3001) != null);
    // Slot 1 no longer holding an "equp" item is taken as the sword having left the bag.
    waitFor("the sword out of the bag", () -> !"equp".equals(SkillScreen.instance.getState().getMainSlot().getItem(1)
        .getStringField("cate")));
    // its details, as a chat line's link asks them ('gn': 4/3 -> 1027): the box shows them (its name's colour in ceq1)
    MainMIDlet.gameTab.newPacket((byte) 4, (byte) 3).writeInt(3001).writeByte((byte) 0).send();
    // Matching "Wooden Sword<" makes sure the name is followed by its closing markup and is not
    // just part of a longer name.
    waitFor("the sword's details", () -> GameContext.getDisplay().getCurrentItem().getContext().getString("mess")
        .contains("Wooden Sword<"));
    // The details box text opens with a white colour span for the item's name.
    assertTrue(GameContext.getDisplay().getCurrentItem().getContext().getString("mess")
        .startsWith("<span style=\"color:#ffffff"));
    GameContext.getDisplay().getCurrentItem().detach();

    // delete the task (8/3)
    MainMIDlet.gameTab.newPacket((byte) 8, (byte) 3).writeInt(7101).send();
    // The task lookup returning null is the sign that the 8/3 delete was applied.
    waitFor("the task gone", () -> SkillScreen.instance.findTaskById(7101) == null);

    // a fight the server drives: 9/1 the monster -> 9/-1; each attack (9/5) -> 9/-2, 9/-4; the last -> 9/-7
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 1).writeInt(8001).send();
    // BattleCanvas.instance is set once the 9/1 reply opens the fight.
    waitFor("the fight", () -> BattleCanvas.instance != null);
    // the battle menu's auto attack ("zdatt"): the canvas sends its attack (9/5) each round by itself
    waitFor("the battle page and its menu", () -> "batl".equals(GameContext.getCurrentScreen().getName())
        && BattleCanvas.roleMenu != null);
    // Auto attack is posted only after the "batl" page and BattleCanvas.roleMenu exist, so the
    // action has a menu to act on.
    post("zdatt");
    // A 60-second limit, longer than the other waits, because the rounds of automatic attacks run
    // one after another until the fight ends.
    waitFor("the map after the fight", 60000, () -> "risk".equals(GameContext.getCurrentScreen().getName()));
    // Four 9/5 attacks received and 10 experience gained are the outcome of the fight the server
    // drives.
    assertEquals(4, servers.received(9, 5).size());
    assertEquals(10, SkillScreen.instance.getInt("exp"));

    // change line: the line list ('goolin': 1/6, 'opln'), then 'goline' 2 and its confirmation 'chlne' (key + 2/24 -> 536)
    post("goolin");
    // lineList becoming non-null shows the line list reply arrived before a line is chosen from
    // it.
    waitFor("the line list", () -> GameHandler.instance.lineList != null);
    post("goline", "2");
    post("chlne");
    // areaId switching to 2 confirms the chosen line; the next asserts check one 2/24 packet and a
    // logged "socket key 10 1 2" request.
    waitFor("the line changed", () -> GameHandler.instance.areaId == 2);
    assertEquals(1, servers.received(2, 24).size());
    assertTrue(servers.requests().contains("socket key 10 1 2"));

    // talents (6/5 -> the talt page), one point learned (6/3 -> 6/-1, 6/3)
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 5).send();
    waitFor("the talent page", () -> "talt".equals(GameContext.getCurrentScreen().getName()));
    // Talent page: three slot names, the first "Talents" with two items and one stone.
    assertEquals("Talents", SkillScreen.instance.slotNames[0]);
    assertEquals(2, SkillScreen.instance.slotItems[0].length);
    assertEquals(3, SkillScreen.instance.slotNames.length);
    assertEquals(1, SkillScreen.instance.slotStones[0]);
    assertTrue(SkillScreen.instance.canLearnSkill(SkillScreen.instance.getSlotItem(6101)));
    // Learns one point of talent 6101; "slpot" then waits for 4, one less than before.
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 3).writeInt(6101).writeShort((short) 1).send();
    waitFor("the talent point", () -> SkillScreen.instance.getSlotItem(6101).getIntValue("currn") == 1);
    waitFor("one point less", () -> SkillScreen.instance.getStat("slpot") == 4);
    // the bag's stone set into the open stone slot 1 (6/4: page, bag index, stone, slot -> 1540 its record)
    SkillScreen.instance.selectedIndex = 1;
    // Fields: bag page 0, bag index 3, stone 6201, slot 1; bag slot 3 turning done is the stone
    // leaving the bag.
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 4).writeByte((byte) 0).writeShort((short) 3).writeInt(6201)
        .writeByte((byte) 1).send();
    // The stone must appear in slotItems[2][1] and its bag slot must be emptied before the test
    // goes on.
    waitFor("the stone set", () -> "Flame stone".equals(SkillScreen.instance.slotItems[2][1].getName())
        && SkillScreen.instance.getState().getMainSlot().getItem(3).done);
    // the bag's pet skill book: its menu's "stskl" opens the pet list to study, Puff's menu offers 学习 ("study":
    // 6/10 page, bag index, book, pet -> 1546 the skill into the pet's first slot) and the book leaves the bag
    post("goitem", "rpag");
    // Focusing the widget that shows bag item 4, the skill book, makes "menu" open that item's own
    // menu.
    Component bag = GameContext.getCurrentScreen().findByName("bg0");
    bag.getFocusOwner().setFocus(GameStart.widgetOf(bag, SkillScreen.instance.getState().getMainSlot().getItem(4)));
    post("menu");
    waitFor("the book's menu", () -> GameContext.getDisplay().getCurrentItem().findByName("stskl").isVisible());
    // fireScript with (10, 16) is how every widget activation in this test is fired.
    GameContext.getDisplay().getCurrentItem().findByName("stskl").fireScript((byte) 10, 16);
    waitFor("the pet list to study", () -> "plst".equals(GameContext.getCurrentScreen().getName()));
    Component pets = GameContext.getCurrentScreen();
    pets.getFocusOwner().setFocus(pets.findByName("pe0"));
    pets.findByName("pe0").fireScript((byte) 10, 16);
    waitFor("the pet's menu", () -> GameContext.getDisplay().getCurrentItem().findByName("study").isVisible());
    GameContext.getDisplay().getCurrentItem().findByName("study").fireScript((byte) 10, 16);
    // Puff is the head of loadPetList; its "skil" object is read to see the learned skill.
    PlayerData puff = (PlayerData) SkillScreen.instance.loadPetList().getHead();
    waitFor("the skill learned", () -> "Soothe".equals(((GameModule) puff.getObject("skil")).getName())
        && SkillScreen.instance.getState().getMainSlot().getItem(4).done && "rpag".equals(GameContext.getCurrentScreen().getName()));
    // Reads the 6/10 body in its write order; the joined string shows page 0, bag index 4, book
    // 11081, pet 5001.
    DataInputStream study = servers.received(6, 10).get(0).in();
    assertEquals("0 4 11081 5001", study.readByte() + " " + study.readShort() + " " + study.readInt() + " " + study.readInt());

    // friends (16/8 -> 4104 into the page's list)
    MainMIDlet.gameTab.newPacket((byte) 16, (byte) 8).writeShort((short) 0).send();
    // A single entry in "_flst" means the 16/8 reply filled the friend page's list.
    waitFor("the friend list", () -> GameContext.getCurrentScreen().getContext().getAttribute("_flst").getSize() == 1);

    // the friend's details (2/5 -> 517: the cmsg page)
    MainMIDlet.gameTab.newPacket((byte) 2, (byte) 5).writeInt(601).send();
    // The "cmsg" page is what the 2/5 reply opens.
    waitFor("the friend's details", () -> "cmsg".equals(GameContext.getCurrentScreen().getName()));

    // the depot (7/6 -> the depot page), both herbs put in (7/8): its answer (1800) puts them in the depot's list and
    // ends the request, so the page answers again
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 6).send();
    waitFor("the depot page", () -> "depot".equals(GameContext.getCurrentScreen().getName()));
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 8).writeByte((byte) 0).writeShort((short) 0).writeString("prop")
        .writeInt(4001).writeShort((short) 2).send();
    // The depot module is fetched once here; the later waits read the same object.
    unnamed.PackModule depot = (unnamed.PackModule) GameContext.getCurrentScreen().getContext().getValue("depot");
    // Also waits until the session is no longer waiting, so the next 7/8 request is not sent while
    // this one is still open.
    waitFor("the herbs in the depot", () -> SkillScreen.instance.getState().getMainSlot().getItem(0).done
        && depot.getItem(0).getShortValue("num") == 2 && !MainMIDlet.gameTab.getSession().isWaiting());
    // none put in (a count of 0): refused; one taken out again (7/7 -> 1799)
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 8).writeByte((byte) 0).writeShort((short) 2).writeString("prop")
        .writeInt(4002).writeShort((short) 0).send();
    // A deposit count of 0 gets an "info" refusal box.
    waitFor("refused", () -> "info".equals(formName()));
    GameContext.getDisplay().getCurrentItem().detach();
    // Fields: depot index 0, item 4001, category, amount 1.
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 7).writeShort((short) 0).writeInt(4001).writeString("prop")
        .writeShort((short) 1).send();
    // Depot slot 0 goes from 2 to 1 and bag slot 0, emptied by the deposit, comes back to 1.
    waitFor("one herb back in the bag", () -> depot.getItem(0).getShortValue("num") == 1
        && SkillScreen.instance.getState().getMainSlot().getItem(0).getShortValue("num") == 1);
    // Depot slot 1 is still empty, so the refused 0-count deposit added nothing.
    assertTrue(depot.getItem(1).done);

    // take the sword off (4/2 -> 2/-3 emptied, the bag page again) and use Mend outside a fight (6/1 -> 2/-2)
    MainMIDlet.gameTab.newPacket((byte) 4, (byte) 2).writeInt(0).writeString("rhand").send();
    // getEquipItem returning null is the sword no longer worn.
    waitFor("the sword off", () -> SkillScreen.instance.getEquipItem(3001) == null);
    // Accepts either findItem locating it or slot 1 holding it, so the wait does not depend on
    // where the bag put the sword.
    waitFor("the sword in the bag", () -> SkillScreen.instance.getState().getMainSlot().findItem(3001) != null
        || 3001 == SkillScreen.instance.getState().getMainSlot().getItem(1).getItemLevel());
    int mp = SkillScreen.instance.getInt("mp");
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 1).writeInt(6002).send();
    // Mend costs exactly 5 mp outside a fight.
    waitFor("Mend cast", () -> SkillScreen.instance.getInt("mp") == mp - 5);

    // the letter (11/1 -> 2817 into the page's list) and its herb taken (11/4 -> 2820, the bag page)
    MainMIDlet.gameTab.newPacket((byte) 11, (byte) 1).writeShort((short) 0).send();
    // One letter listed in "_imail".
    waitFor("the mail list", () -> GameContext.getCurrentScreen().getContext().getAttribute("_imail").getSize() == 1);
    MainMIDlet.gameTab.newPacket((byte) 11, (byte) 4).writeInt(1).send();
    // The attached herb raises bag slot 0 from 1 to 2.
    waitFor("the attached herb in the bag",
        () -> SkillScreen.instance.getState().getMainSlot().getItem(0).getShortValue("num") == 2);

    // the market ("lljp": the ault page, 10/13 -> 2573: the list into its "rpmi"), and the herbs on sale bought out (10/2:
    // goods id, price 0 as "ouct" sends it)
    post("!risk");
    waitFor("the map page", () -> "risk".equals(GameContext.getCurrentScreen().getName()));
    post("lljp");
    waitFor("the market", () -> GameContext.getCurrentScreen().getContext().getAttribute("rpmi").getSize() == 1);
    // Fields: goods id 1, price 0; the bought herbs raise slot 0 from 2 to 4.
    MainMIDlet.gameTab.newPacket((byte) 10, (byte) 2).writeInt(1).writeInt(0).send();
    waitFor("the bought herbs in the bag",
        () -> SkillScreen.instance.getState().getMainSlot().getItem(0).getShortValue("num") == 4);

    // a herb dropped (7/1: page, index, cate, id, amount), then the bag sorted (7/3 'taxis'): the sword first
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 1).writeByte((byte) 0).writeShort((short) 0).writeString("prop")
        .writeInt(4001).writeShort((short) 1).send();
    // Dropping one herb takes slot 0 from 4 to 3.
    waitFor("a herb dropped", () -> SkillScreen.instance.getState().getMainSlot().getItem(0).getShortValue("num") == 3);
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 3).writeByte((byte) 0).writeString("DEFU").send();
    // After sorting with "DEFU" the sword 3001 is in slot 0, so the herbs now sit in slot 1 for
    // the steps below.
    waitFor("the bag sorted", () -> SkillScreen.instance.getState().getMainSlot().getItem(0).getItemLevel() == 3001);

    // make with the life skill's formula (6/9: formula id -> 1545 and the bag's change): a herb used
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 9).writeInt(6601).send();
    // Making the tonic uses one herb: slot 1 goes from 3 to 2.
    waitFor("a herb made into a tonic",
        () -> SkillScreen.instance.getState().getMainSlot().getItem(1).getShortValue("num") == 2);

    // the mall (Shop's "gomall": 14/3 -> the nbuy page, its goods and the role's money): the focused herb bought ("buy":
    // 14/4 -> 5 copper taken, one more herb in the bag), the sword (50 copper) refused; "gocm" the spending records
    post("gomall");
    waitFor("the mall", () -> "nbuy".equals(GameContext.getCurrentScreen().getName()));
    Component mall = GameContext.getCurrentScreen();
    unnamed.LinkedNodeList goods = mall.getContext().getAttribute("goods");
    // Focusing the first goods node makes the page show that item's details, which "buy" then acts
    // on.
    mall.getFocusOwner().setFocus(GameStart.widgetOf(mall, (unnamed.DataNode) goods.getHead()));
    waitFor("the herb's details", () -> mall.getContext().getString("enam").startsWith("Herb"));
    post("buy");
    // 5 copper taken leaves 25, and the herbs in slot 1 go from 2 to 3.
    waitFor("the herb bought", () -> mall.getContext().getInt("coper") == 25
        && SkillScreen.instance.getState().getMainSlot().getItem(1).getShortValue("num") == 3 && "info".equals(formName()));
    GameContext.getDisplay().getCurrentItem().detach();
    // Node 2 is the sword at 50 copper, more than the 25 left, so the purchase is refused.
    mall.getFocusOwner().setFocus(GameStart.widgetOf(mall, (unnamed.DataNode) goods.nodeAt(2)));
    post("buy");
    // The second 14/4 packet reaches the server even though the client ends with a refusal box.
    waitFor("the sword refused", () -> servers.received(14, 4).size() == 2 && "info".equals(formName()));
    // The role's copper stays 25 after the refusal.
    assertEquals(25, SkillScreen.instance.getInt("coper"));
    GameContext.getDisplay().getCurrentItem().detach();
    post("gocm"); // Shop's spending records: the records' query form
    // "dscx" is the form gocm opens.
    waitFor("the spending records' query", () -> "dscx".equals(formName()));
    GameContext.getDisplay().getCurrentItem().detach();

    // a ranking (the rank menu's "gorank(grolt)": the llst page, 16/12 -> 4108 into its "rlst")
    post("!risk");
    post("gorank", "grolt");
    // Waits for both the page name and a non-empty "rlst", since the list arrives after the page
    // opens.
    waitFor("the ranking", () -> "llst".equals(GameContext.getCurrentScreen().getName())
        && GameContext.getCurrentScreen().getContext().getAttribute("rlst").getSize() > 0);

    // the reputation page ('gorepu(repu)': 17/3 -> 4355 into its "reput")
    post("gorepu", "repu");
    waitFor("the reputation", () -> "repu".equals(GameContext.getCurrentScreen().getName())
        && SkillScreen.instance.getAttribute("reput").getSize() == 1);

    // the next ranking page (offset 8: the last two of ten)
    MainMIDlet.gameTab.newPacket((byte) 16, (byte) 12).writeString("grolt").writeShort((short) 8).send();
    // Offset 8 of ten entries leaves two on the page.
    waitFor("the second ranking page", () -> GameContext.getCurrentScreen().getContext().getAttribute("rlst").getSize() == 2);
    assertEquals("Warrior", ((unnamed.DataNode) GameContext.getCurrentScreen().getContext().getAttribute("rlst").getHead())
        .getString("type"));
    // the faction ranking lists the factions: the role's one
    post("gorank", "fatlt");
    // Checking the "tag" as well as the size keeps the previous ranking's list from satisfying the
    // wait.
    waitFor("the faction ranking", () -> "fatlt".equals(GameContext.getCurrentScreen().getContext().getString("tag"))
        && GameContext.getCurrentScreen().getContext().getAttribute("rlst").getSize() == 1);
    assertEquals("Meadow Guard", ((unnamed.DataNode) GameContext.getCurrentScreen().getContext().getAttribute("rlst")
        .getHead()).getString("name"));

    // the password found (1/12 -> 268) on the login channel
    MainMIDlet.loginTab.newPacket((byte) 1, (byte) 12).writeString(GameServers.USER).send();
    // This request goes on MainMIDlet.loginTab, not gameTab, and is counted on the server side.
    waitFor("the password answer", () -> servers.received(1, 12).size() == 1);

    // the faction's members (12/3), achievements (17/1, one's herb taken), titles (17/4), rewards (14/16, two herbs
    // taken), activities (16/29)
    post("gofact", "falt");
    waitFor("the members", () -> GameContext.getCurrentScreen().getContext().getAttribute("_faclst").getSize() == 2);
    post("goach", "achie");
    waitFor("the achievements", () -> GameContext.getCurrentScreen().getContext().getAttribute("_achl").getSize() == 2);
    post("godei", "rdgl");
    waitFor("the titles", () -> GameContext.getCurrentScreen().getContext().getAttribute("_rtls").getSize() == 1);
    MainMIDlet.gameTab.newPacket((byte) 17, (byte) 2).writeInt(7401).send();
    // The achievement reward counts as taken once a second 17/1 list request arrives.
    waitFor("the achievement's herb taken", () -> servers.received(17, 1).size() == 2);
    post("godo", "doin");
    waitFor("the rewards", () -> GameContext.getCurrentScreen().getContext().getAttribute("_dolis").getSize() == 1);
    MainMIDlet.gameTab.newPacket((byte) 14, (byte) 17).writeInt(7301).writeString("").send();
    // "_dolis" becoming null means the reward list was emptied.
    waitFor("the reward taken", () -> GameContext.getCurrentScreen().getContext().getAttribute("_dolis") == null);
    post("goac", "acli");
    waitFor("the activities", () -> "acli".equals(GameContext.getCurrentScreen().getName()));

    // the shortcut keys (2/19), the settings' flags (2/21 -> 2/-15), the mailbox opened (2/20 -> "port")
    unnamed.SkillMenuHandler.sendShortcutKeys();
    // The first of the three flag bytes drives MapCanvas.canTapRole: 0 turns it off here, 1 turns
    // it back on below.
    MainMIDlet.gameTab.newPacket((byte) 2, (byte) 21).writeByte((byte) 0).writeByte((byte) 1).writeByte((byte) 1).send();
    waitFor("taps on roles off", () -> !MapCanvas.canTapRole);
    assertTrue("the players (a local setting) still shown", MapCanvas.showPlayers);
    MainMIDlet.gameTab.newPacket((byte) 2, (byte) 21).writeByte((byte) 1).writeByte((byte) 1).writeByte((byte) 1).send();
    waitFor("taps on roles on", () -> MapCanvas.canTapRole);
    post("!risk");
    post("pomo");
    // The mailbox state is the "port" byte of the role state becoming 1.
    waitFor("the mailbox", () -> SkillScreen.instance.getState().getByteValue("port") == 1);

    // a herb to the bag's second page (7/2 to page 1), then used from Options -> Items (5/1 by id)
    assertEquals(2, SkillScreen.instance.countLearnable());
    // (the sword to page 2 and back first: the page keeps the herbs behind its emptied first slot)
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 2).writeByte((byte) 0).writeShort((short) 0).writeString("equp")
        .writeInt(3001).writeShort((short) 1).writeByte((byte) 1).send();
    // Fields: from page 0, index 0, category, sword 3001, amount 1, to page 1; page 2's slot 0
    // stops being done.
    waitFor("the sword on page 2", () -> !SkillScreen.instance.getState().getSlot(1).getItem(0).done);
    // The herbs stay in slot 1 after the sword moves; only slot 0 is emptied.
    assertEquals(4001, SkillScreen.instance.getState().getMainSlot().getItem(1).getItemLevel());
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 2).writeByte((byte) 1).writeShort((short) 0).writeString("equp")
        .writeInt(3001).writeShort((short) 1).writeByte((byte) 0).send();
    waitFor("the sword back", () -> SkillScreen.instance.getState().getSlot(1).getItem(0).done);
    // Moves one herb from bag index 1 to page 1.
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 2).writeByte((byte) 0).writeShort((short) 1).writeString("prop")
        .writeInt(4001).writeShort((short) 1).writeByte((byte) 1).send();
    waitFor("a herb on page 2", () -> SkillScreen.instance.getState().getSlot(1).getItem(0).getShortValue("num") == 1);
    // Remembered so the later use by id can be checked as exactly one less.
    int herbs = SkillScreen.instance.getState().getMainSlot().getItem(1).getShortValue("num");
    // used there (5/1 with page 1: page 2's herb, not page 1's slot 0); a drop from that emptied slot (7/1 with
    // page 1) leaves page 1's slot 0 (the sword) alone
    MainMIDlet.gameTab.newPacket((byte) 5, (byte) 1).writeByte((byte) 1).writeShort((short) 0).writeInt(4001)
        .writeByte((byte) 0).writeInt(roleId).send();
    // Page byte 1 with index 0 empties page 2's slot, not page 1's.
    waitFor("the herb used on page 2", () -> SkillScreen.instance.getState().getSlot(1).getItem(0).done);
    // Drops from the already emptied page-2 slot; the assert on slot 0 below checks the sword
    // there was left alone.
    MainMIDlet.gameTab.newPacket((byte) 7, (byte) 1).writeByte((byte) 1).writeShort((short) 0).writeString("prop")
        .writeInt(4001).writeShort((short) 1).send();
    // Index -1 uses the herb by id alone, as Options -> Items does.
    MainMIDlet.gameTab.newPacket((byte) 5, (byte) 1).writeByte((byte) 0).writeShort((short) -1).writeInt(4001)
        .writeByte((byte) 0).writeInt(roleId).send();
    waitFor("a herb used", () -> SkillScreen.instance.getState().getMainSlot().getItem(1).getShortValue("num") == herbs - 1);
    assertEquals(3001, SkillScreen.instance.getState().getMainSlot().getItem(0).getItemLevel());

    // a letter to oneself with money and a herb (11/2 -> 2818), read in the mailbox (11/1)
    MainMIDlet.gameTab.newPacket((byte) 11, (byte) 2).writeString("Ayla").writeString("for later").writeInt(0)
        .writeInt(0).writeInt(7).writeInt(0).writeInt(0).writeInt(0).writeShort((short) 1).writeShort((short) 1)
        .writeString("prop").writeInt(4001).writeShort((short) 1).send();
    // One 11/2 received for the letter to oneself.
    waitFor("the letter sent", () -> servers.received(11, 2).size() == 1);
    post("gomail", "mlst");
    // The earlier letter plus this one make two.
    waitFor("two letters", () -> GameContext.getCurrentScreen().getContext().getAttribute("_imail").getSize() == 2);
    // a letter to the game master (System -> Call GM: smgm on gmml), answered by his letter
    post("gogm", "gmml");
    post("smgm", "GM", "Stuck");
    // The GM letter is the second 11/2 the server receives.
    waitFor("the GM's answer", () -> servers.received(11, 2).size() == 2);
    post("gomail", "mlst");
    // The GM's answer is the third letter, at index 2, with "from" GM.
    waitFor("his letter", () -> GameContext.getCurrentScreen().getContext().getAttribute("_imail").getSize() == 3
        && "GM".equals(((unnamed.DataNode) GameContext.getCurrentScreen().getContext().getAttribute("_imail").nodeAt(2))
        .getString("from")));

    // the market: a herb put on sale from the sell page (10/3), under "My auctions" (10/1), found by name among all
    // (10/6); Bram's wanted herbs ("All wanted items": 10/14), one herb sold to him (10/12, the list again)
    post("!risk");
    post("yxpm");
    waitFor("the sell page", () -> "rauct".equals(GameContext.getCurrentScreen().getName()));
    // Fields: page 0, bag index 1, herb 4001, amount byte 1, currency "coper", an empty string,
    // then ints 3 and 6.
    MainMIDlet.gameTab.newPacket((byte) 10, (byte) 3).writeByte((byte) 0).writeShort((short) 1).writeString("prop")
        .writeInt(4001).writeByte((byte) 1).writeString("coper").writeString("").writeInt(3).writeInt(6).send();
    waitFor("the herb on sale", () -> servers.received(10, 3).size() == 1);
    post("!risk");
    post("wopm");
    waitFor("one's own goods", () -> "ausl".equals(GameContext.getCurrentScreen().getName())
        && GameContext.getCurrentScreen().getContext().getAttribute("rpmi").getSize() == 1);
    post("!risk");
    post("lljp");
    waitFor("the market", () -> "ault".equals(GameContext.getCurrentScreen().getName()));
    MainMIDlet.gameTab.newPacket((byte) 10, (byte) 6).writeString("herb").writeString("").writeString("")
        .writeString("").writeShort((short) 0).send();
    // Searching "herb" with the other filters empty returns one item.
    waitFor("the herb found", () -> servers.received(10, 6).size() == 1
        && GameContext.getCurrentScreen().getContext().getAttribute("rpmi").getSize() == 1);
    post("!risk");
    post("lisg");
    waitFor("Bram's wanted herbs", () -> "wbsr".equals(GameContext.getCurrentScreen().getName())
        && ((unnamed.DataNode) GameContext.getCurrentScreen().getContext().getAttribute("rpmi").getHead()).getInt("num") == 3);
    MainMIDlet.gameTab.newPacket((byte) 10, (byte) 12).writeInt(1).writeInt(1).send();
    // Selling one leaves him wanting 2.
    waitFor("one herb sold to him", () -> ((unnamed.DataNode) GameContext.getCurrentScreen().getContext()
        .getAttribute("rpmi").getHead()).getInt("num") == 2);

    // social: a friend added by name (16/27 -> back to the map), a team of two (16/4 -> 3/-4), master left (16/17)
    MainMIDlet.gameTab.newPacket((byte) 16, (byte) 27).writeString("Bram").send();
    waitFor("back on the map", () -> "risk".equals(GameContext.getCurrentScreen().getName()));
    MainMIDlet.gameTab.newPacket((byte) 16, (byte) 4).writeInt(601).send();
    // The team is stateData.elements; the assert below checks the player is one of its two
    // members.
    waitFor("a team of two", () -> SkillScreen.instance.stateData.elements.size() == 2);
    assertTrue("the player is one of the two", SkillScreen.instance.stateData.elements.contains(SkillScreen.instance));
    post("leave"); // the team left (16/5 -> 3/-4, all the map's teams): alone, Bram still on the map
    waitFor("alone again", () -> SkillScreen.instance.stateData.elements.size() == 1);
    // Leaving the team must not remove Bram from the map.
    assertTrue("Bram on the map", MapCanvas.instance.getPlayer(601) != null);
    post("tmast");
    // Waits for the "mast" equip value to become the string the client sets when there is no
    // master.
    waitFor("no master", () -> "\u65e0".equals(SkillScreen.instance.getEquipValue("mast")));

    // recharge: a card refused (20/2: unpaid), no records (20/4); leaving the game (2/14 -> 526) shows the login menu
    MainMIDlet.gameTab.newPacket((byte) 20, (byte) 2).writeString("szxcz").writeShort((short) 1).writeShort((short) 10)
        .writeString("123").writeString("456").send();
    MainMIDlet.gameTab.newPacket((byte) 20, (byte) 4).send();
    // Only the 20/4 records request is waited for; the 20/2 card sent before it is not checked.
    waitFor("the recharge answered", () -> servers.received(20, 4).size() == 1);
    post("rexit");
    // "main" is the login menu's form name, reached again after "rexit".
    waitFor("the login menu", () -> "main".equals(formName()));
  }

  /**
   * Reads ChatView's private static channelBuffers by reflection; a null array gives an empty
   * result, so waitFor keeps polling instead of throwing.
   */
  private static Object[] channel(String id) throws Exception {
    Field field = ChatView.class.getDeclaredField("channelBuffers");
    field.setAccessible(true);
    MessageQueue[] buffers = (MessageQueue[]) field.get(null);
    // channelIndex maps the channel id to its buffer slot.
    return buffers == null ? new Object[0] : buffers[ChatView.channelIndex(id)].entries();
  }
}
