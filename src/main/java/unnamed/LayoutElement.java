/*
 * A scripted widget that defaults to an inline fill layout and fill alignment, and can clone
 * itself and its subtree bound to a new data node. The cloneFor method copies state flags, text,
 * actions and a copy of the style. It rebuilds message listeners so they point to the clone,
 * registers the clone with the data node, then clones each child recursively against the same
 * node.
 */
package unnamed;

public final class LayoutElement extends ScriptedElement {
  /**
   * A single instance serves every element as the default "layout" property.
   */
  private static final LayoutStrategy LAYOUT_SPEC = new InlineLayout(true, EdgeFlags.FILL);

  public LayoutElement() {
    super(3);
  }

  public LayoutElement(byte unused) {
    super(2);
  }

  protected final Object getDefaultProperty(String name) {
    if ("layout".equals(name)) {
      return LAYOUT_SPEC;
    } else if ("align".equals(name)) {
      return EdgeFlags.FILL;
    }

    return super.getDefaultProperty(name);
  }

  /**
   * Clone widget tree.
   */
  public final Component cloneFor(DataNode dataNode) {
    // Clones use the byte constructor, so they pass element type 2 rather than the 3 used by the
    // no-argument constructor.
    LayoutElement element = new LayoutElement((byte) 0);
    element.visible = this.visible;
    element.setName(this.getName());
    element.autoEvaluate = this.autoEvaluate;
    element.disabled = this.disabled;
    element.defaultBgRepeat = this.defaultBgRepeat;
    element.setFocusable(this.focusable);
    element.setText(this.readFlash());
    element.setVisible2(this.isInteractive());
    element.setHoverAction(this.getHoverAction());
    element.setDisabledAction(this.getDisabledAction());

    if (this.getStyle() != null) {
      element.setStyle(this.getStyle().copy());
    }

    element.setStyleClasses(this.getStyleClasses());

    // The clone is bound to dataNode only when the source has a context; otherwise neither its
    // context nor its listeners are set.
    if (this.getContext() != null) {
      element.setContext(dataNode);

      if (this.hasListeners()) {
        MessageNode messageNode = (MessageNode) this.listeners.getHead();
        element.listeners = new LinkedNodeList();
        int messageCount = this.listeners.getSize();

        // Walks getSize() nodes from the head through next. Each step creates a fresh MessageNode
        // owned by the clone, with the same id, options and template.
        for (int i = 0; i < messageCount; ++i) {
          element.listeners.append(new MessageNode(element, messageNode.messageId, messageNode.options, messageNode.template));
          messageNode = messageNode.next;
        }
      }

      dataNode.addListener(element);
    }

    // Each child is cloned with the same dataNode, so the whole subtree binds to it.
    for (Component node = this.getFirstChild(); node != null; node = node.next) {
      element.appendChild(node.cloneFor(dataNode));
    }

    return element;
  }
}
