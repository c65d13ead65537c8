package unnamed;

import java.util.Vector;

/**
 * A growable list of chat entries, read in the order they were added.
 */
public final class MessageLog {
	/**
	 * The constructor argument is not stored; only this Vector holds the entries.
	 */
	private final Vector elements = new Vector();

	public MessageLog(byte type) {
	}

	public final void append(Object element) {
		elements.addElement(element);
	}

	public final void add(Object element) {
		append(element);
	}

	public final int count() {
		return elements.size();
	}

	public final int size() {
		return count();
	}

	public final Object get(int index) {
		// An index outside 0 to count() - 1 throws ArrayIndexOutOfBoundsException.
		return elements.elementAt(index);
	}

	/** Returns the entries, oldest first. */
	public final Object[] entries() {
		Object[] result = new Object[elements.size()];
		// The array is filled at call time, so later appends do not appear in it.
		elements.copyInto(result);
		return result;
	}

	public final void discard(Object element) {
		// Only the first entry equal to the argument is removed. An absent entry leaves the log
		// unchanged.
		elements.removeElement(element);
	}
}
