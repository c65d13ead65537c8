/*
 * Maps FontStyle values to cached Android paint metrics and measures text with them. On the first
 * request for a style, getPaint builds a TextMetrics and stores it in a static map. It takes the
 * typeface from the family code, bold, italic and underline from the style bits, and the size from
 * the spacing code. The measureText, measureChars, getSize and getFontMetrics methods all go
 * through that cache.
 */
package unnamed;

import android.graphics.Typeface;

import java.util.HashMap;

public final class FontManager {
  /**
   * These sizes are mutable, but a change affects only styles not yet cached, since cached entries
   * keep the size they were built with.
   */
  public static int SMALL_SIZE = 16;
  public static int MEDIUM_SIZE = 18;
  public static int LARGE_SIZE = 20;
  /**
   * Keyed by the FontStyle object itself, so lookups rely on its equals and hashCode.
   */
  private static final HashMap fontCache = new HashMap();

  /**
   * Calculate text extent.
   */
  public static int measureText(FontStyle fontStyle, String text) {
    // The cast truncates the float width toward zero, so 12.7 becomes 12.
    return (int) getPaint(fontStyle).paint.measureText(text);
  }

  public static int measureChars(FontStyle fontStyle, char[] chars, int offset, int length) {
    return (int) getPaint(fontStyle).paint.measureText(chars, offset, length);
  }

  static TextMetrics getPaint(FontStyle fontStyle) {
    TextMetrics textMetrics = (TextMetrics) fontCache.get(fontStyle);

    if (textMetrics == null) {
      Typeface typeface = Typeface.SANS_SERIF;

      // Family codes other than 32 fall back to SANS_SERIF.
      if (fontStyle.getFamily() == 0) {
        typeface = Typeface.SANS_SERIF;
      } else if (fontStyle.getFamily() == 32) {
        typeface = Typeface.MONOSPACE;
      } else if (fontStyle.getFamily() == 64) {
        typeface = Typeface.SANS_SERIF;
      }

      int style = 0;

      // bold
      if ((fontStyle.getStyle() & 1) != 0) {
        style |= Typeface.BOLD;
      }

      // italic
      if ((fontStyle.getStyle() & 2) != 0) {
        style |= Typeface.ITALIC;
      }

      boolean underlined = (fontStyle.getStyle() & 4) != 0;
      int size = 0;

      // A spacing code other than 8, 0 or 16 leaves the size at 0.
      if (fontStyle.getSpacing() == 8) {
        size = SMALL_SIZE;
      } else if (fontStyle.getSpacing() == 0) {
        size = MEDIUM_SIZE;
      } else if (fontStyle.getSpacing() == 16) {
        size = LARGE_SIZE;
      }

      textMetrics = new TextMetrics(Typeface.create(typeface, style), size, underlined);
      fontCache.put(fontStyle, textMetrics);
    }

    return textMetrics;
  }

  public static int getSize(FontStyle fontStyle) {
    return getPaint(fontStyle).spaceWidth();
  }

  public static int getFontMetrics(FontStyle fontStyle) {
    TextMetrics textMetrics = getPaint(fontStyle);
    // Fills the cached metrics object and returns the font's recommended line spacing, as
    // Paint.getFontMetricsInt does.
    return textMetrics.paint.getFontMetricsInt(textMetrics.fontMetrics);
  }
}
