/*
 * Tracks which widget has keyboard focus inside the tree rooted at owner and sends key and pointer
 * input through it. A key goes first to the focused widget's script, then to the pending widgets,
 * whose list is rebuilt when owner.attachTo runs for a refresh. If neither handles it, direction
 * codes move the focus through moveFocus, which searches neighbours and scrolls any enclosing
 * scroll pane. Pointer events are converted to owner-relative coordinates and hit-tested, and
 * events of type 22 reuse the last target. Every change of focus goes through setFocus, which
 * notifies the widget losing focus and then the one gaining it.
 */
package unnamed;

import java.util.Vector;

public class FocusManager {
    protected Component focus;
    /**
     * Widgets that can handle keys; addPending leaves out nulls and widgets already in the list,
     * and handleKey empties the list before owner.attachTo runs.
     */
    private Vector pending;
    /**
     * Starts as true, so the first handleKey call always runs owner.attachTo.
     */
    private boolean needsRefresh;
    /**
     * Hit-test result saved for the type 22 pointer events that follow; any other pointer type
     * clears it.
     */
    private Component cachedTarget;
    /**
     * When true, a search that reaches the end wraps around once; when false, it stops and keeps
     * the current focus.
     */
    private boolean enabled;
    protected Component owner;

    public FocusManager(Component owner, boolean enabled) {
        needsRefresh = true;
        cachedTarget = null;
        this.owner = owner;
        this.enabled = enabled;
    }

