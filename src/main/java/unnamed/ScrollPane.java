/*
 * A scrolling container: children appended to it go into contentArea, while its own parts, a
 * scroll bar and two ScrollPaneLayout markers, are attached beside it and laid out by
 * RegionLayout. One offset per axis is kept between 0 and content minus viewport; sizes are set
 * through the static accessors, and updateScrollState then mirrors the active offset into the
 * scroll bar and markers. The vertical flag picks the active offset, measured along x (getX,
 * getWidth, drag x) when true and along y otherwise. Invalidations from content set needsRelayout,
 * which needsRelayoutOf reports and clearRelayoutFlag resets.
 */
package unnamed;

import java.util.Objects;

public class ScrollPane extends Component
{
    /**
     * Viewport and content lengths per axis; when content does not exceed the viewport the
     * matching offset is held at 0.
     */
    private int verticalViewport;

    private int horizontalViewport;
    private int verticalContent;
    private int horizontalContent;
    /**
     * Largest step scrollIntoView takes per call when stepping gradually.
     */
    private int overscroll;
    /**
     * Created lazily by their getters; updateScrollState shows the first while the offset is above
     * 0 and the second while more content lies past the viewport.
     */
    private ScrollPaneLayout verticalLayoutData;
    private ScrollPaneLayout horizontalLayoutData;
    private boolean vertical;
    /**
     * Set by setLayoutDataEnabled; updateScrollState touches the markers only while it is true,
     * when both exist.
     */
    private boolean scrollBarsEnabled;
    private boolean wrapContent = false;
    /**
     * Created only for a wrapContent pane; cloneFor skips them and isPanel identifies them.
     */
    private FocusableWidget topPanel = null;
    private FocusableWidget bottomPanel = null;
    /**
     * Only stored here and read back through isAutoHide.
     */
    private boolean autoHide = false;
    /**
     * Set when invalidation comes from content rather than from the pane or its scroll bar.
     */
    private boolean needsRelayout = false;
    private int verticalOffset = 0;
    private int horizontalOffset = 0;
    /**
     * Pointer position and offsets at drag start; drag moves are measured from these, not from the
     * previous move.
     */
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragStartVerticalOffset = 0;
    private int dragStartHorizontalOffset = 0;
    /**
     * Holds every appended child; the pane's own appendChild redirects into it.
     */
    protected final Component contentArea = new ContentLayoutNode(this);
    private final ScrollLayout scrollBar;

    /**
     * Type id 36 with wrap panels.
     */
    private ScrollPane() {
        this(36, true);
    }

    /**
     * The kind argument is ignored.
     */
    public ScrollPane(byte kind) {
        this();
    }

    public ScrollPane(int typeId, boolean wrapContent) {
        super(typeId);
        // super.appendChild is required because the overriding appendChild would try to insert
        // contentArea into itself.
        super.appendChild(contentArea);
        this.wrapContent = wrapContent;
        if (wrapContent) {
            topPanel = new FocusableWidget();
            bottomPanel = new FocusableWidget();
            contentArea.appendChild(topPanel);
            contentArea.appendChild(bottomPanel);
        }

        // scrollBar must exist before setScrollBarEnabled and setVertical, which both use it.
        scrollBar = new LayoutSizer(this);
        setScrollBarEnabled(true);
        setLayoutDataEnabled(false);
        setVertical(false);
    }

    static int setVerticalViewport(ScrollPane scrollPane, int value) {
        scrollPane.verticalViewport = value;
        return value;
    }

    static boolean isVertical(ScrollPane scrollPane) {
        return scrollPane.vertical;
    }

    /**
     * Type ids 39 and 40 are the ones getChildAt maps back to these markers.
     */
    private ScrollPaneLayout getVerticalLayoutData() {
        if (verticalLayoutData == null)
            verticalLayoutData = new ScrollPaneLayout(this, 39);
        return verticalLayoutData;
    }

    private ScrollPaneLayout getHorizontalLayoutData() {
        if (horizontalLayoutData == null)
            horizontalLayoutData = new ScrollPaneLayout(this, 40);
        return horizontalLayoutData;
    }

