package unnamed;

/**
 * Receives input and lifecycle events and routes them to a scene.
 */
public interface Controller {
    Widget getSession();

    void setMode(int keyCode);

    void setPosition(int x, int y);

    void dispatchMessage(Command msg);

    void resume();

    void setSpeed(int keyCode);

    void setSize(int x, int y);

    void pause();

    void setVolume(int keyCode);

    void setRange(int w, int h);

    void release();
}
