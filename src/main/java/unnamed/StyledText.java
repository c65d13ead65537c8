/*
 * Base for text widgets that caches a FontStyle built from inherited properties and can mask its
 * text for display. Attribute id 15 both reads and writes the text. setText clears the cached mask
 * and invalidates. invalidateStyles clears the cached font, so getFont rebuilds it on the next
 * use.
 */
package unnamed;

public abstract class StyledText extends FocusableWidget {
    protected String text;
    private FontStyle font;
    private Integer fontFaceOverride;
    private Integer fontStyleOverride;
    private Integer fontSizeOverride;
    protected int inputFlags;
    protected String maskedText;

    public StyledText(int flags) {
        super(flags);
        fontFaceOverride = null;
        fontStyleOverride = null;
        fontSizeOverride = null;
        inputFlags = 0;
        maskedText = null;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    protected final Object getDefaultProperty(String key) {
        // Only font-style can be overridden, through setFontStyle; every other key falls through.
        if (fontStyleOverride != null && "font-style".equals(key)) {
            return fontStyleOverride;
        } else {
            return super.getDefaultProperty(key);
        }
    }

    @Override
    public boolean applyAttribute(int id, String value) {
        boolean flag;
        if (15 == id) {
            setText(value);
            flag = true;
        } else {
            flag = super.applyAttribute(id, value);
        }
        return flag;
    }

    protected final FontStyle getFont() {
        if (font == null) {
            // Face and size are looked up with inheritance, and missing values default to face 0
            // and size 8. The size is passed to FontStyle.obtain as its spacing argument.
            Object obj = getProperty("font-face", true);
            int fontFace = 0;
            if (obj != null) {
                fontFace = ((Integer) obj).intValue();
            }
            // Font style bits are combined from this node and all its ancestors
            int _style = 0;
            int style;
            // Style values are ORed together; this node's 1 and its parent's 4 give 5. Nodes
            // without a value add nothing.
            for (Component currentNode = this; currentNode != null; _style = style) {
                Object style_obj = currentNode.getProperty("font-style", false);
                style = _style;
                if (style_obj != null) {
                    style = _style | ((Integer) style_obj).intValue();
                }
                currentNode = currentNode.parent;
            }

            int fontSize = 8;
            obj = getProperty("font-size", true);
            if (obj != null) {
                fontSize = ((Integer) obj).intValue();
            }

            font = FontStyle.obtain(fontFace, _style, fontSize);
        }
        return font;
    }

    public final int getInputFlags() {
        return inputFlags;
    }

    protected final String getDisplayText() {
        String text_in_use;
        // Flag 0x10000 turns masking on, so "abc" displays as "***" and a null text displays as
        // null.
        if ((inputFlags & 0x10000) == 65536) {
            // The mask is cached until setText replaces the text.
            if (maskedText == null && text != null) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    stringBuffer.append('*');
                }
                maskedText = stringBuffer.toString();
            }
            text_in_use = maskedText;
        } else {
            text_in_use = text;
        }
        return text_in_use;
    }

    @Override
    public void invalidateStyles(boolean force) {
        font = null;
        super.invalidateStyles(force);
    }

    @Override
    public final Object getValueFor(int id) {
        return 15 == id ? text : super.getValueFor(id);
    }

    public final void setFontStyle(int flags) {
        fontStyleOverride = new Integer(flags);
    }

    public final void setInputFlags(int flags) {
        inputFlags = flags;
    }

    /**
     * Returns this so calls can be chained.
     */
    public StyledText setText(String str) {
        text = str;
        maskedText = null;
        invalidate();
        return this;
    }

    public final String getText() {
        return text;
    }
}
