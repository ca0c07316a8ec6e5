/*
 * Timer task that fails a pending fetch. It flags the fetcher for retry, closes it asynchronously,
 * and stores an IOException plus a message ending in " (000)" on the request. It then hands that
 * request to the browser canvas's response handler.
 */
package unnamed;

import java.io.IOException;
import java.util.TimerTask;

public final class ErrorTimerTask extends TimerTask {
   private final PageFetcher fetcher;

   public ErrorTimerTask(PageFetcher fetcher) {
      this.fetcher = fetcher;
   }

   public final void run() {
      PageFetcher.setRetry(this.fetcher, true);
      this.fetcher.closeAsync();
      PageFetcher.requestOf(this.fetcher).setError(new IOException());
      PageFetcher.requestOf(this.fetcher).errorMessage = Strings.get(34) + " (000)";
      BrowserCanvas.getInstance().handleResponse(PageFetcher.requestOf(this.fetcher));
   }
}
