/*
 * Keeps a Vector of PageRecord entries mirrored in a named RMS record store. The constructor loads
 * every record, and each change edits the Vector, then opens the store, writes or deletes the
 * record by recordId, and closes it. Most changes re-sort by sortMode, and addEntry evicts the
 * oldest entries when full. Integer field codes (2 title, 3 url, 10 description, 7 image, 13
 * hidden, 11 pinned) are shared by getField, getFields and indexesOf. Store exceptions are caught
 * and dropped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class establishes a list of addresses or data in persistent memory
 * and makes it available to the application.
 */
public final class AddressBook implements Palette {

	private String storeName;
	/**
	 * Index arguments of the public methods are positions in this Vector, not record ids.
	 */
	private Vector entries;
	/**
	 * Eviction cap used by addEntry; zero or less disables it.
	 */
	private int maxEntries;
	private int sortMode;
	/**
	 * Cap on non-hidden entries, used only for the store named "previousAddresses"; only the
	 * four-argument constructor sets it.
	 */
	private int maxPrevious;
	/**
	 * Starts at 1 and is set to the current time by clear, putEntry, removeEntry, touchEntry and
	 * updateEntry(int, ...).
	 */
	public long lastModified = 1;
	
	/**
	 * Deletes every record without closing the store. Ids are gathered first so the enumeration is
	 * never walked while records vanish; an id already gone is ignored.
	 */
	public static final void clearRecords(RecordStore store) throws RecordStoreException {
		Vector v = new Vector();
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		
		while(e.hasNextElement()) {
			v.addElement(new Integer(e.nextRecordId()));
		}
		e.destroy();
		
		for (int i=0; i<v.size(); i++) {
			try { store.deleteRecord(((Integer)v.elementAt(i)).intValue()); }
			catch (InvalidRecordIDException ex) { }
		}
	}

	/**
	 * Constructs a new address book.
	 *
	 * @param name The persistent memory to use.
	 * @param max the maximum size of entries in the address book.
	 * @param sort How to handle sorting.
	 */
	public AddressBook(String name, int max, int sort) {
		entries = new Vector(8);
		storeName = name;
		maxEntries = max;
		sortMode = sort;

		// Opens or creates the store and builds one PageRecord per record id; an exception stops
		// loading, keeping what was read, unsorted.
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int i = e.nextRecordId();
				byte[] buf = store.getRecord(i);
				PageRecord a = new PageRecord(i, buf);
				entries.addElement(a);
			}
			e.destroy();

			store.closeRecordStore();
			sortEntries();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Delegates with an entry cap of 124 and then sets maxPrevious to 24; neither max nor unused
	 * is read.
	 */
	public AddressBook(String name, int max, int unused, int sort) {
		this(name, 124, sort);
		maxPrevious = 24;
	}
	
	private static void swap(Vector v, int index1, int index2) {
		Object temp = v.elementAt(index1);
		v.setElementAt(v.elementAt(index2), index1);
		v.setElementAt(temp, index2);
	}

	/**
	 * Sorts in place by adjacent swaps: for each i1, j walks down to 1, swapping j and j-1 on a
	 * strict mismatch, so ties keep their order. Mode 0 puts larger versions first, 1 smaller
	 * first, 10 lower-cased descriptions ascending; other modes change nothing. Example, mode 0
	 * with versions [5, 9]: j=1 finds 9 > 5 and gives [9, 5].
	 */
	private void sortEntries() {
		for (int i1=0; i1<entries.size(); i1++) {
			for (int j=i1; j>0; j--) {
				PageRecord a = (PageRecord)entries.elementAt(j), b = (PageRecord)entries.elementAt(j-1);
				boolean swapNeeded = false;
				
				switch (sortMode) {
				case 0:	// newest first
					if (a.version > b.version) { swapNeeded = true; }
					break;
				case 1:	// oldest first
					if (a.version < b.version) { swapNeeded = true; }
					break;
				case 10:	// by description, case insensitive
					if ((a.description.toLowerCase()).compareTo(b.description.toLowerCase()) < 0) { swapNeeded = true; }
				}
				if (swapNeeded) { swap(entries, j, j-1); }
			} // while j>0
		} // while i
	}

