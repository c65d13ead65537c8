/*
 * Reads a counted list of records from a stream into a linked list, with each record's layout
 * chosen by the constructor's descriptor string p. A descriptor containing a comma lists field
 * types in reading order. One without a comma names a key passed to GameModule.createModule for
 * each record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordTable extends GameModule {
	private LinkedNodeList records;
	private String keyName;
	private String[] fl;
	
	public RecordTable(InputStream input, KeyedValueTable def, String p) throws IOException {
		if (p != null) {
			if (p.indexOf(',') == -1) {
				keyName = p;
			} else {
				fl = StringSplitter.split(p, ',');
			}
		}
		// The type is the model name up to its first dot, so "task.x" gives "task"; a name with no
		// dot makes substring throw.
		this.type = def.modelName.substring(0, def.modelName.indexOf("."));
		this.def = def;
		readFields(input instanceof DataInputStream ? (DataInputStream)input : new DataInputStream(input));
	}
	
	@Override
	protected final void readFields(DataInputStream input) throws IOException{
		values2 = new SlotTable(def.getNames());
		// The stream begins with a signed short record count; zero or a negative count leaves
		// records empty.
		short n = input.readShort();
		records = new LinkedNodeList();
		for (int i = 0; i < n; i++){
			if (fl != null) {
				GameModule m = new GameModule();
				for (int j = 0; j < fl.length; j++){
					// Keys join the type name and its position, so "short,string" stores short0
					// and string1; a type name not matched here reads no bytes.
					if ("byte".equals(fl[j])) {
						m.setIntValue(new StringBuffer().append("byte").append(j).toString(), input.readByte());
                    } else if ("short".equals(fl[j])) {
                        m.setIntValue(new StringBuffer().append("short").append(j).toString(), input.readShort());
                    } else if ("int".equals(fl[j])) {
                    	m.setIntValue(new StringBuffer().append("int").append(j).toString(), input.readInt());
                    } else if ("string".equals(fl[j])) {
                        m.setStringValue(new StringBuffer().append("string").append(j).toString(), input.readUTF());
                    }
				}
				records.append(m);
			} else if (keyName != null) {
				// Each keyed record gets its position in the stream as "gid"; if p was null,
				// neither branch runs and no records are added.
				GameModule m = GameModule.createModule(input,keyName,null);
				m.setIntValue("gid", i);
				records.append(m);
			}
		}
	}
	public final LinkedNodeList getRecords(){
		return records;
	}
}
