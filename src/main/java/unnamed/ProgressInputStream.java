/*
 * Wraps a replaceable source stream, counts the bytes read, can cap them at a limit and reports
 * progress to the BrowserCanvas. remaining is -1 when there is no limit; setLimit starts a
 * countdown, and reads return -1 once it reaches zero. Progress is sent in batches of 8192 bytes,
 * with a final report at end of stream or on close. When the source is a DecodingInputStream,
 * progress is scaled from totalLength instead of bytesRead. Reads and close synchronize on a
 * private lock around the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream {
	public int bytesRead = 0;
	/**
	 * -1 means no limit; otherwise it counts down to 0, which ends reading.
	 */
	private int remaining = -1;
	private Object lock = new Object();
	/**
	 * Set from outside; used as the reported size for a decoding source.
	 */
	public int totalLength = 0;
	private int contentLength = 0;
	private int pendingBytes = 0;
	public boolean reporting = true;
	private int reportInterval = 8192;
	private InputStream source;

	public ProgressInputStream(InputStream source) {
		this.source = source;
	}

	public final void replaceSource(InputStream replacement) {
		if (source != null && source instanceof DecodingInputStream) {
			// When a decoding source is replaced, the count jumps to totalLength.
			bytesRead = totalLength;
		}
		source = replacement;
	}

	public final void setLimit(int limit) {
		remaining = limit;
		contentLength = limit;
	}

	public final int read() throws IOException {
		if (remaining == 0) {
			return -1;
		}
		int value = -1;
		synchronized (lock) {
			if (source != null) {
				value = source.read();
			}
		}
		// Each read that hits the end reports the end again.
		if(value == -1 || remaining == 0) {
			reportEnd();
		} else {
			++bytesRead;
			if (remaining > 0) {
				--remaining;
			}
			reportProgress(1);
		}
		return value;
	}

	public final int read(byte[] data) throws IOException {
		return read(data, 0, data.length);
	}

	public final int read(byte[] data, int offset, int length)
	throws IOException
	{
		// A zero-length request returns -1, the same as end of stream.
		if (remaining == 0 || length == 0)
			return -1;

		if (remaining >= 0) {
			// With limit 100 and 30 bytes left, a 512-byte request asks for only 30.
			length = Math.min(length, remaining);
		}
		int n = -1;
		synchronized (lock) {
			if (source != null) {
			n = source.read(data, offset, length);
			}
		}
		if (n == -1) {
			// Forcing 0 makes later reads return -1 without touching the source.
			remaining = 0;
			reportEnd();
		} else {
			if (remaining > 0) {
				remaining -= n;
			}
			bytesRead += n;
			reportProgress(n);
		}
		return n;
	}

	/**
	 * Skips byte by byte through read(), so every skipped byte is counted and reported, capped at
	 * the limit.
	 */
	public final long skip(long n) throws IOException {
		if (remaining >= 0) {
			n = Math.min(n, remaining);
		}
		long skipped = 0;
		int ch = 0;
		for (int i = 0; i < n && ch != -1; ++i) {
			if ((ch = read()) != -1) {
				++skipped;
			}
		}
		return skipped;
	}

	public final long skipRemaining() throws IOException {
		// With no limit set, remaining is -1, so nothing is skipped; the limit is cleared
		// afterwards.
		long skipped = skip(remaining);
		remaining = -1;
		return skipped;
	}

	public final void close() throws IOException {

		synchronized (lock) {
			// A second close returns here because the source is already null.
			if (source == null) {
				return;
			}

			reportEnd();
			source.close();
			source = null;
		}
	}

	private void reportProgress(int bytes) {
		// bytes -1 signals the end; -1 and positive counts are handled, others are ignored.
		if (!reporting||bytes < -1) {
			return;
		}
		if (bytes > 0) {
			pendingBytes += bytes;
		}
		// Three 3000-byte reads give 9000 pending, so one update is sent and 808 bytes carry over.
		if (pendingBytes/reportInterval > 0) {
			pendingBytes = pendingBytes%reportInterval;
			if (source instanceof DecodingInputStream) {
				// contentLength 40000 over bytesRead 8192 gives ratio 4, so a totalLength of
				// 100000 reports 25000; a ratio of 0 sends nothing.
				int ratio = contentLength/bytesRead;
				if (ratio != 0) {
					int progress = totalLength/ratio;
					BrowserCanvas.getInstance().setProgress(false, progress);
				}
			} else {
				BrowserCanvas.getInstance().setProgress(false, bytesRead);
			}
		}
		if (bytes == -1) {
			if (source instanceof DecodingInputStream) {
				BrowserCanvas.getInstance().setProgress(true, totalLength);
			} else {
				BrowserCanvas.getInstance().setProgress(true, bytesRead);
			}
		}
	}

	private void reportEnd() {
		if (!reporting) {
			return;
		}
		reportProgress(-1);
	}

	public final int available() throws IOException {
		return source.available();
	}
	public final void mark(int readlimit) {
		source.mark(readlimit);
	}
	public final void reset() throws IOException {
		source.reset();
	}
	public final boolean markSupported() {
		return source.markSupported();
	}
}
