/*
 * Draws onto an Android Canvas, optionally backed by a Bitmap, and keeps its own copy of the clip
 * rectangle so that clip queries never read the canvas. A stroke Paint handles outlines and lines,
 * a fill Paint handles filled shapes, and text uses the Paint that comes with the current font.
 * Translation is applied both to the canvas and to the superclass, and the stored clip moves the
 * opposite way. setClip and flush rebuild the canvas state from its first save level, so the clip
 * is always laid over the current translation.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Graphics on an Android Canvas; clip state is mirrored in the fields because the canvas clip is
 * only read back after clipRect.
 */
public final class AndroidGraphics extends Graphics {
    /**
     * Used only when the stroke style is 1; it draws 5 units on and 5 units off, starting at phase
     * zero.
     */
    private static final DashPathEffect dashEffect =
        new DashPathEffect(new float[]{5.0F, 5.0F}, 0.0F);

    private Bitmap bitmap;
    private Canvas canvas;
    private FontStyle font;
    private TextMetrics textStyle;
    /**
     * Antialiased and set to STROKE by the constructor; text takes its colour from this paint.
     */
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private int lineStyle = 0;
    /**
     * Reused by every drawRegion call, which resets it first, so nothing carries over from one
     * call to the next.
     */
    private Matrix transform = new Matrix();
    /**
     * Kept in the current translated coordinates; translate shifts these values so they stay in
     * step with the canvas.
     */
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;

