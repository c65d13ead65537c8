package unnamed;

/**
 * Radio group (tag 13): at most one of its TextItems is active; like a list, it may build them from "items".
 */
public class SelectionGroup extends CardPanel {
    private TextItem selected;

    public SelectionGroup(int type) {
        super(type);
    }

    /**
     * The active item, or null while none is chosen.
     */
    public final TextItem getSelected() {
        return this.selected;
    }

    public void setSelected(TextItem item, boolean selected) {
        if (selected) {
            // Choosing an item turns off the previous one. Choosing the current one again just
            // keeps it active.
            if (this.selected != null && this.selected != item) {
                this.selected.setActive(false);
            }
            this.selected = item;
            item.setActive(true);
        } else if (item == this.selected) {
            this.selected = null;
            item.setActive(false);
        }
    }
}
