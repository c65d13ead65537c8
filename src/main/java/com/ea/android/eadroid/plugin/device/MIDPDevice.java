/*
 * Adapts a MIDP-style device interface to Android. applySettings must run first: it fetches the
 * AppManager, builds the GameSurfaceView canvas, reads the device properties into fields and the
 * keyCodes map, and creates the static screen bitmap and its graphics. Key and pointer events are
 * turned into game actions through keyCodes, tracked in the keyState and gameActionBits masks, and
 * forwarded to ContextManager when the current widget has depth 0 or 1. loadDevice swaps the
 * visible view by widget depth and shows dialogs through handler-posted runnables. When
 * forceRepaint is set, run loops on its own thread re-registering repaintRect until flush clears
 * the flag.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.GameSurfaceView;
import com.ea.android.eadroid.core.ViewUtils;
import com.ea.android.eadroid.plugin.gcf.AndroidFileConnection;
import com.ea.android.eadroid.plugin.gcf.AndroidHttpConnection;
import com.ea.android.eadroid.plugin.gcf.AndroidMessageConnection;
import com.ea.android.eadroid.plugin.gcf.AndroidSocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import unnamed.BitmapImage;
import unnamed.BoundsRect;
import unnamed.Command;
import unnamed.ContextManager;
import unnamed.Device;
import unnamed.AndroidCanvasView;
import unnamed.FontManager;
import unnamed.FormBase;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.Connection;
import unnamed.MutableImage;
import unnamed.AndroidGraphics;
import unnamed.Mode;
import unnamed.Platform;
import unnamed.PlatformServices;
import unnamed.ValueBase;
import unnamed.ViewHost;
import unnamed.Displayable;

/**
 * A device plugin for the default Android platform.
 */
public class MIDPDevice implements Device, Runnable, Platform {

	/**
	 * Static, so every instance shares it; set in applySettings from screen.width or else the
	 * default display width, and used there to size screenBitmap.
	 */
	private static int screenWidth;

	private static int screenHeight;

	/**
	 * Created in applySettings; getWidth, getHeight and setDepth dereference it, so they need
	 * applySettings to have run.
	 */
	private static Bitmap screenBitmap;

	/**
	 * Draws into screenBitmap; returned by getView and flushed by loadDevice before a canvas
	 * widget is shown.
	 */
	private static Graphics graphics;

	/**
	 * One shared rectangle: setDepth rewrites its fields and registers it with the canvas, and the
	 * repaint loop in run registers the same object again.
	 */
	private static final BoundsRect repaintRect = new BoundsRect();

	/**
	 * Names of the configurable keys, read from "key.<name>" device properties. The indices are
	 * fixed: 0 to 3 the directions, 4 select, 5 to 8 game keys A to D, 9 and 10 the soft keys.
	 * They must be declared before keyCodes, whose initializer reads the length.
	 */
	private static final String[] keyNames = {
		"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "GAME_A", "GAME_B", "GAME_C", "GAME_D", "SOFT1", "SOFT2"
	};

	/**
	 * Empty, so the altKeyNames loop in applySettings adds nothing to keyCodes.
	 */
	private static final String[] altKeyNames = {};

	/**
	 * Maps key names (the keyNames entries plus NUM_0 to NUM_9) to Integer key codes and is filled
	 * only by applySettings. getKeyName, mapKeyCode and getSoftKeyCode unbox entries without
	 * checking, so the names they read, SOFT1 and SOFT2 on each key press and release, must be
	 * configured through key.<name> properties; getGameAction checks containsKey first.
	 */
	private static final HashMap keyCodes = new HashMap(keyNames.length);

	/**
	 * Set in applySettings; reset and setDepth query its started and paused state, so they depend
	 * on applySettings too.
	 */
	private AppManager core;

	/**
	 * A GameSurfaceView created in applySettings; loadDevice adds its view, and reset, setDepth
	 * and run set its listener.
	 */
	private ViewHost canvas;

	/**
	 * Music stream volume read in applySettings; flush writes it back.
	 */
	private int originalVolume;

	private int savedVolume;

	/**
	 * Bit n is set while game action n is held; only actions 1, 2, 5, 6, 8 and 9 to 12 touch it,
	 * and depth-1 widgets receive the whole mask.
	 */
	private int gameActionBits;

	/**
	 * Held-key mask laid out by updateKeyState: bits 0 to 9 digit keys, 10 star, 11 pound, 12 to
	 * 16 the direction and select actions, 17 and 18 the soft keys.
	 */
	private int keyState;

	private int repeatCount = 0;

	private int lastKey = 0;

	private boolean touchEnabled = false;

	private boolean colorEnabled = true;

	private int alphaLevelCount = 256;

	private int colorCount = 256;

	private boolean keyRepeatEnabled = false;

	private boolean fullscreen = true;

	private boolean dragEnabled = true;

