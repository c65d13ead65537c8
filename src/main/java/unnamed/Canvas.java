/*
 * Base class for displayables that take raw input. The key and pointer hooks default to no-ops for
 * subclasses to override. The static helpers ask the loaded device for game actions and key names,
 * and onAttach records the view that getView later returns.
 */
package unnamed;

import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;

/**
 * Displayable whose input hooks do nothing by default; it stores the view it is attached to.
 */
public abstract class Canvas extends Displayable {
	private View view;

	protected void onKeyReleased(int key) {
	}

	protected void onKeyRepeated(int key) {
	}

	protected void onKeyPressed(int key) {
	}

	protected void onPointerDragged(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected Canvas() {
		super(null);
		// Every instance starts at depth 0.
		setDepth(0);
	}

	public static int getGameAction(int id) {
		// Both static helpers read DeviceLoader.device on every call, so a device must already be
		// loaded when they run.
		return DeviceLoader.device.getGameAction(id);
	}

	public static String getKeyName(int id) {
		return DeviceLoader.device.getKeyName(id);
	}

	/**
	 * Does nothing until the widget has a layout.
	 */
	public final void moveTo(int index) {
		if (layout != null) {
			// moveTo and attach pass this canvas to the layout's dispatch. moveTo also passes an
			// index; attach passes none.
			layout.dispatch(this, index);
		}
	}

	public final void attach() {
		if (layout != null) {
			layout.dispatch(this);
		}
	}

	@Override
	public final void onAttach(View view) {
		this.view = view;
	}

	@Override
	public final View getView() {
		return view;
	}

	protected abstract void paint(Graphics g);

	@Override
	protected void onEnter() {
	}
}
