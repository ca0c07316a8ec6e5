/*
 * Animation thread for a host: every 100 ms it advances unstarted, fully visible SlideShow
 * listeners and active ImageElement children, repaints the host when any changed, and pauses once
 * nothing in view animates. requestResume ends a pause, pause requests one, and requestStop ends
 * the loop, after which the host's lists are emptied and isCollapsed reset.
 */
package unnamed;

public final class TaskRunner extends Thread {
	public boolean running = true;
	private boolean paused;
	private Component host;
	
	public TaskRunner(Component host) {
		this.host = host;
	}
	
	public final synchronized void requestStop() {
  	if (running) {
  		running = false;
  		notifyAll();
  	}
  }

  /**
   * With check false it refuses to pause while a fully visible unstarted slide exists (or, lacking
   * listeners, a fully visible image); with check true it resumes or clears those first, then
   * pauses.
   */
  public final synchronized void pause(boolean check) {
  	if (paused) { return; }
		
  	if (host.listeners != null) {
  		int go = host.listeners.size();
  		
  		for (int i=0; i<go; i++) {
  			SlideShow slide = (SlideShow)host.listeners.elementAt(i);
  			if (host.getCursor().isFullyVisible(slide) && !slide.started) {
  				if (!check) { return; }
  				slide.resume();
  			}
  		}
  	} else if (host.children != null) {
  		int go = host.children.size();
  		for (int i=0; i<go; i++) {
  			ImageElement image = (ImageElement)host.children.elementAt(i);
  			if (host.getCursor().isFullyVisible(image)) {
  				if (!check) { return; }
  				image.clearRepaintPending();
  			}
  		}
  	}
  	paused = true;
		notifyAll();
  }
  
	public final synchronized void requestResume() {
  	if (paused) {
  		paused = false;
  		notifyAll();
  	}
  }
	
  public final void run() {
  	host.isCollapsed = true;
    while (running) {
    	if (paused) {
    		try { synchronized (this) { if (paused && running) { wait(); } } } catch (InterruptedException ex) {}
    		continue;
    	}
    	
  		// This wait sets the frame interval; stop or resume cuts it short.
  		try { synchronized (this) { wait(100); } } catch (InterruptedException ex) {}
    	synchronized (this) {
    		boolean needRepaint = false;
    		boolean hasActiveItem = false;
    	
    		if (host.listeners != null) {
    			int go = host.listeners.size();
    			for (int i=0; i<go; i++) {
    				SlideShow slide;
    				if (!(slide=(SlideShow)host.listeners.elementAt(i)).started) {
    					if (host.getCursor().isFullyVisible(slide)) {
    						hasActiveItem = true;
    						if (slide.animate(System.currentTimeMillis())) { needRepaint = true; }
    					} else {
    						slide.resume();
    					}
    				}
    			}
    		}
    	
    		if (host.children != null) {
    			int go = host.children.size();
    			for (int i=0; i<go; i++) {
    				ImageElement image = (ImageElement)host.children.elementAt(i);
    				if (host.getCursor().isActiveInView(image)) {
    					hasActiveItem = true;
    					if (image.advanceFrame(System.currentTimeMillis())) { needRepaint = true; }
    				} else {
    					image.clearRepaintPending();
    				}
    			}
    		}
    		if (needRepaint) {
    			host.onAfterDraw();
    		} else if (!hasActiveItem) { // area does not contain an animation
    			paused = true;
    		}
    	}
    } // while running
    
    // thread stopped.
    if (host.listeners != null) {
			host.listeners.removeAllElements();
		}
		if (host.children != null) {
			host.children.removeAllElements();
		}
    host.isCollapsed = false;
    host = null;
  }
}
