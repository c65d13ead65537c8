package unnamed;

public abstract class ValueBase extends Widget3 {

    private int value;

    /**
     * Stores the value as given, with no range check.
     */
    public final void setValue(final int value) {
        this.value = value;
    }
}
