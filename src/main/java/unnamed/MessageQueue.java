package unnamed;

import java.util.Vector;

/**
 * A rolling buffer holding at most a fixed number of entries; adding past the capacity drops the
 * oldest entry.
 */
public final class MessageQueue {
	private final Vector elements;
	private final int capacity;

	public MessageQueue(int capacity) {
		this.capacity = capacity;
		// A negative capacity makes the Vector constructor throw IllegalArgumentException.
		this.elements = new Vector(capacity);
	}

	public final void addElement(Object element) {
		elements.addElement(element);
		// This trims from the front until the size fits. With capacity 3, the fourth add drops the
		// first entry; with capacity 0, nothing is kept.
		while (elements.size() > capacity) {
			elements.removeElementAt(0);
		}
	}

	/** Returns the entries, oldest first. */
	public final Object[] entries() {
		Object[] result = new Object[elements.size()];
		elements.copyInto(result);
		return result;
	}
}
