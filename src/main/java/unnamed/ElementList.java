/*
 * Ordered list of GameCharacter entries backed by a raw Vector. Adding an entry points its
 * stateData back at this list. replaceElement swaps one entry and relinks the follower links of
 * the characters next to it.
 */
package unnamed;

import java.util.Vector;

public final class ElementList {
    public Vector elements;

    public ElementList() {
        this.elements = new Vector();
    }

    /**
     * Casts the stored element, so an element of another type throws ClassCastException.
     */
    public final GameCharacter getElement(final int index) {
        return (GameCharacter) this.elements.elementAt(index);
    }

    public final void iterate() {
        for (int index = 0; index < this.elements.size(); ++index) {
            this.elements.elementAt(index);
        }
    }

    public final void add(final GameCharacter gameCharacter) {
        if (this.elements == null) {
            this.elements = new Vector();
        }
        this.elements.addElement(gameCharacter);
        gameCharacter.stateData = this;
    }

    /**
     * The new leader takes the slot at index, then its neighbours' characters are linked around
     * it.
     */
    public final void replaceElement(final GameCharacter leader, final int index) {
        this.elements.removeElementAt(index);
        this.elements.insertElementAt(leader, index);
        // If the previous entry is ready, the method returns before linking anything, so the
        // leader also gets no follower.
        if (index > 0) {
            if (this.getElement(index - 1).isReady()) {
                return;
            }
            this.getElement(index - 1).getCharacter().setFollower(leader.getCharacter());
        }
        if (index < this.elements.size() - 1) {
            leader.getCharacter().setFollower(this.getElement(index + 1).getCharacter());
        }
        // The last entry of a list longer than one loses its follower, while a lone entry at index
        // 0 keeps its follower.
        if (index == this.elements.size() - 1 && index != 0) {
            leader.getCharacter().setFollower((Walker) null);
        }
    }
}