	private int keyInterval = 200;

	private boolean volumeControlEnabled = true;

	/**
	 * Read on each pass of the run loop: set from the forceRepaint property to start the thread,
	 * and cleared by flush to end it.
	 */
	private boolean forceRepaint = false;

	/**
	 * Counts 100 ms ticks of the run loop; reset and setDepth zero it, which postpones the next
	 * forced repaint.
	 */
	private int repaintCounter = 0;

	/**
	 * Chooses a keyState bit for the key: the soft-key codes are tested first, then the game
	 * action picks a bit. Press (type 0) sets the bit; any other type flips it with XOR, so a
	 * release clears the bit its press set. Example: a configured UP key pressed gives action 1,
	 * bit 12, and keyState gains 0x1000. A game action outside the switch, such as 0, leaves
	 * keyState unchanged.
	 */
	private final void updateKeyState(int key,
			final int type,
			final int gameAction) {
		int keybit = -1;

		if (key == getSoftKeyCode(1)) {
			keybit = 17;
		} else if (key == getSoftKeyCode(2)) {
			keybit = 18;
		} else {
			switch (gameAction) {
			case 1:
				keybit = 12;
				break;
			case 2:
				keybit = 13;
				break;
			case 5:
				keybit = 14;
				break;
			case 6:
				keybit = 15;
				break;
			case 8:
				keybit = 16;
				break;
			case 35:
				keybit = 11;
				break;
			case 42:
				keybit = 10;
				break;
			case 48:
				keybit = 0;
				break;
			case 49:
				keybit = 1;
				break;
			case 50:
				keybit = 2;
				break;
			case 51:
				keybit = 3;
				break;
			case 52:
				keybit = 4;
				break;
			case 53:
				keybit = 5;
				break;
			case 54:
				keybit = 6;
				break;
			case 55:
				keybit = 7;
				break;
			case 56:
				keybit = 8;
				break;
			case 57:
				keybit = 9;
				break;
			default:
				keybit = -1;
				break;
			}
		}

		if (keybit != -1) {
			if (type == 0) {
				keyState |= 1 << keybit;
			} else {
				keyState ^= 1 << keybit;
			}
		}
	}

	/**
	 * Keeps gameActionBits in step with presses and releases: type 0 ORs in bit gameAction, type 1
	 * flips it with XOR, and any other type or an action outside the listed set leaves the mask
	 * alone. Returns the whole mask, not just the changed bit. Example: DOWN pressed gives action
	 * 6, so the mask gains 1 << 6 = 64; releasing it flips that bit back.
	 */
	private int updateGameActionBits(final int gameAction,
			final int type) {

		if (type != 0) {
			if (type == 1) {
				if (gameAction == 6 || gameAction == 1 ||
						gameAction == 2 || gameAction == 5 ||
						gameAction == 8 || gameAction == 9 ||
						gameAction == 10 || gameAction == 11 ||
						gameAction == 12) {
					gameActionBits ^= 1 << gameAction;
				}
			}
		} else if (gameAction == 6 || gameAction == 1 ||
				gameAction == 2 || gameAction == 5 ||
				gameAction == 8 || gameAction == 9 ||
				gameAction == 10 || gameAction == 11 ||
				gameAction == 12) {
			gameActionBits |= 1 << gameAction;
		}

		return gameActionBits;
	}

	/**
	 * Ids 1 and 2 return the codes stored under SOFT1 and SOFT2; any other id returns 0.
	 */
	private static int getSoftKeyCode(int keyId) {
		if (keyId == 1) {
			return ((Integer) keyCodes.get(keyNames[9])).intValue();
		}
		else if (keyId == 2) {
			return ((Integer) keyCodes.get(keyNames[10])).intValue();
		}
		else {
			return 0;
		}
	}

	@Override
	public final Connection load(final String resourceLocator)
			throws IOException {
		final String message = "Connector open " + resourceLocator + ".";
		String resStr = resourceLocator.trim();

		Connection tmpConn;

		if (resStr.startsWith("http://")) {
			tmpConn = new AndroidHttpConnection(
					resStr);
		} else if (resStr.startsWith("sms:")) {
			tmpConn = new AndroidMessageConnection(resStr);
		} else if (resStr.startsWith("socket://")) {
			tmpConn = new AndroidSocketConnection(
					resStr);
		} else if (resStr.startsWith("file:")) {
			tmpConn = new AndroidFileConnection(
					resStr);
		} else {
			throw new IOException("Unkown protocol:" + resStr);
		}

		return tmpConn;
	}

	@Override
	public final Image createImage(final int width, final int height) {
		// Zero or negative sizes are rejected before any bitmap is allocated.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}

		final Image image = new MutableImage(width, height);
		return image;
	}

