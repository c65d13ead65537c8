/*
 * A doubly linked list entry holding a key and a value that is parsed lazily from its raw string.
 */
package unnamed;

public final class LinkedEntry implements ListNode {
  private final String key;
  private LinkedEntry next;
  private LinkedEntry previous;
  private String rawValue;
  private Object value;

  public LinkedEntry(String key, String rawValue) {
    this.key = key;
    this.rawValue = rawValue;
  }

  public final ListNode getNext() {
    return next;
  }

  /**
   * Because of the cast, only LinkedEntry nodes may be linked; any other ListNode throws
   * ClassCastException.
   */
  public final void setNext(ListNode next) {
    this.next = (LinkedEntry) next;
  }

  public final ListNode getPrev() {
    return previous;
  }

  public final void setPrev(ListNode previous) {
    this.previous = (LinkedEntry) previous;
  }

  public final String getKey() {
    return key;
  }

  public final Object getValue() {
    // Parses on the first read and clears rawValue, so later calls return the cached result
    // without parsing again.
    if (rawValue != null) {
      value = Parser.parseValue(key, rawValue);
      rawValue = null;
    }

    return value;
  }

  public final LinkedEntry copy() {
    // Copies whichever state exists, raw or parsed, but not the list links.
    LinkedEntry copy = new LinkedEntry(key, rawValue);
    copy.value = value;
    return copy;
  }
}
