/*
 * Link accessors a node exposes so LinkedNodeList and NodeIterator can chain it both ways.
 */
package unnamed;

public interface ListNode {
    ListNode getNext();

    void setNext(ListNode node);

    ListNode getPrev();

    void setPrev(ListNode node);
}
