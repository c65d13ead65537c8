/*
 * Connects a loaded device to the Android display. initialize reads the device's screen bitmap,
 * works out how it maps onto the window, and registers key, touch, trackball and draw handlers
 * with VirtualDeviceManager. The mapping is kept in static fields: CanvasRenderer reads them on
 * each draw and TouchHandler on each touch. KeyHandler and KeyRepeater share keyDown to track held
 * keys. release hands cleanup to VirtualDeviceManager.reset.
 */
package com.ea.android.eadroid.plugin.vd;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.core.VirtualDeviceManager;

import unnamed.DeviceCallback;
import unnamed.KeyListener;
import unnamed.MotionListener;
import unnamed.Painter;
import unnamed.TouchListener;

public class DefaultVirtualDevice implements DeviceCallback {
	
	/**
	 * Top-left corner of the device screen in display pixels; initialize sets both to 0.
	 */
	public static int offsetX;
	public static int offsetY;
	private static int sourceWidth;
	private static int sourceHeight;
	/* 屏幕缩放比例 */
	public static float scaleX;
	public static float scaleY;

	/**
	 * Null until initialize runs. CanvasRenderer skips drawing while it is null.
	 */
	static Bitmap screenBitmap;
	
	static final Paint bitmapPaint = new Paint();
	
	/**
	 * Left and top stay 0, and right and bottom are the last size given to updateScale; this is
	 * the destination when the bitmap is scaled. deviceRect is the same size moved by the offsets,
	 * and TouchHandler uses it to accept or reject touches.
	 */
	public static final Rect screenRect = new Rect();
	public static final Rect deviceRect = new Rect();
	
	/* 正在下压的键位图 */
	static final boolean[] keyDown = new boolean[64];

	private static KeyListener keyHandler = new KeyHandler();
	private static TouchListener touchHandler = new TouchHandler();
	private static MotionListener trackballHandler = new TrackballHandler();
	private static Painter drawHandler = new CanvasRenderer();

	private static String[] keyNames = new String[]{
        "DOWN",
        "UP"
	};

	/**
	 * Sizes within 10 pixels of the source on both axes count as scale 1, so near matches draw
	 * unscaled. For example, source 240x320 on a 480x800 display gives scaleX 2.0 and scaleY 2.5,
	 * while 245x325 gives 1 and 1.
	 */
	private static void updateScale(int width, int height) {
		screenRect.right = width;
		screenRect.bottom = height;
		
		deviceRect.left = offsetX;
		deviceRect.top = offsetY;
		deviceRect.right = offsetX + width;
		deviceRect.bottom = offsetY + height;
		
		if (Math.abs(sourceWidth - width) < 10 && Math.abs(sourceHeight - height) < 10) {
			scaleX = 1;
			scaleY = 1;
		} else {
			scaleX = (float) width / (float) sourceWidth;
			scaleY = (float) height / (float) sourceHeight;
		}
		
		// Only switches smoothing on. Once a call here has scaled either axis, it stays on through
		// later calls in this class.
		if (scaleX != 1 || scaleY != 1) {
			smoothScale = true;
		}
		
		String log_dat = "Scale " + "Screen width is " + scaleX + " and height is " + scaleY + ", smooth scale is "
				+ smoothScale;
	}
	
	/**
	 * Starts false; CanvasRenderer checks it to choose between the filtering paint and no paint.
	 */
	public static boolean smoothScale = false;

	@Override
	public final void initialize() {
		offsetX = 0;
		offsetY = 0;
		
		// Needs DeviceLoader.device to be loaded already. The bitmap size becomes the source size
		// that every scale is measured against.
		screenBitmap = DeviceLoader.device.getScreen().getBitmap();
		sourceWidth = screenBitmap.getWidth();
		sourceHeight = screenBitmap.getHeight();
		
		// The second call, with the window size, overwrites everything this call sets.
		updateScale(sourceWidth, sourceHeight);
		
		bitmapPaint.setFilterBitmap(true);

		int width = AppManager.getInstance().getPlatformServices().getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height = AppManager.getInstance().getPlatformServices().getActivity().getWindowManager().getDefaultDisplay().getHeight();
		updateScale(width, height);
		
		VirtualDeviceManager.addKeyListener(keyHandler);
		// Touch is forwarded only to devices that report pointer support; key, trackball and draw
		// handlers are always registered.
		if (DeviceLoader.device.hasPointerEvents()) {
			VirtualDeviceManager.addTouchListener(touchHandler);
		}
		VirtualDeviceManager.addMotionListener(trackballHandler);
		VirtualDeviceManager.addDrawListener(drawHandler);
		
		String log = "Device properties loading complete . Screen width is " + screenRect.width() + " and height is "
				+ screenRect.height();
	}
	
	@Override
	public final void release() {
		VirtualDeviceManager.reset();
	}
}
