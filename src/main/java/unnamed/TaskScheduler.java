package unnamed;

import java.util.Vector;

/**
 * Runs WorkerTask tasks on its own thread about every tickMillis. Tasks and their long[] states sit
 * at matching indexes in two parallel vectors, so every insert or removal must touch both.
 */
public final class TaskScheduler implements Transformer, Runnable {
    public static final TaskScheduler primary = new TaskScheduler();
    public static final TaskScheduler secondary = new TaskScheduler();
    private static int tickMillis = 50;
    public boolean paused;
    private Thread thread;
    private boolean running = false;
    public int cycleCount = 0;
    private final Vector tasks = new Vector();
    private Vector taskStates = new Vector();
    private int currentIndex = -1;

    public TaskScheduler() {
        new Object();
        Console.refreshSize();
    }

    /**
     * Removes the task at currentIndex and steps the index back one, so the loop's increment lands
     * on the element that slid into this slot. onRemoved gets the task id after removal.
     */
    private void removeCurrent(WorkerTask task) {
        long[] state = (long[])this.taskStates.elementAt(this.currentIndex);
        this.tasks.removeElementAt(this.currentIndex);
        this.taskStates.removeElementAt(this.currentIndex);
        --this.currentIndex;
        task.onRemoved((int)state[0]);
    }

    private void addTask(WorkerTask task, int id, long delay, long interval, int runs) {
        // state: id, creation time, initial delay, interval, expiry, remaining runs, last run time
        long[] state = new long[]{(long)id, System.currentTimeMillis(), delay, interval, -1L, (long)runs, -1L};
        this.tasks.addElement(task);
        this.taskStates.addElement(state);
    }

    public static int getTickMillis() {
        return tickMillis;
    }

    @Override
    public final Object transform(int command, Object arg) {
        String result;
        switch (command) {
            case -2:
                int count = this.tasks.size();
                StringBuffer summary = new StringBuffer("<定时任务数").append(count).append("个:");

                for (int index = 0; index < count; ++index) {
                    StringBuffer entry = new StringBuffer(this.tasks.elementAt(index).getClass().getName());
                    entry.append("[").append(((long[])this.taskStates.elementAt(index))[0]).append("];");
                    summary.append((Object)entry);
                }

                result = summary.append(">").toString();
                break;
            default:
                result = "";
        }

        return result;
    }

    public final void schedule(WorkerTask task, int id) {
        this.scheduleAfter(task, id, -1L);
    }

    public final void scheduleAfter(WorkerTask task, int id, long delay) {
        this.scheduleRepeating(task, id, delay, -1L);
    }

    public final void scheduleRepeating(WorkerTask task, int id, long delay, long interval) {
        this.addTask(task, id, delay, interval, -1);
    }

    public final void scheduleLimited(WorkerTask task, int id, long delay, long interval, int runs) {
        this.addTask(task, id, delay, interval, runs);
    }

    public final boolean isOnWorkerThread() {
        return this.thread == Thread.currentThread();
    }

    /**
     * Removes every entry for this task, whatever its id. Stepping currentIndex back for entries
     * at or before it keeps a running pass from skipping an element.
     */
    public final boolean cancel(WorkerTask task) {
        boolean cancelled;
        int index;
        for (cancelled = false; (index = this.tasks.indexOf(task)) != -1; cancelled = true) {
            long[] state = (long[])this.taskStates.elementAt(index);
            this.tasks.removeElementAt(index);
            this.taskStates.removeElementAt(index);
            task.onRemoved((int)state[0]);
            if (index <= this.currentIndex) {
                --this.currentIndex;
            }
        }

        return cancelled;
    }

    public final boolean isActive() {
        return this.thread != null && this.running;
    }

