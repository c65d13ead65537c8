/*
 * Owns at most one PopupLayer, created on the first request for child id 29, and passes reset,
 * attach, name lookup and removal on to it. An owner inside another owner's layer is nested, and
 * popupDepth counts that nesting. Only a top-level owner clears existing popup groups from the
 * current screen before showing. The layer is shown at the owner's bottom-right corner.
 */
package unnamed;

public class PopupOwner extends ParentAwareNode
{
	protected PopupLayer layer;

	private int popupDepth()
	{
		// An owner whose parent is the layer of a top-level owner gets depth 1.
		return parent instanceof PopupLayer ? ((PopupLayer)parent).getOwner().popupDepth() + 1 : 0;
	}

	protected static void initPopupGroup()
	{
		// Removes children of kind 29, the kind PopupLayer passes to its superclass.
		GameContext.getCurrentScreen().removeChildrenById(29);
	}

	@Override
	public final void resetSelf()
	{
		super.resetSelf();
		// The layer is refreshed, which closes nested popups and detaches it, before it resets.
		refreshLayer();
		if (null != layer)
			layer.resetSelf();
	}

	@Override
	public final Component getChildAt(int i)
	{
		Component component;
		if (29 == i)
		{
			if (null == layer)
				layer = new PopupLayer(this);
			component = layer;
		} else
		{
			component = super.getChildAt(i);
		}
		return component;
	}

	@Override
	public final void attachTo(FocusManager focusmanager, boolean flag)
	{
		super.attachTo(focusmanager, flag);
		if (null != layer)
			layer.attachTo(focusmanager, flag);
	}

	@Override
	public boolean hasPendingWork()
	{
		// A layer that exists but is detached is shown again on every pending-work check.
		if (layer != null && layer.parent == null)
			relayoutPopup();
		return super.hasPendingWork();
	}

	public void dismissPopups()
	{
		// Goes up through each enclosing layer's owner until it reaches an owner outside any
		// layer, which refreshes its own layer and so closes the whole chain.
		if (null != parent && parent instanceof PopupLayer)
			if (((PopupLayer)parent).getOwner() instanceof GatedNode)
				((GatedNode)((PopupLayer)parent).getOwner()).dismissPopups();
			else
				((PopupLayer)parent).getOwner().dismissPopups();
		else
			refreshLayer();
	}

	public void relayoutPopup()
	{
		showPopupAt(getAbsoluteX() + getWidth(), getAbsoluteY() + getHeight());
	}

	public final void refreshLayer()
	{
		if (null != layer)
			layer.refresh();
	}

	public final void showPopupAt(int i, int j)
	{
		if (0 == popupDepth())
			initPopupGroup();
		// Does nothing until getChildAt(29) has created a layer.
		if (layer != null)
			layer.showAt(getWindow(), i, j);
	}

	@Override
	public final Component findByName(String s)
	{
		Component component = super.findByName(s);
		// The layer is searched only when the owner's own subtree has no match.
		return null == component && null != layer ? layer.findByName(s) : component;
	}

	@Override
	public final void removeAll()
	{
		super.removeAll();
		if (layer != null)
		{
			layer.removeAll();
			// Dropping the reference makes the next getChildAt(29) build a fresh layer.
			layer = null;
		}
	}

	public PopupOwner(int i)
	{
		super(i);
	}

	public PopupOwner()
	{
		this(28);
	}
}
