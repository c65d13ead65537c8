package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.MainMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Area E's battle jobs (issue 7): packets handed in as the network does (GameStart's session, to the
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
    set(AppManager.class, "instance", null);
    set(ContextManager.class, "currentScene", null);
    set(GameContext.class, "canvas", null);
    set(GameContext.class, "ActionRegistry", new FrameDispatcher());
    ((Hashtable<?, ?>) get(GameContext.class, "cssRuleIndex")).clear();
    ((Hashtable<?, ?>) get(MainMIDlet.class, "pageCache")).clear();
    ((Hashtable<?, ?>) get(MainMIDlet.class, "formCache")).clear();
    MenuController.clearRiskPanel();
    BattleController.instance.reset();
    BattleCanvas.roleMenu = null;
    BattleCanvas.petMenu = null;
    GameStart.start();
    // as the loader (GameHandler.run) sets it when mobile.bprp names no size for the pets' sprites
    ResourceCache.INSTANCE.setGroupSize("mt_", 40);
    // the test runs the clocks: the battle's (primary) and the canvas's passes (secondary)
    TaskScheduler.primary.paused = true;
    TaskScheduler.secondary.paused = true;
    Thread.sleep(100);
    BattleCanvas.instance = null;
    BattleCanvas.autoBattle = false;
    BattleController.autoActionCount = 0;
    MonsterCharacter.instance = null;
    enterRole();
    GameStart.session.takeSent();
  }

  @After
  public void resume() {
    TaskScheduler.primary.paused = false;
    TaskScheduler.secondary.paused = false;
  }

  private static void set(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  private static Object get(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  // Records, written in the order their definition (src/data/b/mdata/*.cxml.txt) gives

  /** A record of definition def; fields not given are 0 or "", a "grup" field takes a list of records. */
  static void record(DataOutputStream out, String def, Object... pairs) throws IOException {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], pairs[i + 1]);
    }
    KeyedValueTable table = GameModule.loadDef(def);
    for (int i = 0; i < table.size(); i++) {
      Object value = values.get(table.getName2(i));
      String type = table.getEntry(i, "type");
      int number = value instanceof Integer ? (Integer) value : 0;
      if ("byte".equals(type)) {
        out.writeByte(number);
      } else if ("short".equals(type)) {
        out.writeShort(number);
      } else if ("int".equals(type)) {
        out.writeInt(number);
      } else if ("string".equals(type)) {
        out.writeUTF(value == null ? "" : (String) value);
      } else {
        List<?> records = value == null ? new ArrayList<>() : (List<?>) value;
        out.writeShort(records.size());
        for (Object fields : records) {
          record(out, table.getEntry(i, "parm"), (Object[]) fields);
        }
      }
    }
  }

  static final Object[] STATS = {"hp", 200, "maxhp", 200, "mp", 50, "maxmp", 50, "grade", 10,
      "agil", 1000, "luck", 800, "miatt", 50, "maatt", 60};

  static List<Object[]> records(Object[]... records) {
    return Arrays.asList(records);
  }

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
      record(out, "role", with(STATS, "id", ROLE, "name", "Ayla", "job", "1", "plnm", 2,
          "pets", records(with(STATS, "id", 601, "name", "Pup", "amt", "npc_npc.anmt", "state", "fight",
              "happy", 80, "grade", 5, "hp", 100, "maxhp", 100, "agil", 900, "luck", 900)),
          "skils", records(new Object[] {"id", 401, "name", "Slash", "type", "jcgj", "useob", "enemy",
              "bound", "monor", "grade", 1, "mpuse", 10, "usecd", 2})));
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
      record(out, "prop", "id", 301, "name", "Herb", "type", "recov", "useob", "frien", "grade", 1, "cnusp", 2,
          "cnpeu", 1);
      out.writeUTF("prop");
      record(out, "prop", "id", 302, "name", "Net", "type", "cpet", "useob", "enemy", "grade", 1, "clev", 10,
          "color", "red", "cnpeu", 1);
    });
  }

  /** One of the 16 unit records of a fight: flag (0 monster, 1 player), team, slot, record. */
  static GameStart.Body unit(int flag, int team, int slot, Object... fields) {
    return out -> {
      out.writeByte(flag);
      out.writeInt(team);
      out.writeByte(slot);
      record(out, flag == 0 ? "mnst" : "srle", fields);
    };
  }

  static GameStart.Body wolf(int slot, String name) {
    return unit(0, 0, slot, with(STATS, "id", 700 + slot, "name", name, "amt", "npc_npc.anmt", "type", "wolf",
        "cbz", 1, "cgrad", 3, "agil", 1));
  }

  static void records(DataOutputStream out, GameStart.Body... units) throws IOException {
    for (GameStart.Body unit : units) {
      unit.write(out);
    }
    for (int i = units.length; i < 16; i++) {
      out.writeByte(-1);
    }
  }

  /** The server opens a fight (9,-1): Wolf in slot 0 and Boar in slot 2 against the player in slot 1. */
  static BattleCanvas enterFight() throws IOException {
    GameStart.receive(9, -1, out -> records(out, wolf(0, "Wolf"), unit(1, TEAM, 1, "id", ROLE, "name", "Ayla",
        "job", "1", "hp", 200, "maxhp", 200), wolf(2, "Boar")));
    frame();
    return BattleCanvas.instance;
  }

  // The battle's clock and the player's input

  /** One pass of the canvas (input, layout, paint: the page draws the battle). */
  static void frame() {
    GameContext.getCanvas().isSelectable(0);
  }

  /** n ticks of the battle's frame timer (0), each with a pass of the canvas. */
  static void tick(int n) {
    for (int i = 0; i < n && BattleCanvas.instance != null; i++) {
      BattleCanvas.instance.isSelectable(0);
      frame();
    }
  }

  static final int UP = 1;
  static final int DOWN = 2;
  static final int FIRE = 16;
  static final int BACK = 64;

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
    for (Widget4 row = menu.findByName("opts").getFirstChild(); row != null; row = row.next) {
      ids.append(ids.length() > 0 ? " " : "").append(row.getName());
    }
    return ids.toString();
  }

  static GameCharacter[] allies(BattleCanvas battle) throws Exception {
    Field field = BattleCanvas.class.getDeclaredField("allies");
    field.setAccessible(true);
    return (GameCharacter[]) field.get(battle);
  }

  /** The bytes, shorts and ints of each packet of one group sent since the last call, as text. */
  static List<String> sent(int major, int minor, String layout) {
    List<String> bodies = new ArrayList<>();
    for (Packet packet : GameStart.sent(major, minor)) {
      StringBuilder body = new StringBuilder();
      for (char c : layout.toCharArray()) {
        body.append(body.length() > 0 ? " " : "")
            .append(c == 'b' ? packet.readByte() : c == 's' ? packet.readShort() : packet.readInt());
      }
      bodies.add(body.toString());
    }
    return bodies;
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
  }

  @Test
  public void chosenActionsOfRoleAndPetSendTheirPacketsWithTheTarget() throws Exception {
    // attack the Boar (cursor from the Wolf down to slot 2), the pet defends: both go out together
    enterFight();
    choose(BattleCanvas.roleMenu, "att");
    key(DOWN);
    key(DOWN);
    key(FIRE);
    assertEquals("[]", sent(9, 5, "bb").toString());
    choose(BattleCanvas.petMenu, "wait");
    assertEquals("[0 2]", sent(9, 5, "bb").toString());
  }
}

