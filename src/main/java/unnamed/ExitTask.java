/*
 * Worker task for a GameScreen that calls its onResume and then AppBase.flushAll when run, and
 * finishes at once; removal needs no cleanup.
 */
package unnamed;

final class ExitTask implements WorkerTask {
    private final GameScreen screen;

    ExitTask(GameScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onRemoved(int id) {
    }

    @Override
    public final boolean run(int id) {
        // Runs the screen's stop logic (onResume) and flushes once, then the task is done.
        screen.onResume();
        AppBase.flushAll();
        return true;
    }
}
