/*
 * Shows the call duration passed in the sessionTime extra, even over the lock screen, and closes
 * itself three seconds later.
 */
package com.obnetra.android.m2m.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;

public class VideoChatSummary extends QikActivity {

	public static final String TAG = VideoChatSummary.class.getSimpleName();

	String sessionTime; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		QLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.video_chat_summary);
		
		//Get Session Time from intent extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sessionTime = extras.getString("sessionTime");
		}
		QLog.d(TAG, sessionTime);
		// Without the extra, Java string concatenation puts the literal text "null" after the
		// label.
		String joinedString = getApplicationContext().getString(R.string.video_chat_duration) + " : " + sessionTime;
		TextView sessionTime = (TextView) findViewById(R.id.session_time);
		sessionTime.setText(joinedString);

		// Posted on the view, so finish runs on the main thread after 3000 ms.
		sessionTime.postDelayed(new Runnable(){
			public void run() {
				QLog.d(TAG,"Timer is up");
				finish();
			}
		}, 3000);
	}

}
