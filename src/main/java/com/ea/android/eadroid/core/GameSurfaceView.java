/*
 * Provides the SurfaceView the virtual device draws into: setListener locks the surface canvas and
 * has VirtualDeviceManager draw either the whole screen or one rectangle. Drawing happens only
 * while the view is attached and its surface exists. Flags set by the window attach callbacks and
 * the SurfaceHolder callbacks track both states, and a full redraw is requested on attach and on
 * every surface change. Trackball events go to VirtualDeviceManager.
 */
package com.ea.android.eadroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import unnamed.BoundsRect;
import unnamed.ViewHost;

public final class GameSurfaceView extends SurfaceView implements ViewHost, SurfaceHolder.Callback {
    private boolean surfaceReady;
    /**
     * Static, so every instance returns the same bitmap from getBitmap.
     */
    public static Bitmap bitmap;
    private SurfaceHolder holder;
	private boolean attached;
	/**
	 * False only while setListener holds the locked canvas.
	 */
	private boolean drawing=true;
	
    public GameSurfaceView(Context context) {
        super(context);
        setId(268049792);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLongClickable(true);

        holder = getHolder();

        // Prefer hardware surface, then GPU, then normal
        try {
            holder.setType(1);
        } catch (Exception e) {
            try {
                holder.setType(2);
            } catch (Exception e1) {
                holder.setType(0);
            }
        }
    }

    @Override
    public final void setListener(BoundsRect rect) {
    	// surfaceReady can stay true after detach because the holder callback is removed at that
    	// point, so attached is checked as well; a null canvas from lockCanvas skips the frame.
    	if (surfaceReady && attached){
            drawing=false;
    		// Locking on the holder makes draws from different threads take turns around one
    		// lock-and-post pair.
    		synchronized (holder) {
    	        Canvas lockCanvas = holder.lockCanvas();
    	        if (lockCanvas != null) {
    	            if (rect==null){
    	            	VirtualDeviceManager.dispatchDraw(lockCanvas, null);
    	            }else{
	    	            // A null rect means a full redraw; otherwise the bounds are copied
	    	            // unchanged into an Android Rect and passed as the region argument.
	    	            Rect r=new Rect(rect.left, rect.top, rect.right, rect.bottom);
	    	            VirtualDeviceManager.dispatchDraw(lockCanvas, r);
    	            }
    	            holder.unlockCanvasAndPost(lockCanvas);
    	        }
    		}

            drawing=true;
    	}
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        holder.addCallback(this);
        attached=true;
        // A draw is attempted at once, but it does nothing until surfaceCreated has set
        // surfaceReady.
        setListener(null);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        holder.removeCallback(this);
        attached=false;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent pEvent) {
        return VirtualDeviceManager.dispatchMotion(pEvent);
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder pHolder, int pFormat, final int pWidth, final int pHeight) {
        setListener(null);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder pHolder) {
        surfaceReady = true;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder pHolder) {
        surfaceReady = false;
    }

    @Override
    public final Bitmap getBitmap() {
        return bitmap;
    }
}
