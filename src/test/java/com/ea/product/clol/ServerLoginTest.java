package com.ea.product.clol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.android.eadroid.core.AppManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameServers;
import stubs.server.Wire;
import unnamed.Dialog;
import unnamed.FunctionCall;
import unnamed.GameContext;
import unnamed.GameHandler;
import unnamed.MapScreen2;

/**
 * Logging in and entering the map with the stand-in for the game's servers (stubs/server) running: EaActivity
 * started as the launcher starts it, the client pointed at the stand-in by its settings (app properties LogonUrl,
 * InitUrl, ResourceUrl, ServerAddresses; UpdateURL), the actions fired as the login, area and role forms fire them.
 * Checks what the stand-in received and what the client built from its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerLoginTest {
  private GameServers servers;

  @Before
  public void startServers() throws Exception {
    // the login answer asks for the proxy list too (1/-6 "pxyup=y"): the client saves it to its record store on
    // the HTTP thread while the login thread saves the user settings there
    servers = GameServers.shared().setSystemProperties().proxyListUpdate(true);
    servers.appProperties().forEach(AppManager.getInstance()::setProperty);
  }

  @After
  public void stopServers() {
    servers.appProperties().keySet().forEach(key -> AppManager.getInstance().setProperty(key, null));
    servers.restoreSystemProperties();
  }

  @Test
  public void logsInAndEntersTheMap() throws Exception {
    Robolectric.buildActivity(EaActivity.class).setup();
    // the game is one per JVM: after an earlier test it is still in the world; leave it for the login menu
    // as the client does when the server ends the session (RoleManager 526)
    waitFor("the login menu or the map", () -> "main".equals(formName())
        || "risk".equals(GameContext.getCurrentScreen().getName()));
    if (!"main".equals(formName())) {
      GameHandler.instance.returnToMainMenu();
    }
    waitFor("the login menu", () -> "main".equals(formName()));
    post("gooute", "lgon");
    waitFor("the login form", () -> "lgon".equals(formName()));
    post("lgon", GameServers.USER, GameServers.PASSWORD);
    waitFor("the area list", () -> "arlt".equals(formName()));
    Wire.Packet login = servers.received(1, 4).get(0);
    assertEquals(GameServers.USER, login.in().readUTF());

    post("gooute", "lnlt", "1", servers.appProperties().get("ServerAddresses").split(",")[1]);
    waitFor("the role list", () -> "rllt".equals(formName()));
    assertEquals(1, servers.received(1, 6).size());
    assertEquals(1, servers.received(2, 1).size());

    post("rsel");
    post("slrl");
    waitFor("the map", () -> MapScreen2.instance != null && MapScreen2.instance.getCurrentMap() != null
        && "risk".equals(GameContext.getCurrentScreen().getName()) && MapScreen2.instance.getNpc(9001) != null);
    assertEquals(501, servers.received(2, 4).get(0).in().readInt());
    assertEquals("Meadow", MapScreen2.instance.getCurrentMap().getString("name"));
    assertNotNull(MapScreen2.instance.getNpc(9001));
    for (String request : servers.requests()) {
      assertFalse(request, request.matches(".*(203\\.0\\.113\\.|logon\\.example|portal\\.example).*"));
    }
    assertTrue(servers.requests().contains("socket key 10 1 1"));
    assertTrue(servers.requests().stream().anyMatch(request -> request.contains("/wap/cinit.jsp")));
  }

  private static String formName() {
    Dialog form = GameContext.getDisplay() == null ? null : GameContext.getDisplay().getCurrentItem();
    return form == null ? null : form.getName();
  }

  /** Fires an action as a widget of the form shown does. */
  private static void post(String name, Object... args) {
    FunctionCall call = new FunctionCall(name);
    call.setArguments(args);
    GameContext.post(call);
    idle(200);
  }

  /** Lets the game's threads and the stand-in work, the main looper running what they post. */
  private static void waitFor(String what, BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      try {
        if (done.getAsBoolean()) {
          return;
        }
      } catch (RuntimeException notYet) {
        // the screens are still being built
      }
      idle(50);
    }
    throw new AssertionError("the client did not reach " + what + " (form " + formName() + ")");
  }

  private static void idle(int millis) {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
