package unnamed;

/*
 * A task that TaskScheduler runs every tick until it is done or cancelled.
 */
public interface WorkerTask {

	/*
	 * Runs one tick of the task.
	 * @param id the id it was scheduled with
	 * @return true when the task is done
	 */
	boolean run(int id);

	/*
	 * Called when the scheduler drops the task.
	 * @param id the id it was scheduled with
	 */
	void onRemoved(int id);
}
