/*
 * Top-level screen with three kinds of children: a content container that receives every
 * appendChild call, two side bars built on demand that hold the title and the soft-key buttons,
 * and an overlay container that is drawn above everything and searched by name after the screen's
 * own tree. Focus handlers pushed with pushHandler form a stack, and readFlash returns its top or,
 * when the stack is empty, the built-in FallbackFilter. updateMenu and swapSoftKeys switch between
 * the left/right buttons and the menu's select/cancel buttons. Numbered attributes from
 * applyAttribute set the title, flags and cache name; darkMode also changes the layout used here
 * and by the bars.
 */
package unnamed;

import java.util.Stack;

public final class RootScreen extends Component {
    private TextElement title;
    private GatedNode leftButton;
    private GatedNode rightButton;
    private GatedNode selectButton;
    private GatedNode cancelButton;
    /**
     * Only stored and returned by setSelectedItem and getSelectedItem; nothing else here reads it.
     */
    private Dialog focusedItem;
    private LeftBar leftBar;
    private LeftBar rightBar;
    /**
     * When true, onDetach calls resetSelf each time this screen is detached.
     */
    public boolean refreshOnShow = false;
    /**
     * Read by both LeftBar instances and by getLayout: true selects AnchorLayout and edge-anchored
     * bars, false selects RegionLayout and region roles.
     */
    public boolean darkMode = false;
    private String cacheName = "cache";
    private boolean enabled = true;
    /**
     * Raw Stack of FocusManager handlers; pushHandler keeps its entries unique and non-null, and
     * readFlash reads its top.
     */
    private final Stack screenStack = new Stack();
    /**
     * Overlay container: setBounds gives it the same rectangle as this screen, draw paints it
     * last, and findByName searches it after the main tree.
     */
    private final SplashHandler layoutManager = new SplashHandler(this);
    /**
     * Content container; the appendChild override forwards every child to it.
     */
    private final Component inputHandler = new StyleDelegate(this);
    private final FocusManager defaultHandler;
    private static final EdgeFlags alignCenterFlags = EdgeFlags.CENTER;
    private static final Size gapCenterSize = new Size(0, 0);

    private RootScreen() {
        super(30);
        // super.appendChild attaches the container directly to this screen; the overridden
        // appendChild would forward inputHandler into itself.
        super.appendChild(this.inputHandler);
        this.defaultHandler = new FallbackFilter(this);
    }

    /**
     * Static accessor for the select button, which stays null until updateMenu first opens a menu.
     */
    static final GatedNode peekSelectButton(RootScreen screen) {
        return screen.selectButton;
    }

    private LeftBar getLeftBar() {
        if (this.leftBar == null) {
            // Node id 31. It is attached through super.appendChild, so it sits beside the content
            // container rather than inside it.
            this.leftBar = new LeftBar(this, 31, true);
            super.appendChild(this.leftBar);
        }

        return this.leftBar;
    }

    private LeftBar getRightBar() {
        if (this.rightBar == null) {
            // Node id 32; all four soft-key buttons are placed in this bar.
            this.rightBar = new LeftBar(this, 32, false);
            super.appendChild(this.rightBar);
        }

        return this.rightBar;
    }

    static final GatedNode peekLeftButton(RootScreen screen) {
        return screen.leftButton;
    }

    @Override
    public final FocusManager getFocusOwner() {
        return this.defaultHandler;
    }

    @Override
    protected final Object getDefaultProperty(String key) {
        // An unset "layout" property falls back to GridLayout.DEFAULT; every other key defers to
        // the superclass.
        return "layout".equals(key)?GridLayout.DEFAULT:super.getDefaultProperty(key);
    }

    @Override
    public final Component getChildAt(int id) {
        // Ids 31 to 34 resolve to the bars and to the left/right buttons, creating them if absent,
        // so a lookup by id also builds them. Ids 33 and 34 always give the left/right buttons,
        // never select/cancel, even though those are built with the same ids.
        return 31 == id?this.getLeftBar():(32 == id?this.getRightBar():(33 == id?this.getLeftButton():(34 == id?this.getRightButton():super.getChildAt(id))));
    }

