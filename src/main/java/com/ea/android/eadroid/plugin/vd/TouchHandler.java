/*
 * Maps touches on the device screen area into device coordinates and forwards down, up and move as
 * pointer events. Touches outside deviceRect are not consumed.
 */
package com.ea.android.eadroid.plugin.vd;

import android.view.MotionEvent;

import com.ea.android.eadroid.core.DeviceLoader;

import unnamed.TouchListener;

final class TouchHandler implements TouchListener
{
	@Override
	public final boolean onTouch(MotionEvent motion) {
		final int type = motion.getAction();
		final int x = (int) motion.getX();
		final int y = (int) motion.getY();

		// Rect.contains excludes the right and bottom edges. Mapping subtracts the offset and
		// divides by the scale: with offset 0 and scaleX 2, a touch at x 100 becomes 50.
		if (DefaultVirtualDevice.deviceRect.contains(x, y)) {
			final int xTrans = (int) ((x - DefaultVirtualDevice.offsetX) / DefaultVirtualDevice.scaleX);
			final int yTrans = (int) ((y - DefaultVirtualDevice.offsetY) / DefaultVirtualDevice.scaleY);

			switch (type) {
			case MotionEvent.ACTION_DOWN:
				DeviceLoader.device.pointerPressed(xTrans, yTrans);
				break;
			case MotionEvent.ACTION_UP:
				DeviceLoader.device.pointerReleased(xTrans, yTrans);
				break;
			case MotionEvent.ACTION_MOVE:
				DeviceLoader.device.pointerDragged(xTrans, yTrans);
				break;
			// Any other action is consumed but not forwarded to the device.
			default:
				String str = "Unkown pointer event type:" + type + "[" + xTrans + "][" + yTrans + "]";
				break;
			}

			return true;
		}

		return false;
	}
}
