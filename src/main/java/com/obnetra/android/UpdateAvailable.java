/*
 * Shows a blocking update prompt. The market button marks the app as updating and opens the "link"
 * extra with ACTION_VIEW, the exit button is hidden, and Back sends the user to the home screen
 * instead of closing the prompt. onDestroy clears the updating flag.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obnetra.android.utilities.QLog;

public class UpdateAvailable extends Activity {

	public static final int UPDATE_REQUEST_CODE = 1111;
	static boolean forceUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This static flag stays true for the rest of the process once the screen is created;
		// nothing here resets it.
		forceUpdate = true;
		
		QLog.d("UpdateAvailable", "onCreate");
		setContentView(R.layout.update);

		final String link = (String)getIntent().getCharSequenceExtra("link");
		View go = this.findViewById(R.id.btn_gomarket);
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QikApp.setUpdating(true);
				
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));
			}
		});

		Button cancel = (Button) this.findViewById(R.id.btn_exit);
		cancel.setVisibility(View.GONE);
		setResult(Activity.RESULT_CANCELED);

	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}
	
	@Override
	protected void onDestroy() {
		QikApp.setUpdating(false);
		super.onDestroy();
	}
}
