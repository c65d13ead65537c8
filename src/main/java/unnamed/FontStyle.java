/*
 * Describes a font by face, style and spacing. Instances are shared through a static Hashtable
 * keyed by the sum of the three values, which is the same sum hashCode returns. Measuring and
 * metrics are delegated to FontManager with this instance. obtain is the public way to get a font,
 * because the constructor is private and rejects unsupported face and spacing values.
 */
package unnamed;

import java.util.Hashtable;

public final class FontStyle {
    private int style;
    private int spacing;
    private int family;
    private static final FontStyle DEFAULT;
    private static FontStyle fallbackPair[];
    private static final Hashtable cache;

    private FontStyle(int fontFace, int fontStyle, int fontSpacing) {
        // Face must be 0, 32 or 64, and spacing must be 0, 8 or 16; any other value throws
        // IllegalArgumentException before the fields are set.
        if (fontFace != 0 && fontFace != 32 && fontFace != 64) {
            throw new IllegalArgumentException();
        } else {
            boolean styleCheck = style == 0;
            styleCheck = styleCheck | (style & 1) != 0;
            styleCheck = styleCheck | (style & 2) != 0;
            styleCheck = styleCheck | (style & 4) != 0;
            if (!styleCheck) {
                throw new IllegalArgumentException();
            }
            if (fontSpacing != 8 && fontSpacing != 0 && fontSpacing != 16) {
                throw new IllegalArgumentException();
            } else {
                family = fontFace;
                style = fontStyle;
                spacing = fontSpacing;
                return;
            }
        }
    }

    public static FontStyle getDefault() {
        return DEFAULT;
    }

    public static FontStyle obtain(int family, int style, int spacing) {
        // The key adds the three values, so face 32, style 1 and spacing 8 give 41. The first font
        // stored under a key is returned by later calls whose values have the same sum.
        Integer key = new Integer(style + spacing + family);
        FontStyle font = (FontStyle) cache.get(key);
        if (font == null) {
            font = new FontStyle(family, style, spacing);
            cache.put(key, font);
        }
        return font;
    }

    public final int measureString(String s) {
        return FontManager.measureText(this, s);
    }

    public final int measureChars(char charArray[], int startIndex, int length) {
        return FontManager.measureChars(this, charArray, startIndex, length);
    }

    public final int getStyle() {
        return style;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final int getFamily() {
        return family;
    }

    public final int getHeight() {
        // Height comes from FontManager.getFontMetrics, while the ascent comes from
        // FontManager.getSize.
        return FontManager.getFontMetrics(this);
    }

    public final int getAscent() {
        return FontManager.getSize(this);
    }

    @Override
    public final int hashCode() {
        return style + spacing + family;
    }

    static {
        // DEFAULT uses face, style and spacing 0 and is not put in the cache.
        DEFAULT = new FontStyle(0, 0, 0);
        fallbackPair = (new FontStyle[]{
                DEFAULT, DEFAULT
        });
        cache = new Hashtable();
    }
}