    @Override
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Overlays get the same rectangle, so they cover the whole screen.
        this.layoutManager.setBounds(x, y, width, height);
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);
        // Only the topmost overlay decides whether the screen behind it is hatched.
        if (this.layoutManager.getLastChild() != null) {
            Color grayed = this.layoutManager.getLastChild().getGrayedColor();
            if (grayed != null) {
                // Example: a 240 by 320 screen gives max 320 and min 240. The first loop draws
                // (i,0) to (0,i) for i = 0, 2, ..., 318 and leaves i at 320. The second loop uses
                // that 320 as the far end, drawing (320,j) to (j,320) for j = 0, 2, ..., 238.
                int max = Math.max(this.getWidth(), this.getHeight());
                int min = Math.min(this.getWidth(), this.getHeight());
                g.setColor(grayed.getValue());

                int i;
                for (i = 0; i < max; i += 2) {
                    g.drawLine(i, 0, 0, i);
                }

                // continues from where the first pass stopped
                for (int j = 0; j < min; j += 2) {
                    g.drawLine(i, j, j, i);
                }
            }
        }

        // Drawn after the hatching, so the overlays sit on top of it.
        this.layoutManager.draw(g);
    }

    public final void pushHandler(FocusManager handler) {
        // Null handlers and handlers already on the stack are ignored, so each handler appears at
        // most once.
        if(handler != null && !this.screenStack.contains(handler)) {
            this.screenStack.push(handler);
            // A newly pushed handler that has no focus is reset.
            if(handler.getFocus() == null) {
                handler.reset();
            }
        }

    }

    @Override
    public final boolean handleEventAt(byte type, int x, int y) {
        // Position-based events are never consumed by the screen itself.
        return false;
    }

    @Override
    public final boolean applyAttribute(int attribute, String value) {
        boolean handled;
        switch(attribute) {
            // Title: null removes any existing title. Otherwise a single TextElement is created
            // once in the left bar, and later calls only replace its text.
            case 23:
                if (value == null) {
                    if (this.title != null) {
                        this.title.detach();
                        this.title = null;
                    }
                } else {
                    if (this.title == null) {
                        this.title = new TextElement((byte)0);
                        this.getLeftBar().appendChild(this.title);
                    }

                    this.title.setText(value);
                }

                handled = true;
                break;
            case 40:
                // Values go through TileMap.parseBoolean, so only "true" or "!false" (after
                // trimming) count as true.
                this.defaultHandler.setEnabled(TileMap.parseBoolean(value));
                handled = true;
                break;
            case 41:
                this.refreshOnShow = TileMap.parseBoolean(value);
                handled = true;
                break;
            case 42:
                this.darkMode = TileMap.parseBoolean(value);
                // invalidate is needed because getLayout and the layout data of both bars read
                // darkMode.
                this.invalidate();
                handled = true;
                break;
            case 65:
                this.cacheName = value;
                handled = true;
                break;
            case 69:
                this.enabled = TileMap.parseBoolean(value);
                handled = true;
                break;
            default:
                // Unknown attribute codes go to the superclass, and its result is returned.
                handled = super.applyAttribute(attribute, value);
        }

        return handled;
    }

    /**
     * Two modes. Closing may restore the normal soft keys and returns true. Opening shows
     * select/cancel when owner.layer is set and returns false.
     */
    protected final boolean updateMenu(PopupOwner owner, boolean closing, boolean checkFocus) {
        boolean result;
        if(closing) {
            int restore;
            if (checkFocus) {
                // Asks the window's focus owner to handle key event type 10 with code 16. The
                // normal keys come back only if it handles the event and focus did not land on a
                // PopupOwner.
                FocusManager handler = this.getWindow().getFocusOwner();
                if (handler != null) {
                    restore = handler.handleKey((byte) 10, 16) && !(handler.getFocus() instanceof PopupOwner) ? 1 : 0;
                } else {
                    // Without a focus owner there is nothing to check, so the keys are restored.
                    restore = 1;
                }
            } else {
                restore = 1;
                // Without the focus check, the popup group is reinitialised before the keys are
                // restored.
                PopupOwner.initPopupGroup();
            }

            if (restore != 0) {
                this.swapSoftKeys();
            }

            result = true;
        } else {
            // Nothing changes when the owner has no layer.
            if (owner.layer != null) {
                if (this.leftButton != null) {
                    GatedNode.setActive(this.leftButton, false);
                }

                if (this.rightButton != null) {
                    GatedNode.setActive(this.rightButton, false);
                }

                if (this.selectButton == null) {
                    // Created once with id 33, given the style class "menubuttom", labelled with
                    // the SELECT message and placed in the right bar next to the left/right
                    // buttons; the cancel button below follows the same steps with id 34.
                    this.selectButton = new GatedNode(this, 33, true, true);
                    this.selectButton.setStyleClass("menubuttom");
                    this.selectButton.appendChild((new TextElement((byte) 0)).setText(GameContext.getMessage("SELECT")));
                    this.getRightBar().appendChild(this.selectButton);
                }

                GatedNode.setActive(this.selectButton, true);
                if (this.cancelButton == null) {
                    this.cancelButton = new GatedNode(this, 34, false, true);
                    this.cancelButton.setStyleClass("menubuttom");
                    this.cancelButton.appendChild((new TextElement((byte) 0)).setText(GameContext.getMessage("CANCEL")));
                    this.getRightBar().appendChild(this.cancelButton);
                }

                GatedNode.setActive(this.cancelButton, true);
            }

            result = false;
        }

        return result;
    }

    /**
     * Walks the overlay chain through next links, comparing with equals, and stops at the first
     * match.
     */
    public final boolean containsItem(Dialog item) {
        boolean found = false;
        Component child = this.layoutManager.getFirstChild();

        while(child != null) {
            if (!child.equals(item)) {
                child = child.next;
            } else {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    protected final void onDetach() {
        if(this.refreshOnShow) {
            this.resetSelf();
        }

    }

    public final Dialog getCurrentForm() {
        // Only the topmost overlay is checked, so a non-Dialog overlay above a dialog makes this
        // return null.
        return this.layoutManager.getLastChild() instanceof Dialog ? (Dialog)this.layoutManager.getLastChild() : null;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final ScreenListener getTransition() {
        // A non-null property of any other type throws ClassCastException at the cast.
        Object transition = this.getProperty("transition", false);
        return transition != null ? (ScreenListener)transition : null;
    }

    public final PopupOwner getLeftButton() {
        // Built on the first call with id 33 and placed in the right bar, the same bar as the
        // right button.
        if (this.leftButton == null) {
            this.leftButton = new GatedNode(this, 33, true, false);
            this.getRightBar().appendChild(this.leftButton);
        }

        return this.leftButton;
    }

    public final PopupOwner getRightButton() {
        if (this.rightButton == null) {
            this.rightButton = new GatedNode(this, 34, false, false);
            this.getRightBar().appendChild(this.rightButton);
        }

        return this.rightButton;
    }

    /**
     * Reverses the opening branch of updateMenu: hides select/cancel and shows left/right,
     * skipping any button that has not been built.
     */
    protected final void swapSoftKeys() {
        if(this.selectButton != null) {
            GatedNode.setActive(this.selectButton, false);
        }

        if(this.cancelButton != null) {
            GatedNode.setActive(this.cancelButton, false);
        }

        if(this.leftButton != null) {
            GatedNode.setActive(this.leftButton, true);
        }

        if(this.rightButton != null) {
            GatedNode.setActive(this.rightButton, true);
        }
    }

    public final void show() {
        try {
            // Any exception from the display is logged under "setCurrent" and not rethrown.
            GameContext.getDisplay().show(this);
        } catch (Exception e) {
            Console.logError("setCurrent", e);
        }
    }

    public final Dialog getSelectedItem() {
        return this.focusedItem;
    }

    @Override
    public final Component appendChild(Component child) {
        // All content added from outside ends up in the content container; code in this class uses
        // super.appendChild to attach the bars and the container itself.
        return this.inputHandler.appendChild(child);
    }

    public final void setSelectedItem(Dialog item) {
        this.focusedItem = item;
    }

    public final void removeHandler(FocusManager handler) {
        // Removes the handler wherever it sits in the stack, not only from the top; a handler that
        // is not on the stack is ignored.
        this.screenStack.removeElement(handler);
    }

    @Override
    public final LayoutStrategy getLayout() {
        return this.darkMode ? AnchorLayout.INSTANCE : RegionLayout.INSTANCE;
    }

    @Override
    public final Object getValueFor(int id) {
        // Id 65 reads back the value set by attribute 65.
        return 65 == id?this.cacheName:super.getValueFor(id);
    }

    @Override
    public final Component findByName(String name) {
        // The screen's own tree wins; overlays are searched only when it has no match.
        Component found = super.findByName(name);
        return found == null?this.layoutManager.findByName(name):found;
    }

    public final void removeChildrenById(int typeId) {
        Component child = this.layoutManager.getFirstChild();

        while(child != null) {
            if(typeId == child.getTypeId()) {
                // next is read before detaching, so the walk continues from the removed node's
                // successor.
                Component next = child.next;
                child.detach();
                child = next;
            } else {
                child = child.next;
            }
        }
    }

    @Override
    public final EdgeFlags getAlign() {
        return alignCenterFlags;
    }

    // picks the shown soft-key button mapped to the given key code
    public final PopupOwner getSoftKeyButton(int keyCode) {
        // Which code counts as the left key depends on GameContext.softKeysSwapped: 64 normally
        // and 32 when swapped; any other code selects the right-hand side. Example: not swapped,
        // code 64 returns a shown left button, or selectButton when an open menu has hidden it.
        // The result is null when neither button exists.
        return GameContext.softKeysSwapped && keyCode == 32 || !GameContext.softKeysSwapped && keyCode == 64
                ? (this.leftButton != null && this.leftButton.isShown() ? this.leftButton : this.selectButton)
                : (this.rightButton != null && this.rightButton.isShown() ? this.rightButton : this.cancelButton);
    }

    @Override
    public final Size getGap() {
        return gapCenterSize;
    }

    public final Component findChildByName(String name) {
        Component form = this.getCurrentForm();
        // With a current dialog, only that dialog's subtree is searched; otherwise only the
        // screen's own tree, never the overlays.
        return form == null?super.findByName(name):form.findByName(name);
    }

    @Override
    public final void removeAll() {
        // Clears the content and the handler stack; bars, buttons and overlays stay attached.
        this.inputHandler.removeAll();
        this.screenStack.removeAllElements();
    }

    @Override
    public final void relayout() {
        super.relayout();
        this.layoutManager.relayout();
        Component focus = this.defaultHandler.getFocus();
        // Focus is reset when, after layout, it is missing or no longer shown.
        if (focus == null || focus != null && !focus.isShown()) {
            this.defaultHandler.reset();
        }

    }

    public final FocusManager readFlash() {
        // Never null: pushHandler rejects null handlers, and an empty stack falls back to the
        // built-in handler.
        return this.screenStack.isEmpty()?this.defaultHandler:(FocusManager)this.screenStack.lastElement();
    }

    public final void showPopup(Component child) {
        // Each new overlay is appended last, so it becomes the one that getCurrentForm and draw
        // inspect.
        this.layoutManager.appendChild(child);
    }

    @Override
    public final String toString() {
        // Renders the name in braces, for example {main} for a screen named main.
        return (new StringBuffer()).append("{").append(this.getName()).append("}").toString();
    }

    /**
     * The byte argument is ignored; this constructor only exposes the private one.
     */
    public RootScreen(byte unused) {
        this();
    }
}
