/*
 * Each test drives the role screens of a freshly started game: GameStart.receive hands in a server
 * reply as the network would, act or GameHandler.instance.handle posts a widget's action, and
 * GameStart.sent returns the packets the game wrote for one message pair so their fields can be
 * read back in order. GameStart.sent(0, 0) is called with its result dropped before the actions
 * whose packets are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The role jobs: the role list and creating, entering and deleting a role. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoleJobsTest {
  @Before
  public void startGame() throws Exception {
    // Runs before every test, so each one starts from its own GameStart.start().
    GameStart.start();
  }

  /** The reply to 2/1: three slots, two of them roles. */
  private static Dialog receiveRoleList() throws Exception {
    // The reply body is a short slot count (3), a short role count (2), then one "srle" record for
    // each role; the third slot gets no record.
    GameStart.receive(2, 1, out -> {
      out.writeShort(3);
      out.writeShort(2);
      GameStart.record("srle", "id", 601, "name", "Ayla", "job", "1", "grade", 12).write(out);
      GameStart.record("srle", "id", 602, "name", "Bran", "job", "1", "grade", 3).write(out);
    });
    // The reply opens its form on the current screen; callers choose slots on that form.
    return GameContext.getCurrentScreen().getCurrentForm();
  }

  @Test
  public void roleListReplyFillsTheRoleScreen() throws Exception {
    Dialog form = receiveRoleList();
    assertEquals("rllt", form.getName());
    ListNode slot = form.getContext().getAttribute("rllt").getHead();
    assertEquals("Ayla", ((DataNode) slot).getString("name"));
    assertEquals("ui_no1.cpng", ((DataNode) slot).getString("rno"));
    assertFalse(((DataNode) slot).getBoolean("ryvw"));
    // Two steps past the first slot is the third, the one no record filled; unlike the role slots
    // it reads "ryvw" true.
    slot = slot.getNext().getNext();
    assertEquals("ui_no3.cpng", ((DataNode) slot).getString("rno"));
    assertTrue(((DataNode) slot).getBoolean("ryvw"));
  }

  /** A widget's action as the program hands it to the registered modules. */
  private static void act(String action, Object... fields) {
    GameContext.getHandlers().dispatch(action, fields);
  }

  @Test
  public void creatingEnteringAndDeletingARoleSendWhatThePlayerGave() throws Exception {
    Dialog form = receiveRoleList();
    GameStart.sent(0, 0);
    GameStart.choose(form, 2);
    // Before the choice the list reply left this slot's "ryvw" true; choosing it turns it false.
    assertFalse("the empty slot previews the new role", GameStart.role(form, 2).getBoolean("ryvw"));
    act("cjjs", "sex", "male");
    act("cjjs", "hair", "03");
    act("slrl", "Cara");
    // The (2,2) packet carries four strings in this order: sex, name, hair, then "01", which no
    // action here set.
    Packet create = GameStart.sent(2, 2).get(0);
    assertEquals("male", create.readString());
    assertEquals("Cara", create.readString());
    assertEquals("03", create.readString());
    assertEquals("01", create.readString());

    // Slot 0 holds Ayla, id 601, so entering sends that id, and an empty name is accepted for it.
    GameStart.choose(form, 0);
    act("slrl", "");
    Packet enter = GameStart.sent(2, 4).get(0);
    assertEquals(601, enter.readInt());
    assertEquals("scket", enter.readString());

    // dlrl and then drol send exactly one (2,3), carrying the chosen role's id.
    act("dlrl");
    act("drol");
    List<Packet> delete = GameStart.sent(2, 3);
    assertEquals(1, delete.size());
    assertEquals(601, delete.get(0).readInt());
  }

  @Test
  public void theLookFormOfTheMenusRegisterCreatesARole() throws Exception {
    // the in-game menu's 注册 for a player who has not registered yet: the new role's look form
    GameStart.sent(0, 0);
    // These two fields are set straight on the handler so that goreg opens the frcp look form.
    GameHandler.instance.loginState = 0;
    GameHandler.instance.tradeState = 1;
    act("goreg");
    assertEquals("frcp", GameStart.formName());
    GameHandler.instance.handle("cjjs", new Object[] {"sex", "fmale"}); // the start module's own actions
    DataNode look = GameContext.getDisplay().getCurrentItem().getContext();
    // The chosen sex's key names a _2 picture and the other sex's a _1 picture, so choosing fmale
    // gives "male_1.cpng fmale_2.cpng".
    assertEquals("the chosen sex's picture is the selected one", "male_1.cpng fmale_2.cpng",
        look.getString("male") + " " + look.getString("fmale"));
    GameHandler.instance.handle("cjjs", new Object[] {"hair", "02"});
    GameHandler.instance.handle("frca", new Object[] {"Cara"});
    // The (2,18) packet carries three strings (sex, name, hair), one fewer than the (2,2) packet
    // from the role list.
    Packet create = GameStart.sent(2, 18).get(0);
    assertEquals("fmale", create.readString());
    assertEquals("Cara", create.readString());
    assertEquals("02", create.readString());
  }

  @Test
  public void theOneSlotListEntersItsRole() throws Exception {
    // one slot: the frlt form; its slot is chosen as the form opens, so Enter enters it straight away
    GameStart.receive(2, 1, out -> {
      out.writeShort(1);
      out.writeShort(1);
      GameStart.record("srle", "id", 601, "name", "Ayla", "job", "1", "grade", 12).write(out);
    });
    // A one-slot reply opens frlt rather than the rllt form that a three-slot reply opens.
    assertEquals("frlt", GameStart.formName());
    GameStart.sent(0, 0);
    // slrl with no argument enters the role whose slot was chosen as the form opened.
    act("slrl");
    assertEquals(601, GameStart.sent(2, 4).get(0).readInt());
  }
}
