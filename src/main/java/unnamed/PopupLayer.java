/*
 * A card panel holding a PopupOwner's popup content. It takes its enabled state from the owner,
 * keeps its own focus manager, and is placed through the LayoutParams it returns as layout data.
 * showAt puts it on a ViewStack; refresh lets nested owners close their layers and then detaches
 * this one.
 */
package unnamed;

public final class PopupLayer extends CardPanel
{
	private final PopupOwner owner;
	private final FocusManager focusManager;
	private final LayoutParams position;

	@Override
	public final boolean isEffectivelyEnabled()
	{
		return owner.isEffectivelyEnabled();
	}

	@Override
	public final LayoutData getLayoutData()
	{
		return position;
	}

	@Override
	public final FocusManager getFocusOwner()
	{
		return focusManager;
	}

	public final void showAt(ViewStack viewstack, int i, int j)
	{
		if (null != viewstack)
		{
			int k = viewstack.getWidth();
			int l = viewstack.getHeight();
			Dimension dimension = computeSize(k);
			int i1 = dimension.width;
			// The popup opens above point j, then is pushed left to fit the window and kept at y 0
			// or lower down. With a window 240 wide, a popup 100 wide and i 200, x becomes 140;
			// with j 50 and height 80, y is 0.
			int j1 = j - Math.min(dimension.height, l);
			// keep the popup inside the window
			i = i + i1 <= k ? i : k - i1;
			j1 = j1 < 0 ? 0 : j1;
			position.x = i;
			position.y = j1;
			viewstack.showPopup(this);
		}
	}

	@Override
	protected final void onDetach()
	{
		// Focus held inside the popup is cleared whenever the layer leaves the tree.
		focusManager.clearFocus();
	}

	public final void refresh()
	{
		// A layer with no parent is not showing, so nothing is refreshed or detached.
		if (null != parent)
		{
			Component component = getFirstChild();
			do
			{
				if (null == component)
					break;
				if (component instanceof PopupOwner)
					((PopupOwner)component).refreshLayer();
				component = component.next;
			} while (true);
			detach();
		}
	}

	public final PopupOwner getOwner()
	{
		return owner;
	}

	public PopupLayer(PopupOwner popupowner)
	{
		super(29);
		owner = popupowner;
		position = new LayoutParams(null, -1, -1);
		focusManager = new MenuKeyHandler(this, this);
	}
}
