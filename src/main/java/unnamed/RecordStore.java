/*
 * Keeps records as byte arrays in a Hashtable keyed by Integer id, behind an open flag that most
 * operations check first. Writes copy the caller's bytes and update the counters under the object
 * lock, then tell the RecordStoreBackend and finally the listeners outside the lock. A record
 * missing from the table is requested from the backend through loadRecord and then looked up
 * again. writeHeader and writeRecord(stream, id) produce the format that readHeader and
 * readRecordFrom parse back.
 */
package unnamed;

import com.ea.android.eadroid.core.RecordStoreBackend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordStore extends RecordStoreBase {
    /**
     * Opening bytes of every serialized header; readHeader rejects a stream whose first bytes
     * differ.
     */
    private static final byte[] HEADER = new byte[]{0x4d, 0x49, 0x44, 0x52, 0x4d, 0x53};

    /**
     * Highest id seen. Each new id is one above it, and readRecordFrom raises it to any larger id
     * it reads.
     */
    private int maxId = 0;
    private int recordCount = 0;
    private Hashtable records = new Hashtable();
    private int writeCount = 0;
    private long lastModified = 0;
    private transient Vector listeners = new Vector();
    private transient RecordStoreBackend owner;
    private String name;
    private transient boolean open;

    public RecordStore(RecordStoreBackend owner) {
        this.owner = owner;
    }

    /**
     * Names longer than 32 characters are cut to their first 32, and a null name throws
     * NullPointerException. The store starts closed.
     */
    public RecordStore(RecordStoreBackend owner, String name) {
        this.owner = owner;
        if (name.length() <= 32) {
            this.name = name;
        } else {
            this.name = name.substring(0, 32);
        }
        open = false;
    }

    // op: 1 = added, 2 = read, 3 = updated, 4 = deleted
    private void notifyListeners(int op) {
        long millis = System.currentTimeMillis();
        if (listeners != null) {
            Enumeration enumeration = listeners.elements();
            while (enumeration.hasMoreElements()) {
                RecordObserver observer = (RecordObserver) enumeration.nextElement();
                // InternalListener observers get no callback, and op 2 matches no case, so reads
                // notify nobody.
                if (!(observer instanceof InternalListener)) {
                    switch (op) {
                        case 1:
                            observer.onRecordAdded();
                            break;
                        case 3:
                            observer.onRecordUpdated();
                            break;
                        case 4:
                            observer.onRecordDeleted();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies record id into data, which must hold at least getRecordSize(id) bytes, and returns
     * that count; the size lookup may first load the record from the backend.
     */
    @Override
    public final int writeRecord(int id, byte[] data) throws UnsupportedImageException, CorruptImageException {
        int size;
        synchronized (this) {
            size = getRecordSize(id);
            System.arraycopy(records.get(new Integer(id)), 0, data, 0, size);
        }
        notifyListeners(2);
        return size;
    }

    /**
     * Checks the opening bytes and skips the next three. It then reads the name, last-modified
     * time and write count, skips an int and a byte, and returns the stored record count.
     */
    public final int readHeader(DataInputStream stream) throws IOException {
        for (int i = 0; i < HEADER.length; ++i) {
            if (stream.read() != HEADER[i]) {
                throw new IOException();
            }
        }
        stream.read();
		stream.read();
		stream.read();
        name = stream.readUTF();
        lastModified = stream.readLong();
        writeCount = stream.readInt();
        stream.readInt();
        stream.readByte();
        recordCount = stream.readInt();
        return recordCount;
    }

    /**
     * Rejects a closed store, null data with a positive length and lengths above 1048576. Null
     * data with length 0 stores an empty record, which readRecord later returns as null. The id is
     * maxId + 1, so ids in a fresh store start at 1.
     */
    @Override
    public final int addRecord(byte[] data, int length) throws ImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        if (data == null && length > 0) {
            throw new NullPointerException();
        }
        if (length > 1048576) {
            throw new RecordStoreFullException();
        }
        getEnumerator();
        byte[] copy = new byte[length];
        if (data != null) {
            System.arraycopy(data, 0, copy, 0, length);
        }
        int newId;
        synchronized (this) {
            newId = getNextRecordId();
            records.put(new Integer(newId), copy);
            ++writeCount;
            lastModified = System.currentTimeMillis();
            ++maxId;
            ++recordCount;
        }
        owner.recordChanged(this, newId);
        notifyListeners(1);
        return newId;
    }

    public final void open() {
        open = true;
    }

    @Override
    public final void deleteRecord(int id) throws ImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        synchronized (this) {
            // Reading first makes an unknown id throw before the table or the counters change.
            readRecord(id);
            records.remove(new Integer(id));
            ++writeCount;
            lastModified = System.currentTimeMillis();
            --recordCount;
        }
        owner.recordDeleted(this, id);
        notifyListeners(4);
    }

    @Override
    public final void updateRecord(int id, byte[] data, int length) throws ImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        if (length > 1048576) {
            throw new RecordStoreFullException();
        }
        // Null data throws NullPointerException in the copy, and an unknown id throws from
        // readRecord before the old bytes are replaced.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        synchronized (this) {
            readRecord(id);
            records.put(new Integer(id), copy);
            ++writeCount;
            lastModified = System.currentTimeMillis();
        }
        owner.recordChanged(this, id);
        notifyListeners(3);
    }

    @Override
    public final void addListener(RecordObserver observer) {
        if (!listeners.contains(observer)) {
            listeners.addElement(observer);
        }
    }

    /**
     * Mirrors readHeader field for field: the opening bytes, then 3, 0, 0, the name, last-modified
     * time, write count, a zero int, a zero byte and the record count.
     */
    public final void writeHeader(DataOutputStream stream) throws IOException {
        stream.write(HEADER);
		stream.write(3);
		stream.write(0);
		stream.write(0);
        stream.writeUTF(name);
        stream.writeLong(lastModified);
        stream.writeInt(writeCount);
        stream.writeInt(0);
        stream.writeByte(0);
        stream.writeInt(recordCount);
    }

    /**
     * Writes the id, a zero int, then the length and the bytes; an empty record is written with
     * length 0, and a read failure becomes an IOException.
     */
    public final void writeRecord(DataOutputStream stream, int id) throws IOException {
        stream.writeInt(id);
        stream.writeInt(0);
        try {
            byte[] data = readRecord(id);
            if (data == null) {
                stream.writeInt(0);
            } else {
                stream.writeInt(data.length);
                stream.write(data);
            }
        } catch (ImageException ex) {
            throw new IOException();
        }
    }

    @Override
    public final int getRecordSize(int id) throws UnsupportedImageException, CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        synchronized (this) {
            byte[] data = (byte[]) records.get(new Integer(id));
            if (data == null) {
                owner.loadRecord(this, id);
                data = (byte[]) records.get(new Integer(id));
                if (data == null) {
                    throw new UnsupportedImageException();
                }
            }
            return data.length;
        }
    }

    /**
     * Clears the listeners and tells the backend before marking the store closed; a second close
     * throws CorruptImageException.
     */
    @Override
    public final void close() throws CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        if (listeners != null) {
            listeners.removeAllElements();
        }
        getName();
        owner.storeClosed();
        open = false;
    }

    /**
     * Parses one record as written by writeRecord(stream, id); it neither checks the open flag nor
     * changes recordCount.
     */
    public final void readRecordFrom(DataInputStream stream) throws IOException {
        int id = stream.readInt();
        if (id > maxId) {
            maxId = id;
        }
        stream.readInt();
        byte[] data = new byte[stream.readInt()];
        // Reads until all bytes of the record have arrived.
        stream.readFully(data, 0, data.length);
        records.put(new Integer(id), data);
    }

    @Override
    public final String getName() throws CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        return name;
    }

    /**
     * Returns a fresh copy of the record, or null for an empty one. The copy goes through
     * writeRecord(int, byte[]), which also sends the read notification.
     */
    @Override
    public final byte[] readRecord(int id) throws UnsupportedImageException, CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        byte[] data;
        synchronized (this) {
            data = new byte[getRecordSize(id)];
            writeRecord(id, data);
        }
        return data.length <= 0 ? null : data;
    }

    @Override
    public final int getRecordCount() throws CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        return recordCount;
    }

    /**
     * Deletes never lower maxId, so ids are not reused.
     */
    @Override
    public final int getNextRecordId() throws CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        getEnumerator();
        synchronized (this) {
            return maxId + 1;
        }
    }

    @Override
    public final RecordEnumeration getEnumerator() throws CorruptImageException {
        if (!open) {
            throw new CorruptImageException();
        }
        return new RecordList(this);
    }
}
