/*
 * Content node of a MainScene that mirrors the scene's focus target. When a target exists, the
 * node takes the target's children, layout, alignment and gap. With no target, it shows a
 * NO_SELECT message as a placeholder.
 */
package unnamed;

final class SelectionNode extends Component {
    private final MainScene choice;

    SelectionNode(MainScene mc) {
        super(48);
        choice = mc;
    }

    @Override
    public final LayoutStrategy getLayout() {
        LayoutStrategy layout;
        if (MainScene.getFocusTarget(choice) != null) {
            // getLayout changes the children. An empty node, or one whose first child is the
            // active child, adopts the target's children and clears the active child, so a layout
            // pass can swap the content.
            if (getFirstChild() == null
                    || getFirstChild() == MainScene.getActiveChildOf(choice)) {
                adoptChildren(MainScene.getFocusTarget(choice));
                MainScene.setActiveChild(choice, (Component) null);
            }
            layout = MainScene.getFocusTarget(choice).getLayout();
        } else {
            // The placeholder is made only when the node is empty, and it is recorded as the
            // active child so a later target can replace it.
            if (getFirstChild() == null) {
                TextElement texel = new TextElement((byte) 0);
                texel.setText(GameContext.getMessage("NO_SELECT"));
                MainScene.setActiveChild(choice, texel);
                appendChild(MainScene.getActiveChildOf(choice));
            }
            layout = super.getLayout();
        }
        return layout;
    }

    @Override
    public final EdgeFlags getAlign() {
        return MainScene.getFocusTarget(choice) != null ? MainScene.getFocusTarget(choice)
                .getAlign() : super.getAlign();
    }

    @Override
    public final Size getGap() {
        return MainScene.getFocusTarget(choice) != null ? MainScene.getFocusTarget(choice).getGap()
                : super.getGap();
    }
}
