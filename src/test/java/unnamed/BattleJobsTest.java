package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.MainMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The battle jobs: packets handed in as the network does (GameStart's session, to the
 * handlers MainMIDlet registers), the battle's clock (timer 0 frame, 1/5 countdowns, 3 leave) run by the
 * test, the role and pet choosing on the "batl" page's menus (src/data/b/batl, optb, optp .bxml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BattleJobsTest {
  static final int ROLE = 501;
  static final int TEAM = 9001;

  /**
   * Each test starts as a new process would: no canvas (GameStart then starts the game again), no
   * handlers, style rules or cached pages and menus.
   */
  @Before
  public void enterGame() throws Exception {
    GameStart.forgetGame();
    ((Hashtable<?, ?>) GameStart.getStatic(MainMIDlet.class, "pageCache")).clear();
    MenuController.clearRiskPanel();
    BattleController.instance.reset();
    BattleCanvas.roleMenu = null;
    BattleCanvas.petMenu = null;
    GameStart.setStatic(BattleCanvas.class, "roleMenuData", null);
    GameStart.setStatic(BattleCanvas.class, "petMenuData", null);
    GameStart.start();
    // as the loader (GameHandler.run) sets it when mobile.bprp names no size for the pets' sprites
    ResourceCache.INSTANCE.setGroupSize("mt_", 40);
    // the test runs the clocks: the battle's (primary) and the canvas's passes (secondary)
    TaskScheduler.primary.stop();
    TaskScheduler.secondary.stop();
    Thread.sleep(120);
    BattleCanvas.instance = null;
    BattleCanvas.autoBattle = false;
    BattleController.autoActionCount = 0;
    MonsterCharacter.instance = null;
    BattleController.roleAction = BattleController.petAction = 0;
    BattleController.roleTargetSide = BattleController.petTargetSide = 0;
    enterRole();
    GameStart.session.takeSent();
    outbox.clear();
  }

  // Records (GameStart.record: in the order of their definitions, src/data/b/mdata/*.cxml.txt)

  /** A list of records (a "grup" field): its count, then each record of the type. */
  static GameStart.Body list(String type, Object[]... records) {
    return out -> {
      out.writeShort(records.length);
      for (Object[] fields : records) {
        GameStart.record(type, fields).write(out);
      }
    };
  }

  static final Object[] STATS = {"hp", 200, "maxhp", 200, "mp", 50, "maxmp", 50, "grade", 10,
      "agil", 1000, "luck", 800, "miatt", 100, "maatt", 100, "mxexp", 100};

  static Object[] with(Object[] base, Object... more) {
    Object[] all = Arrays.copyOf(base, base.length + more.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    return all;
  }

  /**
   * The player enters the game (RoleManager 2/4) as role 501 with the pet "Pup" out, the skill 401
   * "Slash", and a bag of a herb (prop 301, for friends) and a net (prop 302, catches "red" pets).
   */
  static void enterRole() throws IOException {
    GameStart.receive(2, 4, out -> {
      out.writeByte(0);
      out.writeByte(0);
      GameStart.record("role", with(STATS, "id", ROLE, "name", "Ayla", "job", "1", "plnm", 2,
          "pets", list("pet", with(STATS, "id", 601, "name", "Pup", "amt", "npc_npc.anmt", "state", "fight",
              "happy", 80, "grade", 5, "hp", 100, "maxhp", 100, "agil", 900, "luck", 900)),
          "skils", list("skil", new Object[] {"id", 401, "name", "Slash", "type", "jcgj", "useob", "enemy",
              "bound", "monor", "grade", 1, "mpuse", 10, "usecd", 2}))).write(out);
      out.writeShort(1);
      out.writeShort(2);
      out.writeShort(2);
      for (int i = 0; i < 2; i++) {
        out.writeShort(i);
        out.writeInt(301 + i);
        out.writeUTF("prop");
        out.writeShort(3);
      }
      out.writeShort(2);
      out.writeUTF("prop");
      GameStart.record("prop", "id", 301, "name", "Herb", "type", "recov", "useob", "frien", "grade", 1, "cnusp", 2,
          "cnpeu", 1, "cnubt", 1).write(out);
      out.writeUTF("prop");
      GameStart.record("prop", "id", 302, "name", "Net", "type", "cpet", "useob", "enemy", "grade", 1, "clev", 10,
          "color", "red", "cnpeu", 1).write(out);
    });
  }

  /** One of the 16 unit records of a fight: flag (0 monster, 1 player), team, slot, record. */
  static GameStart.Body unit(int flag, int team, int slot, Object... fields) {
    return out -> {
      out.writeByte(flag);
      out.writeInt(team);
      out.writeByte(slot);
      GameStart.record(flag == 0 ? "mnst" : "srle", fields).write(out);
    };
  }

  static GameStart.Body wolf(int slot, String name) {
    return unit(0, 0, slot, with(STATS, "id", 700 + slot, "name", name, "amt", "npc_npc.anmt", "type", "wolf",
        "cbz", 1, "cgrad", 3, "agil", 1));
  }

  static void sixteen(DataOutputStream out, GameStart.Body... units) throws IOException {
    for (GameStart.Body unit : units) {
      unit.write(out);
    }
    for (int i = units.length; i < 16; i++) {
      out.writeByte(-1);
    }
  }

  /** The server opens a fight (9,-1): Wolf in slot 0 and Boar in slot 2 against the player in slot 1. */
  static BattleCanvas enterFight() throws IOException {
    GameStart.receive(9, -1, out -> sixteen(out, wolf(0, "Wolf"), unit(1, TEAM, 1, "id", ROLE, "name", "Ayla",
        "job", "1", "hp", 200, "maxhp", 200), wolf(2, "Boar")));
    frame();
    return BattleCanvas.instance;
  }

  // The battle's clock and the player's input

  /** One pass of the canvas (input, layout, paint: the page draws the battle). */
  static void frame() {
    GameContext.getCanvas().run(0);
  }

  /** n ticks of the battle's frame timer (0), each with a pass of the canvas. */
  static void tick(int n) {
    for (int i = 0; i < n && BattleCanvas.instance != null; i++) {
      BattleCanvas.instance.run(0);
      frame();
    }
  }

  static final int DOWN = 2;
  static final int FIRE = 16;

  /** A key (the widgets' key bits) pressed on the page's battle widget, which offers it to the battle. */
  static void key(int code) {
    ((ShapeNode) GameContext.getCurrentScreen().findByName("wbatl")).fireScript((byte) 10, code);
    frame();
  }

  /** Picks an option of the role's or the pet's menu: its button's action goes to the modules. */
  static void choose(Dialog menu, String option) {
    assertTrue(option + ": menu shown", menu.isShown());
    GameContext.post(new FunctionCall(menu.findByName(option).getContext().getString("action")));
    frame();
  }

  static String options(Dialog menu) {
    StringBuilder ids = new StringBuilder();
    for (Component row = menu.findByName("opts").getFirstChild(); row != null; row = row.next) {
      ids.append(ids.length() > 0 ? " " : "").append(row.getName());
    }
    return ids.toString();
  }

  static GameCharacter[] allies(BattleCanvas battle) throws Exception {
    return (GameCharacter[]) field(battle, "allies");
  }

  static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Packets sent and not yet looked at. */
  static final List<Packet> outbox = new ArrayList<>();

  /** The packets of one group sent so far (left for sent()). */
  static List<Packet> outbox(int major, int minor) {
    outbox.addAll(GameStart.session.takeSent());
    List<Packet> found = new ArrayList<>();
    for (Packet packet : outbox) {
      if (packet.major == major && packet.minor == (byte) minor) {
        found.add(packet);
      }
    }
    return found;
  }

  /** The bytes, shorts and ints of each packet of one group sent so far, as text; they are taken out. */
  static List<String> sent(int major, int minor, String layout) {
    outbox.addAll(GameStart.session.takeSent());
    List<String> bodies = new ArrayList<>();
    for (Packet packet : new ArrayList<>(outbox)) {
      if (packet.major == major && packet.minor == (byte) minor) {
        outbox.remove(packet);
        packet.buffer.reloadThroughStream();
        StringBuilder body = new StringBuilder();
        for (char c : layout.toCharArray()) {
          body.append(body.length() > 0 ? " " : "")
              .append(c == 'b' ? packet.readByte() : c == 's' ? packet.readShort() : packet.readInt());
        }
        bodies.add(body.toString());
      }
    }
    return bodies;
  }

  /**
   * One "attak" record of an action batch (a "skil" one with the skill's name, type, target kind and animation):
   * one target, hit, no protector, counter or reflect.
   */
  static void attack(DataOutputStream out, int team, int slot, int targetTeam, int target, int hpChange, int hp,
      String... skill) throws IOException {
    out.writeInt(team == TEAM ? ROLE : team);
    out.writeByte(slot);
    out.writeUTF(skill.length > 0 ? "skil" : "attak");
    for (String part : skill) {
      out.writeUTF(part);
    }
    out.writeByte(0);
    out.writeInt(200);
    out.writeInt(50);
    out.writeByte(1);
    out.writeInt(targetTeam == TEAM ? ROLE : targetTeam);
    out.writeByte(target);
    out.writeByte(1);
    out.writeInt(-1);
    out.writeInt(hpChange);
    out.writeByte(0);
    out.writeInt(0);
    out.writeInt(-1);
    out.writeInt(0);
    out.writeInt(-1);
    out.writeInt(0);
    out.writeByte(0);
    out.writeInt(hp);
    out.writeInt(50);
  }

  /** A unit's entry of a round end: numbers, turn state (0: no turn), skill ban, prop ban. */
  static void roundEntry(DataOutputStream out, int owner, int slot, int hp, int state, int skillBan, int propBan)
      throws IOException {
    out.writeInt(owner);
    out.writeByte(slot);
    out.writeInt(hp);
    out.writeInt(slot == 5 ? 100 : 200);
    out.writeInt(50);
    out.writeInt(50);
    out.writeByte(state);
    out.writeByte(skillBan);
    out.writeByte(propBan);
  }

  /** Runs the battle's frames until the condition holds. */
  static void tickUntil(java.util.function.BooleanSupplier done, int most) {
    for (int i = 0; i < most && !done.getAsBoolean(); i++) {
      tick(1);
    }
    assertTrue("reached in " + most + " frames", done.getAsBoolean());
  }

  // Jobs

  @Test
  public void serverFightOpensWithAlliesAndEnemiesPlaced() throws Exception {
    BattleCanvas battle = enterFight();
    GameCharacter[] enemies = battle.getEnemies();
    GameCharacter[] allies = allies(battle);
    assertEquals("Wolf", enemies[0].getName());
    assertNull(enemies[1]);
    assertEquals("Boar", enemies[2].getName());
    assertEquals(1, battle.getRoleSlot());
    assertEquals(ROLE, allies[1].getRoleId());
    assertEquals("Pup", allies[5].getName());
    assertEquals(0, battle.getEnemySide());
    assertEquals(BattleCanvas.leftSlotXY[4], enemies[2].getCharacter().posX);
    assertTrue(enemies[2].getCharacter().posX < allies[1].getCharacter().posX);
    assertEquals("batl", GameContext.getCurrentScreen().getName());
    assertEquals(0, battle.getActionState());
    assertEquals("zdatt att skl prp catch wait espe", options(BattleCanvas.roleMenu));
    assertTrue(BattleCanvas.roleMenu.isShown());
    Component world = GameContext.getCurrentScreen().findByName("wbatl"); // the battle draws into the whole screen
    assertEquals(MainMIDlet.screenWidth + "x" + MainMIDlet.screenHeight, world.getWidth() + "x" + world.getHeight());
  }

  @Test
  public void chosenActionsOfRoleAndPetSendTheirPacketsWithTheTarget() throws Exception {
    // attack: the cursor goes from the Wolf down to the Boar; the role's packet waits for the pet's
    enterFight();
    choose(BattleCanvas.roleMenu, "att");
    key(DOWN);
    key(DOWN);
    key(FIRE);
    assertEquals("[]", sent(9, 5, "bb").toString());
    choose(BattleCanvas.petMenu, "wait");
    assertEquals("[0 2] [1]", sent(9, 5, "bb") + " " + sent(9, 9, "b"));

    // skill 401 on shortcut key 1 (pressed while the role's menu shows), then the pet attacks the Wolf
    SkillMenuHandler.shortcutMap.put(1, "s_401");
    enterFight();
    GameContext.getDisplay().getFocusOwner().handleKey((byte) 10, 1024);
    frame();
    key(FIRE);
    choose(BattleCanvas.petMenu, "att");
    key(FIRE);
    assertEquals("[0 401 0 0] [1 0]", sent(9, 6, "biib") + " " + sent(9, 5, "bb"));

    // prop 301 (bag slot 0, for friends) on shortcut key 3: the cursor starts on the pet
    SkillMenuHandler.shortcutMap.put(3, "p_301");
    enterFight();
    GameContext.post(new FunctionCall("key3"));
    key(FIRE);
    choose(BattleCanvas.petMenu, "wait");
    assertEquals("[0 301 0 501 5] [1]", sent(9, 7, "bisib") + " " + sent(9, 9, "b"));

    // the same prop from the role's menu: "prp" lists the bag's slots a fight can use (form _bprp), one is picked
    enterFight();
    choose(BattleCanvas.roleMenu, "prp");
    Component herb = GameContext.getCurrentScreen().getCurrentForm().findByName("bbg").getFirstChild();
    assertEquals("Herb x3", ((StyledText) herb.getFirstChild()).getText());
    herb.getFocusOwner().setFocus(herb);
    GameContext.post(GameContext.createMessage("use(prop)", herb));
    frame();
    key(FIRE);
    choose(BattleCanvas.petMenu, "wait");
    assertEquals("[0 301 0 501 5] [1]", sent(9, 7, "bisib") + " " + sent(9, 9, "b"));

    // run
    enterFight();
    choose(BattleCanvas.roleMenu, "espe");
    choose(BattleCanvas.petMenu, "att");
    key(FIRE);
    assertEquals("[0] [1 0]", sent(9, 8, "b") + " " + sent(9, 5, "bb"));

    // catch the Wolf with the net
    enterFight();
    choose(BattleCanvas.roleMenu, "catch");
    key(FIRE);
    choose(BattleCanvas.petMenu, "wait");
    assertEquals("[0] [1]", sent(9, 12, "b") + " " + sent(9, 9, "b"));
  }

  @Test
  public void actionBatchAndRoundEndUpdateHitPointsAndTurnState() throws Exception {
    BattleCanvas battle = enterFight();
    choose(BattleCanvas.roleMenu, "att");
    key(DOWN);
    key(DOWN);
    key(FIRE);
    choose(BattleCanvas.petMenu, "wait");
    GameStart.session.takeSent();
    GameCharacter[] allies = allies(battle);
    // the role hits the Boar for 40, the Wolf hits the pet for 30; then everyone's numbers
    GameStart.receive(9, -2, out -> {
      out.writeByte(2);
      attack(out, TEAM, 1, 0, 2, -40, 160);
      attack(out, 0, 0, TEAM, 5, -30, 70);
      out.writeByte(4);
      int[][] units = {{0, 0, 200}, {0, 2, 160}, {TEAM, 1, 200}, {TEAM, 5, 70}};
      for (int[] unit : units) {
        out.writeInt(unit[0] == TEAM ? ROLE : 0);
        out.writeByte(unit[1]);
        out.writeInt(unit[2]);
        out.writeInt(unit[1] == 5 ? 100 : 200);
        out.writeInt(50);
        out.writeInt(50);
      }
    });
    // round end: the role may not use skills next round, the pet may not act (turn state 0)
    GameStart.receive(9, -4, out -> {
      out.writeByte(0);
      out.writeByte(2);
      roundEntry(out, ROLE, 1, 200, 1, 1, 0);
      roundEntry(out, ROLE, 5, 70, 0, 0, 0);
    });
    tickUntil(() -> BattleCanvas.roleMenu.isShown(), 400);
    assertEquals(160, battle.getEnemies()[2].getStat("hp"));
    assertEquals(200, battle.getEnemies()[0].getStat("hp"));
    assertEquals(70, allies[5].getStat("hp"));
    assertTrue(battle.roleCanDefend());
    choose(BattleCanvas.roleMenu, "skl");
    assertEquals("no skill list (phase 3)", 2, battle.getPhase());
    choose(BattleCanvas.roleMenu, "att");
    key(FIRE);
    assertEquals("[0 0]", sent(9, 5, "bb").toString());
    assertFalse(BattleCanvas.petMenu.isShown());
    // the role's heal ("zl": its sprite's action 8) gives the pet 30; the round ends and the next opens
    GameStart.receive(9, -2, out -> {
      out.writeByte(1);
      attack(out, TEAM, 1, TEAM, 5, 30, 100, "Mend", "zl", "frien", "");
      out.writeByte(0);
    });
    GameStart.receive(9, -4, out -> {
      out.writeByte(0);
      out.writeByte(1);
      roundEntry(out, ROLE, 1, 200, 1, 0, 0);
    });
    tickUntil(() -> BattleCanvas.roleMenu.isShown(), 400);
    assertEquals(100, allies[5].getStat("hp"));
  }

  @Test
  public void fightAgainstAMapMonsterRunsLocallyAndReportsItsResult() throws Exception {
    BattleCanvas battle = fightOnMap(new Object[] {"hp", 30, "maxhp", 30, "agil", 1});
    Hashtable<?, ?> monsters = (Hashtable<?, ?>) field(MapCanvas.instance, "monsters");
    assertTrue(battle.isStandalone());
    assertEquals("Cub0", battle.getEnemies()[0].getName());
    // one enemy: each attack takes it at once; the role, far quicker, knocks the cub out first
    choose(BattleCanvas.roleMenu, "att");
    choose(BattleCanvas.petMenu, "att");
    tickUntil(() -> battle.getEnemies()[0].getStat("hp") == 0 && !outbox(9, 10).isEmpty(), 200);
    assertEquals("[0 1 200 50 100 50 0 0]", sent(9, 10, "bsiiiibb").toString());
    // the leave timer (3): the map page comes back and the beaten monster is gone from the map
    if (battle.run(3)) {
      battle.onRemoved(3);
    }
    assertEquals("risk", GameContext.getCurrentScreen().getName());
    assertFalse(monsters.containsKey(88));
    assertNull(BattleCanvas.instance);
  }

  /**
   * Monster 88 on map 1 (3,-3) sends cubs of templates 901.. (fields given over STATS) into its fights;
   * the player reaches it (the map hands the meeting to its handler), sends (9,1), and the server
   * answers a plain encounter (9,1): the fight runs on this device.
   */
  static BattleCanvas fightOnMap(Object[]... cubs) throws IOException {
    GameStart.enterMap1();
    GameStart.receive(3, -3, out -> {
      Object[] pack = {"id", 88, "name", "Pack", "amt", "npc_npc.anmt", "mapx", 5, "mapy", 3};
      for (int i = 0; i < cubs.length; i++) {
        pack = with(pack, "mid" + i, 901 + i);
      }
      GameStart.record("mmnt", pack).write(out);
      out.writeShort(cubs.length);
      for (int i = 0; i < cubs.length; i++) {
        GameStart.record("mnst", with(with(STATS, "id", 901 + i, "name", "Cub" + i, "amt", "npc_npc.anmt"), cubs[i]))
            .write(out);
      }
    });
    try {
      ((MonsterCharacter) ((Hashtable<?, ?>) field(MapCanvas.instance, "monsters")).get(88)).getCharacter()
          .handler.transform(0, null);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    assertEquals("[88]", sent(9, 1, "i").toString());
    GameStart.receive(9, 1, out -> {
      out.writeByte(0);
      out.writeByte(0);
    });
    return BattleCanvas.instance;
  }

  /** The server ends a round with nothing to show: an empty action batch and an empty round end. */
  static void quietRound() throws IOException {
    GameStart.receive(9, -2, out -> {
      out.writeByte(0);
      out.writeByte(0);
    });
    GameStart.receive(9, -4, out -> {
      out.writeByte(0);
      out.writeByte(0);
    });
  }

  /** Round 1: the role attacks the Boar, the pet defends; the server ends the round. */
  static void firstRound() throws IOException {
    choose(BattleCanvas.roleMenu, "att");
    key(DOWN);
    key(DOWN);
    key(FIRE);
    choose(BattleCanvas.petMenu, "wait");
    GameStart.session.takeSent();
    quietRound();
    tickUntil(() -> BattleCanvas.roleMenu.isShown(), 50);
  }

  @Test
  public void autoBattleRepeatsTheLastActions() throws Exception {
    BattleCanvas battle = enterFight();
    firstRound();
    choose(BattleCanvas.roleMenu, "zdatt");
    // the attack again (on the first enemy standing), the pet's defence again
    assertEquals("[0 0] [1]", sent(9, 5, "bb") + " " + sent(9, 9, "b"));
    quietRound();
    tickUntil(() -> BattleCanvas.roleMenu.isShown(), 50);
    assertEquals("clatt att skl prp catch wait espe", options(BattleCanvas.roleMenu));
    // the 5 s auto countdown (timer 5) runs out: the next round is chosen alone
    for (int second = 0; second < 5; second++) {
      battle.run(5);
    }
    battle.onRemoved(5);
    assertEquals("[0 0] [1]", sent(9, 5, "bb") + " " + sent(9, 9, "b"));
    assertEquals(2, BattleController.autoActionCount);
  }

  @Test
  public void watchingAFightOpensItAndLeavesWithNineTwenty() throws Exception {
    GameStart.receive(9, 19, out -> {
      out.writeInt(777);
      out.writeShort(3);
      sixteen(out, wolf(0, "Wolf"), unit(1, 55, 1, "id", 777, "name", "Bo", "job", "1", "hp", 90, "maxhp", 90));
    });
    frame();
    BattleCanvas battle = BattleCanvas.instance;
    RootScreen page = GameContext.getCurrentScreen();
    assertEquals("batl", page.getName());
    assertEquals("Bo", allies(battle)[1].getName());
    assertEquals("Wolf", battle.getEnemies()[0].getName());
    assertEquals(-1, battle.getRoleSlot());
    assertFalse(BattleCanvas.roleMenu != null && BattleCanvas.roleMenu.isShown());
    Component exit = page.findByName("vbsh");
    assertTrue(exit.isShown());
    assertEquals("vbac", page.getContext().getString("onact"));
    tick(3); // frames draw the watched fight, which has no own role in it
    // its round ends (9/-4) as the fighters' do: the next round, and nothing more in the game's log (no error)
    MessageQueue log = (MessageQueue) GameStart.getStatic(Console.class, "logBuffer");
    String logged = Arrays.toString(log.entries());
    GameStart.receive(9, -4, out -> {
      out.writeByte(0);
      out.writeByte(1);
      roundEntry(out, 777, 1, 90, 1, 0, 0);
    });
    tick(3);
    assertEquals(4, field(battle, "round")); // the fight was at round 3 (9/19)
    assertEquals(logged, Arrays.toString(log.entries()));
    GameContext.post(new FunctionCall(page.getContext().getString("onact")));
    assertEquals(1, outbox(9, 20).size());
    GameStart.receive(9, 20, out -> {});
    assertEquals("risk", GameContext.getCurrentScreen().getName());
    assertNull("a monster's tap starts a fight again", BattleCanvas.instance);
  }

  @Test
  public void fightClosesWithNineMinusSevenAndTheMapReturns() throws Exception {
    enterFight();
    choose(BattleCanvas.roleMenu, "espe");
    choose(BattleCanvas.petMenu, "wait");
    // two of the role's numbers change while the fight is on screen: they are held
    GameStart.receive(2, -2, out -> {
      out.writeInt(1);
      out.writeUTF("hp");
      out.writeInt(150);
    });
    GameStart.receive(2, -2, out -> {
      out.writeInt(1);
      out.writeUTF("mp");
      out.writeInt(20);
    });
    assertEquals(200, SkillScreen.instance.getStat("hp"));
    GameStart.receive(9, -7, out -> {});
    tick(1);
    assertEquals("risk", GameContext.getCurrentScreen().getName());
    assertEquals(150, SkillScreen.instance.getStat("hp"));
    assertEquals(20, SkillScreen.instance.getStat("mp"));
    assertNull(BattleCanvas.instance);
    fightOnMap(new Object[] {}); // a tap on a map monster starts the next fight
  }

  // Rules of the fight on this device (BattleEngine), on the sides of a fight on map 1

  /** An action of the role (side 0) or the pet (1) as BattleCanvas builds it: attack the slot, or defend. */
  static Packet order(int side, int targetSlot) {
    Packet packet = targetSlot < 0 ? MainMIDlet.gameTab.newPacket((byte) 9, (byte) 9).writeByte((byte) side)
        : MainMIDlet.gameTab.newPacket((byte) 9, (byte) 5).writeByte((byte) side).writeByte((byte) targetSlot);
    return packet.setNeedsAck(false);
  }

  /**
   * One turn on this device; each action of its summary (9,-2) as "owner/slot type", with
   * ">owner/slot hit hpChange" for an attack's target, then " result R" when the fight is over.
   */
  static String turn(BattleCanvas battle, Packet... orders) throws Exception {
    Packet[] out = BattleEngine.runBattleTurn(orders, battle.getEnemies(), allies(battle), ROLE);
    Packet summary = out[0];
    StringBuilder text = new StringBuilder();
    for (int count = summary.readByte(), a = 0; a < count; a++) {
      text.append(a > 0 ? ", " : "").append(summary.readInt()).append('/').append(summary.readByte()).append(' ');
      String type = summary.readString();
      text.append(type);
      for (int n = summary.readByte(), i = 0; i < n; i++) {
        summary.readString();
        summary.readInt();
      }
      summary.readInt();
      summary.readInt();
      for (int n = summary.readByte(), i = 0; i < n; i++) {
        text.append(" >").append(summary.readInt()).append('/').append(summary.readByte());
        text.append(' ').append(summary.readByte());
        summary.readInt();
        text.append(' ').append(summary.readInt());
        summary.readByte();
        for (int k = 0; k < 5; k++) {
          summary.readInt();
        }
        for (int e = summary.readByte(), k = 0; k < e; k++) {
          summary.readString();
          summary.readInt();
        }
        summary.readInt();
        summary.readInt();
      }
    }
    if (out[1] != null) {
      text.append(" result ").append(out[1].readByte());
    }
    return text.toString();
  }

  @Test
  public void quickestActsFirstAndTheTurnStopsWhenASideIsDown() throws Exception {
    // a quick, deadly cub: it strikes first and fells the role or the pet; whoever is left fells it
    BattleCanvas battle = fightOnMap(new Object[] {"hp", 30, "maxhp", 30, "agil", 2000, "miatt", 1000, "maatt", 1000});
    String turn = turn(battle, order(0, 0), order(1, 0));
    assertTrue(turn, turn.matches("0/0 attak >501/[15] [12] -\\d+, 501/[15] attak >0/0 [12] -\\d+ result 0"));
  }

  @Test
  public void caughtCubAtNoHpCountsOnceSoFellingTheOtherEndsTheFight() throws Exception {
    // the first cub was caught and is at 0 hp; the second, weak and slow, falls to the role's attack
    Object[] cub = {"hp", 30, "maxhp", 30, "agil", 1, "miatt", 0, "maatt", 0};
    BattleCanvas battle = fightOnMap(cub, cub);
    battle.getEnemies()[0].rewardCount = 1;
    battle.getEnemies()[0].getState().setIntValue("hp", 0);
    BattleEngine.lastPacket = null;
    String turn = turn(battle, order(0, 1), order(1, -1));
    assertTrue(turn, turn.startsWith("501/1 attak >0/1 ") && turn.endsWith(" result 0"));
  }

  @Test
  public void lastingDamageHitsOnceATurnBesideAnotherLastingEffect() throws Exception {
    // a harmless cub under two effects of 3 turns: a burn ("ljxg") of 10 a turn and a second one
    BattleCanvas battle = fightOnMap(new Object[] {"hp", 1000, "maxhp", 1000, "agil", 1, "miatt", 0, "maatt", 0});
    for (String kind : new String[] {"ljxg", "dqch"}) {
      GameModule effect = new GameModule();
      effect.setStringValue("attty", kind);
      effect.setStringValue("reatt", "");
      effect.setStringValue("icon", "sk_1");
      battle.getEnemies()[0].getState().equipList.addElement(new Object[] {effect, "10", "3"});
    }
    // the role and the pet defend; the round end (9,-4) after the acting units' entries gives the cub's hp
    Packet status = BattleEngine.runBattleTurn(new Packet[] {order(0, -1), order(1, -1)}, battle.getEnemies(),
        allies(battle), ROLE)[2];
    for (int count = status.readByte(), a = 0; a < count; a++) {
      status.readInt();
      status.readByte();
      for (int n = status.readByte(), i = 0; i < n; i++) {
        status.readString();
        status.readInt();
      }
    }
    status.readByte();
    assertEquals("0/0", status.readInt() + "/" + status.readByte());
    assertEquals(990, status.readInt());
  }

  @Test
  public void armourCutsDamageByAtMostFortyPercentAndDodgeMakesAMiss() throws Exception {
    // harmless cubs: bare, mail (def 50, strth 25) and a wall of armour; one too quick to hit
    Object[] cub = {"hp", 1000, "maxhp", 1000, "agil", 1, "miatt", 0, "maatt", 0};
    BattleCanvas battle = fightOnMap(cub, with(cub, "def", 50, "strth", 25), with(cub, "def", 100000),
        with(cub, "dodge", 20000));
    // the role's attack of 100 at grade 10, after armour (mail: 184/10000, the wall: capped at 4000),
    // times 0.95..1.04
    int[][] bounds = {{95, 104}, {93, 101}, {57, 62}};
    for (int slot = 0; slot < 3; slot++) {
      String turn = turn(battle, order(0, slot), order(1, -1));
      int damage = -Integer.parseInt(turn.replaceFirst("^501/1 attak >0/" + slot + " 1 (-\\d+),.*", "$1"));
      assertTrue(turn, damage >= bounds[slot][0] && damage <= bounds[slot][1]);
    }
    assertTrue(turn(battle, order(0, 3), order(1, -1)).startsWith("501/1 attak >0/3 0 0,"));
  }

  @Test
  public void rescuerOfTheAttackedMonsterIsTheOneOnItsOwnSide() throws Exception {
    // harmless cubs: the first is rescued by the second (slot 1), a wall of armour; the role stands in slot 1 too
    Object[] cub = {"hp", 1000, "maxhp", 1000, "agil", 1, "miatt", 0, "maatt", 0};
    BattleCanvas battle = fightOnMap(cub, with(cub, "def", 100000));
    GameModule rescue = new GameModule();
    rescue.setStringValue("attty", "rescu");
    rescue.setStringValue("reatt", "");
    battle.getEnemies()[0].getState().equipList.addElement(new Object[] {rescue, "1", "3"});
    String turn = turn(battle, order(0, 0), order(1, -1));
    int damage = -Integer.parseInt(turn.replaceFirst("^501/1 attak >0/0 1 (-\\d+),.*", "$1"));
    assertTrue(turn, damage >= 57 && damage <= 62); // the wall stands in: its armour cuts the hit by 40 percent
  }

  @Test
  public void everyTargetRangeStaysOnTheEightSlots() {
    for (String range : new String[] {"monor", "hori2", "hori3", "hori4", "vertl", "four", "six", "full"}) {
      for (int slot = 0; slot < 8; slot++) {
        for (int covered : BattleCanvas.getMultiChooseSlots(range, slot)) {
          assertTrue(range + " at " + slot + ": " + covered, covered >= 0 && covered < 8);
        }
      }
    }
  }

  @Test
  public void turnThatLeavesTheEnemyStandingEndsTheRoundAndOpensTheNext() throws Exception {
    BattleCanvas battle = fightOnMap(new Object[] {"hp", 1000, "maxhp", 1000, "agil", 1, "miatt", 0, "maatt", 0});
    choose(BattleCanvas.roleMenu, "att");
    choose(BattleCanvas.petMenu, "att");
    // both hit for 95..104; the cub's round end (9,-4) is read and the role chooses again
    tickUntil(() -> BattleCanvas.roleMenu.isShown(), 200);
    int hp = battle.getEnemies()[0].getStat("hp");
    assertTrue("" + hp, hp >= 1000 - 2 * 104 && hp <= 1000 - 2 * 95);
    assertTrue(outbox(9, 10).isEmpty());
  }
}
