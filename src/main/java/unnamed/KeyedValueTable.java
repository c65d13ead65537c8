package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Table of rows: names index the rows, keys name the columns, and each row is a String array in
 * key order.
 */
public final class KeyedValueTable extends ResourceModel {
	private String[] names;
	private String[] keys;
	private Object[] values;
	private Hashtable valuesByKey;
	private KeyedValueTable() {
	}
	public KeyedValueTable(DataInputStream data, boolean compressed) {
		super(data,compressed);
	}
	public static KeyedValueTable createNamed(String name) {
		KeyedValueTable table = new KeyedValueTable();
		table.modelName = name;
		return table;
	}
	public final int getStartMarker() {
		return 0x43584D4C;
	}
	public final Object getValue(String elementName, String name) {
		// Looks up a row by element name, then finds the column by a linear scan of the keys.
		String[] row = (String[]) valuesByKey.get(elementName);
		if (row != null) {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals(name)) {
					return row[i];
				}
			}
		}
		return null;
	}
	public final String getName2(int i) {
		return names[i];
	}
	public final String getEntry(int i, String name) {
		for (int j = 0; j < keys.length; j++) {
			if (keys[j].equals(name)) {
				return ((String[]) values[i])[j];
			}
		}
		return null;
	}
	protected final void readBody(DataInputStream data) throws IOException {
		MarkupReader.readDocument(this, data);
	}
	public final void putValues(String elementName, int idx, String[] values) {
		if (this.values == null) {
			// Sized from names, so setNames must be called before the first putValues.
			this.values = new Object[names.length];
		}
		if (valuesByKey == null) {
			valuesByKey = new Hashtable();
		}
		this.values[idx] = values;
		valuesByKey.put(elementName, values);
	}
	public final int getEndMarker() {
		return 0x43454E44;
	}
	public final void setNames(String[] attrs) {
		this.names = attrs;
	}
	public final void setKeys(String[] entries) {
		this.keys = entries;
	}
	public final int size() {
		// Fails before any row has been stored, because values is created lazily.
		return values.length;
	}
	public final String[] getNames() {
		return names;
	}
}
