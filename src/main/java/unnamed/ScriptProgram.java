package unnamed;

import java.util.Vector;

/**
 * The lines of a script, in order; the interpreter addresses them by index.
 */
final class ScriptProgram {
	public Vector lines = new Vector();

	public ScriptProgram() {
		super();
	}

	public final void addLine(final String line) {
		lines.addElement(line);
	}

	/**
	 * Indexes start at 0. An index outside the lines throws from Vector.elementAt.
	 */
	public final String getLine(final int index) {
		return (String) lines.elementAt(index);
	}
}
