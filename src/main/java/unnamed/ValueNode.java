/*
 * A tree node with a type code and a value, linked to its parent, a child and its next sibling.
 */
package unnamed;

final class ValueNode {

	public int type;
	public ValueNode next;
	public ValueNode parent;
	public ValueNode child;
	public Object value;
	/**
	 * Static, shared by all nodes, and starting at 1.
	 */
	public static int counter = 1;

	public final String toString() {
		return new String("Type=" + type + " Value=" + value);
	}

}
