/*
 * Creates the platform device plugin by reflection and configures it from a properties resource
 * picked for the current screen layout. The instance is kept in the static `device` field. Callers
 * run loadDevice once during activity setup, and later code reads `device` directly, as the exit
 * path does when it flushes it.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unnamed.Platform;
import unnamed.ResourceIds;

public final class DeviceLoader{

    /**
     * Simple class name of the plugin; it is set to MIDPDevice on the first load when nothing else
     * has set it.
     */
    private static String deviceName;
    public static Platform device;

    public final static Platform loadDevice(Activity activity){
        if (deviceName==null) {
            deviceName = "MIDPDevice";
        }

        try {
            // Resolves the plugin by simple name inside the plugin package, so MIDPDevice becomes
            // com.ea.android.eadroid.plugin.device.MIDPDevice; the class needs an accessible
            // no-argument constructor.
            Class deviceClass = Class.forName("com.ea.android.eadroid.plugin.device." + deviceName);
            device = (Platform)deviceClass.newInstance();
        } catch (IllegalAccessException e) {
            e.toString();
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.toString();
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.toString();
            e.printStackTrace();
        }
        InputStream inputStream;
        Properties properties = new Properties();
        int resourceId=VirtualDeviceManager.getScreenLayoutId(activity);
        try {
            try {
                inputStream = activity.getResources().openRawResource(resourceId);
            }catch(Resources.NotFoundException e){
                // Falls back to the raw resource named device when the layout-specific one is
                // missing; this second lookup is outside the inner catch, so a miss here
                // propagates to the caller.
                inputStream = activity.getResources().openRawResource(ResourceIds.getRawId("device"));
            }
            properties.load(inputStream);
        } catch (IOException e) {
            e.toString();
            e.printStackTrace();
        }
        device.applySettings(properties);
        return device;
    }
}
