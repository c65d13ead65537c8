/*
 * Checks MapScreen and MapCanvas on map 1: reading the scene, walking by keys and taps, path
 * finding, arrival actions, world-map selection, position reports and the pet. Each test starts
 * the game, enters a role, then enters map 1. It drives MapCanvas with key events (10 press, 11
 * release) and pointer events (20 press, 21 release), and moves time on with GameStart.tick. Tiles
 * are 16 pixels wide, and a walker stands on a tile's centre, (tile << 4) + 8. GameStart.sent(0,
 * 0) is called before an action so that later calls to sent return only the packets that action
 * caused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The map jobs, on map 1 of src/data/b/m1.scns.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
  @Before
  public void startGame() throws Exception {
    // Each test starts a new game, so no walker or scene is carried over.
    GameStart.start();
  }

  @Test
  public void sceneStreamIsReadIntoTilesWallsAndPortals() throws Exception {
    MapScreen scene = GameStart.enterMap1();
    // Map 1 is 12 tiles wide and 8 tiles high.
    assertEquals(12, scene.mapWidth);
    assertEquals(8, scene.mapHeight);
    // transform(0, {x, y}) returns "true" for a free tile: (5,3) is free, (6,3) is wall, and (6,6)
    // is free.
    assertEquals("true", scene.transform(0, new int[] {5, 3}));
    assertEquals("false", scene.transform(0, new int[] {6, 3}));
    assertEquals("true", scene.transform(0, new int[] {6, 6}));
    // The first waypoint is the portal: type "cj" on tile (9,5), with label "gate" and arg2 7.
    FrameDescriptor portal = (FrameDescriptor) scene.waypointList.elementAt(0);
    assertEquals("cj", portal.type);
    assertEquals(9, portal.tileX);
    assertEquals(5, portal.tileY);
    assertEquals("gate", portal.label);
    assertEquals(7, portal.arg2);
    assertNotNull("portal animation", portal.sprite);
  }

  @Test
  public void keysWalkThePlayerToTheWallAndItsPositionIsReported() throws Exception {
    Walker walker = GameStart.enterRole().getCharacter();
    MapScreen scene = GameStart.enterMap1();
    MapCanvas map = MapCanvas.instance;
    // Press 8 and run six ticks, then release.
    map.onKeyEvent((byte) 10, 8);
    GameStart.tick(scene, 6);
    map.onKeyEvent((byte) 11, 8);
    GameStart.tick(scene, 1);
    // from x 56 in steps of 8: the probe at 96 is in the wall column, so the player slides along it
    assertEquals(88, walker.posX);
    // The slide along the wall moves y from 56 to 40.
    assertEquals(40, walker.posY);
    GameStart.sent(0, 0);
    // Running the map with 9901 makes it send its 3/10 position report.
    map.run(9901);
    Packet report = GameStart.sent(3, 10).get(0);
    // The report holds an int 1, a point count of 3, and then the points (56,56), (88,56) and
    // (88,40).
    assertEquals(1, report.readInt());
    assertEquals(3, report.readByte());
    // The trailing 5, 2 is the end tile: 88>>4 = 5 and 40>>4 = 2.
    short[] points = {56, 56, 88, 56, 88, 40, 5, 2};
    for (short value : points) {
      assertEquals(value, report.readShort());
    }
  }

  /** Taps the centre of a tile, as the map page hands a touch to the map (press, release). */
  private static void tap(MapScreen scene, int column, int row) {
    // Tile centre minus the camera offset: column 8 gives 136 - cameraX.
    int x = (column << 4) + 8 - scene.cameraX;
    int y = (row << 4) + 8 - scene.cameraY;
    MapCanvas.instance.onPointerEvent((byte) 20, x, y);
    MapCanvas.instance.onPointerEvent((byte) 21, x, y);
  }

  /** Runs the map until the player stops, checking each step lands on a free tile. */
  private static void walk(MapScreen scene, Walker walker) {
    // Stops when the path is empty, or after 200 ticks so that a stuck walker cannot loop forever.
    for (int i = 0; i < 200 && walker.path.size() > 0; i++) {
      GameStart.tick(scene, 1);
      assertEquals("true", scene.transform(0, new int[] {walker.tileX, walker.tileY}));
    }
  }

  @Test
  public void tapWalksThePathFinderPathToTheTappedTile() throws Exception {
    Walker walker = GameStart.enterRole().getCharacter();
    MapScreen scene = GameStart.enterMap1();
    tap(scene, 8, 7);
    // The walk starts from tile (3,3), the player's tile at 56,56.
    int[][] path = PathFinder.getInstance().findPath(3, 3, 8, 7);
    assertEquals(path.length, walker.path.size());
    for (int i = 0; i < path.length; i++) {
      // walker.path keeps its waypoints last-first, in pixels; index length-1-i matches path[i],
      // and >>4 turns pixels into tiles.
      int[] waypoint = (int[]) walker.path.elementAt(path.length - 1 - i);
      assertEquals(path[i][0], waypoint[0] >> 4);
      assertEquals(path[i][1], waypoint[1] >> 4);
    }
    walk(scene, walker);
    // The walker ends on the centre of tile (8,7): 136, 120.
    assertEquals((8 << 4) + 8, walker.posX);
    assertEquals((7 << 4) + 8, walker.posY);
  }

  /** A record of an npc, mmnt or mskl: id, name, sprite, tile. */
  private static GameStart.Body record(String type, int id, String name, int column, int row) {
    return GameStart.record(type, "id", id, "name", name, "amt", "npc_npc.anmt", "mapx", column, "mapy", row);
  }

  @Test
  public void arrivingAtAnNpcMonsterGatherPointOrPortalDoesItsAction() throws Exception {
    GameStart.enterRole();
    MapScreen scene = GameStart.enterMap1();
    Walker walker = SkillScreen.instance.getCharacter();
    // 3/-5 holds a short count and then the npc records.
    GameStart.receive(3, -5, out -> {
      out.writeShort(1);
      record("npc", 31, "Elder", 3, 6).write(out);
    });
    // 3/-3 holds one mmnt record, then a short 0.
    GameStart.receive(3, -3, out -> {
      record("mmnt", 41, "Wolf", 1, 6).write(out);
      out.writeShort(0);
    });
    // 3/-9 holds one mskl record, with no count.
    GameStart.receive(3, -9, record("mskl", 51, "Herbs", 0, 3));
    GameStart.sent(0, 0);

    tap(scene, 3, 6);
    walk(scene, walker);
    // Arriving next to the npc sends exactly one 14/1 packet carrying its id.
    List<Packet> talk = GameStart.sent(14, 1);
    assertEquals(1, talk.size());
    assertEquals(31, talk.get(0).readInt());

    tap(scene, 1, 6);
    walk(scene, walker);
    List<Packet> battle = GameStart.sent(9, 1);
    assertEquals(1, battle.size());
    assertEquals(41, battle.get(0).readInt());
    // Arriving at the monster sends 9/1 and makes it MonsterCharacter.instance.
    assertEquals(41, MonsterCharacter.instance.getRoleId());

    tap(scene, 0, 3);
    walk(scene, walker);
    assertEquals(51, MenuController.gatherPoint.getRoleId());
    Dialog gather = GameContext.getCurrentScreen().getCurrentForm();
    assertTrue(gather.getContext().getString("mess").startsWith("Herbs<br/>"));
    // The gather form's first button runs "colt".
    assertEquals("colt", ((DataNode) gather.getContext().getAttribute("buttoms").getHead()).getString("action"));

    // Closes the gather form before the next tap.
    gather.detach();
    tap(scene, 9, 5);
    walk(scene, walker);
    List<Packet> change = GameStart.sent(3, 1);
    assertEquals(1, change.size());
    // The 7 and 9 match the portal's arg2 and tileX from the scene test.
    int[] fields = {1, 2, 7, 9};
    for (int value : fields) {
      assertEquals(value, change.get(0).readInt());
    }
  }

  @Test
  public void worldMapArrowsMoveBetweenMaps() throws Exception {
    GameStart.enterRole();
    // Each entry is {id, mapx, mapy}: map 2 lies to the right of map 1, map 3 further right, and
    // map 4 below.
    int[][] places = {{1, 0, 0}, {2, 80, -10}, {3, 160, 0}, {4, 40, 60}};
    // 3/4 holds the key, a count, the selected id, the mmap records, and a trailing short 0.
    GameStart.receive(3, 4, out -> {
      out.writeUTF("rejie");
      out.writeShort(places.length);
      out.writeInt(1);
      for (int[] place : places) {
        GameStart.record("mmap", "id", place[0], "name", "M" + place[0], "mapx", place[1], "mapy", place[2],
            "minl", 5 * place[0], "maxl", 5 * place[0] + 4, "open", 1, "mico", "mic_1.cpng").write(out);
      }
      out.writeShort(0);
    });
    MapCanvas world = MapCanvas.mapInstance;
    assertEquals(1, world.getSelectedMapId());
    world.onKeyEvent((byte) 10, 8);
    assertEquals(2, world.getSelectedMapId());
    // The title is the name plus the level range: minl 5*2 = 10 and maxl 14.
    assertEquals("M2(10-14)", MenuController.instance.mapData.getString("title"));
    world.onKeyEvent((byte) 10, 8);
    assertEquals(3, world.getSelectedMapId());
    // From map 3, key 2 selects map 4, the one below.
    world.onKeyEvent((byte) 10, 2);
    assertEquals(4, world.getSelectedMapId());
    // Map 4 has nothing below it, so the selection stays.
    world.onKeyEvent((byte) 10, 2);
    assertEquals(4, world.getSelectedMapId());
  }

  /** The points of the next 3/10 report: its count, then x, y of each. */
  private static int[] report() {
    MapCanvas.instance.run(9901);
    Packet packet = GameStart.sent(3, 10).get(0);
    packet.readInt();
    // The slot count is 1 + 2n for n points; slot 0 holds n, and the x, y pairs follow.
    int[] points = new int[1 + 2 * packet.readByte()];
    points[0] = (points.length - 1) / 2;
    for (int i = 1; i < points.length; i++) {
      points[i] = packet.readShort();
    }
    return points;
  }

  @Test
  public void eachPositionReportCarriesOnlyTheTurnsSinceTheLastOne() throws Exception {
    Walker walker = GameStart.enterRole().getCharacter();
    MapScreen scene = GameStart.enterMap1();
    MapCanvas map = MapCanvas.instance;
    GameStart.sent(0, 0);
    map.onKeyEvent((byte) 10, 8);
    GameStart.tick(scene, 2);
    // After two 8-pixel steps from 56 the report holds the start and the current point.
    assertArrayEquals(new int[] {2, 56, 56, 72, 56}, report());
    GameStart.tick(scene, 1);
    // The next report carries only the point reached since the last one, 80,56.
    assertArrayEquals(new int[] {1, 80, 56}, report());
    map.onKeyEvent((byte) 11, 8);
    map.onKeyEvent((byte) 10, 2);
    GameStart.tick(scene, 1);
    // A turn adds the corner 80,56 and then the new position 80,64.
    assertArrayEquals(new int[] {2, 80, 56, 80, 64}, report());
  }

  @Test
  public void afterTalkingToAnNpcInTheWayTheNextKeyWalksOn() throws Exception {
    Walker walker = GameStart.enterRole().getCharacter();
    MapScreen scene = GameStart.enterMap1();
    GameStart.receive(3, -5, out -> {
      out.writeShort(1);
      // The npc on tile (5,3) is in the way of a walk to the right from tile 3.
      record("npc", 32, "Guard", 5, 3).write(out);
    });
    GameStart.sent(0, 0);
    MapCanvas.instance.onKeyEvent((byte) 10, 8);
    GameStart.tick(scene, 4);
    assertEquals(32, GameStart.sent(14, 1).get(0).readInt());
    // The walker stops on tile 4's centre, 72, and 14/1 carries the npc's id.
    assertEquals(72, walker.posX);
    assertTrue(scene.isPaused());
    MapCanvas.instance.onKeyEvent((byte) 10, 2);
    GameStart.tick(scene, 2);
    assertEquals(72, walker.posX);
    // Key 2 moves the paused walker on by two steps, from 56 to 72, and x stays 72.
    assertEquals(72, walker.posY);
  }

  @Test
  public void hudBarsOfAStatWhoseMaximumIsZeroAreDrawn() throws Exception {
    SkillScreen player = GameStart.enterRole("hp", 30, "maxhp", 60, "mp", 5, "maxmp", 10, "exp", 0, "mxexp", 0);
    GameStart.enterMap1();
    // The test passes if paintStatus does not throw when mxexp is 0.
    MapCanvas.instance.paintStatus(Image.createImage(800, 480).getGraphics(), player, null); // the level cap's exp
  }

  @Test
  public void theOwnPetFollowsThePlayerAndIsNeverReached() throws Exception {
    GameStart.Body onePet = pets -> {
      pets.writeShort(1);
      // The pet's "state" is "fight".
      GameStart.record("pet", "id", 77, "name", "Pup", "amt", "npc_npc.anmt", "state", "fight").write(pets);
    };
    SkillScreen player = GameStart.enterRole("plnm", 1, "pets", onePet);
    MapScreen scene = GameStart.enterMap1();
    // the team sync: the player alone, which brings the pet out behind it
    GameStart.receive(3, -16, out -> {
      // Team sync: one group, an unused int, one member with id 501, and two zero bytes.
      out.writeByte(1);
      out.writeInt(0);
      out.writeByte(1);
      out.writeInt(501);
      out.writeByte(0);
      out.writeByte(0);
    });
    Walker pet = player.getPetScreen().getCharacter();
    assertTrue(scene.containsActor(pet));
    GameStart.sent(0, 0);
    MapCanvas.instance.onKeyEvent((byte) 10, 8);
    GameStart.tick(scene, 4);
    MapCanvas.instance.onKeyEvent((byte) 11, 8);
    GameStart.tick(scene, 3);
    // the player stands on tile 5, the pet on the centre of the tile it left
    assertEquals(88, player.getCharacter().posX);
    assertEquals(72, pet.posX);
    // Key 4 turns the player toward the pet.
    MapCanvas.instance.onKeyEvent((byte) 10, 4);
    GameStart.tick(scene, 3);
    assertFalse(scene.isPaused());
    // The scene does not pause and no 9/1 is sent, so the pet is not treated as a monster.
    assertTrue(GameStart.sent(9, 1).isEmpty());
  }
}
