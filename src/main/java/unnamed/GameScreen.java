/*
 * Base screen that ties the shared GameContext and the two TaskScheduler queues to a fixed
 * lifecycle. The constructor registers the screen with ContextManager and makes it the value
 * getCurrent returns. onPause either restarts both schedulers after an exit request, or clears the
 * primary queue and initializes GameContext if it is not yet set up. onResume reverses that
 * set-up.
 */
package unnamed;

public abstract class GameScreen extends AppBase {
    private static GameScreen current;
    private ContextManager eventHandler;
    private boolean exitRequested;

    public GameScreen() {
        this.eventHandler = ContextManager.register(this);
        this.exitRequested = false;
        current = this;
    }

    public static GameScreen getCurrent() {
        return current;
    }

    @Override
    protected final void onPause() {
        if (this.exitRequested) {
            this.exitRequested = false;
            if (GameContext.isInitialized()) {
                GameContext.getCanvas();
            }
            TaskScheduler.secondary.start();
            TaskScheduler.primary.start();
        } else if (!GameContext.isInitialized()) {
            TaskScheduler.primary.clear();
            final DeviceInputHandler inputHandler = new DeviceInputHandler(this);
            GameContext.init(this.eventHandler, inputHandler, new Parser());
        }
    }

    @Override
    protected final void onResume() {
        TaskScheduler.primary.stop();
        GameContext.release();
        this.eventHandler.setScene((Displayable) null);
    }

    public abstract void onEnter();

    public abstract void onExit();

    /**
     * While the primary scheduler is active, shutdown is deferred to an ExitTask queued there.
     * Otherwise the screen tears down at once through onResume and then flushes through AppBase.
     */
    public final void exit() {
        if (TaskScheduler.primary.isActive()) {
            TaskScheduler.primary.schedule(new ExitTask(this), 0);
            return;
        }
        this.onResume();
        AppBase.flushAll();
    }
}
