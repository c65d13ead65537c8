/*
 * Draws the device screen bitmap onto an Android canvas. It uses the offsets, scale factors,
 * target rectangle and paint that DefaultVirtualDevice fills in, and does nothing while that
 * bitmap is still null.
 */
package com.ea.android.eadroid.plugin.vd;

import android.graphics.Canvas;
import android.graphics.Rect;

import unnamed.Painter;

final class CanvasRenderer implements Painter {
	/**
	 * Reused on every call so drawing allocates no Rect; it holds the requested region converted
	 * into canvas pixels.
	 */
	private final Rect clipRect = new Rect();

	@Override
	public final void draw(Canvas canvas, Rect region) {
		if (DefaultVirtualDevice.screenBitmap != null) {
			canvas.save();

			canvas.translate(DefaultVirtualDevice.offsetX, DefaultVirtualDevice.offsetY);

			// A null region draws the whole bitmap unclipped. Region edges are in bitmap pixels,
			// so each is multiplied by its scale: with scaleX 2, a left edge of 10 becomes 20. The
			// clip is set after translate, so it moves with the offset too.
			if (region != null) {
				clipRect.left = (int) (region.left * DefaultVirtualDevice.scaleX);
				clipRect.top = (int) (region.top * DefaultVirtualDevice.scaleY);
				clipRect.right = (int) (region.right * DefaultVirtualDevice.scaleX);
				clipRect.bottom = (int) (region.bottom * DefaultVirtualDevice.scaleY);

				canvas.clipRect(clipRect);
			}

			// At scale 1 the bitmap is drawn pixel for pixel. Otherwise it is stretched into
			// screenRect, with the filtering paint when smoothScale is on.
			if (DefaultVirtualDevice.scaleX == 1 && DefaultVirtualDevice.scaleY == 1) {
				canvas.drawBitmap(DefaultVirtualDevice.screenBitmap, 0, 0, null);
			} else {
				canvas.drawBitmap(DefaultVirtualDevice.screenBitmap, null, DefaultVirtualDevice.screenRect,
						DefaultVirtualDevice.smoothScale ? DefaultVirtualDevice.bitmapPaint : null);
			}

			// Undoes the translate and clip set since save, so later drawing on the same canvas
			// starts from its earlier state.
			canvas.restore();
		}
	}
}
