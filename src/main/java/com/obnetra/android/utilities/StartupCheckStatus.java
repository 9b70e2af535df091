package com.obnetra.android.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.obnetra.android.QikApp;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.ui.dialogs.Dialogs;

/**
 * Represents the startup status of the Qik app. For example Wi-fi is required
 * and it is not available on device.
 */
public enum StartupCheckStatus {

    /**
     * Any value other than STARTUP_ALLOWED blocks startup in checkStartupStatus.
     */
    STARTUP_ALLOWED,
    STARTUP_WIFI_REQUIRED;

    /**
     * The Handler is created when the enum class loads, so the class must first be touched on a
     * thread that has a Looper, usually the main thread.
     */
    public static final Handler exitHandler = new Handler();

    /** A runnable token to enable to termination of the delayed post. */
    public static final Object checkStartupToken = new Object();

    public static final DialogInterface.OnClickListener WIFI_REQUIRED_SETTINGS = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // The dialog must belong to an Activity, because the settings screen is started from
            // that Activity.
            Activity parent = DialogAction.getActivity(dialog);
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            parent.startActivity(wifiSettings);
            dialog.dismiss();
        }
    };

    /**
     * A click listener to handle dialog clicks when the startup action is not
     * allowed. It sends the user to the home screen and dismisses the dialog.
     */
    public static final DialogInterface.OnClickListener WIFI_REQUIRED_EXIT = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // The application context is used here, so NEW_TASK is required to start an activity
            // from outside an Activity.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            QikApp.context().startActivity(startMain);

            dialog.dismiss();
        }
    };

    public static boolean checkStartupStatus(Activity activity) {
        return checkStartupStatus(activity, true);
    }

    public static boolean checkStartupStatus(Activity activity,
            boolean showWarning) {
        // Returns false whenever startup is not allowed. The dialog appears only when showWarning
        // is set and a device id exists.
        if (QikUtil.checkStartupAllowed(activity) != STARTUP_ALLOWED) {

            if (showWarning && QikUtil.getDeviceId() != null) {
                // make sure we're not running already
                exitHandler.removeCallbacksAndMessages(checkStartupToken);
                activity.showDialog(Dialogs.WIFI_REQUIRED.id);
            }

            return false;
        }
        return true;
    }
}
