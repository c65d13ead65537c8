/*
 * Hosts the game as a fullscreen activity and implements the platform services that the runtime
 * calls back into. Creation registers the activity with the AppManager singleton, loads the device
 * plugin, builds the virtual device, loads the manifest when no app is current, and starts an
 * update check on a worker thread. Pause and resume are passed on to AppManager. Views and dialogs
 * reach the main thread through the shared Handler, and quit tears down the device, the virtual
 * device and the menu callbacks before ending the process.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ea.product.clol.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.NameMatcher;
import unnamed.NetworkException;
import unnamed.PlatformServices;

public class EaActivity extends Activity implements Handler.Callback, NameMatcher, PlatformServices {
    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * activity, the main thread; UpdateChecker and addView post UI work through it.
     */
    private final Handler handler = new Handler(this);
    ArrayList editTexts = new ArrayList();
    AppManager appManager = AppManager.getInstance();
    /**
     * Set by the constructor, so getInstance returns the most recently constructed activity even
     * before its onCreate has run.
     */
    private static EaActivity instance;
    /**
     * Stops a second exit dialog from stacking on an open one; onDialogClosed clears it.
     */
    boolean exitDialogShown = false;
    View rootView;
    FrameLayout overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        killBackgroundProcesses();

        appManager.setActivity(this);
        appManager.setListener(this);
        AppManager.initActivity(this);

        getWindow().setBackgroundDrawable(null);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before any content view is set, which is why this call
        // sits in onCreate ahead of any view being added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Adds the activity callback only when the list is empty, so a recreated activity adds no
        // second callback while an earlier one remains.
        if (MenuHelper.isCallbackListEmpty()) {
            MenuHelper.addCallback(new ActivityCallback(this));
        }

        ViewUtils.start();
        // The device plugin is loaded and configured before the virtual device is created; the
        // trace calls bracket each of the two steps.
        DeviceLoader.loadDevice(this);
        ViewUtils.trace();
        VirtualDeviceManager.createVirtualDevice(this);
        ViewUtils.trace();

        if (appManager.getCurrentApp()==null){
            appManager.loadManifest();
        }

        // The check does network I/O, so it runs on its own thread and reports back by posting to
        // the handler.
        UpdateChecker updateChecker=new UpdateChecker(this);
        Thread thread=new Thread(updateChecker);
        thread.start();
    }

    private void killBackgroundProcesses() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : procList){
            // Importance values grow as a process matters less, so this targets every other
            // process ranked below a running service; Android only lets killProcess end processes
            // that share this app's user id.
            if (info.pid!=myPid && info.importance> ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
                Process.killProcess(info.pid);
                String message = "Kill background process:" + info.processName + " pid:" + info.pid;
            }
        }
    }

    public static EaActivity getInstance() {
        return instance;
    }
	
	public EaActivity() {
        instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appManager.resumeApp();
        // The overlay exists only after addView has run once; invalidating it forces a redraw on
        // return to the foreground.
        if (overlay!=null){
            overlay.invalidate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        appManager.pauseApp();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Back press so it does not finish the activity; repeated key events
        // from holding Back go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuHelper.onMenuItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ViewUtils.trace();
        String message = "onActivityResult:"+requestCode+"|"+resultCode;
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt from MenuHelper each time the menu opens; returning true lets the menu show.
        MenuHelper.populateMenu(menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        killBackgroundProcesses();
        super.onLowMemory();
    }

    @Override
    public final AudioManager getAudioManager() {
        return (AudioManager) EaActivity.this.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public final TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final void setDisplayMode(int vibrate) {
        // The argument is used as the Toast duration, e.g. Toast.LENGTH_LONG keeps the message up
        // longer.
        Toast.makeText(this, R.string.no_midlet_found, vibrate).show();
    }

    @Override
    public final void addView(final View view) {
        // The black full-size overlay is created once and then reused; showing the view is posted
        // to the handler, so the view change runs on the main thread whichever thread calls
        // addView.
        if (overlay==null){
            overlay=new FrameLayout(this);
            overlay.setBackgroundColor(0xff000000);
            overlay.setId(792998026);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        }
        handler.post(new ShowViewRunnable(this, view));
    }

    @Override
    public final void addInput(EditText view) {
        if (!editTexts.contains(view)) {
            editTexts.add(view);
        }
    }

    // Launch a URL or dial a number
    @Override
    public final boolean matches(String url) throws NetworkException {
        Intent intent;
        Uri uri;
        if (url.startsWith("http://")) {
            uri = Uri.parse(url);
            intent = new Intent("android.intent.action.VIEW", uri);
            startActivity(intent);
        }else if (url.startsWith("tel:")) {
            uri = Uri.parse(url);
            intent = new Intent("android.intent.action.DIAL", uri);
            startActivity(intent);
        } else {
            String message = "Not supported "+url;
            throw new NetworkException(url);
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Posted runnables bypass this callback; sent messages reach it and, because it returns
        // false, fall through to the Handler's own handleMessage.
        return false;
    }

    public final void showExitDialog() {
        if (!exitDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert);
            builder.setMessage(R.string.exit_dialog);
            builder.setPositiveButton(R.string.yes, new QuitDialogListener(this));
            builder.setNegativeButton(R.string.no, new ExitDialogClickListener(this));
            builder.setCancelable(false);
            // The app is paused before the dialog appears; because the dialog is not cancelable,
            // Back cannot dismiss it and only one of its two buttons closes it.
            appManager.pauseApp();
            builder.create().show();
            exitDialogShown = true;
        }
    }

    // The exit dialog was closed without quitting, so it may be shown again.
    static void onDialogClosed(EaActivity activity) {
        activity.exitDialogShown = false;
    }

    @Override
    public final void quit() {
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(254);
        notificationManager.cancel(255);
        // Teardown order: stop ViewUtils, flush the device plugin, release the virtual device and
        // clear menu callbacks, then finish and exit; the device and the virtual device must
        // already exist from onCreate.
        ViewUtils.stop();
        DeviceLoader.device.flush();
        VirtualDeviceManager.virtualDevice.release();
        MenuHelper.clearCallbacks();
        System.gc();
        this.finish();
        System.exit(0);
        Process.killProcess(Process.myPid());
    }

    @Override
    public final View getContentView() {
        return rootView;
    }

    @Override
    public final Handler getHandler() {
        return this.handler;
    }
}
