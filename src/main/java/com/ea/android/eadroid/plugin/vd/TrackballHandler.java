/*
 * Trackball listener that builds a text description of each event and returns false, so trackball
 * events are never consumed here.
 */
package com.ea.android.eadroid.plugin.vd;

import android.view.MotionEvent;

import unnamed.MotionListener;

final class TrackballHandler implements MotionListener {
	@Override
	public final boolean handleTouch(MotionEvent motion) {
		String str = "Trackball event type:" + motion.getAction() + "[" + ((int) motion.getRawX()) + "]" + "["
				+ ((int) motion.getRawY()) + "]";

		return false;
	}
}
