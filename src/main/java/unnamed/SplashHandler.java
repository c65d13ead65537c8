/*
 * Hosts overlay components in an anchor layout and keeps the RootScreen's handler stack and soft
 * buttons in step with its children. Attaching a child pushes its focus owner. A Dialog whose
 * first style class is not "splash" also disables both buttons. Removing a child removes its focus
 * owner, and both buttons are re-enabled once no child remains.
 */
package unnamed;

final class SplashHandler extends Component {
  private final RootScreen handler;

  public SplashHandler(RootScreen handler) {
    this.handler = handler;
    this.parent = handler;
  }

  @Override
  protected final void onChildRemoved(Component widget) {
    FocusManager eventSink = widget.getFocusOwner();
    if (eventSink != null) {
      this.handler.removeHandler(eventSink);
    }
    if (this.getFirstChild() == null) {
      this.handler.getLeftButton().active = true;
      this.handler.getRightButton().active = true;
    }
  }

  @Override
  public final LayoutStrategy getLayout() {
    return AnchorLayout.INSTANCE;
  }

  @Override
  protected final void onChildAttached(Component widget) {
    FocusManager eventSink = widget.getFocusOwner();
    if (eventSink != null) {
      this.handler.pushHandler(eventSink);
    }
    if (widget instanceof Dialog && widget.getStyleClasses() != null && !"splash".equals(widget.getStyleClasses()[0])) {
      this.handler.getLeftButton().active = false;
      this.handler.getRightButton().active = false;
    }
  }
}
