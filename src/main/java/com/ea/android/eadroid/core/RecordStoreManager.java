/*
 * Stores record stores as private application files through the Android Context. The first open of
 * a name reads the store's header and then every record file into a RecordStore, and the result is
 * kept in stores, with its file base kept in fileNames. From then on the RecordStore calls
 * recordChanged and recordDeleted, which rewrite one record file and then the header. It also
 * calls loadRecord, which reads one record file again. Every entry point except storeClosed is
 * synchronized on the manager, so both tables and the files change under one lock.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import unnamed.ImageException;
import unnamed.LayoutException;
import unnamed.RecordStore;
import unnamed.RecordStoreBase;

/**
 * Keeps record stores in the application's private files: one header file per store
 * ("rms_<name>.rsh") and one file per record ("rms_<name>.<id>.rsr"), written at every change.
 * A store is read whole when it is first opened and then stays in memory.
 */
public final class RecordStoreManager implements RecordStoreBackend {
    private static final String PREFIX = "rms_";
    private static final String HEADER_SUFFIX = ".rsh";
    private static final String RECORD_SUFFIX = ".rsr";

    private final Context context;
    /**
     * Maps a store name to its RecordStore. An entry is added only after the store's files were
     * read or its header was written, so an open that fails leaves no entry.
     */
    private final Hashtable stores = new Hashtable();
    /**
     * Maps a RecordStore to its file base, which every callback looks up. A store that was not
     * opened through this manager has no entry, so its base is null.
     */
    private final Hashtable fileNames = new Hashtable();

    public RecordStoreManager(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static String getStoreName() {
        return "Android private files";
    }

    /**
     * Opens the named store, creating it when asked; a missing store otherwise throws
     * LayoutException (store not found).
     */
    public synchronized RecordStoreBase open(String name, boolean create) throws ImageException {
        // A store already in the table is reused without touching the files, so repeated opens of
        // one name share a single instance and its in-memory records.
        RecordStore store = (RecordStore) stores.get(name);
        if (store == null) {
            String base = fileBase(name);
            store = new RecordStore(this, name);
            if (exists(base + HEADER_SUFFIX)) {
                try {
                    readStore(store, base);
                } catch (IOException e) {
                    throw new ImageException(e.toString());
                }
            } else if (create) {
                writeHeader(store, base);
            } else {
                throw new LayoutException(name);
            }
            stores.put(name, store);
            fileNames.put(store, base);
        }
        // store.open() runs on every call, for a cached store as well as a new one.
        store.open();
        return store;
    }

    @Override
    public synchronized void recordChanged(RecordStore store, int id) throws ImageException {
        String base = (String) fileNames.get(store);
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE without append truncates the record file, so writeRecord always writes
            // a whole new copy.
            out = new DataOutputStream(context.openFileOutput(recordFile(base, id), Context.MODE_PRIVATE));
            store.writeRecord(out, id);
        } catch (IOException e) {
            throw new ImageException(e.toString());
        } finally {
            close(out);
        }
        // The header is rewritten only after the record file was written. A failed record write
        // throws from the catch block, so this line is not reached.
        writeHeader(store, base);
    }

    @Override
    public synchronized void recordDeleted(RecordStore store, int id) throws ImageException {
        String base = (String) fileNames.get(store);
        // The result of deleteFile is ignored, so the header is still rewritten when the record
        // file was already missing.
        context.deleteFile(recordFile(base, id));
        writeHeader(store, base);
    }

    @Override
    public synchronized void loadRecord(RecordStore store, int id) {
        String base = (String) fileNames.get(store);
        // A store with no base, or a record with no file, is left unchanged. Read errors are only
        // printed, so the caller never sees them.
        if (base != null && exists(recordFile(base, id))) {
            try {
                readRecord(store, recordFile(base, id));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void storeClosed() {
        // Every change is already written.
    }

    private void readStore(RecordStore store, String base) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(base + HEADER_SUFFIX));
        try {
            store.readHeader(in);
        } finally {
            close(in);
        }
        // Record files are found by name: they must start with the base plus "." and end with
        // .rsr. The header "rms_a.rsh" shares the prefix, but the suffix test skips it. Because
        // fileBase escapes ".", the store "a" never picks up "rms_a%2Eb.3.rsr", which belongs to
        // the store "a.b".
        String[] files = context.fileList();
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            if (file.startsWith(base + ".") && file.endsWith(RECORD_SUFFIX)) {
                readRecord(store, file);
            }
        }
    }

    private void readRecord(RecordStore store, String file) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(file));
        try {
            store.readRecordFrom(in);
        } finally {
            close(in);
        }
    }

    private void writeHeader(RecordStore store, String base) throws ImageException {
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE truncates the header file, so each write replaces the whole header.
            out = new DataOutputStream(context.openFileOutput(base + HEADER_SUFFIX, Context.MODE_PRIVATE));
            store.writeHeader(out);
        } catch (IOException e) {
            throw new ImageException(e.toString());
        } finally {
            close(out);
        }
    }

    private boolean exists(String file) {
        return context.getFileStreamPath(file).exists();
    }

    private static String recordFile(String base, int id) {
        // For the base rms_scores and id 3 this gives rms_scores.3.rsr.
        return base + "." + id + RECORD_SUFFIX;
    }

    /**
     * The store name made safe for a file name; '.' is escaped too, so it only separates the id.
     */
    private static String fileBase(String name) {
        try {
            // URLEncoder turns a space into "+" but leaves "." and "*" as they are, so both are
            // replaced by hand. For example, "hi score.v2" becomes "rms_hi+score%2Ev2".
            return PREFIX + URLEncoder.encode(name, "UTF-8").replace(".", "%2E").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e.toString());
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                // Close failures are dropped, so a close in a finally block never replaces the
                // exception that is already on its way out.
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
