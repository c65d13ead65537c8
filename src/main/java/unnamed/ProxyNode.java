/*
 * A child node tied to a ScrollLayout owner. It reports the owner's scroll bounds as its layout
 * data and draws itself only while the owner is not scrollable.
 */
package unnamed;

final class ProxyNode extends Component {

	private final ScrollLayout owner;

	ProxyNode(final ScrollLayout owner) {
		super(27);
		this.owner = owner;
	}

	public final LayoutData getLayoutData() {
		return ScrollLayout.getScrollBounds(owner);
	}

	public final void draw(final Graphics graphics) {
		if (!ScrollLayout.isScrollable(owner)) {
			super.draw(graphics);
		}
	}

}
