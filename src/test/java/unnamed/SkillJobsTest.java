package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.product.MainMIDlet;

import java.io.IOException;
import java.lang.reflect.Field;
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
    newBackBuffer();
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

  /**
   * The device's back buffer anew: Robolectric frees the canvases of a test when it ends, while the
   * game, started once (GameStart), keeps drawing into the first test's.
   */
  static void newBackBuffer() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(MainMIDlet.screenWidth, MainMIDlet.screenHeight, Bitmap.Config.RGB_565);
    Field buffer = MIDPDevice.class.getDeclaredField("screenBitmap");
    buffer.setAccessible(true);
    buffer.set(null, bitmap);
    Field graphics = MIDPDevice.class.getDeclaredField("graphics");
    graphics.setAccessible(true);
    graphics.set(null, new AndroidGraphics(bitmap));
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
    assertEquals("Slash", ((GameModule) skills.next()).getName());
    assertEquals("Guard", ((GameModule) skills.next()).getName());
    NodeIterator lives = (NodeIterator) player.computeValue("lskil");
    assertEquals("Smithing", ((GameModule) lives.next()).getName());
    assertEquals(1, player.stoneLevels[0]);
    assertEquals(0, player.stoneLevels[1]);
    assertEquals(-1, player.stoneLevels[2]);
  }

  static Object[] tale(int id, String name, int column, int row, int points, int prerequisite) {
    return new Object[] {"id", id, "name", name, "icon", "sk_1", "type", "other", "werex", column, "werey", row,
        "currn", points, "curra", 5, "fron", prerequisite};
  }

  /**
   * The skill tree (6,5): the pages Warrior (Bash, Cleave, and Whirl after Bash) and Guard, then the four
   * stone slots: Frost in slot 0, slot 1 open, slots 2 and 3 closed.
   */
  static RootScreen openSkillTree() throws IOException {
    act("goskil(talt)");
    assertEquals(1, GameStart.sent(6, 5).size());
    GameStart.receive(6, 5, out -> {
      out.writeByte(2);
      out.writeUTF("Warrior");
      out.writeShort(3);
      GameStart.record("tale", tale(1001, "Bash", 0, 0, 0, -1)).write(out);
      GameStart.record("tale", tale(1002, "Cleave", 1, 0, 0, -1)).write(out);
      GameStart.record("tale", tale(1003, "Whirl", 0, 1, 0, 1001)).write(out);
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
    frame();
    return GameContext.getCurrentScreen();
  }

  /** A key (game action: 1 up, 2 down, 4 left, 8 right, 16 fire) pressed on a page's world widget. */
  static void key(RootScreen page, String world, int action) {
    page.findByName(world).fireScript((byte) 10, action);
    frame();
  }

  /** The action of an option of the menu (optn) or message box (firm) shown over the page. */
  static String option(String id) {
    Widget4 button = GameContext.getCurrentScreen().getCurrentForm().findByName(id);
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
    assertEquals("Frost", player.slotItems[2][0].getName());
    assertSame(player, page.findByName("tskill0") instanceof ShapeNode ? player : null);

    // learn Bash (the talent under the cursor): confirm, (6,3) id and one point; the server's update
    key(page, "tskill0", 16);
    act(option("lean"));
    act(option("bt1"));
    Packet learn = GameStart.sent(6, 3).get(0);
    assertEquals(1001, learn.readInt());
    assertEquals(1, learn.readShort());
    GameStart.receive(6, -1, GameStart.record("tale", tale(1001, "Bash", 0, 0, 1, -1)));
    GameStart.receive(6, 3, out -> {});
    assertEquals(1, player.getSlotItem(1001).getShortValue("currn"));

    // the stone page: slot 2 is closed, so its menu opens it (2,9); the server clears it (2,9)
    act("onpg2");
    key(page, "tskill2", 8);
    key(page, "tskill2", 8);
    key(page, "tskill2", 16);
    act(option("open"));
    assertEquals(2, GameStart.sent(2, 9).get(0).readByte());
    GameStart.receive(2, 9, out -> out.writeByte(2));
    assertEquals(0, player.slotStones[2]);

    // now open, its menu inserts a stone skill from the bag (6,4): bag slot 1 (Flame), into slot 2
    key(page, "tskill2", 16);
    act(option("mosa"));
    Dialog bag = GameContext.getCurrentScreen().getCurrentForm();
    Widget4 flame = bag.findByName("bg0").getFirstChild();
    bag.getFocusOwner().setFocus(flame);
    act(bag.getContext().getString("psac"));
    act(option("insr"));
    Packet insert = GameStart.sent(6, 4).get(0);
    assertEquals(0, insert.readByte());
    assertEquals(1, insert.readShort());
    assertEquals(951, insert.readInt());
    assertEquals(2, insert.readByte());
    GameStart.receive(6, 4, GameStart.record("skil", "id", 951, "name", "Flame", "icon", "sk_2", "type", "zl"));
    assertEquals("Flame", player.slotItems[2][2].getName());
  }
}
