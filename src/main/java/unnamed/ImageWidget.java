/*
 * Leaf widget that shows either a bitmap source, drawn through a TiledLayer that can animate
 * across cells, or the image of a ResourceModel. Attributes and options set the picture, the
 * displayed size, the transform mode, cell indices and a count; changes update primarySize and
 * secondarySize, mark the layer dirty and invalidate layout. computeSize grows the base size to
 * fit the picture, relayout builds or refreshes the layer and aligns it inside the insets, and
 * paintChildren draws it and starts a PeriodicTask when there is more than one cell.
 */
package unnamed;

import java.util.Objects;

public final class ImageWidget extends Component
{
    /**
     * Returned as the default "align" value, so pictures align with FILL unless a style says
     * otherwise.
     */
    private static final EdgeFlags alignAttr = EdgeFlags.FILL;
    private Image source;
    private ResourceModel image;
    private WorkerTask animationTask;
    private long startTime;
    private TiledLayer drawable;
    private int primarySize;
    private int secondarySize;
    private int[] spans;
    private int maxCount;
    /**
     * Transform mode from Parser.parseTransform; modes 4 to 7 swap width and height in layout.
     */
    private int mode;
    /**
     * Set when the bitmap, a size or the mode changes, so that relayout reloads the TiledLayer's
     * image.
     */
    private boolean dirty;
    
    private ImageWidget() {
        super(11);
        this.mode = 0;
        this.dirty = true;
    }
    
    private ImageWidget setImage(final ResourceModel image) {
        this.image = image;
        if (image != null) {
            // If the model has no loaded image yet, getIntrinsicSize gives 0 by 0, and computeSize
            // calls this again later.
            this.primarySize = this.getIntrinsicSize().width;
            this.secondarySize = this.getIntrinsicSize().height;
        }
        else {
            this.primarySize = 0;
            this.secondarySize = 0;
        }
        super.invalidate();
        return this;
    }
    
    /**
     * The size of the model's image.
     */
    private Dimension getIntrinsicSize() {
        final Image img = this.image.getImageObject();
        return img != null ? new Dimension(img.getWidth(), img.getHeight()) : new Dimension();
    }

    private ImageWidget setSource(final Image source) {
        this.source = source;
        if (source != null) {
            this.primarySize = source.getWidth();
            this.secondarySize = source.getHeight();
        }
        else {
            // Clearing the source also drops the TiledLayer, so paintChildren draws the model
            // image instead.
            this.drawable = null;
            this.primarySize = 0;
            this.secondarySize = 0;
        }
        this.dirty = true;
        super.invalidate();
        return this;
    }
    
    // modes that swap width and height
    private boolean isVertical() {
        // Example: a 40 by 20 frame in mode 5 is laid out 20 wide and 40 high.
        return this.mode == 5 || this.mode == 6 || this.mode == 7 || this.mode == 4;
    }
    
    @Override
    public final void resetSelf() {
        super.resetSelf();
    }
    
    @Override
    protected final Object getDefaultProperty(final String s) {
        return "align".equals(s) ? ImageWidget.alignAttr : super.getDefaultProperty(s);
    }
    
    @Override
    public final boolean setOption(final int n, final Object o) {
        // Option 5 takes an Image and option 70 a ResourceModel; any other object type clears the
        // matching picture.
        boolean b = false;
        if (5 == n) {
            if (o instanceof Image) {
                this.setSource((Image)o);
            }
            else {
                this.setSource(null);
            }
            b = true;
        }
        else if (70 == n) {
            if (o instanceof ResourceModel) {
                this.setImage((ResourceModel)o);
            }
            else {
                this.setImage(null);
            }
            b = true;
        }
        else {
            b = super.setOption(n, o);
        }
        return b;
    }
    
