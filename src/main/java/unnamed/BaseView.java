/*
 * Abstract view over an AppBase target: subclasses implement update and render, which may throw
 * ImageStreamException, and setHandler stores a Controller.
 */
package unnamed;

public abstract class BaseView {
    private Controller handler;
    public AppBase target;

    public BaseView(AppBase target) {
        this.target = target;
    }

    public abstract void update() throws ImageStreamException;

    public void setHandler(Controller handler) {
        this.handler = handler;
    }

    public abstract void render() throws ImageStreamException;
}
