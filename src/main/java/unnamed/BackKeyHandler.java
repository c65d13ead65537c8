/*
 * Dialog bound to a MainScene. On back with is_style true and a focus owner in the window, it
 * passes that owner action 10 with key 16; otherwise it releases the scene's last panel. Both
 * paths report the back press as handled.
 */
package unnamed;

final class BackKeyHandler extends Dialog {
	private final MainScene display;

	BackKeyHandler(MainScene display) {
		super(49);
		this.display = display;
	}

	@Override
	public final int getTypeId() {
		return 41;
	}

	@Override
	protected final boolean onBack(boolean is_style) {
		if (is_style) {
			FocusManager v_focus = getWindow().getFocusOwner();
			if (v_focus != null) {
				v_focus.handleKey((byte) 10, 16);
				return true;
			}
		}

		MainScene.releaseLastPanel(this.display);
		return true;
	}
}
