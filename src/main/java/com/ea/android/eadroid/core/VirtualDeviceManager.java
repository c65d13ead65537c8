/*
 * Loads a virtual device plugin chosen for the screen size and routes the device screen view's key
 * and touch events, plus draw and motion calls, through static listener lists. createVirtualDevice
 * reads a raw property file picked by getScreenLayoutId, instantiates the named plugin class by
 * reflection, initializes it, and, when there is a view, registers the single instance as its key
 * and touch listener. Key, touch and motion listeners are put at the front, so the newest is
 * consulted first; draw listeners run in the order added. reset empties the lists and detaches
 * from the view.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import unnamed.DeviceCallback;
import unnamed.KeyListener;
import unnamed.Painter;
import unnamed.ResourceIds;
import unnamed.MotionListener;
import unnamed.TouchListener;

public final class VirtualDeviceManager implements View.OnKeyListener, View.OnTouchListener {
  /**
   * Single instance registered on the screen view; only it holds the view, gesture listener and
   * sensor manager.
   */
  private static final VirtualDeviceManager instance = new VirtualDeviceManager();
  /**
   * Null until createVirtualDevice succeeds; a failed creation leaves the previous value. Draw,
   * motion and key dispatch are skipped while it is null.
   */
  public static DeviceCallback virtualDevice;
  /**
   * Simple class name used when the property file names no plugin class.
   */
  private static String defaultDeviceName = "DefaultVirtualDevice";
  private static final ArrayList keyListeners = new ArrayList();
  private static final ArrayList touchListeners = new ArrayList();
  private static final ArrayList motionListeners = new ArrayList();
  static final ArrayList listeners = new ArrayList();
  private static final ArrayList drawListeners = new ArrayList();
  private FlingListener gestureListener;
  private View view;
  private SensorManager sensorManager;

  public static DeviceCallback createVirtualDevice(Activity activity) {
    Properties properties = new Properties();
    int i = getScreenLayoutId(activity);
    // With no matching resource (id 0) or a failed load, properties stay empty and the default
    // plugin is used.
    if (activity != null && i != 0) {
      try {
        InputStream inputstream = activity.getResources().openRawResource(i);
        if (inputstream != null) {
          properties.load(inputstream);
          inputstream.close();
          (new StringBuilder("The virtual device property file ")).append(activity.getString(i)).append(" loaded.").toString();
        } else {
          throw new IOException();
        }
      } catch (IOException ioexception) {
        (new StringBuilder("The virtual device property file ")).append(activity.getString(i)).append(" is not valid.").toString();
      }
    }
    // The device class comes from the property file, or the default one when none is named.
    try {
      // A property such as virtualdevice.class=Foo loads the class Foo from the plugin package.
      if (!properties.isEmpty() && properties.containsKey("virtualdevice.class")) {
        String s = properties.getProperty("virtualdevice.class");
        virtualDevice = (DeviceCallback)Class.forName((new StringBuilder("com.ea.android.eadroid.plugin.vd.")).append(s).toString()).newInstance();
        (new StringBuilder("VirtualDevice ")).append(s).append(" created.").toString();
      } else {
        virtualDevice = (DeviceCallback)Class.forName((new StringBuilder("com.ea.android.eadroid.plugin.vd.")).append(defaultDeviceName).toString()).newInstance();
      }
      virtualDevice.initialize();
    } catch (Resources.NotFoundException notfoundexception) {
      notfoundexception.toString();
      notfoundexception.printStackTrace();
    } catch (IllegalAccessException illegalaccessexception) {
      illegalaccessexception.toString();
      illegalaccessexception.printStackTrace();
    } catch (InstantiationException instantiationexception) {
      instantiationexception.toString();
      instantiationexception.printStackTrace();
    } catch (ClassNotFoundException classnotfoundexception) {
      classnotfoundexception.toString();
      classnotfoundexception.printStackTrace();
    }

    // The view comes from DeviceLoader.device, not from the plugin, so it is hooked even when
    // plugin creation failed.
    instance.view = DeviceLoader.device.getScreen().getView();
    if (instance.view != null) {
      instance.view.setOnKeyListener(instance);
      instance.view.setOnTouchListener(instance);
      instance.gestureListener = new FlingListener();
      new GestureDetector(activity, instance.gestureListener);
      instance.sensorManager = (SensorManager)activity.getSystemService("sensor");
    }
    return VirtualDeviceManager.virtualDevice;
  }

  /**
   * Empties every listener list and detaches the key and touch listeners from the view; within
   * this class only createVirtualDevice attaches them again.
   */
  public static final void reset() {
    drawListeners.clear();
    listeners.clear();
    touchListeners.clear();
    motionListeners.clear();
    keyListeners.clear();
    if (instance.view != null) {
      instance.view.setOnKeyListener(null);
      instance.view.setOnTouchListener(null);
    }
  }

  /**
   * Calls each painter in insertion order with the same canvas and rect; does nothing while no
   * device exists.
   */
  public static void dispatchDraw(Canvas canvas, Rect rect) {
    if (!drawListeners.isEmpty() && VirtualDeviceManager.virtualDevice != null) {
      Painter painter;
      for (Iterator iterator = drawListeners.iterator(); iterator.hasNext(); painter.draw(canvas, rect)) {
        painter = (Painter)iterator.next();
      }
    }
  }

  /**
   * Inserted at index 0: after adding A then B the list is [B, A], so B runs first.
   */
  public static final void addMotionListener(MotionListener touchhandler) {
    motionListeners.add(0, touchhandler);
  }

  public static final void addKeyListener(KeyListener keyhandler) {
    keyListeners.add(0, keyhandler);
  }

  /**
   * Appended, unlike the other listeners, so painters draw in the order they were added.
   */
  public static final void addDrawListener(Painter painter) {
    drawListeners.add(painter);
  }

  public static final void addTouchListener(TouchListener touchlistener) {
    touchListeners.add(0, touchlistener);
  }

  /**
   * Calls every motion listener and ignores their results; returns false in every case, so the
   * event is never reported as handled here.
   */
  public static boolean dispatchMotion(MotionEvent motionevent) {
    if (!motionListeners.isEmpty() && VirtualDeviceManager.virtualDevice != null) {
      MotionListener touchhandler;
      for (Iterator iterator = motionListeners.iterator(); iterator.hasNext(); touchhandler.handleTouch(motionevent)) {
        touchhandler = (MotionListener)iterator.next();
      }
    }
    return false;
  }

  // Picks the raw property resource matching the screen size; 0 when there is none.
  public static int getScreenLayoutId(Activity activity) {
    // Short and long sides are compared, so portrait and landscape match the same entry: 800x480
    // or 480x800 gives k=480, l=800 and "device800x480_wvga".
    Display display = activity.getWindowManager().getDefaultDisplay();
    int i = display.getWidth();
    int j = display.getHeight();
    int k = Math.min(i, j);
    int l = Math.max(i, j);
    (new StringBuilder("Screen full width is ")).append(k).append("px and height is ").append(l).append("px.").toString();
    String s;
    if (k == 480 && l == 854) {
      s = "device854x480_fwvga";
    } else if (k == 480 && l == 800) {
      s = "device800x480_wvga";
    } else if (k == 360 && l == 640) {
      s = "device640x360_nhd";
    } else if (k == 320 && l == 480) {
      s = "device480x320_hvga";
    } else if (k == 240 && l == 320) {
      s = "device320x240_qvga";
    } else if (k == 240 && l == 400) {
      s = "device400x240_wqvga";
    } else if (k == 480 && l == 640) {
      s = "device640x480_vga";
    } else if (k == 600 && l == 800) {
      s = "device800x600_svga";
    } else if (k == 600 && l == 1024) {
      s = "device1024x600_wsvga";
    } else if (k == 640 && l == 960) {
      s = "device960x640_qhd10";
    } else if (k == 540 && l == 960) {
      s = "device960x540_qhd9";
    } else if (k == 800 && l == 1280) {
      s = "device1280x800_wxga";
    } else {
      (new StringBuilder("Unkown screen resolution:")).append(k).append("x").append(l).toString();
      // Any size not listed falls back to the generic "device" resource name.
      s = "device";
    }
    int i1;
    try {
      i1 = ResourceIds.getRawId(s);
    } catch (IOException ioexception) {
      (new StringBuilder()).append(s).append(" doesn't exist.").toString();
      // 0 tells createVirtualDevice to skip the property file.
      i1 = 0;
    }

    return i1;
  }

  /**
   * Stops at the first key listener returning true and reports the key consumed; returns false
   * when none do, when the list is empty, or while no device exists.
   */
  public final boolean onKey(View view1, int i, KeyEvent keyevent) {
    if (!keyListeners.isEmpty() && VirtualDeviceManager.virtualDevice != null) {
      KeyListener keyhandler;
      for (Iterator iterator = keyListeners.iterator(); iterator.hasNext();) {
        keyhandler = (KeyListener)iterator.next();
        if (keyhandler.onKey(keyevent)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same first-true rule as onKey, but without the device check, so touch listeners run even when
   * plugin creation failed.
   */
  public final boolean onTouch(View view1, MotionEvent motionevent) {
    if (!touchListeners.isEmpty()) {
      TouchListener touchlistener;
      for (Iterator iterator = touchListeners.iterator(); iterator.hasNext();) {
        touchlistener = (TouchListener)iterator.next();
        if (touchlistener.onTouch(motionevent)) {
          return true;
        }
      }
    }

    return false;
  }
}
