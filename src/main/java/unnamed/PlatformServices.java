package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

/**
 * Services of the hosting activity: system managers, the shown view, text inputs and quitting.
 */
public interface PlatformServices {
    AudioManager getAudioManager();

    TelephonyManager getTelephonyManager();

    NotificationManager getNotificationManager();

    ConnectivityManager getConnectivityManager();

    Activity getActivity();

    /**
     * Shows the "no MIDlet found" notice for the given Toast duration.
     */
    void setDisplayMode(int duration);

    /**
     * Makes the view the activity's content.
     */
    void addView(View view);

    /**
     * Registers a text input so that its soft keyboard is hidden when the content changes.
     */
    void addInput(EditText input);

    /**
     * Ends the application.
     */
    void quit();

    View getContentView();

    Handler getHandler();
}
