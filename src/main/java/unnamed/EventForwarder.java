/*
 * Adapts a Dialog to the WorkerTask interface: removal confirms the dialog, and run always returns
 * true.
 */
package unnamed;

final class EventForwarder implements WorkerTask {
  private final Dialog parent;

  EventForwarder(Dialog component) {
    this.parent = component;
  }

  @Override
  public final void onRemoved(int n) {
    this.parent.confirm();
  }

  @Override
  public final boolean run(int n) {
    return true;
  }
}
