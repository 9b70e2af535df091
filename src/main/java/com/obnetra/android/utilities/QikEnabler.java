/*
 * Reads optional restrictions from a Properties object returned by a QikCustomizer class that is
 * found by name through reflection on first use, and combines them with the lite-version check.
 * Each public query formats an operator string into a property key and reads it as a boolean that
 * defaults to true. It returns false if any key disallows the action or if the app is the lite
 * version.
 */
package com.obnetra.android.utilities;

import java.util.Properties;

public class QikEnabler {

    private static final String START_WITHOUT_WIFI_ALLOWED = "com.obnetra.oem.network_config.%s.startup_without_wifi";

    private static final String NETWORK_ALLOWED = "com.obnetra.oem.network_config.%s.video_call_over_cellular";
    private static final String SIM_ALLOWED = "com.obnetra.oem.sim_config.%s.video_call_over_cellular";
    private static final String TAG = "QikEnabler";
    private static Properties properties;
    private static boolean enablerLoaded = false;

    @SuppressWarnings({"unchecked"})
    static Properties getProperties() {
        // enablerLoaded is set in the finally block of loadQikEnabler, so the lookup is tried only
        // once, even when it fails and properties stays null.
        if (!enablerLoaded) {
            loadQikEnabler();
        }

        return properties;
    }

    /**
     * Falls back to default_value when no properties were loaded or the key is absent; a present
     * value counts as true only for true in any letter case, so yes or 1 give false.
     */
    static boolean getBoolean(final String propname, final boolean default_value) {
        boolean requiredProperty = default_value;
        if (getProperties() != null) {
            final String property = properties.getProperty(propname);
            if (property != null) requiredProperty = Boolean.parseBoolean(property);
        }
        return requiredProperty;
    }

    private static void loadQikEnabler() {
        try {
            /* The following is equivalent to: QikCustomizer.getPreferences(); */
            Class<?> c = Class.forName("com.obnetra.enabler.QikCustomizer");
            java.lang.reflect.Method m = c.getMethod("getPreferences");
            Properties s = (Properties) m.invoke(null);
            properties = s;

        } catch (Throwable t) {
            QLog.w(TAG, "qik.enabler lib not found on the phone, oem specific restrictions disabled");
        } finally {
            enablerLoaded = true;
        }
    }

    public static boolean isOperatorAllowStartupWithoutWifi(final String networkOperator) {
        // For operator 12345 the key is com.obnetra.oem.network_config.12345.startup_without_wifi.
        final boolean operatorAllow = getBoolean(String.format(START_WITHOUT_WIFI_ALLOWED, networkOperator), true);
        final boolean packageAllow = packageStartupRestrictions();
        return operatorAllow && packageAllow;
    }

    public static boolean isOperatorAllowVideoCallsThroughCellularNetwork(final String networkOperator,
                                                                          final String simOperator) {
        final boolean networkOperatorNetworkAllow = getBoolean(String.format(NETWORK_ALLOWED, networkOperator),
                true);
        final boolean simOperatorAllow = getBoolean(String.format(SIM_ALLOWED, simOperator),
                true);
        final boolean packageAllow = packageCellularNetworkRestrictions();

        // Both the network operator and the SIM operator must allow it; an operator with no entry
        // counts as allowing.
        final boolean operatorAllow = simOperatorAllow && networkOperatorNetworkAllow;

        return operatorAllow && packageAllow;
    }

    private static boolean packageCellularNetworkRestrictions() {
        return !QikUtil.isLiteVersion();
    }


    private static boolean packageStartupRestrictions() {
        return !QikUtil.isLiteVersion();
    }
}
