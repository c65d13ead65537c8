/*
 * Finds a four-connected grid path with A*, where each step costs 1 and the Manhattan distance to
 * the goal is the estimate. Node rows live in two growable int tables: an open min-heap on score
 * and an append-only closed list. Every findPath call resets and reuses both tables. setGrid must
 * supply the Transformer consulted for passable cells before searching. Each round pops the
 * cheapest open node, closes it and relaxes its four neighbours; the search stops once the goal
 * enters the open list, then follows parent coordinates back.
 */
package unnamed;

public final class PathFinder {
  /**
   * Created lazily by getInstance; the constructor is public, so other instances can also exist.
   */
  private static PathFinder instance;
  private Transformer grid;
  /**
   * Each count is the index of the last used row, so rows start at 1 and row 0 holds no node.
   */
  private int openCount;
  private int closedCount;
  // rows are {x, y, parentX, parentY, cost, score}; the open list is a 1-based min-heap on score
  private int[][] openHeap;
  /**
   * Closed rows use the same six columns, appended in expansion order with no heap ordering.
   */
  private int[][] closedHeap;

  public PathFinder() {
    this.openHeap = new int[32][6];
    this.closedHeap = new int[64][6];
  }

  public static PathFinder getInstance() {
    if (instance == null) {
      instance = new PathFinder();
    }
    return instance;
  }

  /**
   * Swaps all six columns value by value, so the row arrays themselves stay in their slots.
   */
  private void swapNodes(int first, int second) {
    int swapX = this.openHeap[first][0];
    this.openHeap[first][0] = this.openHeap[second][0];
    this.openHeap[second][0] = swapX;

    int swapY = this.openHeap[first][1];
    this.openHeap[first][1] = this.openHeap[second][1];
    this.openHeap[second][1] = swapY;

    int swapParentX = this.openHeap[first][2];
    this.openHeap[first][2] = this.openHeap[second][2];
    this.openHeap[second][2] = swapParentX;

    int swapParentY = this.openHeap[first][3];
    this.openHeap[first][3] = this.openHeap[second][3];
    this.openHeap[second][3] = swapParentY;

    int swapCost = this.openHeap[first][4];
    this.openHeap[first][4] = this.openHeap[second][4];
    this.openHeap[second][4] = swapCost;

    int swapScore = this.openHeap[first][5];
    this.openHeap[first][5] = this.openHeap[second][5];
    this.openHeap[second][5] = swapScore;
  }

  private void pushNode(int x, int y, int parentX, int parentY, int cost, int score) {
    // The pre-increment makes openCount the new slot index; when it equals the length, e.g. the
    // 31st push into 32 rows, the table doubles to 64 and rows 0 to 31 are copied before writing.
    if (++this.openCount == this.openHeap.length) {
      int[][] openHeap = new int[this.openHeap.length << 1][6];
      System.arraycopy(this.openHeap, 0, openHeap, 0, this.openCount);
      this.openHeap = openHeap;
    }

    this.openHeap[this.openCount][0] = x;
    this.openHeap[this.openCount][1] = y;
    this.openHeap[this.openCount][2] = parentX;
    this.openHeap[this.openCount][3] = parentY;
    this.openHeap[this.openCount][4] = cost;
    this.openHeap[this.openCount][5] = score;

    if (this.openCount == 1) {
      return;
    }

    // Sift-up: row 0 is never written, so its score stays 0 and halts the climb at the root, since
    // cost plus distance is never negative.
    int k = this.openCount;
    int parent = k / 2;
    while (this.openHeap[parent][5] > this.openHeap[k][5]) {
      this.swapNodes(parent, k);
      k = parent;
      parent = k / 2;
    }
  }

  /**
   * Linear scan of slots 1 to openCount; 0 means absent, as slot 0 never holds a node.
   */
  private int findOpen(int x, int y) {
    for (int i = 1; i <= this.openCount; ++i) {
      if (this.openHeap[i][0] == x && this.openHeap[i][1] == y) {
        return i;
      }
    }
    return 0;
  }

  private static int manhattan(int x1, int y1, int x2, int y2) {
    return Math.abs(x2 - x1) + Math.abs(y2 - y1);
  }

  private int findClosed(int x, int y) {
    for (int i = 1; i <= this.closedCount; ++i) {
      if (this.closedHeap[i][0] == x && this.closedHeap[i][1] == y) {
        return i;
      }
    }
    return 0;
  }

  public final void setGrid(Transformer grid) {
    this.grid = grid;
  }