	/**
	 * Gives data to every entry whose title or url equals key exactly and whose data is still
	 * null, saving each; existing data is never replaced.
	 */
	public final void setEntryData(String key, byte[] data) {
		try {
			for (int i=0; key != null && i < entries.size(); i++) {
				PageRecord a = (PageRecord)entries.elementAt(i);
				if (a != null
	    		 && (key.equals(a.title) || key.equals(a.url))
	    		 && a.data  == null) {
	    	
					a.data = data;
					saveEntry(a);
				}
			}
	  } catch (Exception ex) {
	  }
	}
	
	/**
	 * Overwrites the existing record at a.recordId, so the entry must already be stored.
	 */
	private void saveEntry(PageRecord a) {
		try {
			byte[] buf = a.toBytes();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			store.setRecord(a.recordId, buf, 0, buf.length);
			store.closeRecordStore();
		} catch (Exception ex) {}
	}
	
	/**
	 * Evicts until there is room, adds a as a new record, keeps its id, puts it at the front and
	 * re-sorts. With maxEntries 124 and 124 entries, one pass deletes the oldest, leaving 123, so
	 * 124 remain after the add.
	 */
	private void addEntry(PageRecord a) {
		try {
			byte[] buf = a.toBytes();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			
			int lastUntouched = 0;
			if (storeName.equals("previousAddresses")) {
				for (int i=0; i<entries.size(); i++)
					if (!isHidden(i)) { lastUntouched++; }
			}

	    /* If there are too many entries, delete
		   * oldest ones. Also check if max number of untouched is reached.
		   */
			while (maxEntries > 0 && entries.size() >= maxEntries || storeName.equals("previousAddresses") && lastUntouched >= maxPrevious) {
	    	// Mode 0 puts the oldest entry last; the old mode is restored afterwards, but order
	    	// stays newest-first until the final sortEntries.
	    	int sortSave = sortMode;
	    	
	    	// keep sorted by date, newest first:
	    	sortMode = 0;
	    	sortEntries();
	    	int lastIndex = entries.size()-1;
	    	// check for last untouched entry:
	    	for (int i=lastIndex; i>=0; i--) {
	    		PageRecord last = (PageRecord)entries.elementAt(i);
	    		if (last.title.equals("VelvavioNeverSave")) { continue; }
	    		if (!last.hidden) { lastUntouched--; } lastIndex = i; break;
	    	}
	    	deleteEntry(store, lastIndex);	// delete the address with the earliest timestamp that is not the never-save marker
	    	sortMode = sortSave;
			}
			a.recordId = store.addRecord(buf, 0, buf.length);
			store.closeRecordStore();
			entries.insertElementAt(a, 0);
			sortEntries();
		} catch (Exception ex) {}
	}
	
	/**
	 * An empty title falls back to the URL; a null or empty URL makes the call do nothing.
	 */
	public final void updateEntry(int i, String aTitle, String aUrl) {
		PageRecord a;
		
		if (aTitle == null || aTitle.length() <= 0) { aTitle = aUrl; }
		if (aUrl != null && aUrl.length() > 0) {
			a = (PageRecord)entries.elementAt(i);
			a.title = aTitle;
			a.url = aUrl;
  		sortEntries();
  	  	
  	  try {
  	    saveEntry(a);
  	    lastModified = System.currentTimeMillis();
  	  } catch (Exception ex) {}
    }
  }

	/**
	 * A fresh version moves the entry to the front in sort mode 0; out-of-range indexes are
	 * ignored.
	 */
	public final void touchEntry(int index) {
		int go = entries.size();
		if (index >= 0 && index < go) {
			PageRecord a = (PageRecord)entries.elementAt(index);
    	a.version = System.currentTimeMillis();
    	sortEntries();

      try {
        saveEntry(a);
    	  lastModified = System.currentTimeMillis();
      } catch (Exception ex) {}
    }
  }

