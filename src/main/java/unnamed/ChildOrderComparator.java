/*
 * Orders elements by asking the owner list's sorter, ignoring both arguments; order() results
 * other than 0 and 1 become -1.
 */
package unnamed;

import java.util.Comparator;

final class ChildOrderComparator implements Comparator {
    private RecordList owner;

    ChildOrderComparator(RecordList list) {
        owner = list;
    }

    @Override
    public final int compare(
            final Object object0,
            final Object object1) {
        final int order = this.owner.sorter.order();
        return order == 0 ? 0 : (order == 1 ? 1 : -1);
    }
}
