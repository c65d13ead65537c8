/*
 * Widget that tracks focus (hovered), enabled, visible and selectable flags and ties them to a
 * FocusManager. Focus changes arrive as events 30 and 31, which update the flag, drop cached
 * style, post the configured action and propagate the change. A press (event 20) on an
 * interactive, selectable widget stores in the static pressedGlobal whether it already held the
 * focus target, passes the press to the enclosing scroll pane, and requests focus through onLoad.
 * If no focus manager exists yet, the request is kept and replayed in onParentSet.
 */
package unnamed;

/**
 * Focusable widget with hover and disabled states; the "hovered" field is the focus state toggled
 * by events 30 and 31.
 */
public class FocusableWidget extends Component
{
	private String disabledAction;
	private String hoverAction;

	/**
	 * Returned by getExtraStyles as the extra state names that matchesStyle can answer.
	 */
	private static String STATE_NAMES[] = {
		"hover", "disabled"
	};
	/**
	 * Shared by every instance. It keeps the value set by the last press until the next press, and
	 * while it is true isFocusable returns true for every widget.
	 */
	protected static boolean pressedGlobal = false;

	public boolean selectable;
	protected boolean visible2;
	private boolean pendingFocus;
	protected boolean focusable;
	private boolean enabled;
	private boolean hovered;

	public FocusableWidget()
	{
		visible2 = true;
		hovered = false;
		enabled = true;
		focusable = true;
		pendingFocus = false;
		selectable = false;
	}

	public FocusableWidget(int i)
	{
		super(i);
		visible2 = true;
		hovered = false;
		enabled = true;
		focusable = true;
		pendingFocus = false;
		selectable = false;
	}

	// moves the focus away from this button while it holds it
	private void releaseFocus()
	{
		// Acts only while the widget holds focus. It tries the next focus target, then the
		// previous one, and clears focus if both leave it on this widget, for example when it is
		// the only candidate.
		if (hovered)
		{
			FocusManager focusmanager = getFocusOwner();
			if (null != focusmanager)
			{
				focusmanager.moveFocus(true, null);
				if (focusmanager.getFocus() == this)
				{
					focusmanager.moveFocus(false, null);
					if (focusmanager.getFocus() == this)
						focusmanager.setFocus(null);
				}
			}
		}
	}

	@Override
	public final boolean isEffectivelyEnabled()
	{
		// Enabled only when the parent chain is enabled and this widget is too.
		return super.isEffectivelyEnabled() && enabled;
	}

	@Override
	public boolean isInteractive()
	{
		return visible2;
	}

	@Override
	public final boolean canFocus()
	{
		// Reports whether the widget holds focus now, not whether it may take it.
		return hovered;
	}

	@Override
	public final void detach()
	{
		releaseFocus();
		super.detach();
	}

	@Override
	public void setVisible(boolean flag)
	{
		// Focus is dropped before hiding, so the manager never keeps a hidden widget focused.
		if (!flag)
			releaseFocus();
		super.setVisible(flag);
	}

	@Override
	public boolean handleEventAt(byte b, int i, int j)
	{
		if (isInteractive() && b == 20 && isSelectable())
		{
			// Remembers whether this button already held the focus target when pressed, which
			// isFocusable reads afterwards.
			pressedGlobal = equals(getFocusOwner().getFocusTarget());
			ScrollPane scrollpane = GameContext.findScrollPane(this);
			if (null != scrollpane)
				scrollpane.handleEventAt(b, i, j);
			onLoad();
			return true;
		} else
		{
			return super.handleEventAt(b, i, j);
		}
	}

	@Override
	public boolean applyAttribute(int i, String s)
	{
		// Every case except the two action strings parses its value with TileMap.parseBoolean;
		// unknown ids go on to Component.
		switch (i)
		{
		case 49: // '1'
			hoverAction = s;
			return true;

		case 50: // '2'
			disabledAction = s;
			return true;

		case 21: // '\025'
			setVisible2(TileMap.parseBoolean(s));
			return true;

		case 22: // '\026'
			// A true value requests focus now; false does nothing and never removes focus.
			if (TileMap.parseBoolean(s))
				onLoad();
			return true;

		case 28: // '\034'
			setEnabled(TileMap.parseBoolean(s));
			return true;

		case 55: // '7'
			focusable = TileMap.parseBoolean(s);
			return true;

		case 68: // 'D'
			selectable = TileMap.parseBoolean(s);
			return true;
		}
		return super.applyAttribute(i, s);
	}

	@Override
	public final void onLoad()
	{
		// Without a focus manager yet, focus is deferred until a parent is set.
		if (isInteractive())
		{
			FocusManager focusmanager = getFocusOwner();
			if (null != focusmanager)
			{
				ScrollPane scrollpane = GameContext.findScrollPane(this);
				if (null != scrollpane)
					scrollpane.scrollIntoView(this, false);
				focusmanager.setFocus(this);
			} else
			{
				pendingFocus = true;
			}
		}
	}

	public final boolean isSelectable()
	{
		// Outside device input dispatch every button counts as selectable.
		return !DeviceInputHandler.dispatching ? true : selectable;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final boolean isFocusable()
	{
		return focusable || pressedGlobal;
	}

	public final String getHoverAction()
	{
		return hoverAction;
	}

	public final String getDisabledAction()
	{
		return disabledAction;
	}

	@Override
	public final boolean canHandle(byte b)
	{
		switch (b)
		{
		// Event 30 marks focus gained and event 31 focus lost; each one refreshes cached style,
		// posts the matching action if set and propagates the change.
		case 30: // '\036'
			hovered = true;
			resetCache(true);
			if (null != hoverAction)
			{
				FunctionCall message = GameContext.createMessage(hoverAction, this);
				GameContext.post(message);
			}
			propagateChange(this, false);
			return true;

		case 31: // '\037'
			hovered = false;
			resetCache(true);
			if (null != disabledAction)
			{
				FunctionCall message1 = GameContext.createMessage(disabledAction, this);
				GameContext.post(message1);
			}
			propagateChange(this, true);
			return true;
		}
		return super.canHandle(b);
	}

	@Override
	public Object getValueFor(int i)
	{
		// Id 22 reads back the focus flag, although setting it through applyAttribute only
		// requests focus.
		return 22 == i ? TileMap.boolToString(hovered) : super.getValueFor(i);
	}

	@Override
	public boolean matchesStyle(String s)
	{
		// Only the "hover" and "disabled" state names listed in STATE_NAMES are matched.
		if ("hover".equals(s))
			return hovered;
		if ("disabled".equals(s))
			return !enabled;
		else
			return false;
	}

	public final void setVisible2(boolean flag)
	{
		visible2 = flag;
		if (!flag)
			releaseFocus();
	}

	public final void setFocusable(boolean flag)
	{
		focusable = flag;
	}

	@Override
	protected void onParentSet(Component component)
	{
		// Replays a focus request made before a focus manager could be reached. The flag is
		// cleared after the attempt, even if onLoad set it again, so a later parent change does
		// not retry.
		if (pendingFocus)
		{
			onLoad();
			pendingFocus = false;
		}
	}

	public final void setEnabled(boolean flag)
	{
		// Dropping cached style lets the disabled state be restyled at once.
		enabled = flag;
		resetCache(true);
	}

	public final void setHoverAction(String s)
	{
		hoverAction = s;
	}

	public final void setDisabledAction(String s)
	{
		disabledAction = s;
	}

	@Override
	public final String[] getExtraStyles()
	{
		return STATE_NAMES;
	}
}
