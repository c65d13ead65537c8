package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MenuController's jobs (issue 9): map entry and map updates, the main menu and its pages. Packets come in
 * as the network hands them to the modules MainMIDlet registered; actions go out as widgets post them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuJobsTest {
  @Before
  public void enterGame() throws Exception {
    GameStart.start();
    TaskScheduler.primary.paused = true;
    GameStart.enterRole();
    GameStart.sent(0, 0);
  }

  @After
  public void resume() {
    TaskScheduler.primary.paused = false;
  }

  /** An action as a widget posts it: "name(arg,..)" to every module MainMIDlet registered. */
  private static void act(String action) {
    GameContext.post(GameContext.createMessage(action, null));
  }

  private static String screen() {
    return GameContext.getCurrentScreen().getName();
  }

  private static Dialog form() {
    return GameContext.getCurrentScreen().getCurrentForm();
  }

  /** The map entry (3,-1) for map 1 of m1.scns, the player at x, y. */
  private static void enterMap(int x, int y) throws IOException {
    GameStart.receive(3, -1, out -> {
      out.writeInt(1);
      out.writeUTF("Meadow");
      out.write(GameStart.dataFile("b/m1.scns"));
      out.writeUTF("");
      out.writeInt(x);
      out.writeInt(y);
    });
  }

  @Test
  public void enteringAMapShowsTheLoadingPageThenTheMapWithThePlayer() throws Exception {
    GameStart.receive(3, -13, out -> out.writeUTF("Entering Meadow"));
    assertEquals("load", screen());
    assertSame(LoadingScreen.instance, ((ShapeNode) GameContext.getCurrentScreen().findByName("loading")).getShape());
    assertEquals("lomg", form().getName());
    assertEquals("Entering Meadow", form().getContext().getString("mess"));

    enterMap(72, 40);
    assertEquals("risk", screen());
    assertSame(MapScreen2.instance, ((ShapeNode) GameContext.getCurrentScreen().findByName("wrisk")).getShape());
    assertEquals("Meadow", MapScreen2.instance.getCurrentMap().getString("name"));
    Walker player = SkillScreen.instance.getCharacter();
    assertEquals(72, player.posX);
    assertEquals(40, player.posY);
    assertTrue(MapScreen2.getCamera().containsActor(player));
    assertEquals(1, SkillScreen.instance.getState().getInt("cmpid"));
    assertEquals(false, GameContext.screenLoading);
  }
}
