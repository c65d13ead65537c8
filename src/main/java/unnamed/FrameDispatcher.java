/*
 * Keeps an ordered list of frame handlers and offers each event to them, newest first, until one
 * consumes it. A removal asked for while any dispatch is running (nesting above zero) only marks
 * and counts the node. The outermost dispatch sweeps marked nodes out once nesting drops back to
 * zero, so a running traversal never loses its links. Lookup and dispatch skip marked nodes, so a
 * handler waiting to be removed can be added again at once.
 */
package unnamed;

public final class FrameDispatcher {
    private final LinkedNodeList nodes = new LinkedNodeList();
    private int nesting = 0;
    private int pendingRemovals = 0;

    /**
     * With no dispatch on the stack the node is unlinked now. Otherwise it is only marked, so the
     * prev/next links that a running traversal follows stay valid. The count tells dispatch that a
     * sweep is needed.
     */
    private void removeOrDefer(HandlerNode node) {
        if (this.nesting == 0) {
            this.nodes.remove(node);
        } else {
            HandlerNode.mark(node);
            ++this.pendingRemovals;
        }
    }

    /**
     * Compares handlers by identity and ignores marked nodes, so a handler waiting for deferred
     * removal counts as absent and returns null.
     */
    private HandlerNode findNode(FrameHandler handler) {
        HandlerNode node = (HandlerNode)this.nodes.getHead();

        while (node != null) {
            if (HandlerNode.handlerOf(node) == handler && !HandlerNode.isMarked(node)) {
                return node;
            }

            node = HandlerNode.nextOf(node);
        }

        return null;
    }

    /**
     * The prev link is read before removeOrDefer, because an immediate remove may unlink the node
     * and leave its links unusable.
     */
    public final void clearAll() {
        HandlerNode node = (HandlerNode)this.nodes.getTail();

        while (node != null) {
            HandlerNode prev = HandlerNode.prevOf(node);
            this.removeOrDefer(node);
            node = prev;
        }

    }

    /**
     * Returns false, and does not call activate, when the same instance is already present and
     * unmarked.
     */
    public final boolean add(FrameHandler handler) {
        if (this.findNode(handler) == null) {
            HandlerNode node = new HandlerNode(handler);
            this.nodes.append(node);
            handler.activate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Raising nesting makes remove, clearAll and any nested dispatch started by a handler defer
     * their unlinking until this call finishes.
     */
    public final boolean dispatch(Object event, Object[] args) {
        ++this.nesting;

        boolean consumed = false;
        // Walks from tail to head, so the most recently added handler sees the event first.
        for (HandlerNode node = (HandlerNode)this.nodes.getTail(); node != null; node = HandlerNode.prevOf(node)) {
            if (!HandlerNode.isMarked(node)) {
                boolean passOn;
                try {
                    // A false result consumes the event and stops the walk. An exception is
                    // printed and treated as passing the event on, so the rest of the handlers
                    // still run.
                    passOn = HandlerNode.handlerOf(node).handle(event, args);
                } catch (Exception e) {
                    e.printStackTrace();
                    passOn = true;
                }

                if (!passOn) {
                    GameContext.onEventConsumed();
                    consumed = true;
                    break;
                }
            }
        }

        --this.nesting;
        // Only the outermost call sweeps. For example, a handler removed inside a nested dispatch
        // at nesting 2 stays marked until nesting returns to 0. Each next link is read before its
        // node is removed.
        if (this.nesting == 0) {
            if (this.pendingRemovals != 0) {
                HandlerNode node = (HandlerNode)this.nodes.getHead();
                while (node != null) {
                    if (HandlerNode.isMarked(node)) {
                        HandlerNode next = HandlerNode.nextOf(node);
                        this.nodes.remove(node);
                        node = next;
                    } else {
                        node = HandlerNode.nextOf(node);
                    }
                }

                this.pendingRemovals = 0;
            }
        }

        return consumed;
    }

    public final boolean remove(FrameHandler handler) {
        HandlerNode node = this.findNode(handler);
        if (node != null) {
            this.removeOrDefer(node);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer("framesHandler :");

        for (HandlerNode node = (HandlerNode)this.nodes.getTail(); node != null; node = HandlerNode.prevOf(node)) {
            String name = HandlerNode.handlerOf(node).getClass().getName();
            // When lastIndexOf finds no match it returns -1, so substring(0) keeps the whole class
            // name.
            buffer.append("\n > ").append(name.substring(name.lastIndexOf(46) + 1));
        }

        return buffer.toString();
    }
}
