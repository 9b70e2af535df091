package com.obnetra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.premium.PremiumConstants;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.VideoCamera;
import com.obnetra.android.ui.controls.HomeButton;
import com.obnetra.android.ui.controls.PremiumBanner;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

/**
 * Home screen shown after sign-in: video chat, video mail, record and gallery buttons under a
 * banner that offers premium while the account is limited. Without a device id QikActivity's
 * onResume sends the user to Welcome. Starts the push connection for a signed-in user, prompts
 * once a run for an unverified phone number and offers sign-off in its options menu.
 */
public class HomeM2M extends QikActivity {
	private static final int SIGN_OFF = Menu.FIRST;

	private HomeButton videoMailButton;
	private PremiumBanner premiumBanner;

	private final BroadcastReceiver capsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateBanner();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_screen);

		findViewById(R.id.video_chat_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeM2M.this, M2MContacts.class));
			}
		});
		videoMailButton = (HomeButton) findViewById(R.id.video_mail_btn);
		videoMailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeM2M.this, VideoMail.class));
			}
		});
		findViewById(R.id.record_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mode 0: VideoCamera hands the recording on to FileInfo
				startActivity(new Intent(HomeM2M.this, VideoCamera.class).putExtra("mode", 0));
			}
		});
		findViewById(R.id.video_gallery_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeM2M.this, GalleryTab.class));
			}
		});
		premiumBanner = (PremiumBanner) findViewById(R.id.premium_banner);
		// The banner is clickable only in its premium state (setPremiumText).
		premiumBanner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PremiumScreen.showPremiumPage(HomeM2M.this, PremiumConstants.EP_HOME_BANNER);
			}
		});

		registerReceiver(capsReceiver, NetworkService.CAPS_RECEIVED_FILTER);
		if (QikUtil.isSignedIn()) {
			startService(new Intent(this, QikEngineService.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoMailButton.setNewMessagesCount(DB.getInstance().getUnreadMessagesCount());
		updateBanner();
		if (!QikPreferences.isNumberVerified() && QikPreferences.getPhoneApproved() != 2
				&& QikPreferences.getVerificationRunCount() != QikPreferences.getRunCount()) {
			startActivity(new Intent(this, VerificationActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, SIGN_OFF, Menu.NONE, R.string.qtn_qik_signoff);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SIGN_OFF:
			showDialog(Dialogs.SIGN_OFF.id);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateBanner() {
		if (QikUtil.isLimited()) {
			premiumBanner.setPremiumText();
		} else {
			premiumBanner.setWelcomeText(getString(R.string.home_greeting, QikUtil.getUsername()));
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(capsReceiver);
		super.onDestroy();
	}
}
