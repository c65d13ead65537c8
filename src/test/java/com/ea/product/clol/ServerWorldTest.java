/*
 * Plays one long session of the client against the GameServers that startServers points GameStart
 * at, and stopServers lets go of that same instance after the test. theWorldsJobs runs strictly in
 * order, because every step reads and changes game state kept in statics by the step before it:
 * login, role creation, the tutorials, map moves, fights, gathering and the pets. Actions go in
 * through post or as packets built on MainMIDlet.gameTab, and each step then polls with waitFor
 * until a screen name, list count, stat or private field shows the result. The private helpers
 * read those values, and field reaches private members by reflection.
 */
package com.ea.product.clol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameStart.formName;
import static unnamed.GameStart.post;
import static unnamed.GameStart.waitFor;

import com.ea.product.MainMIDlet;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameServers;
import unnamed.BattleCanvas;
import unnamed.DataNode;
import unnamed.GameCharacter;
import unnamed.GameContext;
import unnamed.GameHandler;
import unnamed.GameStart;
import unnamed.ListNode;
import unnamed.MapScreen;
import unnamed.MapCanvas;
import unnamed.MenuActionHandler;
import unnamed.MenuController;
import unnamed.SkillScreen;
import unnamed.TutorialGuide;
import unnamed.Component;

