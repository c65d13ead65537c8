/*
 * Layout-only component whose layout data follows the dialog's compactMode and whose layout is
 * always AnchorLayout.
 */
package unnamed;

final class StyleNode extends Component
{
	private final Dialog dialog;

	StyleNode(final Dialog dial)
	{
		this.dialog = dial;
	}

	@Override
	public final LayoutData getLayoutData()
	{
		return this.dialog.compactMode? LayoutParams.DEFAULT : RegionRole.NONE;
	}

	@Override
	public final LayoutStrategy getLayout()
	{
		return AnchorLayout.INSTANCE;
	}
}
