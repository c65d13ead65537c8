/*
 * Holder for a version number, flags, a list of items and a table of attributes. toString joins
 * all four with spaces, giving "0 0 [] {}" for a new bag.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class PropertyBag {

	public PropertyBag() {
	}

	int version = 0;

	int flags = 0;

	Vector items = new Vector(4);

	Hashtable attributes = new Hashtable();

	@Override
	public final String toString() {
		String v_desc = new String();

		v_desc += version + " ";
		v_desc += flags + " ";
		v_desc += items + " ";
		v_desc += attributes;

		return v_desc;
	}
}
