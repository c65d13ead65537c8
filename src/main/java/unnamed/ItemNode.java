/*
 * A component of a Dialog that uses AnchorLayout and draws only while its dialog is the current
 * form of the current screen.
 */
package unnamed;

final class ItemNode extends Component {
    private final Dialog owner;

    ItemNode(Dialog dialog) {
        super(44);
        owner = dialog;
    }

    private LayoutParams cachedData;

    @Override
    public final LayoutData getLayoutData() {
        final LayoutData layoutData;

        // In compact mode it returns one lazily built LayoutParams, reused on every call, with
        // width FixedPoint.scale, which AnchorLayout reads as a fraction of its parent, and
        // preferred height; otherwise RegionRole.RIGHT.
        if (owner.compactMode) {
            if (cachedData == null) {
                cachedData = new LayoutParams(EdgeFlags.TOP_RIGHT,
                        FixedPoint.scale, -1);
            }

            layoutData = cachedData;
        } else {
            layoutData = RegionRole.RIGHT;
        }

        return layoutData;
    }

    @Override
    public final void draw(final Graphics graphics) {
        if (GameContext.getCurrentScreen().getCurrentForm() == owner) {
            super.draw(graphics);
        }
    }

    @Override
    public final int getTypeId() {
        return 32;
    }

    @Override
    public final LayoutStrategy getLayout() {
        return AnchorLayout.INSTANCE;
    }
}
