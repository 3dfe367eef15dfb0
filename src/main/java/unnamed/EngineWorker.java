package unnamed;

/**
 * The body of one TransportEngine thread (threadType 1: receive loop, 2: send loop).
 * The loop sleeps in waitForWork until wakeUp or terminate is called.
 */
public abstract class EngineWorker implements Runnable {
	public final int threadType;
	public volatile boolean stopped = false;
	/** when the current piece of work started, 0 while idle */
	public volatile long workStartTime = 0L;
	/**
	 * Keeps a wakeUp that arrives while the loop is not waiting, so the next waitForWork returns
	 * at once.
	 */
	private boolean woken = false;

	public EngineWorker(int th) {
		this.threadType = th;
	}

	public final synchronized void terminate() {
		stopped = true;
		notify();
	}

	/** waits for wakeUp or terminate, at most ms milliseconds (0: no limit) */
	public final synchronized void waitForWork(int ms) {
		if (!woken && !stopped) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				DebugLog.log("EngineWorker.waitForWork interrupted");
			}
		}
		// Cleared after every wait, so one wakeUp releases exactly one wait. A timeout or an
		// interrupt also returns here.
		woken = false;
	}

	public final synchronized void wakeUp() {
		woken = true;
		notify();
	}
}
