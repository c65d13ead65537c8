/*
 * Worker task that ends once its InputField's last change is more than 2000 ms old, and marks the
 * tooltip shown at that moment.
 */
package unnamed;

final class TimeoutTask implements WorkerTask {
    private final InputField owner;

    TimeoutTask(InputField owner) {
        this.owner = owner;
    }

    @Override
    public final void onRemoved(int id) {
    }

    @Override
    public final boolean run(int id) {
        // A change time of zero ends the task without marking the tooltip. Returning false keeps
        // the task scheduled.
        if (InputField.getLastChangeTime(this.owner) == 0L) {
            return true;
        } else if (System.currentTimeMillis() - InputField.getLastChangeTime(this.owner) > 2000L) {
            InputField.markTooltipShown(this.owner);
            return true;
        } else {
            return false;
        }
    }
}