  public final int[][] findPath(int startX, int startY, int goalX, int goalY) {
    try {
      int k;
      int[][] buffer;
      int temp;
      int nodeX;
      int nodeY;
      int parentX;
      int cost;
      this.openCount = 0;
      this.closedCount = 0;
      // The start row stores the goal as its parent; reconstruction stops at the start's child, so
      // that link is never followed.
      this.pushNode(startX, startY, goalX, goalY, 0, PathFinder.manhattan(startX, startY, goalX, goalY));
      int[] current = new int[6];
      while (this.openCount > 0) {
        // Pop the minimum: copy the root out, move the last row to slot 1, then sift it down.
        current[0] = this.openHeap[1][0];
        current[1] = this.openHeap[1][1];
        current[2] = this.openHeap[1][2];
        current[3] = this.openHeap[1][3];
        current[4] = this.openHeap[1][4];
        current[5] = this.openHeap[1][5];
        if (this.openCount != 1) {
          this.openHeap[1][0] = this.openHeap[this.openCount][0];
          this.openHeap[1][1] = this.openHeap[this.openCount][1];
          this.openHeap[1][2] = this.openHeap[this.openCount][2];
          this.openHeap[1][3] = this.openHeap[this.openCount][3];
          this.openHeap[1][4] = this.openHeap[this.openCount][4];
          this.openHeap[1][5] = this.openHeap[this.openCount][5];
          --this.openCount;
          k = 1;
          while ((k << 1) <= this.openCount) {
            // With only a left child, swap if needed and double k, which ends the loop since 2k
            // then exceeds openCount.
            if ((k << 1) == this.openCount) {
              if (this.openHeap[k][5] > this.openHeap[k << 1][5]) {
                this.swapNodes(k, k << 1);
              }
              k <<= 1;
              continue;
            }
            // Stop once the moved row is no larger than both children; otherwise swap with the
            // smaller child, the left one on ties.
            if (this.openHeap[k][5] <= this.openHeap[k << 1][5] && this.openHeap[k][5] <= this.openHeap[(k << 1) + 1][5]) break;
            int child = this.openHeap[k << 1][5] > this.openHeap[(k << 1) + 1][5] ? (k << 1) + 1 : k << 1;
            this.swapNodes(child, k);
            k = child;
          }
        } else {
          --this.openCount;
        }
        nodeX = current[0];
        nodeY = current[1];
        parentX = current[2];
        temp = current[3];
        cost = current[4];
        k = current[5];
        // Every popped node is appended to the closed list, which grows by doubling like the open
        // heap.
        if (++this.closedCount == this.closedHeap.length) {
          buffer = new int[this.closedHeap.length << 1][6];
          System.arraycopy(this.closedHeap, 0, buffer, 0, this.closedCount);
          this.closedHeap = buffer;
        }
        this.closedHeap[this.closedCount][0] = nodeX;
        this.closedHeap[this.closedCount][1] = nodeY;
        this.closedHeap[this.closedCount][2] = parentX;
        this.closedHeap[this.closedCount][3] = temp;
        this.closedHeap[this.closedCount][4] = cost;
        this.closedHeap[this.closedCount][5] = k;
        // the grid answers "false" for cells that cannot be entered
        if (this.grid.transform(0, new int[]{current[0] + 1, current[1]}) != "false" && this.findClosed(current[0] + 1, current[1]) == 0) {
          // A neighbour not yet open is pushed with cost plus one and score cost plus Manhattan
          // distance; one already open takes this node as parent only when the new cost is lower,
          // and is updated in its current slot without re-sifting.
          if (this.findOpen(current[0] + 1, current[1]) == 0) {
            this.pushNode(current[0] + 1, current[1], current[0], current[1], current[4] + 1, current[4] + 1 + PathFinder.manhattan(current[0] + 1, current[1], goalX, goalY));
          } else if (this.findOpen(current[0] + 1, current[1]) != 0) {
            k = this.findOpen(current[0] + 1, current[1]);
            if (current[4] + 1 < this.openHeap[k][4]) {
              this.openHeap[k][4] = current[4] + 1;
              this.openHeap[k][5] = this.openHeap[k][4] + PathFinder.manhattan(this.openHeap[k][0], this.openHeap[k][1], goalX, goalY);
              this.openHeap[k][2] = current[0];
              this.openHeap[k][3] = current[1];
            }
          }
        }
        // The same relaxation repeats for x-1, then y+1, then y-1.
        if (this.grid.transform(0, new int[]{current[0] - 1, current[1]}) != "false" && this.findClosed(current[0] - 1, current[1]) == 0) {
          if (this.findOpen(current[0] - 1, current[1]) == 0) {
            this.pushNode(current[0] - 1, current[1], current[0], current[1], current[4] + 1, current[4] + 1 + PathFinder.manhattan(current[0] - 1, current[1], goalX, goalY));
          } else if (this.findOpen(current[0] - 1, current[1]) != 0) {
            k = this.findOpen(current[0] - 1, current[1]);
            if (current[4] + 1 < this.openHeap[k][4]) {
              this.openHeap[k][4] = current[4] + 1;
              this.openHeap[k][5] = this.openHeap[k][4] + PathFinder.manhattan(this.openHeap[k][0], this.openHeap[k][1], goalX, goalY);
              this.openHeap[k][2] = current[0];
              this.openHeap[k][3] = current[1];
            }
          }
        }
        if (this.grid.transform(0, new int[]{current[0], current[1] + 1}) != "false" && this.findClosed(current[0], current[1] + 1) == 0) {
          if (this.findOpen(current[0], current[1] + 1) == 0) {
            this.pushNode(current[0], current[1] + 1, current[0], current[1], current[4] + 1, current[4] + 1 + PathFinder.manhattan(current[0], current[1] + 1, goalX, goalY));
          } else if (this.findOpen(current[0], current[1] + 1) != 0) {
            k = this.findOpen(current[0], current[1] + 1);
            if (current[4] + 1 < this.openHeap[k][4]) {
              this.openHeap[k][4] = current[4] + 1;
              this.openHeap[k][5] = this.openHeap[k][4] + PathFinder.manhattan(this.openHeap[k][0], this.openHeap[k][1], goalX, goalY);
              this.openHeap[k][2] = current[0];
              this.openHeap[k][3] = current[1];
            }
          }
        }
        if (this.grid.transform(0, new int[]{current[0], current[1] - 1}) != "false" && this.findClosed(current[0], current[1] - 1) == 0) {
          if (this.findOpen(current[0], current[1] - 1) == 0) {
            this.pushNode(current[0], current[1] - 1, current[0], current[1], current[4] + 1, current[4] + 1 + PathFinder.manhattan(current[0], current[1] - 1, goalX, goalY));
          } else if (this.findOpen(current[0], current[1] - 1) != 0) {
            k = this.findOpen(current[0], current[1] - 1);
            if (current[4] + 1 < this.openHeap[k][4]) {
              this.openHeap[k][4] = current[4] + 1;
              this.openHeap[k][5] = this.openHeap[k][4] + PathFinder.manhattan(this.openHeap[k][0], this.openHeap[k][1], goalX, goalY);
              this.openHeap[k][2] = current[0];
              this.openHeap[k][3] = current[1];
            }
          }
        }
        // The search ends as soon as the goal is open, before it is expanded, so its parent is the
        // node expanded in this round.
        if (this.findOpen(goalX, goalY) == 0) continue;
        break;
      }
      // An empty open list means every reachable cell was closed without reaching the goal.
      if (this.openCount == 0) {
        return null;
      }
      // walk the parent links back from the goal to the start; the path holds at most the goal
      // and the expanded nodes
      buffer = new int[this.closedCount + 1][2];
      temp = -1;
      // Example: start (0,0), goal (2,0) on open ground. Expanding (0,0) opens (1,0) with the
      // lowest score, 2; expanding (1,0) opens (2,0) and stops. The walk takes (2,0) from the open
      // heap, then (1,0) from the closed list, whose parent is the start, giving [(2,0),(1,0)]:
      // goal first, start left out.
      while (this.openCount > 0) {
        int found;
        if ((found = this.findOpen(goalX, goalY)) != 0) {
          buffer[++temp][0] = this.openHeap[found][0];
          buffer[temp][1] = this.openHeap[found][1];
          goalX = this.openHeap[found][2];
          goalY = this.openHeap[found][3];
          if (goalX == startX && goalY == startY) {
            break;
          }
          continue;
        }
        // Nodes behind the goal were expanded, so they are looked up in the closed list.
        if ((found = this.findClosed(goalX, goalY)) == 0) continue;
        buffer[++temp][0] = this.closedHeap[found][0];
        buffer[temp][1] = this.closedHeap[found][1];
        goalX = this.closedHeap[found][2];
        goalY = this.closedHeap[found][3];
        if (goalX != startX || goalY != startY) continue;
        break;
      }
      // Trims to the temp+1 recorded steps; the pre-increment in the arraycopy call turns the last
      // index into a length.
      int[][] path = new int[temp + 1][2];
      System.arraycopy(buffer, 0, path, 0, ++temp);
      buffer = path;
      return buffer;
    } catch (Exception exception) {
      // Any failure, including a null grid when setGrid was never called, is printed and returned
      // as no path.
      exception.printStackTrace();
      return null;
    }
  }
}
