/*
 * Binds one attribute id of an owner Component to a value from the owner's context, then applies
 * that value in validate. The value comes either from expanding a template with @{...}
 * placeholders or from looking up a single option key. Nodes also form a doubly linked list
 * through next and previous. validate does nothing while the owner has no context, and throws
 * IllegalArgumentException naming the attribute when the owner rejects the value.
 */
package unnamed;

public final class MessageNode implements ListNode {
    private final Component owner;
    public final int messageId;
    public final String options[];
    public final String template;
    public MessageNode next;
    private MessageNode previous;

    public MessageNode(Component node, int msgId, String args[], String tmpl) {
        owner = node;
        messageId = msgId;
        options = args;
        template = tmpl;
    }

    // Replaces "@{key}" or "@{key|default}" placeholders with context values.
    private String expandPlaceholders(String text) {
        // Works left to right: the text before the placeholder is copied, the placeholder is
        // replaced, and only the rest is expanded recursively, so replacement values are never
        // scanned again. For example, "Hi @{name|guest}!" with no name in the context gives "Hi
        // guest!". With no default and no value, the placeholder becomes empty. A "@{" with no
        // later "}" leaves the text unchanged from that point on.
        int start = text.indexOf("@{");
        if (start != -1) {
            int end = text.indexOf("}", start);
            if (end != -1) {
                StringBuffer builder = new StringBuffer(text.substring(0, start));
                String replacement = null;
                String placeholder = text.substring(start + 2, end);
                int defaultIndex = placeholder.indexOf("|");
                if (defaultIndex != -1) {
                    if (Component.contextOf(owner) != null) {
                        replacement = Component.contextOf(owner).getString(
                                placeholder.substring(0, defaultIndex));
                    }
                    if (replacement == null) {
                        replacement = placeholder.substring(defaultIndex + 1);
                    }
                } else if (Component.contextOf(owner) != null) {
                    replacement = Component.contextOf(owner).getString(placeholder);
                } else {
                    replacement = null;
                }
                if (replacement != null) {
                    builder.append(replacement);
                }
                builder.append(expandPlaceholders(text.substring(end + 1)));
                return builder.toString();
            }
        }
        return text;
    }

    @Override
    public final ListNode getNext() {
        return next;
    }

    @Override
    public final void setNext(ListNode node) {
        // Only MessageNode values are accepted; any other ListNode fails the cast.
        next = (MessageNode) node;
    }

    protected final boolean hasOption(String key) {
        boolean found = false;
        // Null options give false, and matching uses exact string equality.
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(key)) {
                    found = true;
                    break;
                }
            }

        }
        return found;
    }

    @Override
    public final ListNode getPrev() {
        return previous;
    }

    @Override
    public final void setPrev(ListNode node) {
        previous = (MessageNode) node;
    }

    protected final void validate() {
        if (Component.contextOf(owner) != null) {
            // A template takes priority over options, and options of any length other than one are
            // ignored.
            if (template != null) {
                String expandedValue = expandPlaceholders(template);
                if (!owner.applyAttribute(messageId, expandedValue)) {
                    // The message is the attribute's name, looked up by messageId.
                    throw new IllegalArgumentException(MarkupReader.attributeNames[messageId]);
                }
            } else if (options != null && options.length == 1) {
                // With a single option, the value is tried as text first and as an object (e.g. a
                // list for "items") second. The call throws only when both are rejected.
                if (!owner.applyAttribute(messageId, Component.contextOf(owner).getString(
                        options[0]))
                        && !owner.setOption(messageId, Component.contextOf(owner).getValue(
                                options[0]))) {
                    throw new IllegalArgumentException(MarkupReader.attributeNames[messageId]);
                }

            }
        }
    }
}