    /**
     * Only the first entry matching both id and task is removed. currentIndex steps back when the
     * entry is at or before it, as in cancel.
     */
    public final boolean cancelWithId(WorkerTask task, int id) {
        for (int index = 0; index < this.tasks.size(); ++index) {
            long[] state = (long[])this.taskStates.elementAt(index);
            WorkerTask candidate = (WorkerTask)this.tasks.elementAt(index);
            if (state[0] == (long)id && candidate.equals(task)) {
                this.tasks.removeElementAt(index);
                this.taskStates.removeElementAt(index);
                if (index <= this.currentIndex) {
                    --this.currentIndex;
                }
                task.onRemoved((int)state[0]);
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing while the worker thread is running, so a pass never sees the vectors emptied
     * under it. Each task gets onRemoved with its id before the vectors are emptied.
     */
    public final void clear() {
        if (!this.isActive()) {
            int count = this.tasks.size();

            for (int index = 0; index < count; ++index) {
                long[] state = (long[])this.taskStates.elementAt(index);
                ((WorkerTask)this.tasks.elementAt(index)).onRemoved((int)state[0]);
            }

            this.tasks.removeAllElements();
            this.taskStates.removeAllElements();
        }
    }

    public final int getTaskCount() {
        return this.tasks.size();
    }

    /**
     * A second call while running does nothing. cycleCount restarts at zero on each start.
     */
    public final synchronized void start() {
        if (!this.running) {
            this.running = true;
            this.cycleCount = 0;
            if (this.thread == null) {
                this.thread = new Thread(this);
                this.thread.start();
            }
        }
    }

    private synchronized boolean exitWorker() {
        if (this.running) {
            return false;
        }
        this.thread = null;
        return true;
    }

    /**
     * Only clears the flag; the thread ends after its current pass and sleep, then sets thread to
     * null.
     */
    public final void stop() {
        this.running = false;
    }

    @Override
    public final void run() {
        while (this.running || !this.exitWorker()) {
            long cycleStart = System.currentTimeMillis();
            if (!this.tasks.isEmpty() && !this.paused) {
                this.currentIndex = 0;

                while (this.currentIndex < this.tasks.size()) {
                    WorkerTask task = null;

                    try {
                        task = (WorkerTask)this.tasks.elementAt(this.currentIndex);
                        long now = System.currentTimeMillis();
                        long[] state = (long[])this.taskStates.elementAt(this.currentIndex);
                        // Due when there is no delay (-1) or the delay since creation has passed,
                        // and there is no interval (-1) or the interval since the last run has
                        // passed. The last run starts at -1, so the first interval check compares
                        // against nearly the whole clock and passes.
                        if ((state[2] == -1L || now - state[1] >= state[2]) && (state[3] == -1L || now - state[6] >= state[3])) {
                            // An expiry of -1 never expires. addTask always stores -1, so only a
                            // changed state reaches this test.
                            if (state[4] != -1L && now - state[1] > state[4]) {
                                this.removeCurrent(task);
                            } else if (state[5] == 0L) {
                                this.removeCurrent(task);
                            } else {
                                --state[5];
                                state[6] = now;
                                // A task that returns true from run is done and is
                                // removed right away.
                                if (task.run((int)state[0]) && this.currentIndex >= 0 && this.taskStates.elementAt(this.currentIndex) == state) {
                                    this.removeCurrent(task);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Console.logError("Worker Exception " + task, e);
                    } catch (Error e) {
                        Console.logError("Worker Error " + task, e);
                        if (task != null) {
                            this.currentIndex = -1;
                            this.cancel(task);
                        }
                        break;
                    }

                    ++this.currentIndex;
                }

                this.currentIndex = -1;
            }

            if (this.running) {
                // Wraps to 0 instead of overflowing past Integer.MAX_VALUE.
                this.cycleCount = this.cycleCount < Integer.MAX_VALUE ? this.cycleCount + 1 : 0;
                long cycleEnd = System.currentTimeMillis();

                try {
                    long elapsed = cycleEnd - cycleStart;
                    // Sleeps the rest of the tick. With tickMillis 50 and a 20 ms pass it sleeps
                    // 30 ms. A pass longer than the tick sleeps 1 ms, so the thread still yields.
                    Thread.sleep(this.running && elapsed <= (long)tickMillis ? (long)tickMillis - elapsed : 1L);
                } catch (InterruptedException e) {
                    Console.logError("", e);
                }
            }
        }
    }
}