    @Override
    public final boolean applyAttribute(final int n, final String s) {
        boolean b = false;
        // Integer.parseInt throws NumberFormatException on a malformed number before the field is
        // assigned, so the field keeps its old value.
        switch (n) {
            case 4: {
                this.setSourceName(s);
                b = true;
                break;
            }
            case 7: {
                this.primarySize = Integer.parseInt(s);
                this.dirty = true;
                super.invalidate();
                b = true;
                break;
            }
            case 8: {
                this.secondarySize = Integer.parseInt(s);
                this.dirty = true;
                super.invalidate();
                b = true;
                break;
            }
            case 6: {
                // Only dirty is set here: the new orientation is applied at the next relayout, and
                // layout is not invalidated.
                this.mode = Parser.parseTransform(s);
                this.dirty = true;
                b = true;
                break;
            }
            case 9: {
                // Spans are applied by setIndices on every relayout, so they need no dirty flag.
                this.spans = Parser.parseIntArray(s, 1, ",");
                super.invalidate();
                b = true;
                break;
            }
            case 10: {
                this.maxCount = Integer.parseInt(s);
                b = true;
                break;
            }
            default: {
                b = super.applyAttribute(n, s);
                break;
            }
        }
        return b;
    }
    
    @Override
    public final Component appendChild(final Component component) {
        // Refuses children: always returns null and adds nothing.
        return null;
    }
    
    @Override
    protected final void paintChildren(final Graphics graphics) {
        if (this.drawable != null) {
            // The animation task is created lazily at paint time. startTime is zeroed and the
            // layer reset so each run starts over, and because relayout cancels the task, the next
            // paint starts it again.
            if (this.drawable.getCellCount() > 1 && this.animationTask == null) {
                this.startTime = 0L;
                this.drawable.reset();
                animationTask = new PeriodicTask(this);
                TaskScheduler.primary.schedule(animationTask, 0);
            }
            this.drawable.paint(graphics);
        }
        else if (this.image != null && this.image.getImageObject() != null) {
            // In the model branch, the offsets that relayout stored in imageWidth and imageHeight
            // serve as the drawing position.
            graphics.drawImage(this.image.getImageObject(), this.image.imageWidth, this.image.imageHeight, 20);
        }
    }
    
    @Override
    public final boolean onKey(final int n) {
        return 5 == n || 70 == n || super.onKey(n);
    }
    
    @Override
    public final LayoutStrategy getLayout() {
        return null;
    }
    
    @Override
    public final Object getValueFor(final int n) {
        return super.getValueFor(n);
    }
    
    @Override
    public final Component cloneFor(final DataNode context) {
        // The copy shares source, image and the spans array by reference but gets no TiledLayer or
        // task of its own. Its dirty flag starts true, so its first relayout builds a fresh layer.
        final ImageWidget picture = new ImageWidget((byte)0);
        picture.source = this.source;
        picture.image = this.image;
        picture.spans = this.spans;
        picture.maxCount = this.maxCount;
        picture.mode = this.mode;
        picture.primarySize = this.primarySize;
        picture.secondarySize = this.secondarySize;
        picture.visible = this.visible;
        picture.setName(this.getName());
        if (super.getStyle() != null) {
            picture.setStyle(super.getStyle().copy());
        }
        picture.setStyleClasses(super.getStyleClasses());
        if (this.getContext() != null) {
            picture.setContext(context);
            // Each listener is rebuilt with the copy as its target, keeping the id, options and
            // template, by walking next links for getSize steps.
            if (this.hasListeners()) {
                MessageNode message = (MessageNode)this.listeners.getHead();
                picture.listeners = new LinkedNodeList();
                for (int size = this.listeners.getSize(), i = 0; i < size; ++i) {
                    picture.listeners.append(new MessageNode(Objects.requireNonNull(picture), message.messageId, message.options, message.template));
                    message = message.next;
                }
            }
            context.addListener(picture);
        }
        Component component = super.getFirstChild();
        while (component != null) {
            component.cloneFor(context);
            component = component.next;
        }
        return picture;
    }
    
