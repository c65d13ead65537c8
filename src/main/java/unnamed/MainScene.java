/*
 * A choice control of tag 47 made of three parts: a header that it holds as its own child, a
 * choice screen that is never attached to it, and the group inside that screen. Children added
 * later go into the group, getChildAt reaches the three parts by ids 48 to 50, and the
 * pending-work check shows the screen as a popup.
 */
package unnamed;

/**
 * Choice (tag 47): shows the chosen radio button in its container (48); its action opens a
 * choice screen (49) holding the radio group (50) from which one is chosen.
 */
public final class MainScene extends ScriptedElement {
    private TextItem focusTarget;
    private Component activeChild;
    private final SelectionNode header;
    private final BackKeyHandler screen;
    private final HistoryCache group;

    public MainScene() {
        super(47);
        this.header = new SelectionNode(this);
        // Goes through super because the overridden appendChild would put the header into the
        // group instead.
        super.appendChild(this.header);
        // The screen is built with this control as its argument but is not appended to it; it only
        // appears through showPopup.
        this.screen = new BackKeyHandler(this);
        this.group = new HistoryCache(this);
        this.screen.appendChild(this.group);
    }

    /**
     * A copy of the chosen radio button, whose children the header shows.
     */
    static final TextItem getFocusTarget(MainScene choice) {
        return choice.focusTarget;
    }

    static final void setFocusTarget(MainScene choice, TextItem item) {
        choice.focusTarget = item;
    }

    static final Component getHeader(MainScene choice) {
        return choice.header;
    }

    /**
     * Closes the choice screen.
     */
    static final void releaseLastPanel(MainScene choice) {
        choice.screen.detach();
    }

    /**
     * The placeholder shown while nothing is chosen.
     */
    static final Component getActiveChildOf(MainScene choice) {
        return choice.activeChild;
    }

    static final void setActiveChild(MainScene choice, Component child) {
        choice.activeChild = child;
    }

    @Override
    public final Component getChildAt(int id) {
        // Ids other than 48, 49 and 50 fall back to the inherited lookup.
        return 48 == id ? this.header : (49 == id ? this.screen : (50 == id ? this.group : super.getChildAt(id)));
    }

    /**
     * Radio buttons go into the group of the choice screen.
     */
    @Override
    public final Component appendChild(Component child) {
        return this.group.appendChild(child);
    }

    /**
     * Opens the choice screen.
     */
    @Override
    public final boolean hasPendingWork() {
        GameContext.getDisplay().showPopup(this.screen);
        return true;
    }
}
