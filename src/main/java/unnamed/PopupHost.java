/*
 * Sits on a ViewStack and reports that stack as both its parent and its window. It lays children
 * out with AnchorLayout and ignores notices of attached and removed children.
 */
package unnamed;

final class PopupHost extends Component
{

	@Override
	public final ViewStack getWindow()
	{
		return popup;
	}

	@Override
	protected final void onChildRemoved(Component component)
	{
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return AnchorLayout.INSTANCE;
	}

	@Override
	protected final void onChildAttached(Component component)
	{
	}

	private final ViewStack popup;

	public PopupHost(ViewStack viewstack)
	{
		popup = viewstack;
		parent = viewstack;
	}
}
