/*
 * Layout container that, each time hasPendingWork runs, makes the owner of an enclosing popup
 * layer dismiss its popups, unless this node is a PopupOwner.
 */
package unnamed;

public class ParentAwareNode
        extends LayoutContainer {

    public ParentAwareNode() {
        this(10);
    }

    public ParentAwareNode(int v) {
        super(v);
    }

    @Override
    public boolean hasPendingWork() {
        // The parent is read before the super call, and true is returned whatever super reports.
        Component parent = this.parent;
        super.hasPendingWork();
        if (parent != null) {
            if (parent instanceof PopupLayer) {
                if (!(this instanceof PopupOwner)) {
                    ((PopupLayer) parent).getOwner().dismissPopups();
                }
            }
        }
        return true;
    }
}