	/**
	 * A null stream is not an error: it yields a 1x1 image from Image.createImage. A stream
	 * BitmapFactory cannot decode throws IOException instead of returning null.
	 */
	@Override
	public final Image decodeImage(final InputStream data)
			throws IOException {
		Image image = null;
		
		if (data == null) {
			image = Image.createImage(1, 1);
		} else {
			Bitmap bitmap = BitmapFactory.decodeStream(data);
			if (bitmap == null) {
				throw new IOException();
			}
			image = new BitmapImage(bitmap);
		}

		return image;
	}

	/**
	 * Copies a width x height region starting at (x, y) into a new immutable BitmapImage, applying
	 * one of the transform codes 0 to 7.
	 */
	@Override
	public final Image cropImage(final Image image,
			final int x,
			final int y,
			final int width,
			final int height,
			final int transform) {
		if (image == null) {
			throw new NullPointerException();
		}

		// The region must lie wholly inside the image and have a positive size. Example: x = 10
		// and width = 20 on a 25-pixel-wide image gives 30 > 25 and throws.
		if (x + width > image.getWidth() ||
				y + height > image.getHeight() ||
				!(width > 0 && height > 0) ||
				!(x >= 0 && y >= 0)) {
			throw new IllegalArgumentException("Area out of Image");
		}

		// Mutable images are cast to MutableImage and the rest to BitmapImage, so an image of
		// another type throws ClassCastException here.
		Bitmap bitmap = image.isMutable() ? ((MutableImage) image).getBitmap()
				: ((BitmapImage) image).getBitmap();
		// The translation to (x, y) is set first, and each case adds its mirror and rotation with
		// pre-operations, which apply to points before that translation.
		final Matrix matrix = new Matrix();
		matrix.setTranslate(x, y);
		// Code 2 mirrors horizontally, 3 rotates by 180 degrees, 5 and 6 rotate by 90 and 270, and
		// 1, 4 and 7 combine a mirror with a rotation; any code outside 0 to 7 throws.
		switch (transform) {
		case 4:
			matrix.preScale(-1, 1);
			matrix.preRotate(-270);
			break;
		case 0:
			/*
			 * mark for TRANS_NONE. The image is used unchanged.
			 */
			break;
		case 1:
			matrix.preScale(-1, 1);
			matrix.preRotate(-180);
			break;
		case 2:
			matrix.preScale(-1, 1);
			break;
		case 3:
			matrix.preRotate(180);
			break;
		case 5:
			matrix.preRotate(90);
			break;
		case 6:
			matrix.preRotate(270);
			break;
		case 7:
			matrix.preScale(-1, 1);
			matrix.preRotate(-90);
			break;
		default:
			throw new IllegalArgumentException("Bad transform");
		}

		// The final true turns on filtering of the source while the matrix is applied.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, width, height,
				matrix, true);
		if (newBitmap == null) {
			throw new NullPointerException();
		}
		return new BitmapImage(newBitmap);
	}

	/**
	 * Decodes imageData from index 0 for imageOffset bytes, so imageOffset acts as the byte count.
	 * Example: a 500-byte array with imageOffset 500 decodes all of it; imageOffset 600 throws
	 * ArrayIndexOutOfBoundsException at the bounds check.
	 */
	@Override
	public final Image decodeBytes(final byte[] imageData,
			final int imageOffset) {
		if (imageData == null) {
			throw new NullPointerException();
		}

		if (imageOffset < 0 ||
				imageData.length < 0) {
			throw new IllegalArgumentException();
		}

		if (imageOffset + 0 > imageData.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
				imageOffset);

		// Unlike decodeImage, undecodable data does not throw: the result is a 1x1 opaque black
		// image.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xff000000);
		}

		return new BitmapImage(bitmap);
	}

	/**
	 * Wraps an ARGB pixel array. Android's createBitmap needs rgbData to hold at least width *
	 * height values, so a 10 x 10 image needs 100 entries.
	 */
	@Override
	public final Image createImageFromPixels(final int[] rgbData,
			final int width,
			final int height) {
		String resStr = "createRGBImage." + width + " " + height;

		if (rgbData == null) {
			throw new NullPointerException();
		}

		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}

		Bitmap bitmap = Bitmap.createBitmap(rgbData, width, height,
				Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			throw new NullPointerException();
		}

		return new BitmapImage(bitmap);
	}

	/**
	 * Acts only while the application has started and is not paused, clearing the canvas listener
	 * and restarting the repaint count; outside that state the listener is left as it is.
	 */
	@Override
	public final void reset() {
		if (!(core.isNotStarted() || core.isPaused())) {
			canvas.setListener(null);
			repaintCounter = 0;
		}
	}

	/**
	 * While running, registers a 40 x 40 area at x = activeWidget, y = 0 as the canvas listener,
	 * unless activeWidget is 0 and the screen bitmap is itself 40 x 40, in which case the listener
	 * is cleared. Example: activeWidget 100 gives the rectangle 100,0 to 140,40. Every path zeroes
	 * repaintCounter.
	 */
	@Override
	public final void setDepth(final int activeWidget) {
		if (!(core.isNotStarted() || core.isPaused())) {
			if (activeWidget != 0 ||
					40 != screenBitmap.getWidth() ||
					40 != screenBitmap.getHeight()) {
				repaintRect.left = activeWidget;
				repaintRect.top = 0;
				repaintRect.right = activeWidget + 40;
				repaintRect.bottom = 40;
				canvas.setListener(repaintRect);
				repaintCounter = 0;
			} else {
				canvas.setListener(null);
			}
			repaintCounter = 0;
		} else {
			/*
			 * not running, don't send the listener event
			 */
			repaintCounter = 0;
		}
	}

	/**
	 * Shows newWidget by its depth: 0 and 1 put the shared canvas on screen, 2 to 4 add the
	 * FormBase's own view, and 5 shows a dialog. Other depths and a null widget only trigger
	 * ViewUtils.refresh.
	 */
	@Override
	public final void loadDevice(final Displayable newWidget) {
		if (newWidget != null) {
			final AppManager mcore = AppManager.getInstance();
			final PlatformServices bcore = mcore.getPlatformServices();

			switch (newWidget.getDepth()) {
			case 0: {
				// The canvas view is attached and added only when it is not already the content
				// view, so switching between canvas widgets reuses it.
				if (bcore.getContentView() != canvas) {
					newWidget.onAttach(canvas.getView());
					bcore.addView(canvas.getView());
				}
				// Flushes the shared graphics before the canvas is used; depth 0 then resets
				// ContextManager dispatch.
				graphics.flush();
				ContextManager.getInstance().resetDispatch();
				final String message = newWidget.getClass().getName() +
						":Canvas is set current.";
				break;
			}
			case 1: {
				if (bcore.getContentView() != canvas) {
					newWidget.onAttach(canvas.getView());
					bcore.addView(canvas.getView());
				}
				graphics.flush();
				// Depth 1 calls reset here where depth 0 resets ContextManager dispatch.
				reset();
				final String message = newWidget.getClass().getName() +
						":GameCanvas is set current.";
				break;
			}
			case 2:
			case 3:
			case 4: {
				// Depths 2 to 4 must be FormBase widgets; the cast throws otherwise.
				bcore.addView(((FormBase) newWidget).getView());
				final String message = newWidget.getClass().getName() +
						" is set current.";
				break;
			}
			case 5: {
				// Depth 5 must be an AndroidCanvasView.
				final AndroidCanvasView dlg = (AndroidCanvasView) newWidget;
				final View mView = dlg.getView();
				final String title = dlg.getName();
				final Mode mode = dlg.getMode();
				final int timeout = dlg.getTimeout();
				// One-element array shared by DialogShower and the closing runnable. The dialog is
				// built later on the handler thread, so each runnable reads slot 0 when it runs
				// rather than receiving the dialog now.
				final AlertDialog[] dialog = {
					null
				};
				// Posted before any delayed close, and that delay is at least 2000 ms, so the
				// dialog normally exists by the time a closer runs; DialogDismisser skips an empty
				// slot.
				bcore.getHandler().post(new DialogShower(dialog, bcore, title,
						mView));

				// Timeout -2 leaves the dialog open; no closer is posted.
				if (timeout == -2) {
					/*
					 * nothing to do.
					 */
				} else if (mode == Mode.EXTRA || mode == Mode.DEFAULT ||
						mode == Mode.ALTERNATE) {
					// In EXTRA, DEFAULT and ALTERNATE modes a zero timeout also leaves it open;
					// other timeouts post DialogCloser after at least 2000 ms. Example: timeout
					// 500 waits 2000 ms, timeout 5000 waits 5000 ms.
					if (dlg.getTimeout() == 0) {
						/*
						 * don't do anything.
						 */
					} else {
						bcore.getHandler().postDelayed(new DialogCloser(
								dialog), dlg.getTimeout() <= 2000 ? 2000
										: dlg.getTimeout());
					}
				} else {
					// Any other mode is dismissed even with timeout 0, after the same floor of
					// 2000 ms.
					bcore.getHandler().postDelayed(new DialogDismisser(
							dialog), dlg.getTimeout() <= 2000 ? 2000
									: dlg.getTimeout());
				}
				final String message = newWidget.getClass().getName() +
						" is set current.";
				break;
			}
			}
		}

		// Runs on every call, including a null widget.
		ViewUtils.refresh();
	}

	@Override
	public final void handleCommand(final Command cmd) {
		ContextManager.getInstance().postCommand(cmd);
	}

	/**
	 * Must run before the other methods, since it sets core, canvas, the screen bitmap, graphics
	 * and the key map that they use. It records the current music volume for flush, reads the
	 * device properties, builds the bitmap, checks the SIM for an SMSC and finally may start the
	 * repaint thread.
	 */
	@Override
	public final void applySettings(final Properties prop) {
		core = AppManager.getInstance();
		final AudioManager am = core.getPlatformServices().getAudioManager();
		originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		savedVolume = originalVolume;

		canvas = new GameSurfaceView(AppManager.getInstance().getPlatformServices()
				.getActivity());

		// All property parsing shares one try block: the first malformed value ends it, so later
		// properties, the System property copy and every key mapping are skipped, while the method
		// carries on with the screen size reached so far.
		try {
			if (prop.containsKey("screen.fullscreen")) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text turns the option off.
				fullscreen = Boolean.parseBoolean(prop
						.getProperty("screen.fullscreen"));
				final String message = "Set fullscreen " + fullscreen;
			}

			if (prop.containsKey("screen.width")) {
				screenWidth = Integer.parseInt(prop
						.getProperty("screen.width"));
				final String message = "Set screen width " + screenWidth;
			} else {
				screenWidth = AppManager.getInstance().getPlatformServices()
						.getActivity().getWindowManager().getDefaultDisplay()
						.getWidth();
			}

			if (prop.containsKey("screen.height")) {
				screenHeight = Integer.parseInt(prop
						.getProperty("screen.height"));
				final String message = "Set screen height " + screenHeight;
			} else {
				screenHeight = AppManager.getInstance().getPlatformServices()
						.getActivity().getWindowManager().getDefaultDisplay()
						.getHeight();
			}

			if (prop.containsKey("colorCount")) {
				colorCount = Integer.parseInt(prop
						.getProperty("colorCount"));
				final String message = "Set colorCount " + colorCount;
			}

			if (prop.containsKey("isColor")) {
				colorEnabled = Boolean.parseBoolean(prop
						.getProperty("isColor"));
				final String message = "Set isColor " + colorEnabled;
			}

			if (prop.containsKey("touch_screen")) {
				touchEnabled = Boolean.parseBoolean(prop
						.getProperty("touch_screen"));
				final String message = "Set touch_screen " + touchEnabled;
				// touch_screen.drag is only read when touch_screen is present.
				if (prop.containsKey("touch_screen.drag")) {
					dragEnabled = Boolean.parseBoolean(prop
							.getProperty("touch_screen.drag"));
					final String message1 = "Set touch_screen drag" +
							dragEnabled;
				}
			}

			if (prop.containsKey("keyRepeatEvents")) {
				keyRepeatEnabled = Boolean.parseBoolean(prop
						.getProperty("keyRepeatEvents"));
				final String message = "Set keyRepeatEvents " + keyRepeatEnabled;
			}

			if (prop.containsKey("alphaLevelCount")) {
				alphaLevelCount = Integer.parseInt(prop
						.getProperty("alphaLevelCount"));
				final String message = "Set alphaLevelCount " + alphaLevelCount;
			}

			if (prop.containsKey("key.interval")) {
				keyInterval = Integer.parseInt(prop
						.getProperty("key.interval"));
				final String message = "Set key.interval " + keyInterval;
			}

			if (prop.containsKey("forceRepaint")) {
				forceRepaint = Boolean.parseBoolean(prop
						.getProperty("forceRepaint"));
				final String message = "Set forceRepaint " + forceRepaint;
			}

			// Font sizes go into static FontManager fields, so the change is process-wide rather
			// than held by this instance.
			if (prop.containsKey("font.size.large")) {
				FontManager.LARGE_SIZE = Integer.parseInt(prop
						.getProperty("font.size.large"));
				final String message = "Set font.size.large " +
						FontManager.LARGE_SIZE;
			}

			if (prop.containsKey("font.size.medium")) {
				FontManager.MEDIUM_SIZE = Integer.parseInt(prop
						.getProperty("font.size.medium"));
				final String message = "Set font.size.medium " +
						FontManager.MEDIUM_SIZE;
			}

			if (prop.containsKey("font.size.small")) {
				FontManager.SMALL_SIZE = Integer.parseInt(prop
						.getProperty("font.size.small"));
				final String message = "Set font.size.small " +
						FontManager.SMALL_SIZE;
			}

			if (prop.containsKey("volumecontrol.enable")) {
				volumeControlEnabled = Boolean.parseBoolean(prop
						.getProperty("volumecontrol.enable"));
				final String message = "Set volumecontrol.enable " + volumeControlEnabled;
			}

			// Copies every property, known or not, into the System properties; this runs only if
			// all the parses above succeeded.
			for (final Iterator i = prop.keySet().iterator(); i.hasNext();) {
				final String key = (String) i.next();
				final String val = prop.getProperty(key);
				System.setProperty(key, val);
			}

			// key.0 to key.9 fill NUM_0 to NUM_9, and values are trimmed before parsing. Example:
			// key.5 = " 53 " stores NUM_5 -> 53.
			for (int i = 0; i < 10; i++) {
				if (prop.containsKey("key." + i)) {
					final int keyVal = Integer
							.parseInt(prop.getProperty("key." + i).trim());
					final String keyName = "NUM_" + i;
					keyCodes.put(keyName, new Integer(keyVal));
				}
			}

			// These are the entries the unchecked key lookups depend on, such as key.SOFT1 and
			// key.SOFT2.
			for (int i = 0; i < keyNames.length; i++) {
				if (prop.containsKey("key." + keyNames[i])) {
					final int keyVal = Integer
							.parseInt(prop.getProperty("key." + keyNames[i])
									.trim());
					keyCodes.put(keyNames[i], new Integer(keyVal));
				}
			}

			for (int i = 0; i < altKeyNames.length; i++) {
				if (prop.containsKey("key." + altKeyNames[i])) {
					final int keyVal = Integer
							.parseInt(prop.getProperty("key." + altKeyNames[i])
									.trim());
					keyCodes.put(altKeyNames[i], new Integer(keyVal));
				}
			}
		} catch (final Exception e) {
			final String message = "Device property exception. " +
					e.getMessage();
		}

		// RGB_565 has no alpha channel; the size is whatever screenWidth and screenHeight hold
		// after the property block, including the display-size defaults.
		screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.RGB_565);
		graphics = new AndroidGraphics(screenBitmap);

		// set Telephony related settings
		final TelephonyManager tm = AppManager.getInstance().getPlatformServices()
				.getTelephonyManager();
		// The subscriber ID is read only when the SIM is ready.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String IMSI;
			try {
				IMSI = tm.getSubscriberId();
			} catch (final SecurityException e) {
				// Since API 29 only privileged apps may read the subscriber ID.
				IMSI = null;
			}
			if (IMSI != null) { // pick the SMSC from the IMSI prefix
				String smscCenter = null;
				if (IMSI.startsWith("46000") ||
						IMSI.startsWith("46002")) {
					smscCenter = "+8613800100500";
				} else if (IMSI.startsWith("46001")) {
					smscCenter = "+8613010112500";
				} else if (IMSI.startsWith("46003")) {
				}

				// Only the prefixes that assign a number set the property; any other IMSI,
				// including the empty 46003 branch, leaves the SMSC unset.
				if (smscCenter != null) {
					final String message = "Setting SMSC to " + smscCenter;
					AppManager.getInstance().setProperty(
							"wireless.messaging.sms.smsc", smscCenter);
				}
			}
		}

		// GameSurfaceView receives the same bitmap that graphics draws into.
		GameSurfaceView.bitmap = screenBitmap;
		// The thread runs this object's run loop until flush clears forceRepaint.
		if (forceRepaint == true) {
			new Thread(this).start();
		}
		System.gc();
	}

	/**
	 * Check if the touch screen is enabled.
	 * 
	 * @return true if enabled,otherwise false;
	 */
	@Override
	public final boolean hasPointerEvents() {
		return touchEnabled;
	}

	/**
	 * Check if the device supports continuous key events.
	 * 
	 * @return true if supported,otherwise false;
	 */
	@Override
	public final boolean hasRepeatEvents() {
		return keyRepeatEnabled;
	}

	@Override
	public final Graphics getView() {
		// Null until applySettings has created the graphics.
		return graphics;
	}

	@Override
	public final Displayable getCurrentWidget() {
		return ContextManager.getInstance().getCurrentScene();
	}

	@Override
	public final int getWidth() {
		// Reports the screen bitmap's width as set up in applySettings.
		return screenBitmap.getWidth();
	}

	@Override
	public final int getHeight() {
		return screenBitmap.getHeight();
	}

	@Override
	public final void show() {
		// With no current scene, show and hide do nothing.
		if (getCurrentWidget() != null) {
			ContextManager.getInstance().pause();
		}
	}

	@Override
	public final void hide() {
		if (getCurrentWidget() != null) {
			ContextManager.getInstance().resume();
		}
	}

	/**
	 * UP, DOWN, LEFT, RIGHT and SELECT are matched first against their configured codes, so those
	 * five entries must exist in keyCodes. Other ids fall back to the fixed codes 48 to 57 for the
	 * digits, 42 for star and 35 for pound, and anything else gives "". Example: 53 gives
	 * "KEY_NUM5" unless a direction or select key is also 53, in which case that name wins.
	 */
	@Override
	public final String getKeyName(final int keyId) {
		String keyStr;
		if (keyId == ((Integer) keyCodes.get(keyNames[0])).intValue()) {
			keyStr = keyNames[0];
		} else if (keyId == ((Integer) keyCodes.get(keyNames[1]))
				.intValue()) {
			keyStr = keyNames[1];
		} else if (keyId == ((Integer) keyCodes.get(keyNames[2]))
				.intValue()) {
			keyStr = keyNames[2];
		} else if (keyId == ((Integer) keyCodes.get(keyNames[3]))
				.intValue()) {
			keyStr = keyNames[3];
		} else if (keyId == ((Integer) keyCodes.get(keyNames[4]))
				.intValue()) {
			keyStr = keyNames[4];
		} else {
			switch (keyId) {
			case 48:
				keyStr = "KEY_NUM0";
				break;
			case 49:
				keyStr = "KEY_NUM1";
				break;
			case 50:
				keyStr = "KEY_NUM2";
				break;
			case 51:
				keyStr = "KEY_NUM3";
				break;
			case 52:
				keyStr = "KEY_NUM4";
				break;
			case 53:
				keyStr = "KEY_NUM5";
				break;
			case 54:
				keyStr = "KEY_NUM6";
				break;
			case 55:
				keyStr = "KEY_NUM7";
				break;
			case 56:
				keyStr = "KEY_NUM8";
				break;
			case 57:
				keyStr = "KEY_NUM9";
				break;
			case 42:
				keyStr = "KEY_STAR";
				break;
			case 35:
				keyStr = "KEY_POUND";
				break;
			default:
				keyStr = "";
			}
		}
		return keyStr;
	}

	/**
	 * The argument holds an Android KeyEvent code: 7 to 16 map to the digit codes 48 to 57, 17 to
	 * star (42), 18 to pound (35), 19 to 23 to the configured UP, DOWN, LEFT, RIGHT and SELECT
	 * codes, 66 to SOFT1 and 4 to SOFT2. Example: 12 returns 53. Unlisted codes return 0.
	 */
	@Override
	public final int mapKeyCode(final int gameAction) {
		int keyCode = 0;
		switch (gameAction) {
		case 16:
			keyCode = 57;
			break;
		case 17:
			keyCode = 42;
			break;
		case 18:
			keyCode = 35;
			break;
		case 19:
			keyCode = ((Integer) keyCodes.get(keyNames[0])).intValue();
			break;
		case 23:
			keyCode = ((Integer) keyCodes.get(keyNames[4])).intValue();
			break;
		case 22:
			keyCode = ((Integer) keyCodes.get(keyNames[3])).intValue();
			break;
		case 20:
			keyCode = ((Integer) keyCodes.get(keyNames[1])).intValue();
			break;
		case 21:
			keyCode = ((Integer) keyCodes.get(keyNames[2])).intValue();
			break;
		case 66:
			keyCode = ((Integer) keyCodes.get(keyNames[9])).intValue();
			break;
		case 15:
			keyCode = 56;
			break;
		case 14:
			keyCode = 55;
			break;
		case 13:
			keyCode = 54;
			break;
		case 12:
			keyCode = 53;
			break;
		case 11:
			keyCode = 52;
			break;
		case 10:
			keyCode = 51;
			break;
		case 9:
			keyCode = 50;
			break;
		case 8:
			keyCode = 49;
			break;
		case 7:
			keyCode = 48;
			break;
		case 4:
			keyCode = ((Integer) keyCodes.get(keyNames[10])).intValue();
			break;
		default:
			break;
		}
		return keyCode;
	}

	/**
	 * Tests UP, DOWN, LEFT, RIGHT, SELECT and GAME_A to GAME_D in that order and returns 1, 6, 2,
	 * 5, 8 and 9 to 12; names missing from keyCodes are skipped instead of throwing. The first
	 * match wins, so if UP and GAME_A share code 19 the result is 1. An unmatched code gives 0,
	 * which updateKeyState and updateGameActionBits ignore.
	 */
	@Override
	public final int getGameAction(final int keyCode) {
		int gameAction = 0;

		if (keyCodes.containsKey(keyNames[0]) && keyCode ==
				((Integer) keyCodes.get(keyNames[0])).intValue()) {
			gameAction = 1;
		} else if (keyCodes.containsKey(keyNames[1]) && keyCode ==
				((Integer) keyCodes.get(keyNames[1])).intValue()) {
			gameAction = 6;
		} else if (keyCodes.containsKey(keyNames[2]) && keyCode ==
				((Integer) keyCodes.get(keyNames[2])).intValue()) {
			gameAction = 2;
		} else if (keyCodes.containsKey(keyNames[3]) && keyCode ==
				((Integer) keyCodes.get(keyNames[3])).intValue()) {
			gameAction = 5;
		} else if (keyCodes.containsKey(keyNames[4]) && keyCode ==
				((Integer) keyCodes.get(keyNames[4])).intValue()) {
			gameAction = 8;
		} else if (keyCodes.containsKey(keyNames[5]) && keyCode ==
				((Integer) keyCodes.get(keyNames[5])).intValue()) {
			gameAction = 9;
		} else if (keyCodes.containsKey(keyNames[6]) && keyCode ==
				((Integer) keyCodes.get(keyNames[6])).intValue()) {
			gameAction = 10;
		} else if (keyCodes.containsKey(keyNames[7]) && keyCode ==
				((Integer) keyCodes.get(keyNames[7])).intValue()) {
			gameAction = 11;
		} else if (keyCodes.containsKey(keyNames[8]) && keyCode ==
				((Integer) keyCodes.get(keyNames[8])).intValue()) {
			gameAction = 12;
		} else {
			gameAction = 0;
		}

		return gameAction;
	}

	@Override
	public final ViewHost getScreen() {
		return canvas;
	}

	@Override
	public final void pointerPressed(final int x0,
			final int y0) {
		// Pointer events reach ContextManager only for widgets of depth 0 or 1, the depths
		// loadDevice shows on the canvas.
		if (getCurrentWidget() != null &&
				(getCurrentWidget().getDepth() == 1 ||
				getCurrentWidget().getDepth() == 0)) {
			ContextManager.getInstance().pointerPressed(x0, y0);
		}
	}

	/**
	 * Order matters: keyState is updated for any current widget, a depth-1 widget then gets the
	 * updated gameActionBits through setValue, and only after that is the raw key code forwarded
	 * for depths 0 and 1. Depth-1 widgets must implement ValueBase.
	 */
	@Override
	public final void keyReleased(final int keyId) {
		if (getCurrentWidget() != null) {
			final int keyType = 1;
			final int gameAction = getGameAction(keyId);
			updateKeyState(keyId, keyType, gameAction);

			if (getCurrentWidget().getDepth() == 1) {
				((ValueBase) getCurrentWidget())
						.setValue(updateGameActionBits(gameAction,
						keyType));
			}
			if (getCurrentWidget().getDepth() == 1 ||
					getCurrentWidget().getDepth() == 0) {
				ContextManager.getInstance().keyReleased(keyId);
			}
		}
	}

	/**
	 * Mirrors keyReleased with type 0, so bits are set with OR rather than flipped.
	 */
	@Override
	public final void keyPressed(final int keyId) {
		if (getCurrentWidget() != null) {
			final int keyType = 0;
			final int gameAction = getGameAction(keyId);
			updateKeyState(keyId, keyType, gameAction);
			if (getCurrentWidget().getDepth() == 1) {
				((ValueBase) getCurrentWidget())
						.setValue(updateGameActionBits(gameAction, keyType));
			}
			if (getCurrentWidget().getDepth() == 1 ||
					getCurrentWidget().getDepth() == 0) {
				ContextManager.getInstance().keyPressed(keyId);
			}
		}
	}

	@Override
	public final void pointerReleased(final int x0,
			final int y0) {
		if (getCurrentWidget() != null &&
				(getCurrentWidget().getDepth() == 1 ||
				getCurrentWidget().getDepth() == 0)) {
			ContextManager.getInstance().pointerReleased(x0, y0);
		}
	}

	/**
	 * The value is forwarded unchanged, without touching keyState or gameActionBits.
	 */
	@Override
	public final void keyRepeated(final int gameAction) {
		if (getCurrentWidget() != null &&
				(getCurrentWidget().getDepth() == 1 ||
				getCurrentWidget().getDepth() == 0)) {
			ContextManager.getInstance().keyRepeated(gameAction);
		}
	}

	@Override
	public final void pointerDragged(final int x0,
			final int y0) {
		if (getCurrentWidget() != null &&
				(getCurrentWidget().getDepth() == 1 ||
				getCurrentWidget().getDepth() == 0)) {
			ContextManager.getInstance().pointerDragged(x0, y0);
		}
	}

	/**
	 * Puts the music volume back to the level read in applySettings, cancels notification 254 and
	 * clears forceRepaint so the repaint thread leaves its loop after its current sleep.
	 */
	@Override
	public final void flush() {
		final int newVolume = originalVolume;
		final String message = "Set volume to " + newVolume;
		final AudioManager am = AppManager.getInstance().getPlatformServices()
				.getAudioManager();
		// FLAG_VIBRATE is the only flag passed, so FLAG_SHOW_UI is not set.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
			AudioManager.FLAG_VIBRATE);

		// cancel the notification
		AppManager.getInstance().getPlatformServices().getNotificationManager().cancel(
				254);
		forceRepaint = false;
	}

	/**
	 * Runs on the thread started by applySettings. The counter is checked before it is
	 * incremented, so the first re-registration of repaintRect comes on the 12th pass (counter
	 * 11), about 1.1 s after start, and later ones every 11 passes of 100 ms. An interrupt is only
	 * printed; the loop keeps going until forceRepaint is false.
	 */
	@Override
	public void run() {
		while (forceRepaint) {
			if (repaintCounter > 10) {
				canvas.setListener(repaintRect);
				repaintCounter = 0;
			}
			repaintCounter++;
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
