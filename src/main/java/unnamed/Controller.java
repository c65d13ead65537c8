/*
 * Receives key, pointer and lifecycle events and commands for the current scene, and exposes that
 * scene and a dispatch reset.
 */
package unnamed;

public interface Controller {
    Displayable getCurrentScene();

    void keyPressed(int keyCode);

    void pointerPressed(int x, int y);

    void postCommand(Command msg);

    void resume();

    void keyRepeated(int keyCode);

    void pointerReleased(int x, int y);

    void pause();

    void keyReleased(int keyCode);

    void pointerDragged(int w, int h);

    void resetDispatch();
}