/**
 * The stand-in's world against the client (stubs/server): EaActivity started as the launcher starts it, quick play
 * into the meadow, then each job's request as its module sends it (or its action as its page posts it): the map's
 * people, the portal, NPC talk and options, the world map and fly, a fight round by round with a catch, watching,
 * pets and the pet book, gathering, level up and effects, the second line, and a new role's tutorial. The client
 * keeps its game in statics, so one start serves every job, in the order a player meets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerWorldTest {
  private GameServers servers;

  @Before
  public void startServers() throws Exception {
    servers = GameStart.pointAt(GameServers.shared().resourceUpdate(false)); // ServerLoginTest takes the update
  }

  @After
  public void stopServers() {
    // Undoes pointAt with the instance it returned, after every test whether it passed or not.
    GameStart.unpoint(servers);
  }

  @Test
  public void theWorldsJobs() throws Exception {
    // logged in, the area's two lines listed (lnlt), Line 1's role list; a new role made (slrl with a name: 2/2) and
    // entered (2/4): its first task starts the first tutorial, whose first step advances on "fstm"
    GameStart.startToLoginMenu();
    post("gooute", "lgon");
    post("lgon", GameServers.USER, GameServers.PASSWORD);
    waitFor("the area list", () -> "arlt".equals(formName()));
    // The ServerAddresses property is split on commas and index 1, the second entry, is used; for
    // "a,b" that is "b", and a property with one entry throws ArrayIndexOutOfBoundsException.
    post("gooute", "lnlt", "1", servers.appProperties().get("ServerAddresses").split(",")[1]);
    // The condition needs both the form name and the two lines, so the wait cannot pass on a form
    // whose list is still empty.
    waitFor("the line list", () -> "lnlt".equals(formName()) && GameHandler.instance.lineList.getCount("_lineL") == 2);
    post("gorole", "rllt", "1", "Line 1");
    waitFor("the role list", () -> "rllt".equals(formName()));
    post("slrl", "Nia");
    // Row 1 of the shown role list must carry the new name before it is chosen; choosing earlier
    // would pick whatever row 1 held before.
    waitFor("the new role listed", () -> "Nia".equals(GameStart.role(GameContext.getDisplay().getCurrentItem(), 1).getName()));
    GameStart.choose(GameContext.getDisplay().getCurrentItem(), 1);
    // slrl posted with no arguments acts on the chosen row, unlike the call above where the name
    // made a new role.
    post("slrl");
    waitFor("the map", () -> onMap(1) && MapCanvas.instance.getNpc(9001) != null);
    // stepIndex is private, so it is read through field; Field.get boxes the int, and the Integer
    // cast unboxes it for the comparison.
    waitFor("the tutorial's first step", () -> SkillScreen.instance.findTaskById(1) != null
        && (Integer) field(TutorialGuide.instance, "stepIndex") == 0);
    // each step finds its widget (else the tutorial ends): the main menu, Character, Equipment, the bag's first slot
    // (the sword), its Equip, then Back to the map ends it
    String[][] steps = { { "fstm" }, { "goplay", "rols" }, { "gorequ", "reql" }, { "menu" }, { "equp" } };
    for (int i = 0; i < steps.length; i++) {
      // The lambda below needs an effectively final value, and the loop counter i is not one.
      int next = i + 1;
      // copyOfRange from index 1 drops the action name, so {"fstm"} gives an empty array; the
      // Object[] cast passes it as the varargs array itself, not as one element.
      post(steps[i][0], (Object[]) java.util.Arrays.copyOfRange(steps[i], 1, steps[i].length));
      // Every posted action must move stepIndex exactly one on; after "equp" (i = 4) the wait is
      // for step 5.
      waitFor("the tutorial's step " + next, () -> (Integer) field(TutorialGuide.instance, "stepIndex") == next);
    }
    // Item 0 of the main slot is the sword; its done flag being set is the sign it is worn.
    waitFor("the sword worn", () -> SkillScreen.instance.getState().getMainSlot().getItem(0).done);
    post("!risk");
    // After !risk returns to the map, the tutorial has no step left.
    assertFalse(TutorialGuide.instance.hasStep());

    // the meadow's people: the Keeper with his options (npc "opts"), the herb patch, the other player shown
    GameCharacter keeper = MapCanvas.instance.getNpc(9002);
    assertEquals(2, keeper.getCount("opts"));
    waitFor("the herb patch", () -> MapCanvas.instance.getObject(9501) != null);
    // The player's character must be both among the map screen's actors and visible; being listed
    // alone does not count.
    waitFor("the other player", () -> MapScreen.instance.containsActor(MapCanvas.instance.getPlayer(601).getCharacter())
        && MapCanvas.instance.getPlayer(601).getCharacter().visible);

    // the portal (3/1 as the gate point sends it: map, its three arguments) to the glade, and its gate back
    MainMIDlet.gameTab.newPacket((byte) 3, (byte) 1).writeInt(1).writeInt(2).writeInt(7).writeInt(9).send();
    waitFor("the glade", () -> onMap(2) && "Glade".equals(MapCanvas.instance.getCurrentMap().getName()));
    // The way back swaps the first two ints (2 then 1) and changes the last two, so the wait is
    // for map 1 with NPC 9001 loaded again.
    MainMIDlet.gameTab.newPacket((byte) 3, (byte) 1).writeInt(2).writeInt(1).writeInt(8).writeInt(5).send();
    waitFor("the meadow again", () -> onMap(1) && MapCanvas.instance.getNpc(9001) != null);

    // NPC talk: a tap on the Elder (14/1) offers his task, accepted (tacc: 14/2) it is listed; the Keeper's options
    // (nmenu) open the depot (7/6)
    MapCanvas.instance.getNpc(9001).transform(0, null);
    waitFor("the task offered", () -> MenuActionHandler.instance.task != null);
    post("tacc");
    waitFor("the task listed", () -> SkillScreen.instance.findTaskById(7102) != null);
    MapCanvas.instance.getNpc(9002).transform(0, null);
    waitFor("the Keeper's options", () -> "nmenu".equals(formName()));
    post("depot");
    waitFor("the depot", () -> "depot".equals(GameContext.getCurrentScreen().getName()));
    // !risk leaves the depot for the map before close is posted.
    post("!risk");
    post("close");

    // the Elder's task listed (gotask): its details beside the list show its goal and reward, its menu offers Fly
    // there (flyd: 8/6), which takes the role beside the Elder
    post("gotask", "tlst");
    Component task = GameContext.getCurrentScreen().findByName("7102");
    // The row for task 7102 is found by name and focused through its focus owner, because the
    // "focus" action works on the focused row.
    task.getFocusOwner().setFocus(task);
    post("focus");
    // mesd and fixa are the task details shown beside the list; the checks only look for the goal
    // and reward inside them.
    assertTrue(SkillScreen.instance.getString("mesd").contains("Herb:0/3"));
    assertTrue(SkillScreen.instance.getString("fixa").contains("Herb</a>:2"));
    post("menu");
    // Starts false, so an empty opts list fails the assertion below.
    boolean flies = false;
    for (ListNode o = GameContext.getCurrentScreen().getSelectedItem().getContext().getAttribute("opts").getHead();
        o != null; o = o.getNext()) {
      // One option is enough: it must have the action flyd and a true value, and |= keeps a match
      // once found.
      flies |= "flyd".equals(((DataNode) o).getString("action")) && ((DataNode) o).getBoolean("value");
    }
    assertTrue(flies);
    post("flyd");
    // Arrival counts only on map 1 with the role on tile (2, 6).
    waitFor("beside the Elder", () -> onMap(1) && SkillScreen.instance.getCharacter().tileX == 2
        && SkillScreen.instance.getCharacter().tileY == 6);

    // the world map (gommap: 3/4 -> msenc), fly (gomfly: 18/1 -> mfly), a place saved (18/3), flown to (18/4)
    post("gommap", "0");
    waitFor("the world map", () -> "msenc".equals(GameContext.getCurrentScreen().getName())
        && MapCanvas.mapInstance.getMaps().length == 2);
    post("mback");
    post("gomfly");
    // flyPlaces gives -1 while mfly is not the current screen, so the wait also waits for the page
    // itself.
    waitFor("the fly page", () -> flyPlaces() == 3);
    MainMIDlet.gameTab.newPacket((byte) 18, (byte) 3).writeByte((byte) 0).writeByte((byte) 0).send();
    // flyPlace reads the bound flyt node of the current screen, which only means the fly page
    // while mfly is showing.
    waitFor("the place saved", () -> "1.Meadow".equals(flyPlace().getString("name")));
    // The same 18/3 with a second byte of 1 instead of 0 turns the saved place back into the empty
    // entry.
    MainMIDlet.gameTab.newPacket((byte) 18, (byte) 3).writeByte((byte) 0).writeByte((byte) 1).send();
    waitFor("the place deleted", () -> "1.(empty)".equals(flyPlace().getString("name")));
    // 18/4 carries map 2 and two shorts, 3 and 3; only the map id is checked on arrival.
    MainMIDlet.gameTab.newPacket((byte) 18, (byte) 4).writeInt(2).writeShort((short) 3).writeShort((short) 3).send();
    waitFor("flown to the glade", () -> onMap(2));
    MainMIDlet.gameTab.newPacket((byte) 3, (byte) 6).writeInt(1).send();
    waitFor("flown back from the world map", () -> onMap(1) && MapCanvas.instance.getNpc(9001) != null);

    // the pet the role has, and the pet book (book(pet): 19/1 -> tpet; 19/2 -> tmes)
    assertEquals("Puff", ((DataNode) SkillScreen.instance.loadPetList().getHead()).getString("name"));
    post("book", "pet");
    waitFor("the pet book", () -> "tpet".equals(GameContext.getCurrentScreen().getName())
        && GameContext.getCurrentScreen().getContext().getCount("tlst") == 2);
    // the unmet pet's row (no id) fired: its menu (tpet "menu") offers no details
    Component book = GameContext.getCurrentScreen();
    // getHead().getNext() is the second tlst row; widgetOf maps that data node to its row widget
    // inside "pl".
    Component unmet = GameStart.widgetOf(book.findByName("pl"), (DataNode) book.getContext().getAttribute("tlst").getHead().getNext());
    book.getFocusOwner().setFocus(unmet);
    // Key 16 is the fire bit, the one the battle test names FIRE.
    unmet.fireScript((byte) 10, 16);
    waitFor("the unmet pet's menu", () -> "optn".equals(formName()));
    // The menu opened on the unmet row lists no options.
    assertEquals(0, GameContext.getDisplay().getCurrentItem().getContext().getCount("opts"));
    post("close");
    MainMIDlet.gameTab.newPacket((byte) 19, (byte) 2).writeInt(5001).send();
    waitFor("a pet of the book", () -> "tmes".equals(GameContext.getCurrentScreen().getName()));
    post("!risk");

    // a fight: round 1's attack (9/5), then round 2's menu opens (turn state); auto battle started and stopped; the
    // weakened Slime caught with a net (9/12 -> "cpet"; the role's pets again, 2/-2: the pet list takes it), the result
    // (9/-5) back on the map, the Slime off the map and back after its refresh time
    GameCharacter slime = (GameCharacter) ((Hashtable<?, ?>) field(MapCanvas.instance, "monsters")).get(8001);
    slime.transform(0, null); // a tap on it: 9/1
    waitFor("the fight", () -> BattleCanvas.instance != null && "batl".equals(GameContext.getCurrentScreen().getName()));
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 5).writeByte((byte) 0).writeByte((byte) 0).send();
    // readyState of -1 marks that the role may choose the next round.
    waitFor("round 2's turn", () -> (Integer) field(BattleCanvas.instance, "readyState") == -1);
    // Mend (9/6, a heal) makes up for the Slime's bite and costs 5 mp; a herb (9/7, bag slot 1) too, one herb less
    BattleCanvas fight = BattleCanvas.instance;
    // Phase 2 lets the canvas play the round that comes back; without it the round counter does
    // not move.
    fight.setPhase(2);
    waitFor("round 1 played", () -> (Integer) field(fight, "round") == 2);
    // The role is the ally at the role's slot; the same object is read after each round.
    GameCharacter role = ((GameCharacter[]) field(fight, "allies"))[fight.getRoleSlot()];
    int hp = role.getStat("hp");
    int mp = role.getStat("mp");
    // Bag slot 1 holds the herbs; the count before the herb round is kept for comparison.
    int herbs0 = bag(1);
    fight.setPhase(2);
    // 9/6 carries side 0, the skill 6002, the role's id as the target and a closing byte 0.
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 6).writeByte((byte) 0).writeInt(6002)
        .writeInt(SkillScreen.instance.getRoleId()).writeByte((byte) 0).send();
    waitFor("Mend's round", () -> (Integer) field(fight, "round") == 3);
    // Joining both numbers in one string shows hp and mp together on failure: hp stays the same
    // and mp drops by exactly 5, e.g. 40 becomes 35.
    assertEquals(hp + " " + (mp - 5), role.getStat("hp") + " " + role.getStat("mp"));
    fight.setPhase(2);
    // 9/7 carries side 0, the prop 4001, bag slot 1, the role as target and a closing byte.
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 7).writeByte((byte) 0).writeInt(4001).writeShort((short) 1)
        .writeInt(SkillScreen.instance.getRoleId()).writeByte((byte) 0).send();
    waitFor("the herb's round", () -> (Integer) field(fight, "round") == 4);
    // The herb leaves hp where it was before Mend and takes one herb from slot 1.
    assertEquals(hp + " " + (herbs0 - 1), role.getStat("hp") + " " + bag(1));
    // Slot 2 holds the nets; catching uses one.
    int nets = bag(2);
    BattleCanvas.instance.setPhase(2); // chosen: the canvas plays what comes back
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 12).writeByte((byte) 0).send();
    waitFor("the Slime caught", () -> BattleCanvas.instance.getCaughtCount() == 1);
    waitFor("the map after the fight", () -> "risk".equals(GameContext.getCurrentScreen().getName()));
    // slime is the character taken before the fight, so the same object is checked leaving and
    // coming back.
    waitFor("the Slime off the map", () -> !MapScreen.instance.containsActor(slime.getCharacter()));
    assertEquals(nets - 1, bag(2));
    // The caught pet is the second entry, nodeAt(1), after the pet the role had.
    waitFor("the caught pet listed", () -> "Slime".equals(((DataNode) SkillScreen.instance.loadPetList().nodeAt(1)).getString("name")));
    waitFor("the Slime back", () -> MapScreen.instance.containsActor(slime.getCharacter()));

    // watching the other player's fight (9/19 -> 2323, the batl page): its three rounds (9/-2, 9/-4) play, Bram
    // beats the Slime and the result (9/-5) brings the map back
    MainMIDlet.gameTab.newPacket((byte) 9, (byte) 19).writeInt(601).send();
    waitFor("the watched fight", () -> "batl".equals(GameContext.getCurrentScreen().getName())
        && BattleCanvas.instance != null);
    // BattleCanvas.instance is null once the map returns, so the watched fight is kept here to
    // read its round after.
    BattleCanvas watched = BattleCanvas.instance;
    waitFor("the map after watching", () -> "risk".equals(GameContext.getCurrentScreen().getName())
        && BattleCanvas.instance == null);
    // Three rounds were played in the watched fight.
    assertEquals(3, field(watched, "round"));

    // gathering: the herb patch's collect (colt) runs the bar, then 6/13 -> 1549: two herbs
    int herbs = bag(1); // a new role's bag: the sword (worn), the herbs, the nets
    // colt works on the gather point held in MenuController, so it is set before colt is posted.
    MenuController.gatherPoint = MapCanvas.instance.getObject(9501);
    post("colt");
    waitFor("the gathered herbs", () ->
        bag(1) == herbs + 2);
    // The server must have received exactly one 6/13 packet for the one collect.
    assertEquals(1, servers.received(6, 13).size());
    // two herbs made into one (6/9 -> 1545): the gathering's proficiency and one more
    MainMIDlet.gameTab.newPacket((byte) 6, (byte) 9).writeInt(6601).send();
    // Skill 6501's adept value reaching 6 shows the proficiency gain.
    waitFor("the proficiency", () -> SkillScreen.instance.findSkillById(6501).getInt("adept") == 6);

    // level up (upgr: 3/9) with a full bar, effects (effe: 2/15 -> 500 on feff)
    post("upgr");
    waitFor("grade 2", () -> SkillScreen.instance.getInt("grade") == 2);
    post("effe");
    waitFor("the effects", () -> "feff".equals(GameContext.getCurrentScreen().getName())
        && GameContext.getCurrentScreen().getContext().getCount("peff") == 2);
    post("!risk");

    // a pet chosen in the pet list (gopets(plst), its row's "menu"): its menu offers Fight (figh: 13/1 -> 3329), the
    // pet goes out and follows the role on the map; the pet battle tutorial (its task 2) runs along to its last step
    MenuActionHandler.dispatchStatEvent(2);
    post("fstm");
    post("gopets", "plst");
    Component pets = GameContext.getCurrentScreen();
    // pe0 is the first pet row, Puff's.
    Component puff = pets.findByName("pe0");
    pets.getFocusOwner().setFocus(puff);
    puff.fireScript((byte) 10, 16);
    waitFor("the pet's menu", () -> "optn".equals(formName())
        && "figh".equals(((DataNode) GameContext.getDisplay().getCurrentItem().getContext().getAttribute("opts").getHead()).getString("action")));
    tapGuided("figh");
    waitFor("the pet out", () -> SkillScreen.instance.getActivePet() != null && SkillScreen.instance.petScreen != null
        && MapScreen.instance.containsActor(SkillScreen.instance.petScreen.getCharacter()));
    assertEquals("Puff", SkillScreen.instance.getActivePet().getName());
    // Once the pet is out, the tutorial's hand points at !back, its last step.
    assertEquals("!back", GameContext.getCanvas().getView2().getName());
    post("!back");
    assertFalse(TutorialGuide.instance.hasStep());
    // the pet out fights: the role's Attack (9/5 side 0) waits for the pet's (side 1), both make one round (the role's
    // hit, its miatt 10 less the Slime's def 2, the pet's own, 3 less 2, one bite); then the role flees as the pet defends
    slime.transform(0, null);
    waitFor("the pet's fight", () -> BattleCanvas.roleMenu.isShown() && BattleCanvas.instance.getEnemies()[0] != null);
    BattleCanvas petFight = BattleCanvas.instance;
    post("att");
    post("att");
    waitFor("the round of both", () -> BattleCanvas.roleMenu.isShown() && (Integer) field(petFight, "round") == 2);
    // The Slime starts at 30; the role's hit is 10 less def 2 = 8 and the pet's is 3 less 2 = 1,
    // so it has 30 - 8 - 1 = 21 left.
    assertEquals(30 - 8 - 1, petFight.getEnemies()[0].getStat("hp"));
    // The role's menu takes espe first and the pet's menu takes wait after it, the same
    // role-then-pet order as the two att posts.
    post("espe");
    post("wait");
    waitFor("the map after fleeing", () -> "risk".equals(GameContext.getCurrentScreen().getName()));

    // the pet skill tutorial (task 3): the pet's 学习 (study) lists the bag's pet skill books (pbks: "pic" + id, "sexe"
    // chooses one), OK ("bt0", "stap") teaches it (6/10 -> 1546) and ends the tutorial
    MenuActionHandler.dispatchStatEvent(3);
    post("fstm");
    // Each name is a widget the tutorial's hand must point at before tapGuided taps it; pic11081
    // is the book that gets chosen.
    for (String step : new String[] { "pet", "pe0", "study", "pic11081", "bt0" }) {
      if ("pic11081".equals(step)) { // OK with no book chosen: nothing
        // This runs before the book is tapped, so stap must refuse to teach with no book chosen.
        assertFalse(MenuActionHandler.instance.handle("stap", new Object[0]));
      }
      tapGuided(step);
    }
    // Bag item 4 done shows the book was learned.
    waitFor("the book learned", () -> SkillScreen.instance.getState().getMainSlot().getItem(4).done);
    assertFalse(TutorialGuide.instance.hasStep());
    post("!back");

    // the storage tutorial (task 4): the bag, then its second page's tab "tbb1", locked for a new role (its "opba"
    // sends 2/8), then the stand-in's box: its OK (sendpt) opens the page (2/8 -> 520) and ends the tutorial
    MenuActionHandler.dispatchStatEvent(4);
    post("fstm");
    post("goplay", "rols");
    post("goitem", "rpag");
    // The tutorial points at tbb1 once the bag is open.
    waitFor("the second page's tab", () -> "tbb1".equals(GameContext.getCanvas().getView2().getName()));
    GameContext.getCanvas().getView2().hasPendingWork();
    waitFor("the box's OK", () -> "but0".equals(GameContext.getCanvas().getView2().getName()));
    // sendpt's arguments are posted as given: "0", "2", "8".
    post("sendpt", "0", "2", "8");
    // A capacity of 8 on bag page 1 shows the second page is open.
    waitFor("the second page open", () -> SkillScreen.instance.getState().getSlot(1).getIntValue("capc") == 8);
    assertFalse(TutorialGuide.instance.hasStep());
    post("!back");

    // the in-game line list offers the two lines (goolin: 1/6 -> opln)
    post("goolin");
    // Both the form name and the two lines are needed, the same as for the line list before login.
    waitFor("the in-game line list", () -> "opln".equals(formName())
        && GameHandler.instance.lineList.getCount("_lineL") == 2);
  }

  /** Taps the widget that the tutorial's hand points at, once it points at the named one. */
  private static void tapGuided(String name) {
    waitFor(name, () -> name.equals(GameContext.getCanvas().getView2().getName()));
    GameContext.getCanvas().getView2().getFocusOwner().setFocus(GameContext.getCanvas().getView2());
    GameContext.getCanvas().getView2().fireScript((byte) 10, 16);
  }

  /** How many the bag's slot holds (1 the herbs, 2 the nets). */
  private static int bag(int slot) {
    return SkillScreen.instance.getState().getMainSlot().getItem(slot).getShortValue("num");
  }

  /**
   * Null-checks the canvas and its current map before the id, because either can be null while a
   * map loads. It also needs the "risk" screen, so a page shown over the map does not count as
   * being on it.
   */
  private static boolean onMap(int id) {
    return MapCanvas.instance != null && MapCanvas.instance.getCurrentMap() != null
        && MapCanvas.instance.getCurrentMap().getId() == id && "risk".equals(GameContext.getCurrentScreen().getName());
  }

  /**
   * Gives -1 on any screen but mfly, so a count check cannot match on another page.
   */
  private static int flyPlaces() {
    return "mfly".equals(GameContext.getCurrentScreen().getName())
        ? GameContext.getCurrentScreen().getContext().getCount("flyt") : -1;
  }

  private static DataNode flyPlace() {
    return GameContext.getCurrentScreen().getContext().getBound("flyt");
  }

  /**
   * getDeclaredField looks only at the object's own runtime class, so a field declared in a
   * superclass throws NoSuchFieldException; setAccessible lets private fields be read.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
