/*
 * Forward iterator over a LinkedNodeList that, when given a KeyFunction, skips nodes whose key is
 * 0. hasNext fetches the next node ahead of time into peeked and next hands it out, recording it
 * in last. The next fetch resumes from last's next link, so the walk follows the links as they
 * stand at each call. Once a fetch finds no node, finished stays set until reset.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class NodeIterator {
    private ListNode last;
    private ListNode prior;
    private ListNode peeked;
    private boolean finished;
    private boolean flag;
    private final LinkedNodeList list;
    private int count;
    private KeyFunction keyFunction;

    NodeIterator(LinkedNodeList list, KeyFunction keyFunction) {
        this(list, keyFunction, (byte) 0);
    }

    /**
     * count starts at -1, meaning the size has not been computed yet.
     */
    private NodeIterator(LinkedNodeList list, KeyFunction keyFunction, byte flags) {
        this.list = list;
        this.count = -1;
        this.keyFunction = keyFunction;
        this.count = -1;
        reset();
    }

    /**
     * Starts at the head when nothing has been returned yet and otherwise just after last, then
     * skips nodes with key 0; running off the end sets finished.
     */
    private ListNode fetchNext() {
        ListNode node;
        if (finished) {
            node = null;
        } else {
            if (last == null) {
                node = LinkedNodeList.headOf(list);
            } else {
                node = last.getNext();
            }
            if (keyFunction != null) {
                while (node != null && keyFunction.keyOf(node) == 0) {
                    node = node.getNext();
                }
            }
            finished = node == null;
        }
        return node;
    }

    public final LinkedNodeList getList() {
        return list;
    }

    /**
     * Counts by running the iteration to the end, then restores every position field so the
     * caller's place is kept. The result is cached in count and reset does not clear it, so later
     * changes to the list are not reflected.
     */
    public final int size() {
        if (count < 0) {
            ListNode savedLast = last;
            ListNode savedPrior = prior; 
            ListNode savedPeeked = peeked;
            boolean savedFinished = finished;
            boolean savedFlag = flag;
            count = 0;
            while (hasNext()) {
                next();
                ++count;
            }
            last = savedLast;
            prior = savedPrior;
            peeked = savedPeeked;
            flag = savedFlag;
            finished = savedFinished;
        }
        return count;
    }

    public final ListNode next() {
        ListNode node;
        if (peeked != null) {
            node = peeked;
        } else {
            node = fetchNext();
        }
        if (node == null) {
            throw new NoSuchElementException();
        }
        last = node;
        peeked = null;
        prior = null;
        return last;
    }

    public final boolean hasNext() {
        if (!finished && peeked == null) {
            peeked = fetchNext();
            if (peeked == null) {
                finished = true;
            }
        }
        return !finished && peeked != null;
    }

    public final void reset() {
        peeked = null;
        prior = null;
        last = null;
        flag = false;
        finished = false;
    }
}
