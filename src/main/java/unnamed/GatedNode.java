/*
 * A popup owner whose visibility is the AND of two flags, one set through setVisible and one
 * through the static setActive, each change recomputing the parent's visibility. Its layout data
 * adds a TOP or BOTTOM edge flag chosen from the soft-key swap state, cached until
 * invalidateStyles. It draws only while the scene has no current form.
 */
package unnamed;

public final class GatedNode extends PopupOwner {
  private LayoutData cachedState;
  private final RootScreen          scene;
  private boolean     enabled2;
  private boolean           active2;
  /**
   * Takes the constructor's third argument; vertical takes the fourth.
   */
  private boolean           reversed;
  private boolean     vertical;

  public GatedNode(RootScreen scene, int index, boolean vertical, boolean left) {
    super(index);
    this.scene = scene;
    this.enabled2 = true;
    this.active2 = true;
    this.reversed = vertical;
    this.vertical = left;
  }

  static void setActive(GatedNode gatedNode, boolean flag) {
    gatedNode.active2 = flag;
    gatedNode.popupDepth();
  }

  /**
   * Both flags start true, so the node stays visible until either is cleared.
   */
  private void popupDepth() {
    super.setVisible(this.active2 && this.enabled2);
  }

  @Override
  public final boolean isInteractive() {
    return false;
  }

  @Override
  public final LayoutData getLayoutData() {
    if (this.cachedState == null) {
      EdgeFlags e;
      // TOP when softKeysSwapped equals reversed, e.g. both false; BOTTOM when they differ.
      if (GameContext.softKeysSwapped && this.reversed || !GameContext.softKeysSwapped && !this.reversed) {
        e = EdgeFlags.TOP;
      } else {
        e = EdgeFlags.BOTTOM;
      }
      LayoutData layoutData = super.getLayoutData();
      // Existing LayoutParams keep their packed width and height, and only the edge bit is merged
      // in.
      if (layoutData instanceof LayoutParams) {
        LayoutParams layoutParams = (LayoutParams) layoutData;
        this.cachedState = new LayoutParams(EdgeFlags.combine(layoutParams.alignmentBits, e), layoutParams.packedWidth, layoutParams.packedHeight);
      } else {
        this.cachedState = new LayoutParams(e);
      }
    }
    return this.cachedState;
  }

  @Override
  public final void draw(Graphics g) {
    if (this.scene.getCurrentForm() == null) {
      super.draw(g);
    }
  }

  @Override
  public final void setVisible(boolean flag) {
    this.enabled2 = flag;
    this.popupDepth();
  }

  @Override
  public final boolean hasPendingWork() {
    // The third argument is true when this node is the scene's select button in vertical mode, or
    // its left button otherwise; a true result skips the parent check.
    if (this.scene.updateMenu(this, this.vertical, this.vertical && this == RootScreen.peekSelectButton(this.scene) || !this.vertical && this == RootScreen.peekLeftButton(this.scene))) {
      return true;
    }
    return super.hasPendingWork();
  }

  @Override
  public final void dismissPopups() {
    this.scene.swapSoftKeys();
    super.dismissPopups();
  }

  @Override
  public final void relayoutPopup() {
    this.showPopupAt(this.getAbsoluteX(), this.getAbsoluteY());
  }

  @Override
  public final void invalidateStyles(boolean flag) {
    this.cachedState = null;
    super.invalidateStyles(flag);
  }
}
