/*
 * Keeps one Capabilities in a static field backed by a string in QikPreferences. load returns the
 * in-memory copy when there is one and parses the stored string otherwise. save replaces both at
 * once.
 */
package com.obnetra.android.premium;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;

import org.json.JSONException;

public class PremiumStatusStorage {

    private static final String TAG = "PremiumStatusStorage";

    static volatile Capabilities capabilities = null;

    public static void clear() {
        // Overwrites memory and storage with a fresh value from buildClean.
        save(Capabilities.buildClean());
    }

    public static void save(Capabilities capabilities) {
        PremiumStatusStorage.capabilities = capabilities;
        String data = capabilities.toString();
        QLog.v(TAG, "save capabilities="+data);
        QikPreferences.setPremium(encrypt(data));
    }

    public static Capabilities load() {
        // A parse failure leaves the field null, so the next load tries the stored string again.
        if (capabilities != null) {
            return capabilities;
        }
        String data = decrypt(QikPreferences.getPremium());
        QLog.v(TAG, "load capabilities="+data);
        if (data != null) {
            try {
                capabilities = Capabilities.build(data);
            } catch (JSONException e) {
                QLog.e(TAG, "Parsing capabilities: " + data, e);
            }
        }
        return capabilities;
    }

    private static String encrypt(String data) {
        return data;
    }

    private static String decrypt(String data) {
        return data;
    }

}
