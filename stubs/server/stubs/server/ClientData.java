// A stand-in for the game's servers (tests and the start command), not a rebuild of them: reads the client's own data files.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's data files as its class path holds them (the name, then under b/, m/, s/), and the record
 * definitions (type.cxml in mdata.pack) by which the client reads a record field by field (GameModule.readFields):
 * the stand-in writes each record from named values in the order and types of the client's own definition, so
 * what it sends is what the client's reader expects.
 */
final class ClientData {
	private static final String[] FOLDERS = { "", "b/", "m/", "s/" };
	private static final Map<String, Def> DEFS = new HashMap<>();

	private ClientData() {
	}

	/** A record definition: field names in order, each with its attributes (type, parm, state). */
	static final class Def {
		final List<String> names = new ArrayList<>();
		final List<Map<String, String>> attrs = new ArrayList<>();
	}

	/** A data file by base name, or null when the client's class path has none. */
	static byte[] file(String name) throws IOException {
		for (String folder : FOLDERS) {
			try (InputStream in = ClientData.class.getResourceAsStream("/" + folder + name)) {
				if (in != null) {
					return in.readAllBytes();
				}
			}
		}
		return null;
	}

	/** The definition the client reads records of this type with (mdata.pack entry, else a loose file). */
	static synchronized Def def(String type) throws IOException {
		Def def = DEFS.get(type);
		if (def == null) {
			byte[] table = null;
			byte[] pack = file("mdata.pack");
			if (pack != null) {
				table = packEntries(pack).get(type + ".cxml");
			}
			if (table == null) {
				table = file(type + ".cxml");
			}
			if (table == null) {
				throw new IOException("the client's data has no " + type + ".cxml (mdata.pack)");
			}
			def = table(body(table));
			DEFS.put(type, def);
		}
		return def;
	}

	/** The body of a model file: magic, length, UTF name, major, flags, minor, body, end marker. */
	static byte[] body(byte[] file) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
		in.readInt();
		int total = in.readInt();
		String name = in.readUTF();
		in.readByte();
		int flags = in.readByte();
		in.readByte();
		int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
		byte[] body = new byte[total - (4 + 4 + 2 + nameLength + 3) - 4];
		in.readFully(body);
		if ((flags & 0x40) != 0) {
			throw new IOException(name + " is compressed");
		}
		if ((flags & 0x20) != 0) {
			byte[] key = name.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < body.length; i++) {
				body[i] ^= key[i % key.length];
			}
		}
		return body;
	}

	/** A pack's entries by name: int (unused), short n, n x (UTF name, int running end), the files. */
	static Map<String, byte[]> packEntries(byte[] pack) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body(pack)));
		in.readInt();
		int count = in.readShort();
		String[] names = new String[count];
		int[] ends = new int[count];
		for (int i = 0; i < count; i++) {
			names[i] = in.readUTF();
			ends[i] = in.readInt();
		}
		Map<String, byte[]> entries = new LinkedHashMap<>();
		int start = 0;
		for (int i = 0; i < count; i++) {
			byte[] entry = new byte[ends[i] - start];
			in.readFully(entry);
			entries.put(names[i], entry);
			start = ends[i];
		}
		return entries;
	}

	/** A .cxml body: rows, columns, then per row 0x1000+row, n x (0x2000+column, UTF value), -(0x1000+row); 3 ends. */
	private static Def table(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		Def def = new Def();
		int rows = in.readByte();
		for (int i = 0; i < rows; i++) {
			def.names.add(in.readUTF());
			def.attrs.add(new HashMap<>());
		}
		String[] columns = new String[in.readByte()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = in.readUTF();
		}
		for (int id = in.readShort(); id != 3; id = in.readShort()) {
			if (id >= 0x1000 && id < 0x2000) {
				Map<String, String> row = def.attrs.get(id - 0x1000);
				int n = in.readByte();
				for (int i = 0; i < n; i++) {
					String column = columns[in.readShort() - 0x2000];
					row.put(column, in.readUTF());
				}
			}
		}
		return def;
	}

	/**
	 * Writes one record of the type as the client reads it: each field of the definition in order, byte, short,
	 * int and string from the value of that name (0 or "" when the world gives none), a ".ext" field as a complete
	 * data file (byte[]), a "grup" field as short count + records of its parm type (List of Maps), another module
	 * type as a nested record (Map), skipped where its state field is not 1.
	 */
	static void writeRecord(DataOutputStream out, String type, Map<String, ?> values) throws IOException {
		Def def = def(type);
		for (int i = 0; i < def.names.size(); i++) {
			String field = def.names.get(i);
			Map<String, String> attrs = def.attrs.get(i);
			String fieldType = attrs.get("type");
			Object value = values.get(field);
			if ("byte".equals(fieldType)) {
				out.writeByte(number(value));
			} else if ("short".equals(fieldType)) {
				out.writeShort(number(value));
			} else if ("int".equals(fieldType)) {
				out.writeInt(number(value));
			} else if ("string".equals(fieldType)) {
				out.writeUTF(value == null ? "" : value.toString());
			} else if (fieldType.startsWith(".")) {
				if (!(value instanceof byte[])) {
					throw new IOException(type + "." + field + " needs a " + fieldType + " file");
				}
				out.write((byte[]) value);
			} else {
				String state = attrs.get("state");
				if (state != null && number(values.get(state)) != 1) {
					continue;
				}
				String moduleType = fieldType;
				if (!isModuleType(moduleType)) {
					moduleType = String.valueOf(values.get(fieldType));
				}
				if ("grup".equals(moduleType)) {
					List<?> records = value instanceof List ? (List<?>) value : new ArrayList<>();
					String parm = attrs.get("parm");
					if (parm == null || parm.indexOf(',') != -1) {
						// tuples of plain fields: the world sends none
						records = new ArrayList<>();
					}
					out.writeShort(records.size());
					for (Object record : records) {
						writeRecord(out, parm, cast(record));
					}
				} else {
					writeRecord(out, moduleType, value == null ? new HashMap<String, Object>() : cast(value));
				}
			}
		}
	}

	/** One record as bytes. */
	static byte[] record(String type, Map<String, ?> values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeRecord(new DataOutputStream(bytes), type, values);
		return bytes.toByteArray();
	}

	// the types GameModule.createModule knows
	private static boolean isModuleType(String type) {
		return Arrays.asList(("grup role srle spet pett pet npc lkrl spck equp itmz prop skil lvsk matl efct task weqp "
				+ "map mail dst awd area line mmnt mnst stone fmla sitm tale limit mmap mskl ache fyfg rtit suit")
				.split(" ")).contains(type);
	}

	private static int number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String && ((String) value).matches("-?\\d+")) {
			return Integer.parseInt((String) value);
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, ?> cast(Object value) {
		return (Map<String, ?>) value;
	}
}
