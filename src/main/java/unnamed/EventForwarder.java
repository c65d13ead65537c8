package unnamed;

/**
 * Sends every select event to the dialog's confirm, whatever the index.
 */
final class EventForwarder implements KeyFilter {
  private final Dialog parent;

  EventForwarder(Dialog component) {
    this.parent = component;
  }

  @Override
  public final void onSelect(int n) {
    this.parent.confirm();
  }

  @Override
  public final boolean isSelectable(int n) {
    return true;
  }
}
