package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each node keeps two roles: a DAG member (children and parents vectors) and a link in a
 * LinkedNodeList (the parent and child fields as next and prev).
 */
public class DataNode implements ListNode {
    private Vector children;
    private Hashtable attributes;
    private DataNode child;
    private Vector parents;
    private Hashtable values;
    private DataNode parent;
    public Vector listeners;

    //
    // Fire Component.handleAction on every listener of this DataNode object and,
    // recursively, on the listeners of its child DataNode objects.
    //
    private void dispatchEvent(
        byte eventType, String name, DataNode target, NodeIterator iterator) {
        Component currentListener;
        int i;
        if (listeners != null)
            for (i = (listeners.size() - 1); i >= 0; i--) {
                currentListener = ((Component) listeners.elementAt(i));
                currentListener.handleAction(
                    eventType, name, target, iterator);
            }
        if (children != null)
            for (i = (children.size() - 1); i >= 0; i--) {
                ((DataNode) children
                .elementAt(i)).dispatchEvent(
                    eventType, name, target, iterator);
            }
    }

    //
    // Link @child as the last linked child of @name in this DataNode object
    // and return currently linked child count of @name in this DataNode object.
    //
    public final int addWatcher(String name, DataNode child) {
        return addBinding(name, child, null, false);
    }