    @Override
    public final Dimension computeSize(final int n) {
        Dimension size;
        if (super.isLayoutStale(n)) {
            size = super.computeSize(n);
            // A zero primary size with a model set means the model had no image when it was set,
            // so the size is measured again.
            if (this.image != null && this.primarySize == 0) {
                this.setImage(this.image); // a model that the background loader filled after it was set
            }
            if (this.source != null || this.image != null) {
                final Dimension base = this.getMinSize();
                final boolean vertical = this.isVertical();
                // The picture size replaces the base size only when it is larger. Example: with
                // base 10 by 10 and a 40 by 20 picture, mode 0 adds 30 to the width and 10 to the
                // height, while mode 5 adds 10 and 30.
                size.width += Math.max(base.width, vertical ? this.secondarySize : this.primarySize) - base.width;
                size.height += Math.max(base.height, vertical ? this.primarySize : this.secondarySize) - base.height;
            }
        }
        else {
            // When layout is still current, the cached scratch size is returned unchanged.
            size = super.getScratchSize();
        }
        return size;
    }
    
    public final ImageWidget setSourceName(final String s) {
        // A null or empty name clears the source instead of loading one.
        if (s != null && s.length() != 0) {
            this.setSource(Parser.loadImage(s));
        }
        else {
            this.setSource(null);
        }
        return this;
    }
    
    @Override
    public final void relayout() {
        // Any running animation is stopped on every relayout; paintChildren restarts it if the
        // layer still has several cells.
        if (this.animationTask != null) {
            TaskScheduler.primary.cancel(this.animationTask);
            this.animationTask = null;
        }
        if (this.source != null) {
            if (this.drawable == null) {
                // A new layer already holds the current image and sizes, so dirty is cleared
                // without a setImage call.
                this.drawable = new TiledLayer(this.source, this.primarySize, this.secondarySize);
                this.dirty = false;
            }
            else if (this.dirty) {
                this.drawable.setImage(this.source, this.primarySize, this.secondarySize);
                this.dirty = false;
            }
            this.drawable.setOrientation(this.mode);
            if (this.spans != null) {
                this.drawable.setIndices(this.spans);
            }
            final Insets insets = this.getTotalInsets();
            int left = insets.left;
            int top = insets.top;
            final EdgeFlags align = this.getAlign();
            if (align != null) {
                final boolean vertical = this.isVertical();
                // Alignment gets the inner width and height left after insets, plus the displayed
                // picture size (swapped for modes 4 to 7), and returns an offset that is added to
                // the inset origin.
                left += align.computeHorizontal(this.getWidth() - insets.left - insets.right, vertical ? this.secondarySize : this.primarySize);
                top += align.computeVertical(this.getHeight() - insets.top - insets.bottom, vertical ? this.primarySize : this.secondarySize);
            }
            this.drawable.setPosition(left, top);
        }
        else if (this.image != null) {
            final Insets insets2 = this.getTotalInsets();
            int left2 = insets2.left;
            int top2 = insets2.top;
            final EdgeFlags align2 = this.getAlign();
            if (align2 != null) {
                final boolean vertical2 = this.isVertical();
                left2 += align2.computeHorizontal(this.getWidth() - insets2.left - insets2.right, vertical2 ? this.secondarySize : this.primarySize);
                top2 += align2.computeVertical(this.getHeight() - insets2.top - insets2.bottom, vertical2 ? this.primarySize : this.secondarySize);
            }
            // The model's imageWidth and imageHeight fields receive the computed x and y position,
            // not a size.
            this.image.imageWidth = left2;
            this.image.imageHeight = top2;
        }
        super.markUnlaidOut();
    }
    
    public final Image getSource() {
        return this.source;
    }
    
    public ImageWidget(final byte b) {
        this();
    }
    
    /**
     * These static accessors expose animation state to code given this widget, such as the
     * PeriodicTask, and each assignment returns the value stored.
     */
    static WorkerTask clearAnimationTask(final ImageWidget picture) {
        return picture.animationTask = null;
    }
    
    static long setStartTime(final ImageWidget picture, final long startTime) {
        return picture.startTime = startTime;
    }
    
    static long getStartTime(final ImageWidget picture) {
        return picture.startTime;
    }
    
    static int getMaxCount(final ImageWidget picture) {
        return picture.maxCount;
    }
    
    static TiledLayer getDrawable(final ImageWidget picture) {
        return picture.drawable;
    }
}
