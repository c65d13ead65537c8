package unnamed;

final class PopupHost extends Widget4
{

	/**
	 * Reports its popup as its window while its parent is also that popup.
	 */
	@Override
	public final ViewStack getWindow()
	{
		return popup;
	}

	/**
	 * Attach and remove hooks do nothing, so children come and go without notifications.
	 */
	@Override
	protected final void onChildRemoved(Widget4 widget4)
	{
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return AnchorLayout.INSTANCE;
	}

	@Override
	protected final void onChildAttached(Widget4 widget4)
	{
	}

	private final ViewStack popup;

	public PopupHost(ViewStack viewstack)
	{
		popup = viewstack;
		parent = viewstack;
	}
}
