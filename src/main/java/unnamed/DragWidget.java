/*
 * Carries one widget during a drag, moving the host's bounds so the carried widget stays centered
 * on the pointer. hitTestChild picks up the widget and remembers its former parent;
 * onChildAttached adds this holder to the host's layout, and onChildRemoved clears the remembered
 * parent and detaches the holder.
 */
package unnamed;

final class DragWidget extends Component {

    private Component originalParent;
    private final ViewStack host;

    DragWidget(ViewStack host) {
        this(host, (byte) 0);
    }

    private DragWidget(ViewStack host, byte unused) {
        this.host = host;
    }

    @Override
    public final LayoutData getLayoutData() {
        return ViewStack.getBounds(host);
    }

    @Override
    protected final void onChildRemoved(Component widget) {
        originalParent = null;
        detach();
    }

    /**
     * Picks up only while nothing is carried; super.appendChild is needed because appendChild here
     * ignores children.
     */
    protected final void hitTestChild(Component widget, int x, int y) {
        if (getFirstChild() == null) {
            ViewStack.getBounds(host).x = (x - widget.getWidth() / 2);
            ViewStack.getBounds(host).y = (y - widget.getHeight() / 2);
            originalParent = widget.parent;
            super.appendChild(widget);
        }
    }

    @Override
    public final boolean handleEventAt(byte eventType, int x, int y) {
        // Every event type recenters on x, y and is reported handled.
        ViewStack.getBounds(host).x = x - getWidth() / 2;
        ViewStack.getBounds(host).y = y - getHeight() / 2;
        invalidate();
        return true;
    }

    /**
     * Appending is ignored; content is attached through hitTestChild.
     */
    @Override
    public final Component appendChild(Component widget) {
        return this;
    }

    @Override
    protected final void onChildAttached(Component widget) {
        ViewStack.getLayout(host).appendChild(this);
    }

    public final Component readFlash() {
        return originalParent;
    }
}
