/*
 * Lets a widget hand its drawing and input to an InputHandler: paintChildren draws it, and
 * fireScript and handleEventAt ask it first, falling back to Component's handling when it declines
 * or when no shape is set.
 */
package unnamed;

/**
 * Widget of markup tag 52 ("world") that hosts a drawable shape: the map on page "risk", the
 * battle on "batl", the loading animation on "load". Each time the widget is drawn it paints the
 * shape inside its own bounds (the graphics is already translated to the widget), and key and
 * pointer events reaching the widget are offered to the shape before the usual handling.
 */
public final class ShapeNode extends Component {
    /**
     * Null until setShape; every override checks it, so an empty widget acts as a plain Component.
     */
    private InputHandler shape;

    public ShapeNode() {
        super(52);
    }

    /**
     * Replaces the hosted shape; null leaves the widget empty.
     */
    public final void setShape(InputHandler shape) {
        this.shape = shape;
    }

    /**
     * A widget hosting a shape can take the focus, so that key events reach it.
     */
    @Override
    public boolean isInteractive() {
        return shape != null;
    }

    /**
     * The shape is painted under the widget's own children.
     */
    @Override
    protected void paintChildren(Graphics graphics) {
        if (shape != null) {
            shape.draw(graphics);
        }
        super.paintChildren(graphics);
    }

    /**
     * A key the shape does not take bubbles up as usual.
     */
    @Override
    public boolean fireScript(byte kind, int code) {
        // A key the shape takes stops here and is not passed on to Component.
        if (shape != null && shape.onKeyEvent(kind, code)) {
            return true;
        }
        return super.fireScript(kind, code);
    }

    /**
     * Pointer events arrive in screen coordinates and are handed on unchanged: a shape whose widget
     * is not at the origin adds the widget's position itself (SkillScreen on the talt page).
     */
    @Override
    public boolean handleEventAt(byte event, int x, int y) {
        // A true answer from the shape consumes the event, so Component's handling never sees it.
        if (shape != null && shape.onPointerEvent(event, x, y)) {
            return true;
        }
        return super.handleEventAt(event, x, y);
    }
}
