/*
 * Map that keeps a fixed set of string keys in parallel arrays and spills any other key into a
 * Hashtable created on first use. Each lookup first scans the fixed keys with equals, then falls
 * back to the overflow table, so the fixed keys work as preallocated slots. Removing a fixed key
 * only nulls its slot, so get then returns null just as for a key that was never stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SlotTable {
    private Hashtable overflow;
    private String[] keys;
    private Object[] values;

    public SlotTable() {
    }

    /**
     * A null keys array leaves values null, and every entry then goes to the overflow table.
     */
    public SlotTable(String[] keys) {
        this.keys = keys;
        if (keys != null) {
            values = new Object[keys.length];
        }
    }

    private int indexOf(Object key) {
        if (keys != null) {
            for (int i = 0; i < keys.length; ++i) {
                if (keys[i].equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fixed slots are reset to null but keep their keys; the overflow table is dropped.
     */
    public final void clear() {
        if (keys != null) {
            values = new Object[keys.length];
        }
        if (overflow != null) {
            overflow = null;
        }
    }

    public final void remove(Object key) {
        int index = indexOf(key);
        if (index >= 0) {
            values[index] = null;
        } else if (overflow != null) {
            overflow.remove(key);
        }
    }

    public final void putInt(Object key, int value) {
        put(key, new Integer(value));
    }

    public final void put(Object key, Object value) {
        int index = indexOf(key);
        if (index >= 0) {
            values[index] = value;
        } else {
            if (overflow == null) {
                overflow = new Hashtable();
            }
            overflow.put(key, value);
        }
    }

    public final void putString(Object key, String value) {
        put(key, value);
    }

    /**
     * The new table shares the keys array, and values and overflow entries are copied by
     * reference, so the stored objects themselves are shared.
     */
    public final Object copy() {
        SlotTable copy = new SlotTable(keys);
        if (values != null) {
            System.arraycopy(values, 0, copy.values, 0, values.length);
        }
        if (overflow != null) {
            copy.overflow = new Hashtable();
            Enumeration enumeration = overflow.keys();
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                copy.overflow.put(key, overflow.get(key));
            }
        }
        return copy;
    }

    /**
     * A missing key or a null value reads as an empty string.
     */
    public final String getString(Object key) {
        Object value = get(key);
        return value != null ? value.toString() : "";
    }

    /**
     * A missing value reads as -1, so a stored -1 cannot be told apart from absence; a value that
     * is not an Integer throws ClassCastException.
     */
    public final int getInt(Object key) {
        Integer integer = (Integer) get(key);
        return integer == null ? -1 : integer.intValue();
    }

    public final Object get(Object key) {
        int index = indexOf(key);
        return index >= 0 ? values[index] : overflow != null ? overflow.get(key) : null;
    }
}
