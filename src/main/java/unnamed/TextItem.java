/*
 * Keeps a radio item's value string and keeps its SelectionGroup in step with its active flag:
 * parsing "selected", running the item's action and onParentSet all call setSelected on the parent
 * group. cloneFor builds a copy bound to a new data context, with the same state, style, value and
 * message listeners, and clones the children recursively.
 */
package unnamed;

import java.util.Objects;

/**
 * Radio button (tag 12): choosing it makes it the one active item of its SelectionGroup.
 */
public final class TextItem extends SelectableItem {

    // markup attribute 12 ("value"): what the radio button stands for
    private String value;

    public TextItem() {
        super(12);
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public boolean applyAttribute(int attr, String text) {
        if (12 == attr) {
            this.value = text;
            return true;
        }
        if (11 == attr) { // "selected": the chosen one of its group
            // onParentSet is called with the current parent so an item already inside a group
            // claims the selection at once.
            setActive(TileMap.parseBoolean(text));
            onParentSet(this.parent);
            return true;
        }
        return super.applyAttribute(attr, text);
    }

    @Override
    protected final void onParentSet(Component group) {
        super.onParentSet(group);
        // Only an active item calls setSelected, so an inactive one leaves the group's choice as
        // it is.
        if (isActive() && group instanceof SelectionGroup) {
            ((SelectionGroup) group).setSelected(this, true);
        }
    }

    public final Component getParent() {
        return this.parent;
    }

    /**
     * Takes back the children that the given widget adopted from this item.
     */
    public final void attachTo(Component holder) {
        adoptChildren(holder);
    }

    public final DataNode getTemplate() {
        return getContext();
    }

    /**
     * Makes this item the active one of its group, then runs its own action.
     */
    @Override
    public final boolean hasPendingWork() {
        if (this.parent instanceof SelectionGroup) {
            ((SelectionGroup) this.parent).setSelected(this, true);
        }
        // The superclass result is dropped; this always reports true.
        super.hasPendingWork();
        return true;
    }

    @Override
    public final Component cloneFor(DataNode context) {
        TextItem item = new TextItem();
        item.visible = visible;
        item.setName(getName());
        item.autoEvaluate = autoEvaluate;
        item.disabled = disabled;
        item.setFocusable(focusable);
        item.setText(readFlash());
        item.value = this.value;
        if (getStyle() != null) {
            item.setStyle(getStyle().copy());
        }
        item.setStyleClasses(getStyleClasses());
        // Listeners and registration are copied only from an item bound to a context; otherwise
        // the copy has none.
        if (getContext() != null) {
            item.setContext(context);
            if (hasListeners()) {
                MessageNode node = (MessageNode) listeners.getHead();
                item.listeners = new LinkedNodeList();
                for (int i = 0; i < listeners.getSize(); i++) {
                    // Each message node is rebuilt to point at the copy, so messages reach the
                    // clone, not the original.
                    item.listeners.append(new MessageNode(Objects.requireNonNull(item), node.messageId, node.options, node.template));
                    node = node.next;
                }
            }
            context.addListener(item);
        }
        for (Component child = getFirstChild(); child != null; child = child.next) {
            item.appendChild(child.cloneFor(context));
        }
        return item;
    }
}
