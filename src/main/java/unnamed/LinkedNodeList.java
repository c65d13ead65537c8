/*
 * Doubly linked list whose links live in the nodes themselves through ListNode, with head, tail
 * and size kept in step by append, insertRelative, remove and clear. sortedNodes and NodeIterator
 * walk the same next links from the head, and both leave out nodes whose KeyFunction key is 0.
 * Because the links are stored in the node, linking a node into this list overwrites any links it
 * had before.
 */
package unnamed;

import java.util.Vector;

public final class LinkedNodeList {
    private ListNode head;
    private ListNode tail;
    private int size;

    /**
     * Gives NodeIterator, in the same package, direct access to the head.
     */
    static ListNode headOf(LinkedNodeList list) {
        return list.head;
    }

    public final ListNode getHead() {
        return head;
    }

    /**
     * Walks next links while counting index down; 0 or any negative index gives the head, and an
     * index past the end gives null. Example: index 2 on A, B, C returns C.
     */
    public final ListNode nodeAt(int index) {
        ListNode node = head;
        while (node != null) {
            if (index <= 0) {
                return node;
            }
            node = node.getNext();
            --index;
        }
        return null;
    }

    /**
     * Returns the nodes with a nonzero key ordered by descending key, built by insertion into two
     * parallel vectors. A new node goes before the first stored key that is not above its own, so
     * among equal keys the later node comes first. Example: keys A=3, B=5, C=3 give B, C, A.
     */
    public final Vector sortedNodes(KeyFunction keyFunction) {
        Vector keyValues = new Vector();
        Vector nodes = new Vector();
        ListNode node = head;
        while (node != null) {
            int key = keyFunction.keyOf(node);
            if (key != 0) {
                Integer keyObj = new Integer(key);
                boolean inserted = false;
                int i = 0;
                while (i < keyValues.size()) {
                    if (key < ((Integer) keyValues.elementAt(i)).intValue()) {
                        ++i;
                    } else {
                        keyValues.insertElementAt(keyObj, i);
                        nodes.insertElementAt(node, i);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    keyValues.addElement(keyObj);
                    nodes.addElement(node);
                }
            }
            node = node.getNext();
        }
        return nodes;
    }

    /**
     * A null node is ignored; the node's next link is always cleared so that it ends the list.
     */
    public final void append(ListNode node) {
        if (node != null) {
            if (head == null) {
                tail = node;
                head = node;
                node.setPrev(null);
                size = 1;
            } else {
                node.setPrev(tail);
                tail.setNext(node);
                tail = node;
                ++size;
            }
            node.setNext(null);
        }
    }

    /**
     * Links node directly after or before anchor and moves tail or head when node lands at an end;
     * an empty list or a null anchor falls back to append.
     */
    public final void insertRelative(ListNode node, ListNode anchor, boolean after) {
        if (isEmpty() || anchor == null) {
            append(node);
            return;
        }
        // the anchor must belong to this list
        boolean found = false;
        // Follows prev links from the anchor to prove it reaches this list's head; an anchor from
        // another list throws IllegalArgumentException before any link changes.
        ListNode probe = anchor;
        while (probe != null) {
            if (probe == head) {
                found = true;
                break;
            }
            probe = probe.getPrev();
        }
        if (!found) {
            throw new IllegalArgumentException();
        }
        if (after) {
            ListNode following = anchor.getNext();
            anchor.setNext(node);
            node.setPrev(anchor);
            node.setNext(following);
            if (following != null) {
                following.setPrev(node);
            } else {
                tail = node;
            }
        } else {
            ListNode preceding = anchor.getPrev();
            anchor.setPrev(node);
            node.setPrev(preceding);
            node.setNext(anchor);
            if (preceding != null) {
                preceding.setNext(node);
            } else {
                head = node;
            }
        }
        ++size;
    }

    public final NodeIterator iterator(KeyFunction keyFunction) {
        return new NodeIterator(this, keyFunction);
    }

    public final ListNode getTail() {
        return tail;
    }

    /**
     * Finds the node by identity starting at the head, so a node that is not in the list leaves
     * the list and size unchanged.
     */
    public final void remove(ListNode node) {
        ListNode cur = head;
        while (cur != null) {
            if (cur != node) {
                cur = cur.getNext();
                continue;
            }

            if (cur == head) {
                head = cur.getNext();
            }
            if (cur == tail) {
                tail = cur.getPrev();
            }
            if (cur.getPrev() != null) {
                cur.getPrev().setNext(cur.getNext());
            }
            if (cur.getNext() != null) {
                cur.getNext().setPrev(cur.getPrev());
                cur.setNext(null);
            }
            cur.setPrev(null);
            --size;
            return;
        }
    }

    public final int getSize() {
        return size;
    }

    public final boolean isEmpty() {
        return head == null;
    }

    /**
     * Only prev links are cleared; the former nodes keep their next links.
     */
    public final void clear() {
        ListNode node = head;
        while (node != null) {
            node.setPrev(null);
            node = node.getNext();
        }
        head = null;
        tail = null;
        size = 0;
    }
}
