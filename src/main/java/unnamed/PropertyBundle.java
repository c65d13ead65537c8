/*
 * Holds named string and integer properties: a Hashtable for lookup, plus keys and values vectors
 * in insertion order. readBody rebuilds all three from a count of entries. Each entry has a
 * '|'-separated name list, a type byte and a '|'-separated value list, and every name in it gets
 * the same value. A single value is stored bare and several as an array. write puts the header,
 * entries and end marker into a buffer, then patches the length before sending the bytes out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PropertyBundle extends ResourceModel
{
	private Hashtable table;
	private Vector keys;
	private Vector values;

	private PropertyBundle()
	{
	}

	public PropertyBundle(InputStream inputstream, boolean flag)
	{
		super(inputstream, flag);
	}

	public static PropertyBundle load(String s)
	{
		return (PropertyBundle)ResourceCache.INSTANCE.getModel((new StringBuffer(String.valueOf(s))).append(".bprp").toString());
	}

	public static PropertyBundle create(String s)
	{
		PropertyBundle propertybundle = new PropertyBundle();
		propertybundle.modelName = s;
		propertybundle.table = new Hashtable();
		propertybundle.keys = new Vector();
		propertybundle.values = new Vector();
		return propertybundle;
	}

	private void readEntries(DataInputStream datainputstream)
		throws IOException
	{
		int i = datainputstream.readInt();
		for (int j = 0; j < i; j++)
		{
			String s = datainputstream.readUTF();
			byte type = datainputstream.readByte();
			String s1 = datainputstream.readUTF();
			String names[] = StringSplitter.split(s, '|');
			String parts[] = StringSplitter.split(s1, '|');
			for (int k = 0; k < names.length; k++)
				switch (type)
				{
				case 0: // '\0'
					keys.addElement(names[k]);
					// A single part is stored as a String and several as a shared String[]: names
					// "a|b" with value "x|y" map both a and b to one {"x","y"} array.
					values.addElement(parts.length == 1 ? ((Object) (parts[0])) : parts);
					table.put(names[k], parts.length == 1 ? ((Object) (parts[0])) : parts);
					break;

				case 1: // '\001'
					int numbers[] = new int[parts.length];
					Object value = numbers;
					for (int l = 0; l < numbers.length; l++)
						numbers[l] = parts[l].startsWith("0x") ? Integer.parseInt(parts[l].substring(2), 16) : Integer.parseInt(parts[l]);

					keys.addElement(names[k]);
					values.addElement(numbers.length == 1 ? ((Object) (new Integer(numbers[0]))) : value);
					table.put(names[k], numbers.length == 1 ? ((Object) (new Integer(numbers[0]))) : value);
					break;
				}

		}

	}

	@Override
	public final int getStartMarker()
	{
		return 1397772880;
	}

	/**
	 * Adding a key that already exists replaces its value; keys lists each key once.
	 */
	public final Object putProperty(String s, String s1)
	{
		// write reads each value from table, not from values, so a replaced value is the one
		// written.
		Object value = table.put(s, s1);
		if (value == null)
		{
			keys.addElement(s);
			values.addElement(s1);
		}
		return value;
	}

	@Override
	protected final void readBody(DataInputStream datainputstream)
		throws IOException
	{
		// New collections on every read, so a reload replaces the old entries instead of merging
		// with them.
		table = new Hashtable();
		keys = new Vector();
		values = new Vector();
		readEntries(datainputstream);
	}

	public final void write(DataOutputStream dataoutputstream)
		throws IOException
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytearrayoutputstream);
		out.writeInt(1397772880);
		// This value is overwritten once the buffer size is known, so only its four-byte slot
		// matters here.
		out.writeInt(totalLength);
		out.writeUTF(modelName);
		out.writeByte(majorVersion);
		// the body is written plain, so the compressed and xor flags are dropped
		out.writeByte(flags & ~0x60);
		out.writeByte(minorVersion);
		// One entry per key; arrays are written '|'-separated, as readEntries reads them.
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++)
		{
			String s = (String)keys.elementAt(i);
			// Each key becomes its own entry, so names that shared one entry on read are written
			// apart.
			Object value = table.get(s);
			if (value instanceof String)
			{
				out.writeUTF(s);
				out.writeByte(0);
				out.writeUTF((String)value);
			} else
			if (value instanceof Integer)
			{
				out.writeUTF(s);
				out.writeByte(1);
				out.writeUTF(value.toString());
			} else
			if (value instanceof String[])
			{
				out.writeUTF(s);
				out.writeByte(0);
				out.writeUTF(joinParts((String[])value));
			} else
			{
				// Anything else is taken as int[] and written in decimal, so 0x1F is read back as
				// 31.
				int numbers[] = (int[])value;
				String parts[] = new String[numbers.length];
				for (int j = 0; j < numbers.length; j++)
					parts[j] = String.valueOf(numbers[j]);
				out.writeUTF(s);
				out.writeByte(1);
				out.writeUTF(joinParts(parts));
			}
		}

		out.writeInt(1397050948);
		byte bytes[] = bytearrayoutputstream.toByteArray();
		// The length covers the whole buffer, header and both markers included.
		totalLength = bytes.length;
		// patch the total length written after the start marker
		bytes[4] = (byte)(totalLength >> 24);
		bytes[5] = (byte)(totalLength >> 16);
		bytes[6] = (byte)(totalLength >> 8);
		bytes[7] = (byte)totalLength;
		dataoutputstream.write(bytes);
	}

	private static String joinParts(String parts[])
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append('|');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	@Override
	public final int getEndMarker()
	{
		return 1397050948;
	}

	public final int getInt(String s)
	{
		Object value = table.get(s);
		// A missing key gives -1; otherwise the stored value is cast to Integer.
		return null == value ? -1 : ((Integer)value).intValue();
	}

	public final String getString(String s)
	{
		return (String)table.get(s);
	}

	public final Hashtable getTable()
	{
		return table;
	}

	public final Vector getKeys()
	{
		return keys;
	}

	public final String[] getStringArray(String s)
	{
		Object value = table.get(s);
		// Single-part string entries are stored as a String, so this cast fits only keys read with
		// two or more parts.
		return null == value ? null : (String[])value;
	}
}
