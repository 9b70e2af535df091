/*
 * Header bar that inflates its own layout on demand and shows a title next to the username stored
 * in QikPreferences. The constructors inflate nothing, so initHeader must run before setLabel,
 * because it inflates screen_header into this view and looks up both text views.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QikPreferences;

public class ScreenHeader extends RelativeLayout {
    public static final String TAG = "ScreenHeader";
	private TextView label, userName;

	public ScreenHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScreenHeader(Context context) {
		super(context);
	}

	public void initHeader(int res_id) {
		// Zero or negative ids give an empty title instead of a resource lookup.
		final String header = res_id > 0 ? getContext().getString(res_id) : "";		
		initHeader(header);
	}

	public void initHeader(String title) {
		getHeaderItems();

		label.setText(title);

		initUserName();
	}

	private void getHeaderItems() {

		LayoutInflater inflater = (LayoutInflater) QikApp.context()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.screen_header, this);

		label = (TextView) findViewById(R.id.headerLabel);

		userName = (TextView) findViewById(R.id.user_name);
	}

	private void initUserName() {
		setUserName(QikPreferences.getUsername());
	}

	public void setLabel(int resId) {
		// An id of 0 leaves the current label unchanged.
		if (resId != 0) {
			label.setText(resId);
		}
	}

	private void setUserName(String name) {
		userName.setText(name);
	}
}
