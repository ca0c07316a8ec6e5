/*
 * Inflates a gzip stream on demand. When the shared ring buffer is empty it asks the inflater for
 * up to 32768 more bytes, reading the gzip header once first. Reads are served from the ring
 * buffer until the inflater reports it is done.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream
	extends InputStream
{
	private byte[] singleByte = new byte[1];
	private GzipInflater source;
	private RingBuffer ringBuffer;

	public final int read(
		byte[] buf,
		int offset,
		int length)
		throws IOException {

		return readInto(buf, offset, length);
	}

	public final int available() {
		// A fixed value, not the number of bytes actually buffered.
		return 32768;
	}

	private int readInto(
		byte[] buf,
		int offset,
		int length)
		throws IOException {
		int retval = 0;

		// Keeps filling until the request is met; it returns a partial count at end of data, and
		// -1 only when no byte was copied.
		while (length > 0) {
			int gzlen = Math.min(length,
				32768);

			if (ringBuffer.readPos
				!= ringBuffer.writePos) {
				int l = ringBuffer.read(buf,
					offset, length);
				if (l > 0) {
					offset += l;
					length -= l;
					retval += l;
				} else if (l >= 0) {
					continue;
				} else {
					if (retval == 0)
						retval = -1;
					break;
				}
			} else {
				if (source.done) {
					if (retval == 0)
						retval = -1;
					break;
				}

				if (source.headerRead == false)
					source.readHeader();

				source.outputLimit = gzlen;
				source.inflate();
			}
		}

		return retval;
	}

	public final int read()
		throws IOException {
		singleByte[0] = 0;
		if (readInto(singleByte, 0, 1) == -1)
			return -1;

		return singleByte[0] & 0xFF;
	}

	public final void close()
		throws IOException {
		source.input.close();
	}

	public DecodingInputStream(
		InputStream inputstream,
		int limit) {
		ringBuffer = new RingBuffer();
		source = new GzipInflater(inputstream,
			ringBuffer, limit);
	}
}
