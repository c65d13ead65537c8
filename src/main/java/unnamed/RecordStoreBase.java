/*
 * Defines the record-store calls with default bodies that store nothing: ids, counts and sizes
 * come back as -1, reads and enumerations as null. Working stores come from the static open, which
 * hands the name and flag to one shared RecordStoreManager that init builds from an Activity, so
 * init has to run first.
 */
package unnamed;

import android.app.Activity;

import com.ea.android.eadroid.core.RecordStoreManager;

/**
 * Base record store whose operations do nothing; stores are opened through
 * the manager set up in {@link #init(Activity)}.
 */
public class RecordStoreBase extends Object {
	/**
	 * Shared by all instances and replaced on every init call, so later opens use the newest
	 * manager.
	 */
	private static RecordStoreManager core;

	public RecordStoreBase() {
	}

	public int addRecord(byte[] bts, int offset) throws ImageException {
		return -1;
	}

	public void addListener(RecordObserver paramRE) {
	}

	/**
	 * 关闭档案
	 */
	public void close() throws CorruptImageException {
	}

	/**
	 * 删除指定的档案
	 */
	public void deleteRecord(int index) throws ImageException {
	}

	public RecordEnumeration getEnumerator() throws CorruptImageException {
		return null;
	}

	/**
	 * 档案名称
	 * 
	 * @return
	 */
	public String getName() throws CorruptImageException {

		// The name comes from RecordStoreManager's static state, not from this instance.
		return RecordStoreManager.getStoreName();
	}

	public int getNextRecordId() throws CorruptImageException {
		return -1;
	}

	public int getRecordCount() throws CorruptImageException {

		return -1;
	}

	public int getRecordSize(int index) throws UnsupportedImageException,
			CorruptImageException {
		return -1;

	}

	public byte[] readRecord(int index) throws UnsupportedImageException,
			CorruptImageException {
		return null;
	}

	public void updateRecord(int index, byte[] bts, int msgSize)
			throws ImageException {
	}

	public int writeRecord(int index, byte[] bts)
			throws UnsupportedImageException, CorruptImageException {
		return -1;
	}

	public static void init(Activity activity) {
		core = new RecordStoreManager(activity);
	}

	public static RecordStoreBase open(String recordStoreName, boolean open)
			throws ImageException {
		// Throws NullPointerException if init has not been called.
		return core.open(recordStoreName, open);
	}
}
