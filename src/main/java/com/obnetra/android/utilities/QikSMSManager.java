/*
 * Sends a text message with a delivery-report PendingIntent aimed at DeliveryReportReceiver. It
 * first looks up a platform class by name, and if the lookup or the send throws, it logs a verbose
 * message and drops the exception.
 */
package com.obnetra.android.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obnetra.android.DeliveryReportReceiver;

/**
 * SMS manager class for providing flexible interchange between API 1.5 and 2.0
 */
public class QikSMSManager {

    public static class MethodCaller {
        /**
         * Uses the platform's default SmsManager instance.
         */
        public static SmsManager getSMSmanager() {
            return SmsManager.getDefault();
        }
    }

    public static void sendMessage(Context context, String destinationAddress,
            String text) {
        try {
            // Used only as a presence check: if the class can't be loaded, ClassNotFoundException
            // skips the send and goes to the catch.
            Class.forName("android.app.WallpaperManager");
            SmsManager sms = MethodCaller.getSMSmanager();
            Intent intent = new Intent(context, DeliveryReportReceiver.class);
            // Request code 0 and flags 0. No sent-status intent is passed, only this delivery
            // intent.
            PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            sms.sendTextMessage(destinationAddress, null, text, deliveryIntent,
                    null);
        } catch (Exception e) {
            QLog.v("QikSMSManager", "Device doesn't support 2.0 API");
        }
    }
    
}
