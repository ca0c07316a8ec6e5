/*
 * Copies every byte read from the wrapped stream into a fixed-size buffer laid out as a cache
 * record, and hands each full buffer to the cache store as one record. Construction writes a
 * shared prefix once, holding the time, the expiry, the URL without its fragment and the locale
 * name. Reads add a body section and addHeader adds a header section after that prefix, each
 * opened by a marker int and a length slot. When the buffer fills, flushRecord patches the
 * lengths, stores a copy and restarts after the prefix; close flushes the rest and fills in the
 * metadata.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/* Filter for streams that cache received contents. */
public final class CachingInputStream
	extends InputStream
	implements Palette
{
	/**
	 * Receives the records; it comes from CacheStore.open(), while the store passed to the
	 * constructor supplies the buffer size and writes the etag.
	 */
	private CacheStore /*@ nullable */
		cacheStore;
	private InputStream source;
	private byte[] buffer;
	/**
	 * Prefix length counted from byte 20, so each record's sections start at 20 + headerLen.
	 */
	private int headerLen;
	private int bufferIndex;
	/**
	 * Cleared once the store rejects a record; after that reads still pass data through but
	 * nothing more is cached, and close skips release.
	 */
	private boolean valid;
	private Vector recordIds;
	private int recordCount;
	/**
	 * Byte counts of the current record's header and body sections; zero means that section's
	 * marker has not been written yet.
	 */
	private int header;
	private int body;

	public ResourceEntry res;

	public FileRecord meta;

	public final int read(
		byte[] buf,
		int offset,
		int length)
		throws IOException {
		int inputResult = 0;

		if (source != null) {
			inputResult =
				source.read(buf, offset, length);
		}

		int i = inputResult;
		if (inputResult == -1)
			return inputResult;

		while (i > 0 && this.valid) {
			if (body == 0) {
				bufferIndex =
					RecordHeader.writeInt(
						-17965331,
						buffer,
						bufferIndex);
				// Skips the 4-byte body length slot, which flushRecord fills in.
				bufferIndex += 4;
			}

			// The last buffer byte is never filled, because isBufferFull treats index length - 1
			// as full.
			int j = buffer.length - 1;
			int k = j - bufferIndex;

			if (k > i)
				k = i;

			// inputResult - i skips the bytes of this read that are already cached. Example:
			// buffer size 1024, bufferIndex 400, 1000 bytes read gives k = 623, which fills to
			// 1023 and flushes; the next pass puts the other 377 bytes in a new record after a
			// fresh body marker.
			System.arraycopy(buf,
				offset + (inputResult - i),
				buffer, bufferIndex, k);

			body += k;
			bufferIndex = bufferIndex + k;

			if (isBufferFull())
				flushRecord();

			i -= k;
		}

		return inputResult;
	}

	public final int read()
		throws IOException {
		int inputResult = 0;

		if (source != null) {
			inputResult = source.read();
		}

		if (inputResult == -1 || !this.valid)
			return inputResult;

		byte[] oneByte = new byte[] { (byte) inputResult };
		if (body == 0) {
			bufferIndex =
				RecordHeader.writeInt(
					-17965331,
					buffer,
					bufferIndex);
			bufferIndex += 4;
		}

		System.arraycopy(oneByte, 0, buffer,
			bufferIndex, 1);
		bufferIndex++;
		body++;

		if (isBufferFull())
			flushRecord();

		return inputResult;
	}

	/**
	 * Expiry lives at offset 36 of the shared prefix, so only records flushed after this call
	 * carry the new value.
	 */
	public final void setExpiry(long time) {
		if (buffer != null) {
			RecordHeader.writeLong(
				time,
				buffer,
				36);
			meta.expires = time;
		}
	}

	/**
	 * The etag goes at offset 48 of the same shared prefix.
	 */
	public final void setEtag(String etag) {
		CacheStore.writeEtag(this.store,
			etag,
			buffer,
			48);
		meta.etag = etag;
	}

	public final void addHeader(
		String fieldName,
		String fieldValue) {
		if (header == 0) {
			bufferIndex =
				RecordHeader.writeInt(
					-554828051,
					buffer,
					bufferIndex);
			bufferIndex += 4;
		}

		String s =
			fieldName + ':' + fieldValue + '\r';

		bufferIndex =
			RecordHeader.writeString(s,
				buffer,
				bufferIndex);
		// Counts the string's encoded bytes, which flushRecord later writes as the header length.
		header += s.getBytes().length;

		if (isBufferFull())
			flushRecord();
	}

	private boolean isBufferFull() {
		return bufferIndex == buffer.length - 1;
	}

	private void flushRecord() {
		if (this.valid == false) {
			return;
		}

		int recordLen;

		// Record size is the 20-byte head plus the prefix, then a 4-byte marker, a 4-byte length
		// and the bytes of each section.
		if (header != 0) {
			recordLen =
				20
					+ this.headerLen
					+ 4
					+ 4
					+ header
					+ 4
					+ 4
					+ body;
		} else {
			recordLen =
				20
					+ this.headerLen
					+ 4
					+ 4
					+ body;
		}

		RecordHeader.writeInt(recordLen,
			buffer, 4);
		RecordHeader.writeInt(this.recordCount,
			buffer, 8);
		RecordHeader.writeInt(-1, buffer, 12);

		int l =
			20
				+ this.headerLen;

		if (this.header != 0) {
			// Writes the header length just after its marker; the returned index plus the header
			// bytes gives the end of the header section, where the body marker sits.
			l = RecordHeader.writeInt(
					this.header,
					buffer,
					l + 4)
					+ this.header;
		}

		if (this.body != 0) {
			RecordHeader.writeInt(this.body,
				buffer, l + 4);
		}

		byte[] record =
			RecordHeader.copyBytes(buffer,
				0, recordLen);

		// A result of -1 turns caching off for the rest of the stream.
		int id = cacheStore.addRecord(record, this);
		if (id == -1) {
			this.valid = false;
			return;
		}

		recordIds.addElement(new Integer(id));

		this.recordCount++;
		// Resets the section counters and rewinds to just past the prefix, which stays in the
		// buffer for the next record.
		writeHeader();
	}

	private void writeHeader() {
		header = 0;
		body = 0;

		if (buffer == null) {
			// Runs only on the first call: it allocates the buffer and writes the prefix once.
			buffer =
				new byte[store.bufferSize];
			bufferIndex = 0;
			RecordHeader.writeInt(1, buffer, 0);
			RecordHeader.writeInt(3, buffer, 20);
			RecordHeader.writeLong(
				CacheStore.currentTime(),
				buffer,
				24);
			RecordHeader.writeInt(5, buffer, 32);
			RecordHeader.writeLong(0L,
				buffer,
				36);
			RecordHeader.writeInt(4, buffer, 44);
			int index =
				RecordHeader.writeInt(1, buffer,
					304);
			String url =
				UrlHelper.stripFragment(res.trimmedUrl);

			if (url == null) {
				return;
			}

			index = // size of URL string
			RecordHeader.writeInt(
				url.length(),
				buffer,
				index);
			index =
				RecordHeader.writeString(url,
					buffer, index);

			int length = 296 + url.length();

			index =
				RecordHeader.writeInt(2, buffer,
					index);

			String s =
				Localization.localeNames[Options.getLanguageIndex(
					false)];

			if (s != null) {
				index = // Length of description str
				RecordHeader
					.writeInt(s.length(),
						buffer,
						index);
				length += 4;
				index = // String description
				RecordHeader.writeString(s,
					buffer, index);
				length += s.length();
			}

			RecordHeader.writeInt(length,
				buffer, 16);
			this.headerLen = length;
			bufferIndex = index;
		} else {
			// Later records overwrite everything after the prefix.
			bufferIndex =
				20
					+ this.headerLen;
		}
	}

	public final void close()
		throws IOException {
		source.close();
		// Flushes the last partial record before firstRecord is read, so a short stream still gets
		// its one record id.
		flushRecord();

		meta.lastUsed = CacheStore.currentTime();
		if (!recordIds.isEmpty())
			meta.firstRecord = ((Integer) recordIds
				.firstElement()).intValue();

		if (this.res != null) {
			meta.size = res.streamLength;
		} else {
			meta.size = -1;
		}

		if (this.valid)
			cacheStore.release(this);

		super.close();
	}

	public CachingInputStream(
		CacheStore store,
		InputStream contentStream,
		ResourceEntry record) {
		this.store = store;
		this.cacheStore = null;
		this.buffer = null;
		this.headerLen = 0;
		this.bufferIndex = 0;
		this.recordIds = new Vector();
		this.valid = true;
		this.meta = new FileRecord();

		this.source = contentStream;
		this.res = record;

		this.cacheStore = CacheStore.open();

		this.recordCount = 0;
		this.header = 0;
		this.body = 0;

		// writeHeader reads store.bufferSize and res.trimmedUrl, so both must be set before this
		// call.
		writeHeader();

		meta.name = UrlHelper.stripFragment(
			res.trimmedUrl);
		meta.locale =
			Localization.localeNames[Options.getLanguageIndex(
				false)];
	}

	/**
	 * Returns the instance's own vector of record ids, in flush order.
	 */
	public static final Vector getRecordIds(
		CachingInputStream instance) {
		return instance.recordIds;
	}

	private final CacheStore store;
}
