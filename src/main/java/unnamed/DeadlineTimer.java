/*
 * Thread that waits for one pending deadline and then calls onAfterDraw on the component
 * ImageCache.getOwner returns for owner. A deadline of -1 means none; scheduleAt only moves it
 * earlier, and terminate ends the loop.
 */
package unnamed;

public final class DeadlineTimer extends Thread {
  private volatile long deadline;
  private volatile boolean stopped;
	private long now;
	private long deadlineTmp;
	private final ImageCache owner;
	
  public DeadlineTimer(ImageCache owner) {
  	this.owner = owner;
    deadline = -1;
    stopped = false;
  }

  public final void run() {
  	try {
  		while (!stopped) {
  			now = System.currentTimeMillis();
  			deadlineTmp = deadline;
  			if (deadlineTmp == -1) { // no deadline set
  				synchronized (this) {
  					try	{ if (deadline == -1 && !stopped) { wait(); } } catch (InterruptedException x) {}
  				}
  				continue;
  			}

  			// Past the deadline it is reset to -1 before the callback, so a deadline set during
  			// the callback survives.
  			if (now < deadlineTmp) {
	    		// didn't have deadline yet, sleep
					synchronized (this) {
						// Re-reading deadline under the lock before waiting means a scheduleAt or
						// terminate after deadlineTmp was read is not missed.
						try	{ if (deadline == deadlineTmp && !stopped) { wait(deadlineTmp - now); } } catch (InterruptedException x) {}
					}
	    	} else {
	    		// past deadline; cancel timer
	    		deadline = -1;
	    		
	    		// notify owner that deadline has expired
	    		ImageCache.getOwner(owner).onAfterDraw();
  			}
    	}
  	} catch (Throwable t) {
    		t.printStackTrace();
  	}
  }
    
  public final void terminate() {
    stopped = true;
  	synchronized (this) {
			notifyAll();
		}
  }
    
  /**
   * With a deadline at 500, scheduleAt(300) replaces it and wakes the thread; scheduleAt(800) is
   * ignored.
   */
  public final void scheduleAt(long time) {
    if (deadline < 0 || time < deadline) {
    	deadline = time;
      if (isAlive()) {
    		synchronized (this) {
    			notifyAll();
    		}
      }
    }
  }
}
