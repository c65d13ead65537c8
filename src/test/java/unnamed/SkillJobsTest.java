package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Area F's skill jobs (issue 10): packets handed in as the network does (GameStart's session, to the
 * handlers MainMIDlet registers), the pages' actions posted as their widgets post them, on the pages of
 * src/data/b (talt, skli, live, flst, optn, inpu1, mlod .bxml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SkillJobsTest {
  @Before
  public void enterGame() throws Exception {
    GameStart.start();
    TaskScheduler.primary.paused = true;
    SkillMenuHandler.shortcutMap.clear();
    enterRole();
    GameStart.enterMap1();
    GameStart.session.takeSent();
  }

  @After
  public void resume() {
    TaskScheduler.primary.paused = false;
  }

  /** A "grup" field: short count, then each record of the type. */
  static GameStart.Body list(String type, Object[]... records) {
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
    GameStart.receive(2, 4, out -> {
      out.writeByte(0);
      out.writeByte(0);
      GameStart.record("role", "id", 501, "name", "Ayla", "job", "1", "grade", 30, "hp", 120, "maxhp", 200,
          "mp", 30, "maxmp", 60, "exp", 50, "mxexp", 200, "slpot", 3, "spota", 15, "lsnm", 2,
          "skils", list("skil", new Object[] {"id", 401, "name", "Slash", "icon", "sk_1", "type", "zl"},
              new Object[] {"id", 402, "name", "Guard", "icon", "sk_2", "type", "bdjn"}),
          "lives", list("lvsk", new Object[] {"id", 801, "name", "Smithing", "icon", "sk_1", "adept", 5,
              "admax", 100}),
          "weqps", list("weqp", new Object[] {"id", 1})).write(out);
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
      out.writeShort(2); // the items of the bag
      out.writeUTF("equp");
      GameStart.record("equp", "id", 901, "name", "Sword", "icon", "sk_1", "type", "sword").write(out);
      out.writeUTF("skil");
      GameStart.record("skil", "id", 951, "name", "Flame", "icon", "sk_2", "type", "zl").write(out);
    });
    return SkillScreen.instance;
  }

  /** An action as a widget posts it: "name(arg,..)" to every module MainMIDlet registered. */
  static void act(String action) {
    GameContext.post(GameContext.createMessage(action, null));
  }

  /** One pass of the canvas (input, layout, paint). */
  static void frame() {
    GameContext.getCanvas().isSelectable(0);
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
    assertEquals("25%", player.computeValue("prcet"));
    assertEquals(GameModule.formatFixed(120, 200, 4, 3), player.computeValue("pthp"));
    PackModule bag = (PackModule) player.computeValue("rbag");
    assertEquals("Sword", ((ItemSlot) bag.getItems().nodeAt(0)).getItemText());
    NodeIterator skills = (NodeIterator) player.computeValue("rskil");
    assertEquals(1, skills.size()); // the passive Guard is not listed
    assertEquals("Slash", ((GameModule) skills.next()).getName());
    NodeIterator lives = (NodeIterator) player.computeValue("lskil");
    assertEquals("Smithing", ((GameModule) lives.next()).getName());
    assertEquals(1, player.stoneLevels[0]);
    assertEquals(0, player.stoneLevels[1]);
    assertEquals(-1, player.stoneLevels[2]);
  }
}
