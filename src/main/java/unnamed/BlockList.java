/*
 * Keeps a singly linked chain of Dimension nodes, linked through each node's next field. The head
 * and a private tail let append run in constant time.
 */
package unnamed;

public final class BlockList {
  public BlockList next;
  public Dimension head;
  public int width;
  public int height;
  private Dimension tail;

  protected BlockList() {}

  /**
   * Emptiness is judged by head alone. The appended node's own next link is left as it is.
   */
  public final void append(Dimension node) {
    if (head == null) {
      this.tail = node;
      this.head = node;
    } else {
      this.tail.next = node;
      this.tail = node;
    }
  }
}