    /**
     * Shows the scroll bar only when content exceeds the viewport and gives it fixed-point
     * fractions: position is offset over scrollable range, size is viewport over content. Example:
     * content 300, viewport 100, offset 200 give 200/200 and 100/300; the first marker shows and
     * the second hides because 200 is not below 200.
     */
    private void updateScrollState() {
        if (vertical) {
            if (verticalContent <= verticalViewport)
                scrollBar.setVisible(false);
            else
                scrollBar.setVisible(true);

            // Skipped for zero content, so no fraction is taken over it.
            if (verticalContent != 0) {
                scrollBar.setOffset(FixedPoint.divide(verticalOffset, verticalContent - verticalViewport));
                scrollBar.setMaxOffset(FixedPoint.divide(verticalViewport, verticalContent));
            }

            if (scrollBarsEnabled) {
                verticalLayoutData.setVisible(verticalOffset != 0);
                horizontalLayoutData.setVisible((verticalContent > verticalViewport) && (verticalOffset < (verticalContent - verticalViewport)));
            }
        } else {
            if (horizontalContent <= horizontalViewport)
                scrollBar.setVisible(false);
            else
                scrollBar.setVisible(true);

            if (horizontalContent != 0) {
                scrollBar.setOffset(FixedPoint.divide(horizontalOffset, horizontalContent - horizontalViewport));
                scrollBar.setMaxOffset(FixedPoint.divide(horizontalViewport, horizontalContent));
            }

            if (scrollBarsEnabled) {
                verticalLayoutData.setVisible(horizontalOffset != 0);
                horizontalLayoutData.setVisible((horizontalContent > horizontalViewport) && (horizontalOffset < (horizontalContent - horizontalViewport)));
            }
        }
    }

    static int setVerticalContent(ScrollPane scrollPane, int value) {
        scrollPane.verticalContent = value;
        return value;
    }

    static ScrollPaneLayout getVerticalLayoutDataOf(ScrollPane scrollPane) {
        return scrollPane.verticalLayoutData;
    }

    static int getVerticalOffset(ScrollPane scrollPane) {
        return scrollPane.verticalOffset;
    }

    static int setHorizontalContent(ScrollPane scrollPane, int value) {
        scrollPane.horizontalContent = value;
        return value;
    }

    static int getHorizontalOffset(ScrollPane scrollPane) {
        return scrollPane.horizontalOffset;
    }

    static int setOverscroll(ScrollPane scrollPane, int value) {
        scrollPane.overscroll = value;
        return value;
    }

    static int getVerticalContent(ScrollPane scrollPane) {
        return scrollPane.verticalContent;
    }

    /**
     * The value becomes the new absolute offset, clamped, and is not added to the current one.
     */
    static boolean scrollVerticalBy(ScrollPane scrollPane, int delta) {
        return scrollPane.setVerticalOffset(delta);
    }

    static int getHorizontalContent(ScrollPane scrollPane) {
        return scrollPane.horizontalContent;
    }

    static int setHorizontalViewport(ScrollPane scrollPane, int value) {
        scrollPane.horizontalViewport = value;
        return value;
    }

    /**
     * Clamps to 0..content - viewport: content 300, viewport 100 and a request of 250 give 200,
     * and -5 gives 0. When content fits, the offset is forced to 0 and true is returned even if it
     * was already 0.
     */
    private boolean setVerticalOffset(int offset) {
        boolean changed;
        if (verticalContent <= verticalViewport) {
            verticalOffset = 0;
            changed = true;
        } else {
            int old = verticalOffset;
            verticalOffset = Math.max(0, Math.min(verticalContent - verticalViewport, offset));
            changed = old != verticalOffset;
        }
        return changed;
    }

    static int getVerticalViewport(ScrollPane scrollPane) {
        return scrollPane.verticalViewport;
    }

    /**
     * Same clamping and return rule for the horizontal offset.
     */
    private boolean setHorizontalOffset(int offset) {
        boolean changed;
        if (horizontalContent <= horizontalViewport) {
            horizontalOffset = 0;
            changed = true;
        } else {
            int old = horizontalOffset;
            horizontalOffset = Math.max(0, Math.min(horizontalContent - horizontalViewport, offset));
            changed = old != horizontalOffset;
        }
        return changed;
    }

    /**
     * Also an absolute offset, as in scrollVerticalBy.
     */
    static boolean scrollHorizontalBy(ScrollPane scrollPane, int delta) {
        return scrollPane.setHorizontalOffset(delta);
    }

    static boolean isAutoHide(ScrollPane scrollPane) {
        return scrollPane.autoHide;
    }

    static boolean needsRelayoutOf(ScrollPane scrollPane) {
        return scrollPane.needsRelayout;
    }

    /**
     * Always returns false.
     */
    static boolean clearRelayoutFlag(ScrollPane scrollPane) {
        scrollPane.needsRelayout = false;
        return false;
    }

    static int getHorizontalViewportOf(ScrollPane scrollPane) {
        return scrollPane.horizontalViewport;
    }

    static void updateScrollStateOf(ScrollPane scrollPane) {
        scrollPane.updateScrollState();
    }

