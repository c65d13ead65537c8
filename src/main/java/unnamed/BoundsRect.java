/*
 * Mutable rectangle made of four integer edges, with value equality over all four edges and a
 * readable string form for debugging.
 */
package unnamed;

public final class BoundsRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public final boolean equals(Object obj) {
        BoundsRect other = (BoundsRect) obj;
        boolean equal = false;
        // A null argument leaves equal false; otherwise all four edges must match.
        if (other != null) {
            equal = left == other.left && top == other.top && right == other.right
                    && bottom == other.bottom;
        }
        return equal;
    }

    @Override
    public final String toString() {
        // Produces text such as "Rect(0, 0 - 10, 20)" for left 0, top 0, right 10 and bottom 20.
        StringBuilder builder = new StringBuilder(32);
        builder.append("Rect(");
        builder.append(left);
        builder.append(", ");
        builder.append(top);
        builder.append(" - ");
        builder.append(right);
        builder.append(", ");
        builder.append(bottom);
        builder.append(")");
        return builder.toString();
    }
}
