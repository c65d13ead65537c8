/*
 * Keeps one lazily created manager that reads the app's manifest asset, sorts its MIDlet entries
 * from its plain properties, and starts the chosen MIDlet class as the current BaseView. After
 * that, pause, resume and destroy calls go to that view, and the paused and notStarted flags
 * record the lifecycle state. setActivity must be called before loadManifest or loadApp, because
 * both use the platform services to reach the Android activity. The properties and midlets maps
 * are shared by the manifest parser, the property getters and destroyApp, which empties both.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.widget.Toast;

import com.ea.product.clol.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.AppBase;
import unnamed.BaseView;
import unnamed.ImageStreamException;
import unnamed.NameMatcher;
import unnamed.NetworkException;
import unnamed.PlatformServices;
import unnamed.RecordStoreBase;
import unnamed.Displayable;

public final class AppManager {
    private BaseView currentApp;
    private com.ea.android.eadroid.plugin.gcf.util.GcfHelper gcfHelper;
    private NameMatcher listener;
    /**
     * While true, a manifest with exactly one MIDlet starts it as soon as loadManifest finishes
     * parsing.
     */
    private boolean autoStart = true;
    private boolean paused = false;
    /**
     * Becomes false only when loadApp manages to instantiate the class, and destroyApp sets it
     * back to true.
     */
    private boolean notStarted = true;
    private PlatformServices activity;
    private static AppManager instance;
    private static final int[] slots = new int[100];
    String mainClass;

    /**
     * Maps each MIDlet display name to its class name. LinkedHashMap keeps manifest order, so the
     * chooser dialog lists the names in that order.
     */
    Map midlets = new LinkedHashMap();
    /**
     * Holds the non-MIDlet manifest entries plus any values added through setProperty.
     */
    private Map properties = new LinkedHashMap();

    private AppManager() {
    }


    public final void setListener(NameMatcher listener) {
        this.listener = listener;
    }

    public static final AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public final boolean isNotStarted() {
        return notStarted;
    }

    public final boolean isAutoStart() {
        return autoStart;
    }

    public final void setActivity(EaActivity activity) {
        this.activity = activity;
    }

    public final BaseView getCurrentApp() {
        return currentApp;
    }

    public final PlatformServices getPlatformServices() {
        return activity;
    }

    public final com.ea.android.eadroid.plugin.gcf.util.GcfHelper getGcfHelper() {
        return gcfHelper;
    }

    public final void setGcfHelper(com.ea.android.eadroid.plugin.gcf.util.GcfHelper helper) {
        gcfHelper = helper;
    }
    
    public static void initActivity(Activity activity){
        RecordStoreBase.init(activity);
    }


    public final boolean isPaused() {
        return paused;
    }

    /**
     * The device model answers "microedition.platform". Every other key is looked up in properties
     * and gives null when absent.
     */
    public final String getPlatformProperty(String property) {
        String value;
        if ("microedition.platform".equals(property)) {
            value = Build.MODEL;
        } else {
            value = (String) properties.get(property);
        }
        return value;
    }

    /**
     * The class needs an accessible no-arg constructor and must be an AppBase. On any exception
     * currentApp keeps its earlier value, and startApp is still called with it; startApp does
     * nothing when it is null.
     */
    final void loadApp(String className) {
        Class klass = null;
        try {
            klass = Class.forName(className);
            currentApp = ((AppBase)klass.newInstance()).getDispatcher();
            ViewUtils.trace();
            notStarted = false;
        } catch (Exception e) {
            e.toString();
            activity.setDisplayMode(Toast.LENGTH_SHORT);
        }
        startApp(currentApp);
    }

    public final void loadManifest() {
        try {
            BufferedReader textReader = new BufferedReader(new InputStreamReader(activity.getActivity().getAssets().open("META-INF/MANIFEST.MF"), "UTF-8"));
            String line="";
            while ((line = textReader.readLine()) != null) {
                line.trim();
                // The line is split at the first colon, so "MIDlet-Name: A: B" gives the key
                // "MIDlet-Name" and the value "A: B".
                int index = line.indexOf(':');
                if (index >= 0) {
                    String key=line.substring(0, index).trim();
                    String value=line.substring(index+1).trim();
                    // "MIDlet-1" matches, but "MIDlet-Name" does not, since a digit must follow
                    // the hyphen. For "Game, /i.png, com.x.Main" the first and last commas give
                    // the name "Game", the icon "/i.png" and the class "com.x.Main". With one
                    // comma the icon is empty. With no comma the entry is skipped. A repeated name
                    // replaces the earlier entry.
                    if (Pattern.compile("\\bMIDlet-\\d").matcher(line).find()){
                        int p1 = value.indexOf(',');
                        int p2 = value.lastIndexOf(',');
                        if (p1 >= 0 && p2 >= 0) {
                            String name=value.substring(0,p1).trim();
                            String iconPath=value.substring(p1+1,p2).trim();
                            String midletClass=value.substring(p2+1).trim();
                            midlets.put(name, midletClass);
                            String message = "The midlet "+line+" has added.";
                        }else{
                            String message = "The midlet "+key+":"+value+" where p1="+p1+" p2="+p2;
                        }
                    }else {
                        properties.put(key, value);
                    }
                }
            }
            // No MIDlets gives a toast. Exactly one is started directly. Several are offered in a
            // dialog, and ItemSelectListener gets the names array to resolve the user's choice.
            if (midlets.isEmpty()){
                Toast.makeText(activity.getActivity(), R.string.no_midlet_found, Toast.LENGTH_LONG).show();
            }else if (midlets.size()==1){
                mainClass=(String)midlets.values().toArray()[0];
                if (autoStart) loadApp(mainClass);
            }else {
                String[] midletName=new String[midlets.keySet().size()];
                midlets.keySet().toArray(midletName);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
                builder.setTitle(R.string.launcher);
                builder.setItems(midletName, new ItemSelectListener(this, midletName));
                Dialog dialog = builder.create();
                dialog.show();
            }
        } catch (IOException e) {
            activity.setDisplayMode(2000);
        }
    }

    public final void setProperty(String key, String value) {
        properties.put(key, value);
    }
    
    public final String getStoredProperty(String key) {
        return (String) properties.get(key);
    }


    public final void destroyApp() {
        try {
            // The notStarted check lets render run at most once for each started app.
            if (currentApp!=null && !notStarted){
                notStarted = true;
                currentApp.render();
                ViewUtils.trace();
                String message = "DestroyApp "+currentApp.target.getClass().getName();
            }
            // Both maps are cleared even when no app ran, so loadManifest must run again before
            // any further lookups or launch.
            properties.clear();
            midlets.clear();
        } catch (ImageStreamException e) {
            e.printStackTrace();
            e.toString();
        }
    }

    /**
     * Returns true even when newApp is null. It returns false only when update throws
     * ImageStreamException, and currentApp has already been replaced by then.
     */
    private boolean startApp(BaseView newApp) {
        try {
            if (newApp!=null){
                currentApp = newApp;
                newApp.update();
                ViewUtils.trace();
                String message = "StartApp "+newApp.target.getClass().getName();
            }
            return true;
        } catch (ImageStreamException e) {
            e.printStackTrace();
            String message = "StartApp exception!"+e.toString();
        }
        return false;
    }

    public final void pauseApp() {
        if (currentApp != null ) {
            // The paused flag turns repeated pause calls into no-ops until resumeApp clears it.
            if (!paused) {
                paused = true;
                ViewUtils.trace();
                if (DeviceLoader.device.getCurrentWidget()!=null) DeviceLoader.device.show();
                String message = "PauseApp "+currentApp.target.getClass().getName();
            }
        }
    }

    public final void resumeApp() {
        if (currentApp != null) {
            if (paused) {
                paused = false;
                ViewUtils.trace();
                Displayable focusedWidget=DeviceLoader.device.getCurrentWidget();
                // Focus goes back to the current widget's view before the device's hide is called.
                // Without a widget or view, only the flag changes.
                if (focusedWidget != null && focusedWidget.getView()!=null) {
                    focusedWidget.getView().requestFocus();
                    DeviceLoader.device.hide();
                }
                String message = "ResumeApp "+currentApp.target.getClass().getName();
            }
        }
    }

    public final void resetActivity() {
        activity.quit();
    }

    public final boolean handleUrl(String url) throws NetworkException {
        // Gives false when no listener has been set. Otherwise the listener's matches call decides
        // and may throw NetworkException.
        return listener != null ? listener.matches(url) : false;
    }

}
