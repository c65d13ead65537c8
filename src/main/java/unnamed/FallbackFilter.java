/*
 * Key handling that tries the base focus logic first and uses menu-key handling only when that
 * logic declines the key.
 */
package unnamed;

final class FallbackFilter extends FocusManager {

    FallbackFilter(final Component widget) {
        super(widget, false);
    }

    @Override
    public final boolean handleKey(final byte b, final int n) {
        return !super.handleKey(b, n) ? this.handleMenuKey(b, n) : true;
    }
}
