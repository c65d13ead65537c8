/*
 * A focusable widget carrying a script text that is posted as a message when the widget is
 * activated. Activation arrives through fireScript, handleEventAt or runScript, and each of them
 * falls through to hasPendingWork. Attribute code 51 sets the text, 62 the autoEvaluate flag and
 * 66 the disabled flag.
 */
package unnamed;

public class ScriptedElement extends FocusableWidget {
  private String text;
  protected boolean autoEvaluate = true;
  protected boolean disabled = false;

  public ScriptedElement(int elementType) {
    super(elementType);
  }

  public final boolean fireScript(byte hotkey, int modifiers) {
    if (!GameContext.canInteract(this)) {
      return false;
    } else if (isEnabled() && modifiers == 16 && hotkey == 0x0A) {
      pressedGlobal = true;
      return hasPendingWork() || super.fireScript(hotkey, modifiers);
    } else {
      return false;
    }
  }

  public boolean hasPendingWork() {
    // Returns true whenever text is set and the widget is selectable, even if it is not focusable
    // and nothing is posted.
    if (text != null && isSelectable()) {
      if (isFocusable()) {
        String str = this.text;
        FocusableWidget funcDialogNode = null;

        // a "!C" prefix keeps the open dialog
        if (autoEvaluate && !str.startsWith("!C")) {
          // The form is looked up before the message is posted and detached only afterwards.
          funcDialogNode = GameContext.getCurrentScreen().getCurrentForm();
        } else if (str.startsWith("!C")) {
          str = str.substring(2);
        }

        GameContext.post(GameContext.createMessage(str, this));

        if (funcDialogNode != null) {
          funcDialogNode.detach();
        }
      }

      return true;
    }

    return false;
  }

  public final boolean handleEventAt(byte eventType, int x, int y) {
    // Event 0x15 runs the script when the widget is enabled. With disabled set, other events are
    // swallowed by returning true without reaching the parent class.
    if (isEnabled() && eventType == 0x15) {
      return hasPendingWork() || super.handleEventAt(eventType, x, y);
    }

    if (!disabled) {
      return super.handleEventAt(eventType, x, y);
    }

    return true;
  }

  public final boolean runScript(byte hotkeyCode, int modifiers) {
    // The parent class gets the key first, and the script runs only if the parent did not handle
    // it.
    return isEnabled() && !super.runScript(hotkeyCode, modifiers) ? hasPendingWork() : false;
  }

  public Object getValueFor(int attributeId) {
    // Builds the same message hasPendingWork would post, with any "!C" prefix removed, but does
    // not post it.
    if (51 == attributeId) {
      String str = this.text;

      if (str.startsWith("!C")) {
        str = str.substring(2);
      }

      return GameContext.createMessage(str, this);
    } else {
      return super.getValueFor(attributeId);
    }
  }

  public boolean applyAttribute(int tagCode, String text) {
    switch (tagCode) {
    case 51:
      this.text = text;
      return true;

    case 62:
      // The flag is parsed from the attribute text with TileMap.parseBoolean.
      autoEvaluate = TileMap.parseBoolean(text);
      return true;

    case 66:
      disabled = TileMap.parseBoolean(text);
      return true;

    default:
      return super.applyAttribute(tagCode, text);
    }
  }

  public final void setText(String text) {
    this.text = text;
  }

  public final String readFlash() {
    return this.text;
  }

}
