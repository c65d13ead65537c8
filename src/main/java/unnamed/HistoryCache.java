/*
 * Selection group bound to a MainScene. When the selected item differs from the scene's focus
 * target, it reattaches the old target to the header if that target has no parent. It then sets
 * the target to the item's cloneFor result, invalidates the header and releases the last panel
 * before the normal selection runs.
 */
package unnamed;

final class HistoryCache extends SelectionGroup {
	private final MainScene owner;

	HistoryCache(MainScene owner) {
		super(50);

		this.owner = owner;
	}

	@Override
	public final void setSelected(TextItem item, boolean selected) {
		// Reselecting the current target skips the swap, but the header is still invalidated and
		// the panel released.
		if (item != MainScene.getFocusTarget(this.owner)) {
			if (MainScene.getFocusTarget(this.owner) != null) {
				if (MainScene.getFocusTarget(this.owner).getParent() == null) {
					MainScene.getFocusTarget(this.owner).attachTo(MainScene.getHeader(this.owner));
				}
			}

			MainScene.setFocusTarget(this.owner, (TextItem) item.cloneFor(item.getTemplate()));
		}
	
		MainScene.getHeader(this.owner).invalidate();

		MainScene.releaseLastPanel(this.owner);
		
		super.setSelected(item, selected);
	}

	@Override
	public final int getTypeId() {
		return 50;
	}
}