    /**
     * Ids 37 to 40 name the pane's own parts; asking for 39 or 40 creates that marker if needed
     * without attaching it.
     */
    @Override
    public final Component getChildAt(int index) {
        Component child;
        switch (index) {
            case 37:
                child = this.contentArea;
                break;
            case 38:
                child = this.scrollBar;
                break;
            case 39:
                child = this.getVerticalLayoutData();
                break;
            case 40:
                child = this.getHorizontalLayoutData();
                break;
            default:
                child = super.getChildAt(index);
        }

        return child;
    }

    @Override
    public final boolean handleEventAt(byte eventType, int x, int y) {
        boolean handled;
        switch (eventType) {
            // Type 20 records the drag origin.
            case 20: // drag start
                dragStartX = x;
                dragStartY = y;
                dragStartVerticalOffset = verticalOffset;
                dragStartHorizontalOffset = horizontalOffset;
                handled = true;
                break;
            // Type 22 moves the offset by twice the pointer travel, against its direction: start
            // offset 50 with x moving from 100 to 120 gives 50 - 40 = 10. It is reported handled
            // only when the offset changed, so a move at a limit returns false without reaching
            // the base class.
            case 22: { // drag move
                if (vertical) {
                    if (setVerticalOffset(dragStartVerticalOffset - ((x - dragStartX) << 1))) {
                        updateScrollState();
                        handled = true;
                    } else {
                        handled = false;
                    }
                } else if (setHorizontalOffset(dragStartHorizontalOffset - ((y - dragStartY) << 1))) {
                    updateScrollState();
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = super.handleEventAt(eventType, x, y);
        }
        return handled;
    }

    @Override
    public final boolean applyAttribute(int attribute, String value) {
        boolean consumed;
        // Attribute ids 33 to 36 and 63 are handled here; all others go to the base class.
        switch (attribute) {
            case 33:
                setVertical(TileMap.parseBoolean(value));
                consumed = true;
                break;
            case 34:
                autoHide = TileMap.parseBoolean(value);
                consumed = true;
                break;
            case 35:
                setScrollBarEnabled(TileMap.parseBoolean(value));
                consumed = true;
                break;
            case 36:
                setLayoutDataEnabled(TileMap.parseBoolean(value));
                consumed = true;
                break;
            case 63:
                // Turning wrapContent off detaches the panels; turning it on only sets the flag
                // and does not re-attach them.
                wrapContent = TileMap.parseBoolean(value);

                if (!wrapContent) {
                    if (topPanel != null)
                        topPanel.detach();
                    if (bottomPanel != null)
                        bottomPanel.detach();
                }
                consumed = true;
                break;
            default:
                consumed = super.applyAttribute(attribute, value);
        }

        return consumed;
    }

    @Override
    public final Component appendChild(Component child) {
        // Each child goes after contentArea's last child; the pane's own parts are attached with
        // super.appendChild and never through here.
        contentArea.insertChild(child, contentArea.getLastChild(), !wrapContent);
        return this;
    }

    /**
     * Finds the widget's position inside contentArea by adding each ancestor's position up to
     * contentArea, less its inset, then moves the active offset so the widget's span fits the
     * viewport. With animated and a positive viewport, a gap larger than overscroll closes by
     * overscroll per call and false is returned until the last call brings it fully in view; e.g.
     * offset 200, widget at 50, overscroll 40 moves to 160 and returns false.
     */
    public final boolean scrollIntoView(Component widget, boolean animated) {
        boolean atBounds;
        if (widget == null) {
            atBounds = false;
        } else {
            Component widgetAncestor;
            if (vertical) {
                boolean canOverscroll = ((verticalViewport > 0) & animated);
                int pos = widget.getX() - contentArea.getTotalInsets().left;

                for (widgetAncestor = widget.parent; widgetAncestor != null && widgetAncestor != contentArea; widgetAncestor = widgetAncestor.parent)
                    pos += widgetAncestor.getX();

                if (widgetAncestor == null)
                    return false;

                if (pos < verticalOffset) {
                    int excess = verticalOffset - pos;
                    if (canOverscroll && excess > overscroll) {
                        setVerticalOffset(verticalOffset - overscroll);
                        atBounds = false;
                    } else {
                        setVerticalOffset(pos);
                        atBounds = true;
                    }
                } else if (verticalOffset + verticalViewport < pos + widget.getWidth()) {
                    int excess = pos + widget.getWidth() - (verticalOffset + verticalViewport);
                    if (canOverscroll && excess > overscroll) {
                        setVerticalOffset(verticalOffset + overscroll);
                        atBounds = false;
                    } else {
                        setVerticalOffset(pos + widget.getWidth() - verticalViewport);
                        atBounds = true;
                    }
                } else {
                    atBounds = true;
                }
            } else {
                boolean canOverscroll = ((horizontalViewport > 0) & animated);

                int pos = widget.getY() - contentArea.getTotalInsets().top;

                for (widgetAncestor = widget.parent; widgetAncestor != null && widgetAncestor != contentArea; widgetAncestor = widgetAncestor.parent)
                    pos += widgetAncestor.getY();

                // On this axis a widget outside contentArea returns true, while the other axis
                // returns false, both without changing the offset.
                if (widgetAncestor == null)
                    return true;

                if (pos < horizontalOffset) {
                    int excess = horizontalOffset - pos;
                    if (canOverscroll && excess > overscroll) {
                        setHorizontalOffset(horizontalOffset - overscroll);
                        atBounds = false;
                    } else {
                        setHorizontalOffset(pos);
                        atBounds = true;
                    }
                } else if (horizontalOffset + horizontalViewport < pos + widget.getHeight()) {
                    int excess = pos + widget.getHeight() - (horizontalOffset + horizontalViewport);
                    if (canOverscroll && excess > overscroll) {
                        setHorizontalOffset(horizontalOffset + overscroll);
                        atBounds = false;
                    } else {
                        setHorizontalOffset(pos + widget.getHeight() - horizontalViewport);
                        atBounds = true;
                    }
                } else {
                    atBounds = true;
                }
            }

            // Reached only for a widget inside contentArea, so the bar and markers follow the new
            // offset.
            updateScrollState();
        }

        return atBounds;
    }

    @Override
    public final LayoutStrategy getLayout() {
        return RegionLayout.INSTANCE;
    }

    @Override
    public final Component cloneFor(DataNode parent) {
        // The clone builds its own panels and scroll bar; autoHide, overscroll, offsets and the
        // layout-data setting keep the constructor's defaults.
        ScrollPane clone = new ScrollPane(getKind(), wrapContent);
        clone.setVertical(vertical);
        clone.setName(getName());

        if (getStyle() != null)
            clone.setStyle(getStyle().copy());

        clone.setStyleClasses(getStyleClasses());

        // Only a pane bound to a context is rebound to parent, with each listener node copied to
        // point at the clone, and registered with parent.
        if (getContext() != null) {
            clone.setContext(parent);

            if (hasListeners()) {
                MessageNode n = (MessageNode) listeners.getHead();
                clone.listeners = new LinkedNodeList();
                int count = listeners.getSize();

                for (int i = 0; i < count; i++) {
                    clone.listeners.append(new MessageNode(Objects.requireNonNull(clone), n.messageId, n.options, n.template));
                    n = n.next;
                }
            }

            parent.addListener(clone);
        }

        // Copies contentArea's children in order, skipping the original's panels because the clone
        // already has its own.
        Component dw = contentArea.getFirstChild();
        while (dw != null) {
            if ((dw != topPanel) && (dw != bottomPanel))
                clone.appendChild(dw.cloneFor(parent));
            dw = dw.next;
        }

        return clone;
    }

    /**
     * Resets both offsets to 0 and gives contentArea's InlineLayout the same value as its
     * horizontal flag, so that layout must be an InlineLayout or the cast fails; updateScrollState
     * is not called here.
     */
    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
        verticalOffset = 0;
        horizontalOffset = 0;
        scrollBar.setVertical(vertical);
        ((InlineLayout) contentArea.getLayout()).horizontal = vertical;
        contentArea.invalidate();
    }

    @Override
    public final void invalidateFrom(Component widget) {
        super.invalidateFrom(widget);

        if ((widget != this) && (widget != scrollBar))
            needsRelayout = true;
    }

    /**
     * Checks the parent first, so repeated calls neither append twice nor detach a part that is
     * not attached.
     */
    public final void setScrollBarEnabled(boolean enabled) {
        if (enabled) {
            if (scrollBar.parent != this)
                super.appendChild(scrollBar);
        } else {
            if (scrollBar.parent == this)
                scrollBar.detach();
        }
    }

    /**
     * Enabling creates any missing marker and attaches both; disabling detaches only markers
     * already created. The flag is stored first so updateScrollState follows it.
     */
    public final void setLayoutDataEnabled(boolean enabled) {
        scrollBarsEnabled = enabled;

        if (enabled) {
            if (getVerticalLayoutData().parent != this)
                super.appendChild(verticalLayoutData);

            if (getHorizontalLayoutData().parent != this)
                super.appendChild(horizontalLayoutData);
        } else {
            if (verticalLayoutData != null)
                verticalLayoutData.detach();
            if (horizontalLayoutData != null)
                horizontalLayoutData.detach();
        }
    }

    @Override
    public final void removeAll() {
        contentArea.removeAll();
    }

    protected final Component readFlash() {
        return contentArea;
    }

    /**
     * Only reports whether widget is one of the panels.
     */
    public final boolean isPanel(Component widget) {
        return widget != null && (widget == topPanel || widget == bottomPanel);
    }
}
