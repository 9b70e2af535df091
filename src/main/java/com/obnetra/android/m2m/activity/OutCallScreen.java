/*
 * Drives the caller's side of an outgoing video call, from ringing until the remote party accepts,
 * declines or the attempt fails. onCreate reads the recipient from the intent and rejects the call
 * during a cellular call, when calling oneself, or when no recipient id is known. Otherwise it
 * registers for conversation and network updates and prepares the ringback tone. The call is
 * placed only from onNetStateChanged once the engine reports ONLINE. onConversationUpdate then
 * hands off to Main on acceptance, or opens UserNotAvailableActivity on a decline. The session
 * field is shared by the UI thread, the engine callbacks and the broadcast receiver. Each path
 * that ends or hands off the call sets it to null, so later lifecycle callbacks such as onStop and
 * onDestroy do not cancel it again.
 */
package com.obnetra.android.m2m.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.m2m.QikRingtoneManager;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SingleImageUpdateHandler;
import com.obnetra.qikky.M2MSignalingError;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;

/**
 * The Out call screen is shown as the user make a call.
 * If the recipient declines the call, this Activity shows the user-not-available
 * screen, which offers to leave a video mail.
 *  
 * When the call is accepted, the main Activity is launched.
 */
public class OutCallScreen extends QikActivity implements QikEngine.ConversationUpdateListener,
 QikEngine.onNetStatusChangedListener,QikAudioManager.OnAudioFocusChangeListener
{
	public static final String TAG = OutCallScreen.class.getSimpleName();
	
	/**
	 * Locked in onCreate and unlocked and cleaned in onDestroy; onDestroy checks for null because
	 * a CANCEL_CALL launch returns before this is created.
	 */
	private QikEngineLockManager lockManager;
    /**
     * Created only in onNetStateChanged. It is null before the engine goes online and after the
     * call has ended, been cancelled or been accepted.
     */
    VideoCallSession session;
    private QikRingtoneManager ringtonePlayer;

	boolean mbCallAccepted = false;
	/**
	 * Set by the reject button so that conversation updates arriving afterwards return at once.
	 */
	boolean mbCallRejected = false;
	
	private QikAudioManager audioManager;
	/**
	 * True once makeCall has been issued. It stops a later ONLINE notification from placing a
	 * second call, and it decides in onStop whether audio focus is abandoned.
	 */
	private boolean callDone = false;
	
	String phone;
	String name;
	String qikUserName;
	PowerManager.WakeLock wakeLock;
	Button button_reject;
	TextView callto;
	private ImageView avatar;
	private ContactsBitmapSearcher contactsBitmapSearcher;

	/**
	 * This action can reach a new instance through onCreate or an existing one through
	 * onNewIntent; both paths close the session and finish.
	 */
	public static final String CANCEL_CALL = "com.obnetra.android.action.CANCEL_CALL";
	
	public static final int CONVERSATION_CREATION_FAILED = 10;
	
	
	/**
	 * Uses the data URI path without its leading slash, so "/user42" gives "user42"; returns an
	 * empty string when there is no intent or data.
	 */
	private String getQikId(Intent intent) {
		if (intent != null && intent.getData() != null) {
			return intent.getData().getPath().substring(1);
		}
		return "";
	}
    private String getPhone(Intent intent) {
		return null;
	}
    private String getFullName(Intent intent) {
		if (intent != null && intent.getData() != null) {
			return intent.getData().getPath().substring(1);
		}
		return "";
	}
    /**
     * Registered in onResume and unregistered in onPause, so signalling errors are handled only
     * while the screen is in the foreground.
     */
    private BroadcastReceiver m2mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The error arrives as an enum ordinal. A missing extra defaults to REMOTE_UNKNOWN,
			// which matches no case and does nothing.
			M2MSignalingError m2mSignalingError = M2MSignalingError.values()[
							intent.getIntExtra("error",M2MSignalingError.REMOTE_UNKNOWN.ordinal())];
			switch (m2mSignalingError)
			{
				// Ringing timed out: stop the ringback, close this screen and offer the
				// not-available screen with its default text.
				case OUTGOING_CALL_TIMEOUT:
					QLog.d(TAG, "Too long ringing.. hangup");
					stopRingtone();
					finish();
					showNotAvailableScreen(null, "vm.from_vc.rejected");
					break;
				case USER_NOT_EXISTS:
					// closeSession also detaches the engine handler before the failure dialog is
					// shown.
					closeSession();
					showDialog(Dialogs.CALL_FAILED.id);	
					break;
			}
		}
	};

    /**
     * Registered with the engine as the outgoing UI handler in onCreate and removed in clean().
     * Only a CONVERSATION_CREATION_STATUS message whose arg1 is not success has any effect.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            QLog.d(TAG, "On handleMessage Handler:" + this + "Message: " + message
                    + " what:" + message.what + " arg1:" + message.arg1 + " arg2:" + message.arg2);

            switch (message.what) {
                // asynchronous call manager error
                case QikEngine.CONVERSATION_CREATION_STATUS:
                    if (message.arg1 != QikEngine.COMMAND_STATUS_SUCCESS) {
                        closeSession();
                        showDialog(Dialogs.CALL_FAILED.id);
                    }
                    break;
            }
        }
    };
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
        if (CANCEL_CALL.equals(action)) {
        	QLog.d("QIK_INTENT_CANCEL", "try");
        	closeSession();
            finish();
        }
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QLog.d(TAG, "## Activity: OutCallScreen: onCreate");
		
		// Returns before the handler, wake lock, lock manager, listeners or ringtone exist; the
		// later null checks on those fields depend on this.
		if (getIntent() != null && CANCEL_CALL.equals(getIntent().getAction()))
		{
			closeSession();
            finish();
            return;
		}
		// Registered before any call is placed so that an asynchronous creation failure reaches
		// this screen.
		QikEngine.setUIHandler(handler, QikEngine.HANDLER_TYPE_OUTGOING);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired in onStart and released in onStop, so it is held only while
		// the screen is started. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
		// acquired.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						|	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						|	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.outcall_screen);
		
		lockManager = new QikEngineLockManager(this, getIntent());
		lockManager.lock();	
		
		Intent intent = getIntent();

        // Two launch forms: a data URI whose path carries the recipient, or explicit display_name,
        // qik_id and phone extras.
        if (intent.getData() != null)
        {
        	name = getFullName(intent);
    		qikUserName = getQikId(intent);
    		phone = getPhone(intent);
        }
        else
        {
    		name = intent.getStringExtra("display_name");
    		qikUserName = intent.getStringExtra("qik_id");
    		phone = intent.getStringExtra("phone");
        }
        QLog.d("OUTCALL", "phone is " + phone);

		// A non-empty fakeuser preference replaces both the target id and the shown name.
		String fakeUser = QikUtil.getStringPreference("fakeuser");
		if (!TextUtils.isEmpty(fakeUser))
		{
			qikUserName = fakeUser;
			name = fakeUser;
		}

		callto = (TextView) findViewById(R.id.recipient);
		if(name != null) {
			callto.setText(name);
		}
		QLog.d(TAG, "Outgoing call! To qikid: " + qikUserName);
		
		String phoneForMyself = null;
		// Your own phone is compared only after it has been verified.
		if(QikPreferences.isNumberVerified()){
			phoneForMyself = QikPreferences.getPhone();
		}
		// Checks run in order: cellular call, calling yourself, then missing id. Each failure
		// finishes without starting a call. Because contains is used, an own phone of
		// "+15551234567" with a dialled "5551234567" counts as calling yourself.
		if (QikUtil.isInCellularCall()) {
			Toast.makeText(OutCallScreen.this, R.string.in_cellular_call_message, 1000).show();
			finish();
        } else if (QikUtil.getUsername().equalsIgnoreCase(qikUserName) ||
                phoneForMyself != null && phone != null && phoneForMyself.contains(phone)) {
			Toast.makeText(OutCallScreen.this, R.string.call_yourself, 1000).show();
			finish();
		} else if (TextUtils.isEmpty(qikUserName)) {
            Toast.makeText(OutCallScreen.this, R.string.contacts_no_comunications_fields, 1000).show();
            finish();
		} else {
		
			// Only the listeners are set up here; the call starts when onNetStateChanged sees
			// ONLINE.
			QikEngine.getInstance().setOnConversationUpdateListener(this);
			QLog.d(TAG, "SetListener");
			
			QikEngine.getInstance().addOnNetStatusChangedListener(this);
			QLog.d(TAG, "SetListener done");
			
			getRejectButton();
			
			ViewStub viewStub = (ViewStub) findViewById(R.id.header_stub);
			if (QikUtil.isTMobileVersion()){
	        	viewStub.setLayoutResource(R.layout.tmobile_header);
	        }
	        else{
	        	viewStub.setLayoutResource(R.layout.qik_header);
	        }
	        viewStub.inflate();
	        TextView textOut = (TextView) findViewById(R.id.textout);
			textOut.setText(R.string.qtn_qik_call_esteblishingConnection);
	
			avatar = (ImageView) findViewById(R.id.avatarImage);

			// The avatar is loaded asynchronously into the ImageView; the searcher is released in
			// onDestroy.
			getContactsBitmapSearcher().getBitmapByPhoneOrDisplayName(new SingleImageUpdateHandler(avatar), getPhoneNumber(),name,qikUserName, true);
			// Prepared here and started in onStart, so the ringback plays only while the screen is
			// started.
			ringtonePlayer = new QikRingtoneManager(this, false, R.raw.outgoing_call_ring);
			ringtonePlayer.init();
			
		}
	}

	/**
	 * Binds the button once. Its click runs under the activity monitor, so a decline cannot
	 * interleave with onConversationUpdate or onNetStateChanged.
	 */
	private Button getRejectButton() {
    	if (button_reject == null) {
    		button_reject = (Button) findViewById(R.id.btn_reject_call);
    		button_reject.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				synchronized (OutCallScreen.this) {
    					QLog.d(TAG, "Decline");
    					
    					// Set before ending the call so that later engine updates are ignored.
    					mbCallRejected = true;
    					stopRingtone();
    					
    					if (session != null) {
    						// An explicit cancel, as opposed to the implicit one in closeSession
    						// and the timeout reason used in onDestroy.
    						session.cancelCallExplicitly();
    						session = null;
    					}
    					finish();
    				}
    			}
    		}); 
    	} 
    	return button_reject;
    } 

	/**
	 * Drops updates after a user decline and updates for other conversations. Under the monitor it
	 * either ends the attempt or hands an accepted call to Main.
	 */
	@Override
	public void onConversationUpdate(String szConvId, int callState, int convState,
    		String streamUUID, int myPartyState, int partyWebUserId, String partyQikName, 
    		String partyDisplayName,int partyState,String partyStreamUUID,int nReason)
	{
	   QLog.d(TAG, String.format("onConversationUpdate convState: 0x%s  partyState: 0x%s", 
			   Integer.toHexString(convState), Integer.toHexString(partyState)));
		
	   if (mbCallRejected)
	   {
		   return;
	   }
	   
	   if (!VideoCallSession.isCurrentSession(szConvId))
	   {
		   QLog.v(TAG, "STATE Invalid conversation ID, skip notification!");
		   return;
	   }
	   
	   synchronized (this) {
		   // the party timed out or disconnected, or the conversation has ended
		   if ((partyState & QikEngine.PARTY_STATE_CANCELLED) == QikEngine.PARTY_STATE_CANCELLED ||
				   (partyState & QikEngine.PARTY_STATE_DECLINED) == QikEngine.PARTY_STATE_DECLINED ||
				   convState == QikEngine.CONV_STATE_CLOSED ||
				   convState == QikEngine.CONV_STATE_CANCELLED ||
				   convState == QikEngine.CONV_STATE_ABANDONED) {
			   
			   QLog.d(TAG, "ready to kill session");

			   // This is an exact match, unlike the mask above. A state with DECLINED plus another
			   // bit ends the call but shows no screen.
			   if (partyState == QikEngine.PARTY_STATE_DECLINED) {
				   // Maps the decline reason to a message. An unmatched reason leaves 0, and the
				   // not-available screen then uses its generic text.
				   int resId = 0;
				   if (nReason == CallFinishReasons.DECLINE_REASON_CALL_IN_PROGRESS ||
						   nReason == CallFinishReasons.DECLINE_REASON_CELL_CALL_IN_PROGRESS) {
					   resId = R.string.user_na_busy;
				   }
				   else if (nReason == CallFinishReasons.DECLINE_REASON_POOR_NETWORK) {
					   resId = R.string.user_na_poor_connection;
				   }
				   else if (nReason == CallFinishReasons.DECLINE_REASON_CODECS_MISSMATCH) {
					   resId = R.string.user_na_incompatible_version;
				   }
				   
				   if (resId != 0) {
					  showNotAvailableScreen(getResources().getString(resId), "vm.from_vc.rejected");
				   } else {
					  showNotAvailableScreen(null, "vm.from_vc.rejected");
				   } 
			   } 
			   
			   if (session != null) {
				   QLog.d(TAG, "ending call");
				   // The remote side ended the attempt, so the session is closed with the
				   // other-party-hangup reason.
				   session.endCall(CallFinishReasons.CANCEL_REASON_OTHER_PARTY_HANGUP);
				   session = null;
			   }
			   
			   finish();

		   }
		   else
		   {
			   if (session != null &&
		    		(partyState & QikEngine.PARTY_STATE_ACCEPTED) == QikEngine.PARTY_STATE_ACCEPTED) {
		    	 session = null;
		    	 
		    	 QLog.d(TAG, " STATE: Received accepted request");
			       
		    	 Intent mainIntent = new Intent(this, Main.class);
		    	 // Main receives ProducerMode and the current screen orientation as extras.
		    	 mainIntent.putExtra("ProducerMode", true);
		    	 // pass orientation that way 
		    	 mainIntent.putExtra("Orientation", getResources().getConfiguration().orientation);
		    	 startActivity(mainIntent);
		    	 finish();
		       }
		   }
	   }
	}
	
	/**
	 * Passes this call's phone, name and id. A null text leaves the reason extra unset, so the
	 * target's default text applies.
	 */
	private void showNotAvailableScreen(String text, String entryPoint) {
		QLog.d(TAG, "QIK_VIDEO_MAIL");
		UserNotAvailableActivity.showNotAvailableScreen(OutCallScreen.this, 
			phone, 
			name, 
			qikUserName, 
			text,
			entryPoint);
	}

	@Override
	protected void onResume() {
		QLog.d(TAG, "## Activity: OutCallScreen: onResume");
		QikPreferences.setShowingRecentTabByDefault(false);

		registerReceiver(m2mBroadcastReceiver, new IntentFilter("com.obnetra.android.intent.action.M2M_SIGNALLING_ERROR"));

		super.onResume();
	}
	
	@Override
    public void onPause() {
		QLog.d(TAG, "## Activity: OutCallScreen: onPause");
		unregisterReceiver(m2mBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: OutCallScreen: onDestroy");
		// Reached only if the call is still pending, which is cancelled with the timeout reason.
		if (session != null) {
			session.cancelCall(CallFinishReasons.ABORT_REASON_TIMEOUT);
			session = null;
		}
		getContactsBitmapSearcher().onDestroy();
		
		if (lockManager != null) {
			// The engine lock taken in onCreate is released before the manager is cleaned.
			lockManager.unlock();
			lockManager.clean();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (ringtonePlayer != null) {
			ringtonePlayer.play();
		}
		
		// A new audio manager is created and focus requested on every start.
		audioManager = new QikAudioManager(QikApp.context());
		audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
		
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}
	
	@Override
	protected void onStop() {
		QLog.d(TAG, "## Activity: OutCallScreen: onStop");
		if (wakeLock != null) {
			// Pairs with the acquire in onStart.
			wakeLock.release();
		}
		
		// Focus is abandoned only if no call was placed; after makeCall it is kept.
		if (!callDone) {
			audioManager.abandonAudioFocus(this);
		}
		
		// Detaching the listeners and closing the session happen under both the activity monitor
		// and the QikEngine class lock. The screen then finishes, so leaving it for any reason
		// ends the outgoing attempt.
		synchronized (this) {
			synchronized (QikEngine.class) {
				QikEngine.getInstance().removeOnConversationUpdateListener(this);
				QikEngine.getInstance().removeOnNetStatusChangedListener(this);
				closeSession();
				if (ringtonePlayer != null) {
					ringtonePlayer.shutdown();
					ringtonePlayer = null;
				}

				finish();
			}
		}
		super.onStop();
	}
	

	/**
	 * Setting handler to null makes a repeated call skip removal.
	 */
	private synchronized void clean() {
		stopRingtone();
		if (handler != null) {
            QikEngine.removeUIHandler(handler);
            handler = null;
        }
	}
	
	/**
	 * Cancels the session implicitly after stopping the ringback and detaching the handler; a
	 * second call does nothing because both fields end up null.
	 */
	private synchronized void closeSession() {
		clean();
		if (session != null) {
			QLog.d(TAG, "QIK_CALL_FINISHED");
			session.cancelCallImplicitly();
			session = null;
		}
	}
	
	@Override
	public synchronized void onNetStateChanged(NativeNetworkState netState) {
		QLog.d(TAG, "onNetStateChanged : " + netState);
		if (NativeNetworkState.ONLINE.equals(netState)) {
		   if (VideoCallSession.hasCurrentSession()) {
			   VideoCallSession.getCurrentSession().cancelCall(CallFinishReasons.UNHANDLED_REASON);
		   }
		   if (!callDone) {
			   QLog.d(TAG, "Making call now!");
			   session = new VideoCallSession(this, name, qikUserName, phone);
			   session.makeCall();
			   callDone = true;
		   } else {
			   QLog.w(TAG, "This OutCallScreen already make one call, can't do it twice");
		   }
		} else {
			if (session != null) {
			}
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	private ContactsBitmapSearcher getContactsBitmapSearcher() {
		if (contactsBitmapSearcher == null) {
			contactsBitmapSearcher = new ContactsBitmapSearcher();
		}
		return contactsBitmapSearcher;
	}

	private String getPhoneNumber() {
		return phone != null ? phone : null;
	}
	
	/**
	 * The null check covers the cases where onCreate never created the player and where onStop
	 * already shut it down.
	 */
	private void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
		}
	}

}