    public AndroidGraphics() {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The bitmap is kept so that attachCanvas and flush can reset the clip to its full size.
     */
    public AndroidGraphics(Bitmap bitmap) {
        this();
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        attachCanvas(canvas);
    }

    /**
     * Brings the canvas back to a known state: default font, zero translation (it undoes the
     * current offset), and, when a bitmap is present, a clip that covers the whole bitmap.
     */
    private void attachCanvas(Canvas canvas) {
        this.canvas = canvas;
        setFont(FontStyle.getDefault());
        translate(-getTranslateX(), -getTranslateY());
        if (bitmap != null)
            setClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public final int getClipHeight() {
        return clipHeight;
    }

    @Override
    public final void setColor(int color) {
        // Alpha is forced to opaque, so 0x336699 becomes 0xFF336699; the superclass still gets the
        // value as it was passed in.
        strokePaint.setColor(0xFF000000 | color);
        fillPaint.setColor(0xFF000000 | color);
        super.setColor(color);
    }

    @Override
    public final void translate(int dx, int dy) {
        canvas.translate(dx, dy);
        super.translate(dx, dy);
        // The canvas origin moves by (dx, dy), so the same clip area lies at -dx, -dy in the new
        // coordinates; for example, clipX 0 after translate(10, 0) becomes -10.
        clipX -= dx;
        clipY -= dy;
    }

    @Override
    public final void clipRect(int x, int y, int width, int height) {
        canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
        // The result is read back from the canvas because it is the intersection with the old
        // clip, not the rectangle passed in; getClipBounds gives it in the current translated
        // coordinates.
        Rect bounds = canvas.getClipBounds();
        clipX = bounds.left;
        clipY = bounds.top;
        clipWidth = bounds.right - clipX;
        clipHeight = bounds.bottom - clipY;
    }

    @Override
    public final void drawString(String text, int x, int y, int anchor) {
        // An anchor of 0 becomes 20, which is bit 0x10 (aligned to the font top) plus bit 4 (left
        // aligned).
        if (anchor == 0)
            anchor = 20;
        int baseY = y;
        // fontMetrics.top is negative above the baseline, so with top at -12 a text top at y = 100
        // puts the baseline at 112; the third branch centres the ascent-to-descent span on y.
        if ((anchor & 0x10) != 0)
            baseY -= textStyle.fontMetrics.top;
        else if ((anchor & 0x20) != 0)
            baseY -= textStyle.fontMetrics.bottom;
        else if ((anchor & 2) != 0)
            baseY += (textStyle.fontMetrics.descent - textStyle.fontMetrics.ascent) / 2 - textStyle.fontMetrics.descent;
        // When no horizontal bit is set, the alignment already on textStyle.paint stays as it was.
        if ((anchor & 1) != 0)
            textStyle.paint.setTextAlign(Paint.Align.CENTER);
        else if ((anchor & 8) != 0)
            textStyle.paint.setTextAlign(Paint.Align.RIGHT);
        else if ((anchor & 4) != 0)
            textStyle.paint.setTextAlign(Paint.Align.LEFT);
        textStyle.paint.setColor(strokePaint.getColor());
        canvas.drawText(text, x, baseY, textStyle.paint);
    }

    @Override
    public final void drawImage(Image image, int x, int y, int anchor) {
        // Nothing is drawn while the clip is empty or negative; setClip can record such sizes
        // without changing the canvas.
        if (clipWidth <= 0 || clipHeight <= 0 || image == null)
            return;
        if (anchor == 0)
            anchor = 20;
        // Bit 8 moves the image left by its full width and bit 1 by half its width; the vertical
        // bits 0x20 and 2 work the same way with the height.
        if ((anchor & 8) != 0)
            x -= image.getWidth();
        else if ((anchor & 1) != 0)
            x -= image.getWidth() / 2;
        if ((anchor & 0x20) != 0)
            y -= image.getHeight();
        else if ((anchor & 2) != 0)
            y -= image.getHeight() / 2;
        Bitmap src = null;
        // Which bitmap getter is used depends on isMutable, so an image must be a MutableImage
        // when it reports mutable and a BitmapImage when it does not.
        if (image.isMutable())
            src = ((MutableImage) image).getBitmap();
        else
            src = ((BitmapImage) image).getBitmap();
        if (src != null)
            canvas.drawBitmap(src, x, y, null);
    }

    @Override
    public final void drawRegion(Image image, int x, int y, int width, int height, int transform, int dstX, int dstY,
                                 int anchor) {
        // An empty region returns before any other check, so a null image or a bad transform is
        // not reported in that case.
        if (width <= 0 || height <= 0)
            return;
        if (image == null)
            throw new NullPointerException();
        if (x < 0 || y < 0)
            throw new IllegalArgumentException((new StringBuilder()).append("Area out of Image: x").append(x)
                .append(" y:").append(y).toString());
        // A mutable image whose graphics is this object would be read from and drawn to in the
        // same call, so that case is refused.
        if (image.isMutable() && image.getGraphics() == this)
            throw new IllegalArgumentException("Image is source and target");
        Bitmap src = (image.isMutable()) ? ((MutableImage) image).getBitmap() : ((BitmapImage) image).getBitmap();

        int dstW;
        int dstH;
        // this.transform is the Matrix field; the int parameter named transform hides it inside
        // this method.
        this.transform.reset();
        int offsetX;
        int offsetY;
        // Each case sets the rotation or mirror, the destination size used for clipping and
        // anchoring, and the offset that brings the region's corner to dstX, dstY. In case 2 a
        // source column sx lands at dstX + x + width - sx, so the columns from x to x + width are
        // drawn mirrored between dstX and dstX + width.
        switch (transform) {
            case 0:
                dstW = height;
                dstH = width;
                // With no rotation the offset simply moves the source point (x, y) onto (dstX,
                // dstY).
                offsetX = -x;
                offsetY = -y;
                break;

            case 1:
                this.transform.preScale(-1F, 1.0F);
                this.transform.preRotate(-180F);
                dstW = height;
                dstH = width;
                offsetX = -x;
                offsetY = y + height;
                break;

            case 2:
                this.transform.preScale(-1F, 1.0F);
                dstW = height;
                dstH = width;
                offsetX = x + width;
                offsetY = -y;
                break;

            case 3:
                this.transform.preRotate(180F);
                dstW = height;
                dstH = width;
                offsetX = x + width;
                offsetY = y + height;
                break;

            case 4:
                this.transform.preScale(-1F, 1.0F);
                this.transform.preRotate(-270F);
                dstW = width;
                dstH = height;
                offsetX = -y;
                offsetY = -x;
                break;

            case 5:
                this.transform.preRotate(90F);
                dstW = width;
                dstH = height;
                offsetX = y + height;
                offsetY = -x;
                break;

            case 6:
                this.transform.preRotate(270F);
                dstW = width;
                dstH = height;
                offsetX = -y;
                offsetY = x + width;
                break;

            case 7:
                this.transform.preScale(-1F, 1.0F);
                this.transform.preRotate(-90F);
                dstW = width;
                dstH = height;
                offsetX = y + height;
                offsetY = x + width;
                break;

            default:
                throw new IllegalArgumentException("Bad transform");
        }

        boolean hasError = false;
        if (anchor == 0)
            anchor = 20;
        // Bit 0x40 is always rejected. Each axis needs exactly one usable bit, and a combination
        // that conflicts on one axis, or an axis with no bit, also throws.
        if ((anchor & 0x40) != 0)
            hasError = true;
        if ((anchor & 0x10) != 0) {
            if ((anchor & 0x22) != 0)
                hasError = true;
        } else if ((anchor & 0x20) != 0) {
            if ((anchor & 2) != 0)
                hasError = true;
            else
                dstY -= dstW;
        } else if ((anchor & 2) != 0)
            dstY -= dstW >>> 1;
        else
            hasError = true;
        if ((anchor & 4) != 0) {
            if ((anchor & 9) != 0)
                hasError = true;
        } else if ((anchor & 8) != 0) {
            if ((anchor & 1) != 0)
                hasError = true;
            else
                dstX -= dstH;
        } else if ((anchor & 1) != 0)
            dstX -= dstH >>> 1;
        else
            hasError = true;
        if (hasError)
            throw new IllegalArgumentException("Bad Anchor");
        // save and restore wrap the extra clip and translation so they do not last beyond this
        // draw.
        canvas.save();
        // The clip limits drawing to the destination rectangle, so pixels of the full bitmap
        // outside the chosen region are not drawn.
        canvas.clipRect(dstX, dstY, dstX + dstH, dstY + dstW, Region.Op.INTERSECT);
        canvas.translate(dstX + offsetX, dstY + offsetY);
        canvas.drawBitmap(src, this.transform, null);
        canvas.restore();
    }

    @Override
    public final void setFont(FontStyle font) {
        if (font == null)
            font = FontStyle.getDefault();
        this.font = font;
        // A null font falls back to the default font, so textStyle is never left without a value
        // after this call.
        textStyle = FontManager.getPaint(font);
    }

    @Override
    public final int getClipWidth() {
        return clipWidth;
    }

    @Override
    public final void setStrokeStyle(int lineStyle) {
        // Only 0 (solid) and 1 (dashed) are accepted; any other value throws and leaves the
        // current style as it was.
        if (lineStyle == 0 || lineStyle == 1) {
            this.lineStyle = lineStyle;
            if (lineStyle == 0) {
                strokePaint.setPathEffect(null);
                fillPaint.setPathEffect(null);
            } else {
                strokePaint.setPathEffect(dashEffect);
                fillPaint.setPathEffect(dashEffect);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
        // On each axis the larger coordinate grows by one (on a tie the second point does), so
        // (0,0)-(10,0) is drawn as (0,0)-(11,1).
        if (x1 > x2)
            x1++;
        else
            x2++;
        if (y1 > y2)
            y1++;
        else
            y2++;
        canvas.drawLine(x1, y1, x2, y2, strokePaint);
    }

    @Override
    public final int getClipX() {
        return clipX;
    }

    @Override
    public final void drawRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, strokePaint);
    }

    @Override
    public final int getClipY() {
        return clipY;
    }

    @Override
    public final void drawRoundRect(int x, int y, int width, int height) {
        RectF rect = new RectF(x, y, x + width, y + height);
        // The outline uses a corner radius of 2, while fillRoundRect uses 1.
        canvas.drawRoundRect(rect, 2F, 2F, strokePaint);
    }

    @Override
    public final void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, fillPaint);
    }

    @Override
    public final FontStyle getFont() {
        return font;
    }

    @Override
    public final void fillRoundRect(int x, int y, int width, int height) {
        RectF rect = new RectF(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, 1.0F, 1.0F, fillPaint);
    }

    @Override
    public final void setClip(int x, int y, int width, int height) {
        // The values are stored even when the size is empty, and the getters report them as they
        // are.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        // The previous clip is discarded by going back to the canvas' first state (Region.Op.REPLACE
        // throws from API 28 on) and translating again; an empty size records the values without
        // changing the canvas clip.
        if (width > 0 && height > 0) {
            // The canvas returns to save level 1, which removes every earlier clip and
            // translation; the current superclass offset is then applied again so that x and y
            // mean the same thing as in drawing calls.
            canvas.restoreToCount(1);
            canvas.save();
            canvas.translate(getTranslateX(), getTranslateY());
            canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
        }
    }

    @Override
    public final void flush() {
        // Resets font, translation and clip through attachCanvas; the canvas itself stays the
        // same.
        attachCanvas(canvas);
    }
}
