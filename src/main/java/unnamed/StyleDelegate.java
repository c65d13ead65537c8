/*
 * Reads its layout, margin, border, padding, align and gap afresh from a RootScreen's properties,
 * passing false on every call. Its layout data switches on the screen's darkMode flag. Nothing is
 * cached, so a change on the screen applies at the next query.
 */
package unnamed;

final class StyleDelegate extends Component
{
	private final RootScreen owner;

	@Override
	public final LayoutData getLayoutData()
	{
		return owner.darkMode ? LayoutParams.DEFAULT : RegionRole.NONE;
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return (LayoutStrategy)owner.getProperty("layout", false);
	}

	@Override
	public final Insets getMargin()
	{
		return (Insets)owner.getProperty("margin", false);
	}

	@Override
	public final Insets getBorder()
	{
		return (Insets)owner.getProperty("border", false);
	}

	@Override
	public final Insets getPadding()
	{
		return (Insets)owner.getProperty("padding", false);
	}

	@Override
	public final EdgeFlags getAlign()
	{
		return (EdgeFlags)owner.getProperty("align", false);
	}

	@Override
	public final Size getGap()
	{
		return (Size)owner.getProperty("gap", false);
	}

	StyleDelegate(RootScreen rootscreen)
	{
		owner = rootscreen;
	}
}
