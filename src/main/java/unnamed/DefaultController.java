/*
 * Routes input and lifecycle calls to the scene held in the static ContextManager.currentScene.
 * Key and pointer events are cast to Canvas and forwarded, and any exception is swallowed. pause,
 * resume and resetDispatch act only when isReady accepts the scene. postCommand hands commands to
 * the scene's listener.
 */
package unnamed;

public final class DefaultController implements Controller {
    private ContextManager session;

    DefaultController(ContextManager cm) {
        session = cm;
    }

    /**
     * Requires a non-null scene at depth 0 or 1. At any other depth, pause, resume and
     * resetDispatch do nothing.
     */
    private static boolean isReady() {
        return ContextManager.currentScene != null
                && (ContextManager.currentScene.getDepth() == 0 || ContextManager.currentScene
                        .getDepth() == 1);
    }

    @Override
    public final Displayable getCurrentScene() {
        return ContextManager.currentScene;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Scenes that are not a Canvas, or a null scene, throw here. The exception is swallowed,
        // so the event is dropped silently.
        try {
            ((Canvas) ContextManager.currentScene).onKeyPressed(keyCode);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        try {
            ((Canvas) ContextManager.currentScene).onPointerPressed(x, y);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void postCommand(Command msg) {
        // When there is no scene, the command is dropped.
        if (ContextManager.currentScene != null) {
            ContextManager.currentScene.getListener().onMessage(msg);
        }
    }

    @Override
    public final void resume() {
        try {
            // Any exception thrown from onEnter is swallowed, as it is for onExit in pause.
            if (isReady()) {
                ContextManager.currentScene.onEnter();
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void keyRepeated(int keyCode) {
        try {
            ((Canvas) ContextManager.currentScene).onKeyRepeated(keyCode);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        try {
            ((Canvas) ContextManager.currentScene).onPointerReleased(x, y);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void pause() {
        try {
            if (isReady()) {
                ContextManager.currentScene.onExit();
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        try {
            ((Canvas) ContextManager.currentScene).onKeyReleased(keyCode);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void pointerDragged(int x, int y) {
        try {
            ((Canvas) ContextManager.currentScene).onPointerDragged(x, y);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public final void resetDispatch() {
        if (isReady()) {
            // Hands the current scene to ContextManager's shared instance for dispatch.
            ContextManager.INSTANCE.dispatch((Canvas) ContextManager.currentScene);
        }
    }
}
