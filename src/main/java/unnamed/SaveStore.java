package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One instance per mode. Mode 0 keeps every value in the index, while mode 1 keeps only the key
 * and record id, so its reads go back to the store.
 */
public final class SaveStore {
	private static SaveStore prmsInstance = null;
	private static SaveStore brmsInstance = null;
	private RecordStore store;
	private Hashtable index = new Hashtable();
	private byte mode;
	private boolean open = false;
	private Vector pendingAdds = new Vector();
	private Vector pendingDeletes = new Vector();

	
	private SaveStore(byte mode) {
		this.mode = mode;
		reload();
	}
	
	/**
	 * Mode 1 gets one shared instance. Every other mode value shares the second instance, which is
	 * built with whichever mode asked first.
	 */
	public static final SaveStore getInstance(byte mode) {
		if (mode == 1) {
			if (brmsInstance == null) {
				brmsInstance = new SaveStore(mode);
			}
			return brmsInstance;
		} else {
			if (prmsInstance == null) {
				prmsInstance = new SaveStore(mode);
			}
			
			return prmsInstance;
		}
	}
	
	public final String getString(String key) {
		// Mode 1 never returns strings, even for keys it holds.
		if (mode == 1) return null;
		String value = null;
		try {
			value = new String(readBytes(key, false), "UTF-8");
		} catch (Exception e) {}
		return value;
	}
	
	public final int getInt(String key) {
		// Integer.MIN_VALUE means missing or unparseable. A null string makes parseInt throw
		// NumberFormatException, which lands here.
		int i = Integer.MIN_VALUE;
		
		try {
			i = Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {}
		
		return i;
	}
	
	public final synchronized byte[] readBytes(String key, boolean closeAfter) {
		CacheEntry temp = null;
		byte[] data = null;
		
		if (mode == 0) {
			if ((temp = (CacheEntry)index.get(key)) != null) {
				data = temp.getData();
			}
		} else {
			int id = 0;

			try {
				// A missing key fails here and ends in the catch, so the result is null. The store
				// stays open afterwards unless closeAfter is true.
				if ((id = ((CacheEntry)index.get(key)).id) >= 0) {
					if (!open) open();
					data = readRecord(id, true).getData();
					if (closeAfter) close();
				}
			} catch (Exception e) {}
		}
		
		return data;
	}
	
	public final synchronized void reload() {
		try {
			int i, numRecords;
			RecordEnumeration enumeration;
			CacheEntry temp = null;

			index.clear();

			open();
			
			// Open enumerator
			if ((enumeration = store.enumerateRecords(null,null,false)) != null) {
				numRecords = enumeration.numRecords();
				
				// Read all records, each has the key followed by the data length and the data
				for (i = 0; i < numRecords; i++) {
					int id = enumeration.nextRecordId();
					temp = null;
					
					if (mode == 0) {
						temp = readRecord(id, true);
					} else {
						// Mode 1 reads only the key and leaves the entry's data null.
						temp = readRecord(id, false);
					}
					if (temp != null) {
						index.put(temp.key, temp);
					}
				}
			}
			
			close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The record layout is a UTF key, a 4-byte length, then that many bytes. Any read failure
	 * returns null, and reload skips null entries.
	 */
	private CacheEntry readRecord(int id, boolean withData) throws Exception {
		byte[] rawData = store.getRecord(id);
		ByteArrayInputStream in0 = null;
		DataInputStream in = null;
		String key = null;
		CacheEntry temp = null;
		byte[] data = null;
		
		try {
			in = new DataInputStream(in0 = new ByteArrayInputStream(rawData));
			key = in.readUTF();

			if (withData) {
				data = new byte[in.readInt()];
				in.readFully(data);
			}
			
			temp = new CacheEntry(id, key, data);
			
			in.close();
			in0.close();
		} catch (Exception e) {}
		
		return temp;
	}
	
	public final synchronized void put(String key, byte[] data) {
		if (key == null || data == null) return;
		// Integer.MIN_VALUE marks a key with no record yet. Nothing reaches the store until flush.
		int id = Integer.MIN_VALUE;
		
		if (index.containsKey(key)) {
			id = ((CacheEntry)index.get(key)).id;
		}
		pendingAdds.addElement(new CacheEntry(id, key, data));
	}
	
	public final void put(String key, String value) {
		try {
			put(key, value.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {}
	}
	
	public final void put(String key, int value) {
		put(key, String.valueOf(value));
	}
	
	
	// Queues the entry for deletion on the next flush and drops the key's pending puts
	public final synchronized void remove(String key) {
		if (key == null) return;
		for (int i = pendingAdds.size() - 1; i >= 0; i--) {
			if (((CacheEntry)pendingAdds.elementAt(i)).key.equals(key)) pendingAdds.removeElementAt(i);
		}
		// Removing first keeps one queue entry per key. An unknown key queues null, which flush
		// skips.
		pendingDeletes.removeElement(index.get(key));
		pendingDeletes.addElement(index.get(key));
	}
	
	private void open() throws Exception {
		// A store a mode-1 read left open is reused, not opened a second time.
		if (open) return;
		switch (mode) {
			case 0:
				store = RecordStore.openRecordStore("PRMS", true);
				break;
			case 1:
				store = RecordStore.openRecordStore("BRMS", true);
				break;
		}
		open = true;
	}
	
	private void close() throws Exception {
		store.closeRecordStore();
		store = null;
		open = false;
	}

	public final synchronized void flush() {
		CacheEntry temp;
		int i;

		try {
			open();
			
			// Purge deleted entries
			for (i = 0; i < pendingDeletes.size(); i++) {
				if ((temp = (CacheEntry)pendingDeletes.elementAt(i)) != null) {
					store.deleteRecord(temp.id);
					index.remove(temp.key);
					temp.markSynced();
				}
			}
			
			pendingDeletes.removeAllElements();
			
			// Write changes
			for (i = 0; i < pendingAdds.size(); i++) {
				temp = (CacheEntry)pendingAdds.elementAt(i);

				// The new record is written before the old one is dropped, so a failed write keeps
				// the old value. If the same key was put twice, the second write removes the record
				// the first just wrote, so the last put wins.
				CacheEntry old = (CacheEntry)index.get(temp.key);
				writeRecord(temp);
				if (old != null) {
					store.deleteRecord(old.id);
				}
				temp.markSynced();
			}
			
			pendingAdds.removeAllElements();
			
			// Close database
			close();
		} catch (Exception e) {}
	}
	
	private void writeRecord(CacheEntry current) throws Exception {
		DataOutputStream out0 = null;
		ByteArrayOutputStream out = null;
		int id;
		byte[] bytes;
		
		out0 = new DataOutputStream(out = new ByteArrayOutputStream());
		out0.writeUTF(current.key);
		out0.writeInt(current.getLength());
		out0.write(current.getData(), 0, current.getLength());
		
		bytes = out.toByteArray();
		id = store.addRecord(bytes, 0, bytes.length);
		
		// Mode 1 leaves data out of the index, matching what reload builds.
		if (mode == 0) {
			index.put(current.key, new CacheEntry(id, current.key, current.getData()));
		} else {
			index.put(current.key, new CacheEntry(id, current.key, null));
		}
		current.markSynced();
	
		// Close stream
		
		out0.close();
		out.close();
	}
}
