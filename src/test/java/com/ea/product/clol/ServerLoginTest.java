package com.ea.product.clol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameStart.formName;
import static unnamed.GameStart.post;
import static unnamed.GameStart.waitFor;

import android.graphics.Bitmap;

import com.ea.android.eadroid.core.GameSurfaceView;
import com.ea.product.MainMIDlet;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.GameServers;
import stubs.server.Wire;
import unnamed.GameContext;
import unnamed.GameStart;
import unnamed.MapScreen2;

/**
 * Logging in and entering the map with the stand-in for the game's servers (stubs/server) running: EaActivity
 * started as the launcher starts it, the client pointed at the stand-in by its settings (app properties LogonUrl,
 * InitUrl, ResourceUrl, ServerAddresses; UpdateURL), the actions fired as the login, area and role forms fire them.
 * Checks what the stand-in received and what the client built from its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerLoginTest {
  private GameServers servers;

  @Before
  public void startServers() throws Exception {
    // the login answer asks for the proxy list too (1/-6 "pxyup=y"): the client saves it to its record store on
    // the HTTP thread while the login thread saves the user settings there
    servers = GameStart.pointAt(GameServers.shared());
  }

  @After
  public void stopServers() {
    GameStart.unpoint(servers);
  }

  @Test
  public void logsInAndEntersTheMap() throws Exception {
    GameStart.startToLoginMenu();
    post("gooute", "lgon");
    waitFor("the login form", () -> "lgon".equals(formName()));
    post("lgon", GameServers.USER, GameServers.PASSWORD);
    // the stand-in's resources are newer (1/4's update flag 1): 101/1 brings one file, saved with the new version,
    // and a box asks to log in again ("agin"): the area list
    waitFor("the update saved", () -> "2".equals(MainMIDlet.resourceVersion) && "firm".equals(formName()));
    Wire.Packet login = servers.received(1, 4).get(0);
    assertEquals(GameServers.USER, login.in().readUTF());
    post("agin");
    waitFor("the area list", () -> servers.received(1, 4).size() == 2 && "arlt".equals(formName()));

    post("gooute", "lnlt", "1", servers.appProperties().get("ServerAddresses").split(",")[1]);
    waitFor("the role list", () -> "rllt".equals(formName()));
    assertEquals(1, servers.received(1, 6).size());
    assertEquals(1, servers.received(2, 1).size());

    // a role made (Enter with a name while no role is chosen: 2/2) and listed, then deleted (Delete, confirmed: 2/3)
    post("slrl", "Bo");
    waitFor("the new role listed", () -> "Bo".equals(secondRole()));
    GameStart.choose(GameContext.getDisplay().getCurrentItem(), 1);
    post("dlrl");
    post("drol");
    waitFor("the role deleted", () -> servers.received(2, 3).size() == 1 && !"Bo".equals(secondRole()));

    post("rsel");
    post("slrl");
    waitFor("the map", () -> MapScreen2.instance != null && MapScreen2.instance.getCurrentMap() != null
        && "risk".equals(GameContext.getCurrentScreen().getName()) && MapScreen2.instance.getNpc(9001) != null);
    assertEquals(501, servers.received(2, 4).get(0).in().readInt());
    assertEquals("Meadow", MapScreen2.instance.getCurrentMap().getString("name"));
    assertNotNull(MapScreen2.instance.getNpc(9001));
    // the map page draws them: the player, the NPC and the monster (their sprites' placeholder colours)
    waitFor("the player, NPC and monster on screen", () -> shows(0x4060E0) && shows(0x40C060) && shows(0xE03030));
    for (String request : servers.requests()) {
      assertFalse(request, request.matches(".*(203\\.0\\.113\\.|logon\\.example|portal\\.example).*"));
    }
    assertTrue(servers.requests().contains("socket key 10 1 1"));
    assertTrue(servers.requests().stream().anyMatch(request -> request.contains("/wap/cinit.jsp")));
  }

  /** The name in the second slot of the role list shown. */
  private static String secondRole() {
    return GameStart.role(GameContext.getDisplay().getCurrentItem(), 1).getName();
  }

  /** Whether the screen shows the colour rgb (its RGB_565 back buffer keeps each channel within 8 of it). */
  private static boolean shows(int rgb) {
    Bitmap screen = GameSurfaceView.bitmap;
    int[] pixels = new int[screen.getWidth() * screen.getHeight()];
    screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
    return Arrays.stream(pixels).anyMatch(pixel -> Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255)) <= 8
        && Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255)) <= 8 && Math.abs((pixel & 255) - (rgb & 255)) <= 8);
  }
}
