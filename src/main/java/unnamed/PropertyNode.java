/*
 * Doubly linked list node that pairs a MemberReference owner with its own list of LinkedEntry
 * properties keyed by string. As long as entries are added through replaceProp, each key appears
 * once: the old entry is removed and the new one appended. copy rebuilds the list from copies of
 * each entry under the same owner.
 */
package unnamed;

public final class PropertyNode
    implements ListNode {
  public PropertyNode(MemberReference mr) {
    owner = mr;
    props = new LinkedNodeList();
  }

  /**
   * Linear scan by key; returns null when no entry matches or the list is empty.
   */
  public final LinkedEntry findProp(String key) {
    if (props.getHead() != null) {
      for (LinkedEntry prop = (LinkedEntry) props.getHead(); prop != null;
           prop = (
           LinkedEntry) prop.getNext()) {
        if (prop.getKey()
            .equals(key)) {
          return prop;
        }
      }
    }
    return null;
  }

  @Override
  public final ListNode getNext() {
    return next;
  }

  public final void replaceProp(LinkedEntry newProp) {
    for (LinkedEntry prop = (LinkedEntry) props.getHead(); prop != null;
         prop = (
         LinkedEntry) prop.getNext()) {
      if (prop.getKey()
          .equals(newProp.getKey())) {
        // Only the first match is removed and the replacement goes to the tail, so replacing a key
        // moves it to the end.
        props.remove(prop);
        break;
      }
    }
    props.append(newProp);
  }

  @Override
  public final void setNext(ListNode next) {
    // Neighbours must be PropertyNode instances or the cast throws.
    this.next = (PropertyNode) next;
  }

  @Override
  public final ListNode getPrev() {
    return prev;
  }

  @Override
  public final void setPrev(ListNode prev) {
    this.prev = (PropertyNode) prev;
  }

  public final MemberReference getOwner() {
    return owner;
  }

  public final LinkedNodeList getProps() {
    return props;
  }

  public final PropertyNode copy() {
    PropertyNode copy = new PropertyNode(owner);
    for (LinkedEntry le = (LinkedEntry) props.getHead(); le != null;
         le = (
         LinkedEntry) le.getNext()) {
      copy.replaceProp(le.copy());
    }
    return copy;
  }

  @Override
  public final String toString() {
    // The output is the owner's text followed by "  pname:" and each key, in list order.
    StringBuffer s = new StringBuffer("");
    s.append(owner.toString());
    if (props.getHead() != null) {
      LinkedEntry lle = (LinkedEntry) props.getHead();
      while (lle != null) {
        s.append(new StringBuffer().append("  pname:")
                 .append(lle.getKey())
                 .toString());
        lle = (LinkedEntry) lle.getNext();
      }
    }
    return s.toString();
  }

  private final MemberReference owner;
  private final LinkedNodeList props;
  private PropertyNode prev;
  private PropertyNode next;
}
