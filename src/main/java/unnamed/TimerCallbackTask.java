package unnamed;

import java.util.TimerTask;

/**
 * Timer task that calls {@link CacheStore#flush()}.
 */
public final class TimerCallbackTask extends TimerTask {
	private final CacheStore target;

	public TimerCallbackTask(CacheStore cacheStore) {
		target = cacheStore;
	}

	/**
	 * Runs on the Timer's background thread.
	 */
	public final void run() {
		target.flush();
	}
}