	private int findEntry(String aDescription, String aUrl) {
		String desc = aDescription.toLowerCase();
		String url = aUrl.toLowerCase();
		for (int i=0; i<entries.size(); i++) {
			if (getName(i).toLowerCase().equals(desc) && getAddress(i).toLowerCase().equals(url)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Description defaults to the URL. For an existing match, dieIfExists returns its index;
	 * otherwise the old entry is removed and re-added with a new timestamp, keeping its data when
	 * aData is null. Every other path returns -1, including a successful add.
	 */
	public final int putEntry(String aDescription, String aUrl,
	                          boolean dieIfExists, byte[] aData, int state, boolean aHidden) {
		if (aDescription == null || aDescription.length() <= 0) { aDescription = aUrl; }
		if (aUrl != null && aUrl.length() > 0) {
			int index = -1;
			PageRecord removed = null;
			if (dieIfExists) {
				if (-1 != (index=findEntry(aDescription, aUrl))) {
					return index;
				}
			} else {
				if (-1 != (index=findEntry(aDescription, aUrl))) {
					removed = (PageRecord)entries.elementAt(index);
					removeEntry(index); // re-added on top below
				}
			}
			try {
				addEntry(new PageRecord(aDescription, aUrl, System.currentTimeMillis(), aData == null && removed != null ? removed.data : aData, (state == -1? 65537 : state), aHidden));
	      lastModified = System.currentTimeMillis();
			} catch (Exception ex) {}
		}
		return -1;
	}
	
	/**
	 * The Vector is emptied even if the store could not be opened.
	 */
	public final void clear() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
	    clearRecords(store);
			store.closeRecordStore();
  	} catch (Exception ex) {}
		entries.removeAllElements();
		lastModified = System.currentTimeMillis();
	}
	
	public final int size() { return entries.size(); }
	
	public final String getAddress(int i) {
		return (String)getField(3, i);
	}
	
	private void deleteEntry(RecordStore store, int i) throws RecordStoreException {
		PageRecord a = (PageRecord)entries.elementAt(i);
		entries.removeElementAt(i);
		store.deleteRecord(a.recordId);
	}
	
	public final void removeEntry(int i) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			deleteEntry(store, i);
	    lastModified = System.currentTimeMillis();
			store.closeRecordStore();
		} catch (Exception ex) {}
	}
	
	/**
	 * Also exchanges the version stamps: with 9 at i and 5 at j, after the swap position i still
	 * carries 9 and j carries 5, so mode 0 reproduces the new order after reload.
	 */
	public final void swapEntries(int i, int j) {
		swap(entries, i, j);

		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
	  
			PageRecord ai = (PageRecord)entries.elementAt(i);
			long date = ai.version;
			PageRecord aj = (PageRecord)entries.elementAt(j);
			ai.version = aj.version;
	  	aj.version = date;
	  	byte[] buf = ai.toBytes();
	  	store.setRecord(ai.recordId, buf, 0, buf.length);
	  	buf = aj.toBytes();
	  	store.setRecord(aj.recordId, buf, 0, buf.length);

			store.closeRecordStore();
		} catch (Exception ex) {}
	}
	
	public final String getName(int i) {
		return (String)getField(2, i);
	}
	
	public final Image[] getImages() {
		return (Image[])getFields(7);
	}
	
	public final String[] getNames() {
		return (String[])getFields(2);
	}
	
	public final String[] getAddresses() {
		return (String[])getFields(3);
	}
	
	public final boolean isHidden(int i) {
		return ((Boolean)getField(13, i)).booleanValue();
	}
	/**
	 * The index advances only when nothing was deleted, since removal shifts later entries down;
	 * finally closes the store after a failure too.
	 */
	public final void removeHidden() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			for (int i=0; i<entries.size(); ) {
				if (isHidden(i)) { deleteEntry(store, i); } else { i++; }
			}
		} catch (Exception ex) {
		} finally {
			try { if (store != null) { store.closeRecordStore(); } } catch (Exception ex) {}
		}
	}

	/**
	 * Matches by URL through indexOf, then updates and re-sorts, or adds a new entry; lastModified
	 * is not changed here.
	 */
	public final void updateEntry(String aTitle, String aUrl, boolean visited) {
		int i = indexOf(3, aUrl);
		if (i >= 0) {
			PageRecord a = (PageRecord)entries.elementAt(i);
			if (aTitle != (String)getField(2, i)) { a.title = aTitle; }
			if (visited) { a.pinned = true; }
			a.version = System.currentTimeMillis();
			saveEntry(a);
			sortEntries();
		} else {
			addEntry(new PageRecord(aTitle, aUrl, System.currentTimeMillis(), visited));
		}
	}
	
	/**
	 * Returns ascending positions whose field equals o, or null for an empty book or no match;
	 * strings compare lower-cased, and types 13 and 11 need a Boolean. With 5 entries matching at
	 * 1 and 3 it returns [1, 3]; the full array is returned only when all 5 match.
	 */
	public final int[] indexesOf(int type, Object o) {
		int max = entries.size();
		if (max <= 0) { return null; }
		if (o instanceof String) {
			o = ((String)o).toLowerCase();
		}
		PageRecord data;
		int counter = 0;
		boolean hit = false;
		int[] indexes = new int[max];

		String name;
		for (int i=0; i<max; i++) {
			hit = false;
			data = (PageRecord)entries.elementAt(i);
			switch (type) {
			case 2:	// title
				// A "nov-" query also matches any title starting with "nov-" in its original case.
				name = "nov-";
				if (data.title.toLowerCase().equals(o) || ((name).equals(o) && data.title.startsWith(name))) { hit = true; }
				break;
			case 3:	// url
				if (data.url != null && data.url.toLowerCase().equals(o)) { hit = true; }
				break;
			case 10:	// description
				if (data.description != null && data.description.toLowerCase().equals(o)) { hit = true; }
				break;
			case 7:	// image
				Image img = data.getImage();
				if (img != null && img.equals(o)) { hit = true; }
				break;
			case 13:	// hidden
				if ((new Boolean(data.hidden)).equals(o)) { hit = true; }
				break;
			case 11:	// pinned
				if ((new Boolean(data.pinned)).equals(o)) { hit = true; }
				break;
			}
			if (hit) {
				indexes[counter] = i;
				counter++;
			}
		}
		if (counter == max) return indexes;
		else if (counter > 0) {
			int[] min = new int[counter];
			for (int i=0; i<counter; i++) {
				min[i] = indexes[i];
			}
			return min;
		} else return null;
	}
	
	/**
	 * Finds the first occurrence of the specified field.
	 *
	 * @param type The type of field to search for.
	 * @param o The object to search for, must match the <code>type</code>.
	 * @return The index of the first object with the field, or -1.
	 */
	public final int indexOf(int type, Object o) {
		int max = entries.size();
		if (max <= 0) { return -1; }
		if (o instanceof String) {
			o = ((String)o).toLowerCase();
		}
		
		String data = "";
		for (int i=0; i < max; i++) {
			PageRecord a = (PageRecord)entries.elementAt(i);
			if (type == 2) {
				data = a.title.toLowerCase();
			} else if (type == 10) {
				data = a.description.toLowerCase();
			} else if (type == 3) {
				data = a.url.toLowerCase();
			}

			if (StringUtil.matches((String)o, data, true)) { return i; }
		}
		return -1;
	}
	
	/**
	 * Out-of-range positions and unknown codes give null; flags come back boxed.
	 */
	private Object getField(int type, int i) {
		int max = entries.size();
		if (i < 0 || i >= max) { return null; }
		
		PageRecord a = (PageRecord)entries.elementAt(i);
		switch (type) {
		case 2:
			return a.title;
		case 3:
			return a.url;
		case 10:
			return a.description;
		case 7:
			return a.getImage();
		case 13:
			return new Boolean(a.hidden);
		case 11:
			return new Boolean(a.pinned);
		default:
			return null;
		}
	}
	
	/**
	 * The array type matches the casts in getImages and getNames: Image[] for 7, Boolean[] for 11
	 * and 13, String[] otherwise.
	 */
	public final Object[] getFields(int type) {
		int max = entries.size();
		Object[] o;

		if (type == 7) { o = new Image[max]; }
		else if (type == 11) { o = new Boolean[max]; }
		else if (type == 13) { o = new Boolean[max]; }
		else	{ o = new String[max]; }
		
		for (int i=0; i < max; i++) {
			o[i] = getField(type, i);
		}
		return o;
	}
}
