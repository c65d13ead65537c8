package unnamed;

/**
 * What a ShapeNode hosts: painting with a graphics context, key events (kind, key) and pointer
 * events (kind, x, y).
 */
public interface InputHandler {

    void draw(Graphics g);

    boolean onKeyEvent(byte kind, int value);

    boolean onPointerEvent(byte kind, int x, int y);

}
