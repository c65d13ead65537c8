package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Enumeration over a store's records, filtered and optionally sorted.
 */
public final class RecordList implements RecordEnumeration {
	private Vector items;
	private RecordStore store;
	private RecordObserver listener;
	private ItemFilter filter;
	private boolean ready;
	Sorter sorter;
	private final Comparator comparator = new ChildOrderComparator(this);

	public RecordList(RecordStore store) {
		this.items = new Vector();
		this.listener = new ListenerAdapter(this);
		this.store = store;
		this.filter = null;
		this.sorter = null;
		this.ready = false;
		reload();
	}

	public final void reload() {
		int recordCount = 0;
		this.items.removeAllElements();

		synchronized (this.store) {
			int nextId = 1;
			try {
				// Record ids are probed upward from 1 until getRecordCount records have been read.
				// A missing id is skipped without being counted.
				while (recordCount < this.store.getRecordCount()) {
					try {
						byte[] data = this.store.readRecord(nextId);
						recordCount++;
						if (this.filter == null || this.filter.matches()) {
							ByteBlock chunk = new ByteBlock(nextId, data);
							this.items.add(chunk);
						}
					} catch (UnsupportedImageException e) {
					}
					nextId++;
				}
			} catch (ImageException e) {
				e.printStackTrace();
			}
		}
		if (this.sorter != null) {
			Collections.sort(this.items, this.comparator);
		}
	}
}
