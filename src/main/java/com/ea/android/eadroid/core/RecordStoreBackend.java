package com.ea.android.eadroid.core;

import unnamed.ImageException;
import unnamed.RecordStore;

/**
 * Keeps record stores outside memory: told of every change, asked for records not loaded yet.
 */
public interface RecordStoreBackend {
    /**
     * Called after a record is written, so the kept copy matches memory.
     */
    void recordChanged(RecordStore store, int id) throws ImageException;

    void recordDeleted(RecordStore store, int id) throws ImageException;

    /**
     * Loads one record into the store if it is kept but not in memory; does nothing otherwise.
     */
    void loadRecord(RecordStore store, int id);

    /**
     * Called when a store is closed.
     */
    void storeClosed();
}
