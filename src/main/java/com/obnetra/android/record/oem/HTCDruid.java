/*
 * Reads and watches a device setting for a 2D/3D camera switch. is3DOn gets the setting's name by
 * reflection and reads its integer value. get3DCamID picks a camera ID by SDK level. One shared
 * receiver forwards the CAM_SWITCH_CHANGE broadcast to one static listener. mListener also serves
 * as the subscription flag, so subscribe and unsubscribe have to be called in matched pairs.
 */
package com.obnetra.android.record.oem;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.obnetra.android.utilities.QLog;

import java.lang.reflect.Field;

public final class HTCDruid {

    public static final String ACTION_CAM_SWITCH_CHANGE = "com.htc.intent.action.CAM_SWITCH_CHANGE";
    /**
     * This is the only listener that is notified. Null means there is no subscription, and the
     * receiver then ignores broadcasts.
     */
    private static HTCDruid3DSwitchListener mListener = null;
    private static BroadcastReceiver mReceiver = new CamSwitchChangeReceiver();
    private static final String TAG = "Qik.HTCDruid";
    
    private static class CamSwitchChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null) {
                // The setting is read again on each broadcast instead of being taken from the
                // intent, so a failed read is reported to the listener as false.
                boolean mode = is3DOn(context.getContentResolver());
                mListener.onHTCDruid3DSwitchChanged(mode);
            }
        }
    }
    
    public static interface HTCDruid3DSwitchListener {
        public void onHTCDruid3DSwitchChanged(boolean is3DOn);
    }
    
    /**
     * Returns 100 on SDK level 14 or higher and 2 below it.
     */
    public static int get3DCamID() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 14) {
            return 100;
        } else {
            return 2;
        }
    }
    
    public static void subscribeToCamSwitchChange(Context context, HTCDruid3DSwitchListener listener) {
        // A second subscribe while one is active is ignored: the first listener is kept and the
        // shared receiver is not registered twice.
        if (mListener == null) {
            IntentFilter filter = new IntentFilter(ACTION_CAM_SWITCH_CHANGE);
            context.registerReceiver(mReceiver, filter);
            mListener = listener;
        }
    }
    
    public static void unsubscribeFromCamSwitchChange(Context context) {
        // Android throws IllegalArgumentException here if the receiver is not registered, for
        // example when unsubscribe runs twice.
        context.unregisterReceiver(mReceiver);
        mListener = null;
    }
    
    public static boolean is3DOn(ContentResolver resolver) {
        boolean is3DOn = false;
        
        try {
            // The setting name is looked up by reflection.
            Class<?> settingsClass = Settings.Secure.class;
            Field field = settingsClass.getField("HTC_2D_3D_MODE");
            String name = (String) field.get(null);
            
            int mode = Settings.System.getInt(resolver, name);
            QLog.v(TAG, "Current 3D switch state: " + mode);
            
            // A stored value of 0 is reported as 3D on. Any other value, or any exception caught
            // below, gives false.
            if (mode == 0) {
                is3DOn = true;
            }
        } catch (NoSuchFieldException e) {
            QLog.e(TAG, "Failed to obtain 3D switch state", e);
        } catch (IllegalAccessException e) {
            QLog.e(TAG, "Failed to obtain 3D switch state", e);
        } catch (Settings.SettingNotFoundException e) {
            QLog.e(TAG, "Failed to obtain 3D switch state", e);
        } catch (RuntimeException e) {
            QLog.e(TAG, "Failed to obtain 3D switch state", e);
        }
        
        return is3DOn;
    }
}
