/*
 * show and peekHistory treat history as a stack of earlier screens, while setCurrent swaps the
 * screen without recording anything, so callers choose between them. Input goes to the newest
 * popup that has a focus manager, otherwise to the current screen's. A drag moves a widget into
 * the carrier, which remembers the widget's old parent so toggleSelection can put it back, and
 * every layout change below the desktop also triggers GameContext.refresh.
 */
package unnamed;

import java.util.Stack;

/**
 * The desktop: root of the widget tree (type 6). It holds the current screen, the screens shown
 * before it (for "!back"), a popup layer above the screen and the carrier of a dragged widget.
 */
public final class ViewStack extends Component {
    private RootScreen current;
    /**
     * Earlier screens, newest on top. Example: showing A, then B, then A again leaves only B here.
     */
    private final Stack history = new Stack();
    private final PopupHost popups;
    private final DragWidget dragCarrier;
    private final LayoutParams dragBounds = new LayoutParams(EdgeFlags.TOP_LEFT);

    public ViewStack() {
        super(6);
        this.popups = new PopupHost(this);
        // Added before any screen, so the popup layer is the child every screen is inserted
        // against.
        super.appendChild(this.popups);
        this.dragCarrier = new DragWidget(this);
    }

    /**
     * Layout data of the drag carrier: its position follows the pointer.
     */
    static final LayoutParams getBounds(ViewStack desktop) {
        return desktop.dragBounds;
    }

    /**
     * The popup layer, which also takes the drag carrier.
     */
    static final Component getLayout(ViewStack desktop) {
        return desktop.popups;
    }

    /**
     * The current screen, or null before the first one is shown.
     */
    public final RootScreen readFlash() {
        return this.current;
    }

    /**
     * Shows a screen and remembers the one it replaces for "!back".
     */
    public final void show(RootScreen screen) {
        if (screen != null && screen != this.current) {
            // Removing first keeps a screen from appearing twice when it is shown again from
            // deeper in the history.
            this.history.removeElement(screen);
            if (this.current != null) {
                this.history.push(this.current);
            }
            setCurrent(screen);
        }
    }

    /**
     * Replaces the current screen without touching the history; null is ignored.
     */
    public final void setCurrent(RootScreen screen) {
        if (screen != null && screen != this.current) {
            if (this.current != null) {
                // The old screen leaves the tree; only the history, if show pushed it, still
                // refers to it.
                this.current.detach();
            }
            this.current = screen;
            // The screen goes below the popup layer.
            insertChild(screen, this.popups, false);
        }
    }

    /**
     * Takes the screen shown before the current one off the history; null when there is none.
     */
    public final RootScreen peekHistory() {
        // Each call removes the entry it returns, so two calls step back two screens.
        return this.history.isEmpty() ? null : (RootScreen) this.history.pop();
    }

    /**
     * Shows a dialog on the current screen, or any other widget (menu popups) on the popup layer.
     */
    public final void showPopup(Component widget) {
        // Without a current screen a dialog also goes to the popup layer.
        if (widget instanceof Dialog && this.current != null) {
            this.current.showPopup(widget);
        } else {
            this.popups.appendChild(widget);
        }
    }

    /**
     * Shows a widget on the popup layer at x, y (through its "sld(...)" layout data).
     */
    public final void placeAt(Component widget, int x, int y) {
        LayoutData data = widget.getLayoutData();
        // Only LayoutParams data is moved; other widgets are added at whatever place their layout
        // gives.
        if (data instanceof LayoutParams) {
            ((LayoutParams) data).x = x;
            ((LayoutParams) data).y = y;
        }
        // A widget already on the layer is only moved, not appended a second time.
        if (widget.parent != this.popups) {
            this.popups.appendChild(widget);
        }
        widget.invalidate();
    }

    /**
     * The top dialog of the current screen; while there is one, widgets not pinned are not drawn.
     */
    public final Dialog getCurrentItem() {
        return this.current != null ? this.current.getCurrentForm() : null;
    }

    /**
     * The focus manager that gets the input: the newest popup's, else the current screen's.
     */
    @Override
    public final FocusManager getFocusOwner() {
        // Walks from the last child backward so the newest popup wins; children that are neither
        // PopupLayer nor Dialog, or have no manager, are passed over.
        for (Component widget = this.popups.getLastChild(); widget != null; widget = widget.prev) {
            if (widget instanceof PopupLayer || widget instanceof Dialog) {
                FocusManager manager = widget.getFocusOwner();
                if (manager != null) {
                    return manager;
                }
            }
        }
        return this.current != null ? this.current.readFlash() : null;
    }

    @Override
    public final ViewStack getWindow() {
        return this;
    }

    /**
     * The desktop has no parent: it is shown when it is visible.
     */
    @Override
    public final boolean isShown() {
        return this.visible;
    }

    /**
     * The desktop is enabled: widgets below it take their shortcut keys (FocusManager asks
     * isEffectivelyEnabled, which a parentless root answers with isRootEnabled).
     */
    @Override
    public final boolean isRootEnabled() {
        return true;
    }

    /**
     * A change anywhere below the desktop asks the canvas to lay it out again on its next frame.
     */
    @Override
    protected final void invalidateFrom(Component widget) {
        super.invalidateFrom(widget);
        GameContext.refresh();
    }

    @Override
    protected final Object getDefaultProperty(String key) {
        // Unless set otherwise, the desktop lays out its children with GridLayout.DEFAULT.
        return "layout".equals(key) ? GridLayout.DEFAULT : super.getDefaultProperty(key);
    }

    /**
     * The screen takes the one grid cell; the popup layer always covers the whole desktop.
     */
    @Override
    public final void relayout() {
        super.relayout();
        // Set after super.relayout so the layer's size overrides whatever the grid gave it.
        this.popups.setBounds(0, 0, getWidth(), getHeight());
    }

    /**
     * Starts dragging a widget: the carrier takes it, centred on the pointer.
     */
    public final void hitTestChild(Component widget, int x, int y) {
        this.dragCarrier.hitTestChild(widget, x, y);
    }

    /**
     * The widget being dragged, or null.
     */
    public final Component getActiveChild() {
        return this.dragCarrier.getFirstChild();
    }

    /**
     * Ends a drag and returns the dragged widget; with restore it goes back to its old parent.
     */
    public final Component toggleSelection(boolean restore) {
        Component widget = this.dragCarrier.getFirstChild();
        // The carrier's first child is the dragged widget and its readFlash the widget's former
        // parent.
        if (widget != null) {
            Component origin = this.dragCarrier.readFlash();
            widget.detach();
            // The widget is detached in every case; without restore, or with no known origin, it
            // is returned without a parent for the caller to place.
            if (restore && origin != null) {
                origin.appendChild(widget);
            }
        }
        return widget;
    }
}
