/*
 * Runnable that, when run, calls closeConnection on the PageFetcher it was given.
 */
package unnamed;

public final class CacheCleaner implements Runnable {
	private PageFetcher target;
	
	public CacheCleaner(PageFetcher target) {
		this.target = target;
	}
	
	public final void run() {
		target.closeConnection();
	}
}
