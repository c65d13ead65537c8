package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The path search that tap-to-walk uses. */
public class PathFinderTest {
  /** A 5x3 grid whose column 2 is a wall except at row 2; outside the grid is wall too. */
  private static Transformer grid(boolean gap) {
    return (index, value) -> {
      int[] cell = (int[]) value;
      boolean inside = cell[0] >= 0 && cell[0] < 5 && cell[1] >= 0 && cell[1] < 3;
      // "true" marks a walkable cell; column 2 is open only at row 2, and only when gap is set.
      return inside && (cell[0] != 2 || (gap && cell[1] == 2)) ? "true" : "false";
    };
  }

  @Test
  public void shortestPathGoesThroughTheGapFromGoalBackToStart() {
    PathFinder finder = new PathFinder();
    finder.setGrid(grid(true));
    // Eight moves: four from (0,0) to the gap at (2,2), then four more to (4,0).
    int[][] path = finder.findPath(0, 0, 4, 0);
    assertEquals(8, path.length);
    assertEquals(4, path[0][0]);
    assertEquals(0, path[0][1]);
    // The path runs from the goal and leaves out the start cell, so the walk back begins at (0,0).
    int[] previous = {0, 0};
    for (int i = path.length - 1; i >= 0; i--) {
      assertEquals(1, Math.abs(path[i][0] - previous[0]) + Math.abs(path[i][1] - previous[1]));
      assertNotEquals("false", grid(true).transform(0, path[i]));
      previous = path[i];
    }
  }

  @Test
  public void walledOffGoalHasNoPath() {
    PathFinder finder = new PathFinder();
    finder.setGrid(grid(false));
    // A goal that can't be reached gives null, not an empty path.
    assertNull(finder.findPath(0, 0, 4, 0));
  }
}
