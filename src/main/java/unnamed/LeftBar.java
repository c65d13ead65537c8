/*
 * Side bar that a RootScreen creates for its left or right slot. Its layout data follows the
 * owner's darkMode flag on every call, and it always lays out its children with AnchorLayout.
 */
package unnamed;

public final class LeftBar extends Component {
    private LayoutParams cachedTheme;
    private final RootScreen owner;
    private final boolean leftSide;

    public LeftBar(RootScreen owner, int nodeId, boolean leftSide) {
        super(nodeId);
        this.owner = owner;
        this.leftSide = leftSide;
    }

    @Override
    public final LayoutData getLayoutData() {
        LayoutData layoutData;
        if (this.owner.darkMode) {
            // Built on the first dark-mode call and reused afterwards, keeping the corner chosen
            // by leftSide.
            if (this.cachedTheme == null) {
                this.cachedTheme = new LayoutParams(this.leftSide
                   ? EdgeFlags.TOP_LEFT
                   : EdgeFlags.TOP_RIGHT, FixedPoint.scale, -1);
            }

            layoutData = this.cachedTheme;
        } else {
            layoutData = this.leftSide ? RegionRole.HEADER : RegionRole.RIGHT;
        }

        return layoutData;
    }

    @Override
    public final LayoutStrategy getLayout() {
        return AnchorLayout.INSTANCE;
    }
}
