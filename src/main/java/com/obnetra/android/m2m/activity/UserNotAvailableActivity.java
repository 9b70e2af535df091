/*
 * Tells the caller that the callee could not take the call and offers a follow-up. Users who may
 * compose a video mail get a choice of yes or no; others are invited to upgrade through
 * PremiumScreen. Callers start it with the static showNotAvailableScreen, which packs phone,
 * display name, id, an optional reason text and an entry point into extras. onCreate reads these
 * back, and onResume chooses the panel and message each time the screen returns. That way a
 * purchase made on PremiumScreen takes effect without recreating the activity.
 */
package com.obnetra.android.m2m.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetra.android.Compose;
import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SingleImageUpdateHandler;

public class UserNotAvailableActivity extends QikActivity {
	private static final String TAG = UserNotAvailableActivity.class.getSimpleName();
	
	/**
	 * Extra keys shared by showNotAvailableScreen and onCreate; entry_point is written as a
	 * literal in both places.
	 */
	private static final String DECLINE_REASON = "out_text";

	private static final String PHONE_PARAMETER = "phone";
	
	private static final String DISPLAY_NAME_PARAMETER = "display_name";
	
	private static final String QIK_NAME_PARAMETER = "qik_name";
	
	private String phone;
	private String displayName;
	private String qikName;
	private String declineReason;
	private String entryPoint;

	private Button noButton;
	private Button yesButton;
	private Button enableButton;
	private TextView callto;
	
	private View premiumPanel;
	private View buttonPanel;
	private TextView textOut;
	
	private ImageView avatar;
	private TextView skipText;
	
	private ContactsBitmapSearcher contactsBitmapSearcher;

	
	/**
	 * Request code for PremiumScreen, checked in onActivityResult.
	 */
	public static final int RETURNED_FROM_PAYMENTS = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		QLog.d(TAG, "## Activity: UserNotAvailableActivity: onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		setContentView(R.layout.user_not_available);

		phone = getIntent().getStringExtra(PHONE_PARAMETER);
		displayName = getIntent().getStringExtra(DISPLAY_NAME_PARAMETER);
		qikName = getIntent().getStringExtra(QIK_NAME_PARAMETER);
		
		declineReason = getIntent().getStringExtra(DECLINE_REASON);
		entryPoint = getIntent().getStringExtra("entry_point");
		
		avatar = (ImageView) findViewById(R.id.avatarImage);
		callto = (TextView) findViewById(R.id.recipient);
		
		// Prefers the display name, then the id. If both are null the layout's own text stays.
		if(displayName != null) {
			callto.setText(displayName);
		}
		else if (qikName != null) {
			callto.setText(qikName);
		}

		ViewStub viewStub = (ViewStub) findViewById(R.id.header_stub);
		if (QikUtil.isTMobileVersion()){
        	viewStub.setLayoutResource(R.layout.tmobile_header);
        }
        else{
        	viewStub.setLayoutResource(R.layout.qik_header);
        }
        viewStub.inflate();
		textOut = (TextView) findViewById(R.id.textout);

        premiumPanel = findViewById(R.id.premium_area);
        buttonPanel = findViewById(R.id.call_buttonsPanel);
        
		// Loads the avatar by phone, name or id into the ImageView; the searcher is released in
		// onDestroy.
		getContactsBitmapSearcher().getBitmapByPhoneOrDisplayName(
        				new SingleImageUpdateHandler(avatar),
        				phone, 
        				displayName, 
        				qikName, 
        				true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Back from PremiumScreen: if composing is still not allowed the screen closes; otherwise
		// onResume switches to the yes and no panel.
		if (requestCode == RETURNED_FROM_PAYMENTS) {
			if (!QikUtil.isComposingVideoMailAllowed()) {
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		QLog.d(TAG, "## Activity: UserNotAvailableActivity: onResume");
		super.onResume();
		// A missing reason is replaced once by the generic text and reused on later resumes.
		if (declineReason == null) {
			declineReason = this.getString(R.string.user_na);
		}
		
		// Only this branch sets the panel visibility. The other branch leaves both panels as the
		// layout defines them.
		if (QikUtil.isComposingVideoMailAllowed()) {
			buttonPanel.setVisibility(View.VISIBLE);
	        premiumPanel.setVisibility(View.GONE);
	        // create buttons
			getNoButton();
			getYesButton();
			// For example, the busy text followed by a newline and the leave-video-mail prompt.
			textOut.setText(declineReason + "\n" + this.getString(R.string.user_na_leave_video_mail));
		} else {
			getEnableVideoMailButton();
			getSkipText();
			textOut.setText(declineReason + "\n" + this.getString(R.string.user_na_upgrade));
		}
	}
	
	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: UserNotAvailableActivity: onDestroy");
		getContactsBitmapSearcher().onDestroy();
		super.onDestroy();
	}	
		
	/**
	 * Binds the button once; later onResume calls reuse it.
	 */
	private Button getNoButton() {
		if (noButton == null) {
			noButton = (Button) findViewById(R.id.btn_no);
			noButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			}); 
		} 
		return noButton;
	}

