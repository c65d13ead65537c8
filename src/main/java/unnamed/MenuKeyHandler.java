/*
 * Focus manager for a PopupLayer's menu. Under actions 10 and 12, keys 4 and 256 step back, and
 * key 8 moves focus to the nearest PopupOwner. Any other input goes to the base focus handling and
 * then to handleMenuKey. A pointer action 21 that the base handler does not take also steps back.
 */
package unnamed;

final class MenuKeyHandler extends FocusManager {
	private final PopupLayer screen;

	MenuKeyHandler(PopupLayer screen, Component root_component) {
		super(root_component, true);

		this.screen = screen;
	}

	/**
	 * If the screen has no owner, or the owner's parent is a PopupLayer, the layer that owns this
	 * manager is refreshed; otherwise the screen's owner dismisses its popups.
	 */
	private void navigateBack() {
		PopupLayer p_focus = (PopupLayer) this.owner;

		if (this.screen.getOwner() == null
				|| (this.screen.getOwner().parent instanceof PopupLayer)) {
			p_focus.refresh();
		} else {
			this.screen.getOwner().dismissPopups();
		}
	}

	@Override
	public final boolean handleKey(byte action, int key) {
		switch (action) {
		case 10:
		case 12:
			switch (key) {
			case 4:
			case 256:
				navigateBack();

				return true;
			// Searches forward from the focus for a PopupOwner and, only if none is found there,
			// backward.
			case 8:
				Component item = this.focus;

				// The search starts at the focused item itself, so a focused PopupOwner is chosen
				// again.
				for (; item != null; item = item.next) {
					if (item instanceof PopupOwner) {
						setFocus(item);
						((PopupOwner) item).hasPendingWork();
						return true;
					}
				}

				item = this.focus;

				for (; item != null; item = item.prev) {
					if (item instanceof PopupOwner) {
						setFocus(item);
						((PopupOwner) item).hasPendingWork();
						break;
					}
				}

				// Key 8 is consumed even when neither direction finds a PopupOwner.
				return true;
			}
		}

		// Also reached from actions 10 and 12 when the inner switch does not handle the key.
		if (!super.handleKey(action, key)) {
			return handleMenuKey(action, key);
		} else {
			return true;
		}
	}

	@Override
	public final boolean handlePointer(byte action, int x, int y) {
		boolean flag = super.handlePointer(action, x, y);

		if (action == 21 && !flag) {
			navigateBack();
			return true;
		} else {
			return flag;
		}
	}
}