    public final void addPending(Component widget) {
        if (widget != null) {
            if (pending == null)
                pending = new Vector();
            if (!pending.contains(widget))
                pending.addElement(widget);
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    //
    // Move the focus to the neighbouring widget; when enabled, the search
    // wraps around once from the start.
    //
    public final void moveFocus(boolean forward, EdgeFlags flags) {
        Component searchStart;
        int attempt;
        Component candidate;
        ScrollPane scrollContainer;
        Component fallback;
        searchStart = focus;
        // At most two passes are made: the first starts from the current focus, and a wrap clears
        // the focus and starts again from owner.
        for (attempt = 0; attempt <= 1; attempt++) {
            candidate = (searchStart == null ? owner : searchStart)
            .findNeighbor(
                owner, searchStart, null, forward, flags, true, true, true);
            if (candidate != null) {
                scrollContainer = GameContext.findScrollPane(candidate);
                if (scrollContainer != null) {
                    // If the scroll pane reports false from scrollIntoView, the search stops and
                    // the focus does not change.
                    if (!scrollContainer.scrollIntoView(
                        candidate, (searchStart != null)))
                        break;
                    if (scrollContainer.isPanel(candidate)) {
                        // When the candidate is a panel of the scroll pane, the search continues
                        // past it with the first flag false; the result replaces the candidate
                        // only if it lies outside that pane or is not one of its panels.
                        fallback = (candidate.findNeighbor(
                            owner, candidate, null, forward, flags, false, true,
                            true));
                        if (fallback == null) {
                            if (enabled) {
                                setFocus(null);
                                searchStart = null;
                                continue;
                            }
                            break;
                        }
                        if ((GameContext.findScrollPane(fallback) != scrollContainer) ||
                            (!scrollContainer.isPanel(fallback)))
                            candidate = fallback;
                    }
                }
                setFocus(candidate);
                break;
            }
            // No neighbour was found. When enabled, the search wraps; otherwise the current focus
            // is scrolled back into view.
            if ((enabled) || (focus == null)) {
                if (enabled) {
                    setFocus(null);
                    searchStart = null;
                    continue;
                }
            } else {
                scrollContainer = GameContext.findScrollPane(focus);
                if (scrollContainer != null)
                    scrollContainer.scrollIntoView(focus, true);
            }
            break;
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Component getFocus() {
        return focus;
    }

    public final void setFocus(Component focus) {
        Component oldFocus;
        // Setting the same widget again sends no events; otherwise the old widget gets 31 before
        // the new one gets 30.
        if (this.focus != focus) {
            oldFocus = this.focus;
            this.focus = focus;
            if (oldFocus != null)
                oldFocus.canHandle(((byte) 31));
            if (this.focus != null)
                this.focus.canHandle(((byte) 30));
        }
    }

    public boolean handleKey(byte type, int code) {
        boolean canPropagate;
        int i;
        Component candidate;
        // The focused widget's own script has first claim on the key.
        if ((focus != null) && (focus.fireScript(type, code)))
            return true;
        // The list is rebuilt on the first key and again whenever owner reports itself dirty.
        if ((owner != null) && ((needsRefresh) || (owner.isDirty()))) {
            if (pending != null)
                pending.removeAllElements();
            owner.attachTo(this, needsRefresh);
            needsRefresh = false;
        }
        canPropagate = true;
        if ((pending != null) && (!pending.isEmpty()))
            for (i = (pending.size() - 1); i >= 0; i--) {
                candidate = ((Component) pending.elementAt(i));
                // For type 10, a candidate that carries flag 11 or 12 for this code stops the
                // direction handling below, even when no script handles the key; only candidates
                // scanned before the loop breaks are checked.
                if ((canPropagate) && (type == 10) &&
                    ((candidate.hasEventFlag(code, ((byte) 11))) ||
                    (candidate.hasEventFlag(code, ((byte) 12)))))
                    canPropagate = false;
                if ((candidate != null) &&
                    (candidate.isEffectivelyEnabled()) &&
                    (candidate.hasScript(type)) &&
                    (candidate.hasEventFlag(code, type))) {
                    if (candidate.runScript(type, code))
                        return true;
                    // Only the first enabled candidate with a matching script is tried; a false
                    // result stops the scan.
                    break;
                }
            }
        // The key counts as handled, so no focus move happens.
        if (!canPropagate)
            return true;
        switch (type) {
            case 10:
            case 12:
                // Each pair of codes maps to one direction, and EdgeFlags gives the edge passed to
                // the neighbour search.
                switch (code) {
                    case 2:
                    case 131072:
                        moveFocus(true, EdgeFlags.RIGHT);
                        return true;

                    case 1:
                    case 2048:
                        moveFocus(false, EdgeFlags.LEFT);
                        return true;

                    case 8:
                    case 32768:
                        moveFocus(true, EdgeFlags.BOTTOM);
                        return true;

                    case 4:
                    case 8192:
                        moveFocus(false, EdgeFlags.TOP);
                        return true;

                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public boolean handlePointer(byte type, int x, int y) {
        Component node;
        // convert to coordinates relative to the owner
        node = owner.parent;
        while (node != null) {
            x -= node.getX();
            y -= node.getY();
            node = node.parent;
        }
        boolean accepted;
        // Events of type 22 stay with the widget found by the first such event, even after the
        // pointer leaves it.
        if (type == 22) {
            if (cachedTarget == null)
                cachedTarget = owner.hitTest(x, y);
            accepted = (cachedTarget != null ?
                cachedTarget.handleEventAt(type, x, y) : false);
        } else {
            cachedTarget = null;
            Component target = owner.hitTest(x, y);
            accepted = (target != null ? target.handleEventAt(type, x, y) :
                false);
        }
        return accepted;
    }

    protected final boolean handleMenuKey(byte type, int code) {
        switch (type) {
            case 10:
            case 12:
                // For types 10 and 12, codes 32 and 64 go to the root screen's soft-key button;
                // the key counts as handled whenever a root screen exists, even if it has no
                // button for that code.
                if ((code == 32) || (code == 64)) {
                    RootScreen root;
                    root = owner.getWindow().readFlash();
                    if (root != null) {
                        PopupOwner menu;
                        menu = root.getSoftKeyButton(code);
                        if (menu != null)
                            menu.hasPendingWork();
                        return true;
                    }
                }
                break;

            default:
                break;
        }
        return false;
    }

    public final Component getFocusTarget() {
        ListItem selected;
        // When an item list has a selected item, the search goes down to the focus target of that
        // item's focus owner, so nested lists end at their innermost widget.
        if (focus instanceof ItemList) {
            selected = ((ItemList) focus).readFlash();
            if (selected != null)
                return selected.getFocusOwner().getFocusTarget();
        }
        return focus;
    }

    public final void clearFocus() {
        setFocus(null);
    }

    public final void reset() {
        setFocus(null);
        // With the focus cleared, the search starts from owner, which moves focus to the first
        // widget found.
        moveFocus(true, null);
    }
}
