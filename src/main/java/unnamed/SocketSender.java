package unnamed;

/**
 * Background thread that pushes pending output about every 100 ms until stop() is called.
 */
final class SocketSender implements Runnable {
	private final SocketConnection connection;
	private boolean running;
	private Thread thread;

	public SocketSender(SocketConnection connection) {
		this.connection = connection;
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop() {
		// running is not volatile, so the loop may not see this change promptly.
		this.running = false;
		this.thread = null;
	}

	public final void run() {
		while (this.running) {
			try {
				connection.sendPending();
				Thread.sleep(100);
			} catch (Throwable e) {
				// Any failure closes the connection, which also stops this loop.
				connection.close();
				Console.logError("SocketSender.run", e);
			}
		}
	}
}
