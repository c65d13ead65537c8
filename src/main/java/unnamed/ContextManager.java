/*
 * Tracks the one current scene, hands scenes to the device loader and paints the current scene
 * onto the device view. A single instance is created at class load, and its constructor builds the
 * shared controller that register installs on an application's dispatcher. Paint requests from any
 * canvas other than the current scene are ignored.
 */
package unnamed;

import com.ea.android.eadroid.core.DeviceLoader;

public final class ContextManager {

    static Displayable currentScene;
    private static DefaultController sceneListener;
    static final ContextManager INSTANCE;
    private boolean dispatching;

    static {
        ContextManager.currentScene = null;
        ContextManager.sceneListener = null;
        // Must run after the null assignments above, because the constructor is what sets
        // sceneListener; with the order swapped, sceneListener would be left null.
        INSTANCE = new ContextManager();
    }

    private ContextManager() {
        sceneListener = new DefaultController(this);
    }

    public static ContextManager register(final AppBase app) {
        app.getDispatcher().setHandler(ContextManager.sceneListener);
        return ContextManager.INSTANCE;
    }

    public static Controller getInstance() {
        return ContextManager.sceneListener;
    }

    /**
     * Null or already current scenes are ignored. A scene of depth 5 is loaded on the device
     * without becoming current. Any other scene takes the layout link from the previous scene,
     * becomes current and gets onExit before loading.
     */
    public final void setScene(final Displayable currentScene) {
        if (currentScene == ContextManager.currentScene || currentScene == null) {
            return;
        }
        if (currentScene.getDepth() != 5) {
            if (ContextManager.currentScene != null) {
                final Displayable v = ContextManager.currentScene;
                if (v.layout != null && ContextManager.currentScene == v) {
                    ContextManager.currentScene.layout = null;
                }
            }
            currentScene.layout = this;
            (ContextManager.currentScene = currentScene).onExit();
        }
        DeviceLoader.device.loadDevice(currentScene);
    }

    protected final void dispatch(final Canvas obj) {
        if (obj == ContextManager.currentScene && DeviceLoader.device != null && !this.dispatching) {
            DeviceLoader.device.getView().flush();
            this.dispatching = true;
            // Paint exceptions are swallowed so that the dispatching flag is always cleared and
            // the device reset still runs.
            try {
                obj.paint(DeviceLoader.device.getView());
            } catch (Exception ex) {}
            this.dispatching = false;
            DeviceLoader.device.reset();
        }
    }

    /**
     * Works like the single-argument form but ends by setting the device depth instead of
     * resetting it.
     */
    protected final void dispatch(final Canvas obj, final int depth) {
        if (obj == ContextManager.currentScene && DeviceLoader.device != null && !this.dispatching) {
            DeviceLoader.device.getView().flush();
            this.dispatching = true;
            try {
                obj.paint(DeviceLoader.device.getView());
            } catch (Exception ex) {}
            this.dispatching = false;
            DeviceLoader.device.setDepth(depth);
        }
    }
}
