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

/** Area D's role jobs (issue 6): the role list and creating, entering and deleting a role. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RoleJobsTest {
  @Before
  public void startGame() throws Exception {
    GameStart.start();
  }

  /** The reply to 2/1: three slots, two of them roles. */
  private static Dialog receiveRoleList() throws Exception {
    GameStart.receive(2, 1, out -> {
      out.writeShort(3);
      out.writeShort(2);
      GameStart.record("srle", "id", 601, "name", "Ayla", "grade", 12).write(out);
      GameStart.record("srle", "id", 602, "name", "Bran", "grade", 3).write(out);
    });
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
    slot = slot.getNext().getNext();
    assertEquals("ui_no3.cpng", ((DataNode) slot).getString("rno"));
    assertTrue(((DataNode) slot).getBoolean("ryvw"));
  }
}
