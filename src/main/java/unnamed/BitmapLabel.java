/*
 * Draws a text string cell by cell from one glyph strip. Attributes set the strip, the character
 * order and the text, and a change to the strip or the order recomputes the cell size. drawText
 * looks each character up in the order and copies that cell's region. measure returns the width
 * the same layout takes up.
 */
package unnamed;

/**
 * Text drawn from a sheet of glyph images laid side by side, one cell per character, in the
 * order given by attribute 56 (e.g. "1234567890"). Attribute 4 names the sheet, 15 the text.
 * Characters missing from the order are skipped but keep their cell.
 */
public final class BitmapLabel extends Component {
    private Image glyphs;
    private String order = "";
    private String text;
    public int cellWidth;
    public int cellHeight;

    @Override
    public final boolean applyAttribute(int attr, String value) {
        switch (attr) {
            case 4:
                glyphs = ResourceCache.INSTANCE.getModel(value).getImageObject();
                measureCells();
                return true;
            case 15:
                text = value;
                return true;
            case 56:
                order = value;
                measureCells();
                return true;
            default:
                return super.applyAttribute(attr, value);
        }
    }

    private void measureCells() {
        if (glyphs != null && order.length() > 0) {
            // The strip width is divided evenly among the characters. A 205 pixel strip with the
            // order "1234567890" gives cells 20 wide, and the 5 pixels left over are never drawn.
            cellWidth = glyphs.getWidth() / order.length();
            cellHeight = glyphs.getHeight();
        }
    }

    public final int measure(String s) {
        return s == null ? 0 : s.length() * cellWidth;
    }

    /** Draws s with its top left corner at (x, y). */
    public final void drawText(Graphics g, String s, int x, int y) {
        // Nothing is drawn before a strip is set or when the text is null.
        if (glyphs == null || s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            int cell = order.indexOf(s.charAt(i));
            if (cell >= 0) {
                // Character i always takes the slot at x + i * cellWidth, drawn or not, so the
                // width matches what measure returns.
                g.drawRegion(glyphs, cell * cellWidth, 0, cellWidth, cellHeight, 0, x + i * cellWidth, y, 20);
            }
        }
    }

    @Override
    protected final void paintChildren(Graphics g) {
        drawText(g, text, 0, 0);
    }
}
