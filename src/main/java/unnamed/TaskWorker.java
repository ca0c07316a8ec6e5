/*
 * Single-slot worker: submit hands over a TitleBar and id, run calls onSize(id) and empties the
 * slot; submissions while it is full are dropped.
 */
package unnamed;

public final class TaskWorker extends Thread {
	public TitleBar task;
	private int taskId = -1;
	private boolean cancelled = false;
 
	
	public final void submit(TitleBar task, int id) {
		synchronized (this) {
			if (this.task != null) { return; }
			this.task = task;
			this.taskId = id;
			notify();
		}
	}
	
	public final void cancel() {
		synchronized (this) {
			cancelled = true;
			notify();
		}
	}

	public final void run() {
		while (!cancelled) {
			try {
				// The task runs holding the lock, so submit and cancel block until it returns.
				synchronized (this) { if (task != null) {
					try {
						task.onSize(taskId);
					} catch (Throwable th) {
					} finally {
						task = null;
						taskId = -1;
					}
				} else { wait(); } }
			} catch (Throwable th) {}
		} // while not cancelled
	} // run
}