    //
    // Link @child as either the preceding or the following child of @next of
    // @name in this DataNode object and return currently linked child count of
    // @name in this DataNode object. If the list is empty or @next is null,
    // @child is appended instead.
    //
    public final int addBinding(
        String name, DataNode child, DataNode next, boolean precede) {
        LinkedNodeList children;
        if (child != null) {
            if (attributes == null)
                attributes = new Hashtable();
            children = getAttribute(name);
            // A key present with a non-list value makes getAttribute return null; no list is
            // created and the method returns -1.
            if ((children == null) && (!attributes.containsKey(name))) {
                children = (new LinkedNodeList());
                attributes.put(name, children);
            }
            if (children != null) {
                // An exception from insertRelative is printed and swallowed; no event fires, and
                // the size is still returned.
                if ((!children.isEmpty()) && (next != null))
                    try {
                        children.insertRelative(child, next, precede);
                        // Event 2 marks insertion after @next, 3 before, 1 a plain append.
                        dispatchEvent(
                            ((!precede) ? ((byte) 2) :
                            ((byte) 3)), name, child,
                            null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                else {
                    children.append(child);
                    dispatchEvent(((byte) 1), name, child, null);
                }
                return children.getSize();
            }
        }
        return -1;
    }

    //
    // Associate @value with @name in this DataNode object and return this
    // DataNode object.
    //
    public final DataNode setValue(String name, Object value) {
        if (values == null)
            values = new Hashtable();
        values.put(name, value);
        notifyChanged(name);
        return this;
    }

    //
    // Associate (String.valueOf(@flag)) with @name in this DataNode object and
    // return this DataNode object.
    //
    public final DataNode setFlag(String name, boolean flag) {
        setValue(name, String.valueOf(flag));
        return this;
    }

    @Override
    public final ListNode getNext() {
        return parent;
    }

    //
    // Register @parent as a parent of this DataNode object and this DataNode
    // object as a child of @parent.
    //
    public final void addParent(DataNode parent) {
        if (parent != null) {
            if (parents == null)
                parents = new Vector();
            // A duplicate parent is ignored, so neither vector ever holds the same link twice.
            if (!parents.contains(parent)) {
                if (parent.children == null)
                    parent.children = (new Vector());
                parent.children.addElement(this);
                parents.addElement(parent);
            }
        }
    }

    //
    // Set the next node in the list.
    //
    @Override
    public final void setNext(ListNode next) {
        // This field stores the list successor, not a DAG parent; addParent never touches it.
        parent = ((DataNode) next);
    }

    //
    // Register @listener as a new listener, register this DataNode object
    // in @listener as its context and call Component.fireListeners().
    //
    public final void addListener(Component listener) {
        if (listeners == null)
            listeners = new Vector();
        else if (listeners.contains(listener))
            return;
        listeners.addElement(listener);
        listener.setContext(this);
        listener.fireListeners();
    }

    //
    // Unlink @child from the list of @name. Return the former child count less
    // one if @child was removed, -1 otherwise.
    //
    public final int removeWatcher(String name, DataNode child) {
        LinkedNodeList children;
        int oldSize;
        if ((child != null) && (attributes != null)) {
            children = getAttribute(name);
            if (children != null) {
                oldSize = children.getSize();
                children.remove(child);
                // Event 4 is dispatched even when @child was not in the list.
                dispatchEvent(((byte) 4), name, child, null);
                // Example: with 3 entries and @child removed, getSize drops to 2 and 2 is
                // returned.
                return ((children.getSize() < oldSize) ? (oldSize - 1) : -1);
            }
        }
        return -1;
    }

    //
    // Associate (new Integer(@value)) with @name in this DataNode object and
    // return this DataNode object.
    //
    public final DataNode setInt(String name, int value) {
        setValue(name, new Integer(value));
        return this;
    }

    @Override
    public final ListNode getPrev() {
        return child;
    }

    /**
     * Subclasses override this to derive values on demand; exceptions it throws are logged by
     * getValue and treated as no value.
     */
    protected Object computeValue(String name) {
        return null;
    }

    //
    // Set the previous node in the list.
    //
    @Override
    public final void setPrev(ListNode prev) {
        child = ((DataNode) prev);
    }

    //
    // Unregister @listener and clear its context.
    //
    public final void removeListener(Component listener) {
        if (listeners != null) {
            listener.setContext((DataNode) null);
            listeners.removeElement(listener);
        }
    }

    //
    // Retrieve and return the value associated with @name. If @name is
    // associated with no value, ask computeValue(), then the linked list bound
    // to @name. If that still yields nothing, ask the parent DataNode objects.
    //
    public final Object getValue(String name) {
        Object value;
        int i;
        value = ((values != null) ?
            values.get(name) : null);
        if (value == null) {
            try {
                value = computeValue(name);
            }
            catch (Exception e) {
                Console.logError(
                    ("" + this + " getValue " + name), e);
            }
            if (value == null) {
                LinkedNodeList list;
                list = getAttribute(name);
                // A bound list is returned as an iterator, so getValue may yield a NodeIterator
                // rather than a stored value.
                value = ((list != null) ?
                    list.iterator((KeyFunction) null) : null);
            }
        }
        // Parents are searched from the last added backwards; the first non-null result wins.
        if ((value == null) && (parents != null))
            for (i = (parents.size() - 1); i >= 0; i--) {
                value = ((DataNode) parents
                    .elementAt(i)).getValue(name);
                if (value != null)
                    break;
            }
        return value;
    }

    //
    // Return getValue(@name) converted with Object.toString(), or null if
    // there is no value or the lookup fails.
    //
    public final String getString(String name) {
        String result;
        Object object;
        result = null;
        try {
            object = getValue(name);
            result = ((object == null) ?
                null : object.toString());
        }
        catch (Exception e) {;}
        return result;
    }

    //
    // Return getValue(@name) cast to Integer.
    //
    public final int getInt(String name) {
        // Throws NullPointerException when no value exists and ClassCastException for a
        // non-Integer value.
        return ((Integer) getValue(name)).intValue();
    }

    //
    // Return getValue(@name) parsed with TileMap.parseBoolean().
    //
    public final boolean getBoolean(String name) {
        return TileMap.parseBoolean((String) getValue(name));
    }

    //
    // Return the linked list bound to @name, or null.
    //
    public final LinkedNodeList getAttribute(String name) {
        try {
            if (attributes != null)
                return ((LinkedNodeList) attributes.get(name));
        }
        catch (Exception e) {;}
        return null;
    }

    //
    // Return the number of children linked under @name, or 0.
    //
    public final int getCount(String name) {
        LinkedNodeList list;
        list = getAttribute(name);
        return ((list != null) ? list.getSize() : 0);
    }

    public final DataNode getBound(String name) {
        LinkedNodeList list;
        list = getAttribute(name);
        return ((list != null) ?
            ((DataNode) list.getHead()) : null);
    }

    public final void removeAttribute(String name) {
        if (attributes != null) {
            attributes.remove(name);
            dispatchEvent(((byte) 7), name, null, null);
        }
    }

    /**
     * Propagates a value change to every listener of this node and, recursively, of its children.
     */
    protected final void notifyChanged(String name) {
        Component currentListener;
        int i;
        if (listeners != null)
            for (i = (listeners.size() - 1); i >= 0; i--) {
                currentListener = ((Component) listeners.elementAt(i));
                currentListener.fireNamedListener(name);
            }
        if (children != null)
            for (i = (children.size() - 1); i >= 0; i--) {
                ((DataNode) children.elementAt(i)).notifyChanged(name);
            }
    }
}
