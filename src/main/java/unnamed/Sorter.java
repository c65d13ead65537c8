package unnamed;

/**
 * Orders records: 0 equal, 1 follows, any other value precedes.
 */
public interface Sorter {
    /**
     * For example, -1 and 2 both mean "precedes"; only 0 and 1 have their own meaning.
     */
    int order();
}
