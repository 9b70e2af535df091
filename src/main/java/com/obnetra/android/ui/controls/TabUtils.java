/*
 * Builds tabs for a TabHost whose content is a whole Activity, each with an indicator inflated
 * from custom_tab that shows a label and an icon. It also tries to switch off the TabWidget's
 * strip through reflection, keeping the stock look if that fails.
 */
package com.obnetra.android.ui.controls;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.lang.reflect.Method;

public class TabUtils {

    public static void addTab(TabHost host, Class<? extends Activity> activity, String tag, int labelResId, int iconResId) {
        LayoutInflater inflater = LayoutInflater.from(QikApp.context());

        // Inflated with no parent, so the TabHost attaches the indicator itself when the spec is
        // added.
        View tabIndicator = inflater.inflate(R.layout.custom_tab, null);

        TextView label = (TextView) tabIndicator.findViewById(R.id.customTabText);
        label.setText(labelResId);

        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.customTabIcon);
        icon.setImageResource(iconResId);

        // The tab content is an Intent for the given Activity class, built on the application
        // context rather than the host's.
        Intent intent = new Intent(QikApp.context(), activity);

        host.addTab(host
                .newTabSpec(tag)
                .setIndicator(tabIndicator)
                .setContent(intent));
    }

    public static void setStripEnabled(TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();
        try {
            // getDeclaredMethod only looks at the runtime class, so a TabWidget subclass lands in
            // the catch and keeps the default strip.
            Method setStripEnabledMethod = tabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
            setStripEnabledMethod.setAccessible(true);
            setStripEnabledMethod.invoke(tabWidget, false);
        } catch (Throwable ignored) {
            // use default tab selection UI
        }
    }
}