	private Button getYesButton() {
		if (yesButton == null) {
			yesButton = (Button) findViewById(R.id.btn_yes);
			yesButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					// Opens message composing for this phone and id, then closes this screen.
					Compose.composeMessage(UserNotAvailableActivity.this, phone, qikName, null);
					finish();
				}
			}); 
		} 
		return yesButton;
	}

	private Button getEnableVideoMailButton() {
		if (enableButton == null) {
			enableButton = (Button) findViewById(R.id.enable_btn);
			enableButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(UserNotAvailableActivity.this, PremiumScreen.class);
					// A default entry point is used when the caller gave none. It is stored in the
					// field, so repeated taps reuse it.
					if(entryPoint == null) {
						entryPoint = "vm.from_vc.failed";
					}
					intent.putExtra("entry_point", entryPoint);
					// The outcome is handled in onActivityResult under RETURNED_FROM_PAYMENTS.
					startActivityForResult(intent, RETURNED_FROM_PAYMENTS);
					
				}
			}); 
		} 
		return enableButton;
	}
	
	private TextView getSkipText() {
		if (skipText == null) {
			skipText = (TextView) findViewById(R.id.skip_link);
			SpannableString spanString = new SpannableString(getResources().getString(R.string.qik_premium_skip));
			UnderlineSpan underline = new UnderlineSpan();
			// The underline spans the whole string, from 0 to its length.
			spanString.setSpan(underline, 0, spanString.length(), 0);
			skipText.setText(spanString);
			skipText.setOnClickListener(new View.OnClickListener() {
		
				public void onClick(View v) {
					skipText.setTextColor(Color.GRAY);
					finish();
				}
			}); 
		} 
		return noButton;
	}
	
	private ContactsBitmapSearcher getContactsBitmapSearcher() {
		if (contactsBitmapSearcher == null) {
			contactsBitmapSearcher = new ContactsBitmapSearcher();
		}
		return contactsBitmapSearcher;
	}
	/**
	 * The reason and entry point are added only when non-null, so onCreate reads null for them and
	 * falls back to its defaults.
	 */
	public static void showNotAvailableScreen(Context context, String phone, String displayName, String qikName, String declineReason, String entryPoint) {
		Intent intent = new Intent();
		intent.setClass(context, UserNotAvailableActivity.class);
		intent.putExtra(UserNotAvailableActivity.PHONE_PARAMETER, phone);
		intent.putExtra(UserNotAvailableActivity.DISPLAY_NAME_PARAMETER, displayName);
		intent.putExtra(UserNotAvailableActivity.QIK_NAME_PARAMETER, qikName);
		if (declineReason != null) {
			intent.putExtra(UserNotAvailableActivity.DECLINE_REASON, declineReason);
		}
		if(entryPoint != null) {
			intent.putExtra("entry_point", entryPoint);
		}
		context.startActivity(intent);
	}
}
