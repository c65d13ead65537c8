package unnamed;

/**
 * A button that is switched on or off (radio and tab buttons). "Active" is the shown (chosen) state,
 * "selected" whether it may be chosen.
 */
public class SelectableItem extends ScriptedElement {
    private boolean active = false;
    private boolean selected = true;

    public SelectableItem(int type) {
        super(type);
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        // Styles are recomputed only on a real change. Setting the same value again does nothing.
        if (this.active != active) {
            this.active = active;
            invalidateStyles(true);
        }
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        // As with active, an unchanged value triggers no restyling.
        if (this.selected != selected) {
            this.selected = selected;
            invalidateStyles(true);
        }
    }
}
