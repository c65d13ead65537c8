/*
 * Canvas base class that stores one integer set through setValue.
 */
package unnamed;

public abstract class ValueBase extends Canvas {

    private int value;

    public final void setValue(final int value) {
        this.value = value;
    }
}
