/*
 * Doubly linked node that holds one handler and a marked flag, which FrameDispatcher uses for
 * deferred removal. The static accessors give the dispatcher direct field access. The ListNode
 * setters cast to HandlerNode, so linking this node to any other ListNode type throws
 * ClassCastException. In the code shown, marking only ever sets the flag and nothing clears it.
 */
package unnamed;

final class HandlerNode implements ListNode {
    private HandlerNode prev;
    private HandlerNode next;
    private boolean marked = false;
    private FrameHandler handler;

    public HandlerNode(FrameHandler handler) {
        this.handler = handler;
    }

    static HandlerNode nextOf(HandlerNode node) {
        return node.next;
    }

    static FrameHandler handlerOf(HandlerNode node) {
        return node.handler;
    }

    static boolean isMarked(HandlerNode node) {
        return node.marked;
    }

    static HandlerNode prevOf(HandlerNode node) {
        return node.prev;
    }

    /**
     * Always returns true, and callers ignore the result.
     */
    static boolean mark(HandlerNode node) {
        node.marked = true;
        return true;
    }

    @Override
    public final ListNode getNext() {
        return this.next;
    }

    @Override
    public final void setNext(ListNode node) {
        this.next = (HandlerNode)node;
    }

    @Override
    public final ListNode getPrev() {
        return this.prev;
    }

    @Override
    public final void setPrev(ListNode node) {
        this.prev = (HandlerNode)node;
    }
}
