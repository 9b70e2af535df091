package com.obnetra.android.utilities;

import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsMessageWrapper {
    
    /**
     * Wrapper class holding the SDK related fragment of the code.
     */
    @SuppressWarnings("deprecation")
    private static final class MethodCaller {
        /**
         * Retrieves the SMS message body from the intent extras.
         */
        public static String obtainMessageBody(Bundle extras) {
            String msg = null;
            // A Bundle without "pdus" makes pdus null and throws NullPointerException, which the
            // outer wrapper catches and turns into a null result.
            Object[] pdus = (Object[]) extras.get("pdus");

            SmsMessage[] messages = new SmsMessage[pdus.length];

            for (int i = 0; i < pdus.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                // Each iteration appends the body of its PDU, so all parts of a multipart
                // message are returned in order.
                String part = messages[i].getDisplayMessageBody();
                msg = (msg == null) ? part : msg + part;
            }
            return msg;
        }
    }

    public static String obtainMessageBody(Bundle extras) {
        String msg = null;
        try {
            // Fails only on platforms lacking android.telephony.SmsMessage; any exception from
            // parsing is also caught and yields null.
            Class.forName("android.telephony.SmsMessage");
            msg = MethodCaller.obtainMessageBody(extras);
        } catch (Exception e) {
            QLog.e("SmsMessageWrapper", "unsupported API for 1.5");
        }
        return msg;
    }
}
