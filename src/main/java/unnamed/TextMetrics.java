/*
 * Wraps an anti-aliased Paint set up with a typeface, size and underline flag, and caches its
 * integer font metrics once at construction. Changes made to the public paint later do not refresh
 * fontMetrics.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextMetrics {
    public final Paint paint;
    private final char[] spaceBuffer;
    public Paint.FontMetricsInt fontMetrics;

    public TextMetrics(Typeface typeface, int size, boolean underline) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.spaceBuffer = new char[1];
        this.paint.setTypeface(typeface);
        this.paint.setTextSize(size);
        this.paint.setUnderlineText(underline);
        this.fontMetrics = this.paint.getFontMetricsInt();
        String result = "ascent:" + this.fontMetrics.ascent + "_descent:" + this.fontMetrics.descent + " top:" + this.fontMetrics.top + "_bottom:" + this.fontMetrics.bottom + " leading:" + this.fontMetrics.leading;
    }

    /**
     * Measures a single space through the reusable one-char buffer. The cast truncates the width,
     * so 4.7 becomes 4.
     */
    public final int spaceWidth() {
        this.spaceBuffer[0] = 32;
        return (int)this.paint.measureText(this.spaceBuffer, 0, 1);
    }
}
