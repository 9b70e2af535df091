/*
 * Drives sign-in and sign-up against the edge server as a chain of server replies, each turned
 * into a message for a main-thread Handler. On the first resume a background thread connects and
 * arms a 60-second timeout. It then starts a NetworkMonitor that feeds ServerPacketHandler into
 * NetworkListener, and sends the activation-code request. Replies run activation, then session
 * start, user info, profile URL and the network list, which ends in success, account creation and
 * the home screen. Failures and the timeout show dialogs whose dismissal returns to the form. The
 * connection is shared across threads through connectionContext.
 */
package com.obnetra.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.contacts.account.QikAccountManager;
import com.obnetra.android.network.ConnectionContext;
import com.obnetra.android.network.Connector;
import com.obnetra.android.network.INetworkEventsHandler;
import com.obnetra.android.network.MsgLocalizer;
import com.obnetra.android.network.NetworkMonitor;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.ServerPacketHandler;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.QikCustomDialogBuilder;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SocialAuthHelper;
import com.obnetra.android.utilities.Version;
import com.obnetra.android.utilities.Web;
import com.obnetra.util.stat.Factor;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SigningIn extends QikActivity implements
		DeviceIDNotRequired {

	
	/**
	 * Intent extra key; when the launching intent carries it as true, switchToHomeScreen also
	 * waits for capabilities and then opens the premium screen.
	 */
	public static final String SIGNED_UP = "signed up";
	
	private static final String		TAG								= SigningIn.class
																			.getSimpleName();

	/**
	 * Message codes handled by MainHandler; 25 is not used by any case here and would fall to the
	 * default branch.
	 */
	private static final int		AUTHENTICATION_SUCCESS			= 21;

	private static final int		AUTHENTICATION_TIMEOUT			= 22;

	private static final int		AUTHENTICATION_FAILED			= 23;

	private static final int		CONNECTION_FAILED				= 24;

	private static final int		REQUEST_USER_INFO				= 26;

	private static final int		REQUEST_ACCOUNT_EXTENSIONS			= 27;
	
	/**
	 * Method name placed in the JSON body posted by retrieveFullName.
	 */
	private static final String QIK_USER_PUBLIC_PROFILE = "qik.user.public_profile";

	/**
	 * Set by the connect thread, written to by several worker threads and nulled by
	 * closeConnection's thread; null means not yet connected, failed or already closed.
	 */
	private ConnectionContext		connectionContext;

	private TelephonyManager		telephonyManager;

	private final Handler			mainHandler						= new MainHandler();

	private final SignallingClient	signallingClient				= new SignallingClient();

	private final NetworkListener	networkListener					= new NetworkListener();
	private final ServerPacketHandler	packetHandler				= new ServerPacketHandler(
																			networkListener);
	
	
	/**
	 * Chooses between showing an error dialog and going straight back to the form.
	 */
	private boolean paused;

	/**
	 * Non-null from the first onResume on, so later resumes do not reconnect; each path that calls
	 * finish clears it first.
	 */
	private Thread thread;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		setContentView(R.layout.signing_in);
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					// Blocking connect, so it runs off the main thread; a null result is reported
					// as CONNECTION_FAILED.
					connectionContext = Connector.connectEdge(Status.isStage(),
							getApplicationContext());
					if (connectionContext == null) {
						mainHandler.sendEmptyMessage(CONNECTION_FAILED);

					} else {
						// 60000 ms = 60 s; the success, failure, connection-failure, backToForm
						// and switchToHomeScreen paths all remove it.
						mainHandler.sendEmptyMessageDelayed(
								AUTHENTICATION_TIMEOUT, 60000);
						// The monitor starts before the request is written so the server's reply
						// can be read and dispatched to networkListener.
						new NetworkMonitor(connectionContext, packetHandler)
								.start();
						try {
							QLog.d(TAG, "Request activation code " + getUsername());
							// The last argument is true when no email is stored, marking a plain
							// sign-in rather than a sign-up.
							writePacket(signallingClient.createODRRequest(
									getDeviceIMEI(), getPhoneNumber(),
									getEmail(), getUsername(), getPassword(),
									!isSignUp()));
						} catch (IOException e) {
							QLog.e(TAG, "Request activation code failed: " + e);
							mainHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
						}
					}
				}
			};
			thread.start();
		}
	}

	private void writePacket(Packet pack)
			throws IOException {
		try {
			// Only successful writes close the timing interval; a failed write is counted once in
			// edgePacketsFailed and rethrown unchanged to the caller.
			Factor.edgePacketDuration.startInterval();
			pack.write(connectionContext.getSocketOutput());
			Factor.edgePacketDuration.stopInterval();
		} catch (Throwable t) {
			Factor.edgePacketsFailed.report(1L);
			throw t;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Dismissing any of these three dialogs calls backToForm, which closes the connection and
		// finishes.
		if (Dialogs.CONNECTION_FAILED.id == id
				|| Dialogs.AUTHENTICATION_FAILED.id == id
				|| Dialogs.AUTHENTICATION_TIMEOUT.id == id) {
			dialog.setOnDismissListener(BACK_TO_FORM_REACTION);
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		if (id == Dialogs.AUTHENTICATION_FAILED.id) {
			// A null bundle or a missing serverMessage passes null to the dialog builder.
			QikCustomDialogBuilder.editMessage(dialog,
					bundle == null ? null : bundle.getString("serverMessage"));
		}
		super.onPrepareDialog(id, dialog, bundle);
	}

	private class MainHandler extends Handler {

		/**
		 * One-way latch: once a timeout dialog is shown, every later message, even a late success,
		 * is dropped for the life of this handler.
		 */
		private boolean	timeoutHappened;

		@Override
		public void handleMessage(Message msg) {
			QLog.d(TAG, "Message: " + msg);

			if (timeoutHappened) {
				return;
			}

			switch (msg.what) {
			case AUTHENTICATION_SUCCESS:
				QLog.d(TAG, "case AUTHENTICATION_SUCCESS");
				mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
				final QikAccountManager accountManager = AuthUtil.getAccountManager();
				if(!timeoutHappened){
					((QikApp) getApplication()).getExecutorService().execute(new Runnable() {
						
						@Override
						public void run() {
							boolean error = false;
							try {
								accountManager.createAndroidAccount(getUsername(),
										getIntent());
							} catch (Exception e) {
								QLog.e(TAG, e.toString());
								e.printStackTrace();
								error = true;
							}
							// The full name is fetched even if account creation failed; an empty
							// result leaves the stored name unchanged.
							final String fullName = retrieveFullName(getUsername());
							if (!TextUtils.isEmpty(fullName)) {
								QikPreferences.setFullName(fullName);
							}
							final boolean error1 = error;
							// Posted back to the main thread. An error finishes without a result;
							// an account-creation intent finishes with result 2; otherwise the
							// home screen opens.
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if (error1) {
										closeConnection();
										thread = null;
										finish();
									} else if (accountManager.isCreatingAndroidAccount(getIntent())){
										setResult(2);
										closeConnection();
										thread = null;
										finish();
									} else {
										switchToHomeScreen();
									}
									
								}
							});
						}
					});
				}
				break;

			case AUTHENTICATION_TIMEOUT:
				mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
				// When paused no dialog is shown and the latch stays unset; the activity finishes
				// through backToForm instead.
				if (!isPaused()) {
					timeoutHappened = true;
					showDialog(Dialogs.AUTHENTICATION_TIMEOUT.id);
				} else {
					backToForm();
				}
				break;

			case AUTHENTICATION_FAILED:
				mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
				// Result 3 is set on every path, even when a timeout already happened and nothing
				// else is done.
				setResult(3);
				if (!timeoutHappened && !isPaused()) {
					// obj holds the text prepared by NetworkListener, such as a localized server
					// message; without it the dialog keeps its default text.
					if(msg.obj != null){
						Bundle bundle = new Bundle();
						bundle.putString("serverMessage", msg.obj.toString());
						showDialog(Dialogs.AUTHENTICATION_FAILED, bundle);
					}else{
						showDialog(Dialogs.AUTHENTICATION_FAILED.id);
					}
				} else if (!timeoutHappened && isPaused()) {
					backToForm();
				}
				break;

			case CONNECTION_FAILED:
				mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
				if (!isPaused()) {
					showDialog(Dialogs.CONNECTION_FAILED.id);
				} else {
					backToForm();
				}
				break;

			case REQUEST_USER_INFO:
				// The write runs on a new thread because this handler runs on the main thread. The
				// social auth step runs even when there is no connection or the write failed.
				new Thread() {
					@Override
					public void run() {
						if (connectionContext != null) {
							try {
								QLog.i(TAG, "Request user info");
								writePacket(signallingClient.createGenericRequest(
										"method",
										"get_user_info"));
							} catch (Exception e) {
								QLog.e(TAG, "Request user info failed: " + e);
								mainHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
							}
						}
						SocialAuthHelper sah = new SocialAuthHelper();
						sah.performAuth();
					};
				}.start();
				break;
			case REQUEST_ACCOUNT_EXTENSIONS:
				// Capabilities are refreshed first, then the network list is requested; its
				// replies arrive in onNetworkAvailability.
				NetworkService.sendUpdateCapabilitiesIntent();
				new Thread() {
					@Override
					public void run() {
						if (connectionContext != null) {
							try {
								QLog.i(TAG, "Request available networks");
								writePacket(signallingClient.createGenericRequest(
										"method",
										"get_all_networks"));
							} catch (Exception e) {
								QLog.e(TAG, "Request sharing networks failed: " + e);
								mainHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
							}
						}
					};
				}.start();
				break;
			default:
				QLog.v(TAG, "Unhandled message: " + msg.what);
				break;
			}
		}
	}

	/**
	 * Receives server events from ServerPacketHandler and forwards anything that touches the UI to
	 * mainHandler as messages; unused events are empty.
	 */
	private class NetworkListener implements INetworkEventsHandler {

		@Override
		public void onActivationResult(final boolean ok, final String session,
				final int code) {
			if (ok) {
				// Writes the activate request directly on the calling thread; failures come back
				// through AUTHENTICATION_FAILED.
				startActivationSession(session);
			} else {
				mainHandler.sendMessage(mainHandler.obtainMessage(
						AUTHENTICATION_FAILED, MsgLocalizer.getMessage(
								SigningIn.this, code, session)));
			}
		}

		@Override
		public void onChatMessage(String from, String body) {

		}

		@Override
		public void onDeliveryReport(int id, int status, byte[] recipient) {
		}

		@Override
		public void onDeliveryReport(String id, int status, byte[] recipient) {
		}

		@Override
		public void onLocationPrecision(String precision) {

		}

		@Override
		public void onNetworkError(String error) {
			mainHandler.sendMessage(mainHandler.obtainMessage(
					AUTHENTICATION_FAILED, getString(R.string.Qik_Engine_Timer_Event_Auth_failed)));
			QLog.d(TAG, "Edge reports error: " + error);
		}

		@Override
		public void onNetworkErrorAssetDeleted(int assetId) {

		}

		@Override
		public void onNetworkErrorAssetDoesNotExist(int assetId) {

		}

		@Override
		public void onNetworkErrorAuthenticationFailed() {
			mainHandler.sendMessage(mainHandler.obtainMessage(
					AUTHENTICATION_FAILED, getString(R.string.Qik_Engine_Timer_Event_Auth_failed)));
		}

		@Override
		public void onProfileURL(String url, String isVerified,
				String verificationURL) {
			// The profile URL is always stored. The verification fields are stored only when both
			// are present, and only the exact string "true" counts as verified.
			QikPreferences.setProfileUrl(url);  
			if(verificationURL != null && isVerified != null){
				QikPreferences.setPhoneVerificationUrl(verificationURL);
				QikPreferences.setNumberVerified(isVerified.equals("true"));
				QLog.v(TAG, "onProfileURL:" + url +" isVerified:" + isVerified);
				
			}
			mainHandler.sendEmptyMessage(REQUEST_ACCOUNT_EXTENSIONS);
		}

		@Override
		public void onServerTime(int time) {

		}

		@Override
		public void onSessionStart(String sessionId) {
		}

		@Override
		public void onSessionStart(String serverVersion, String sessionId) {
			// The session id is stored as the device id; user info is requested 1000 ms later.
			QikPreferences.setDeviceId(sessionId);
			mainHandler.sendEmptyMessageDelayed(REQUEST_USER_INFO, 1000);
		}

		@Override
		public void onStreamStart(String session, UuidElement to, int streamId) {

		}

		@Override
		public void onUpdateAvailable(String current, String minimum,
				boolean forced) {
			// The update screen opens only when the client is older than the minimum. For example,
			// with client 2.1 and minimum 2.0 it returns early; with 1.9 it falls through. If
			// either version fails to parse, it also falls through and shows the screen.
			try {
				Version currentVersion = Version.parseVersion(QikUtil
						.getClientVersion());
				Version remoteVersion = Version.parseVersion(minimum);
				if (currentVersion.equals(remoteVersion)) {
					return;
				}
				if (!currentVersion.isOlder(remoteVersion)) {
					return;
				}
			} catch (Exception e) {
				QLog.e(TAG, "Couldn't compare versions: " + e);
			}
			Intent i = new Intent(SigningIn.this, UpdateAvailable.class);
			i.setAction("NEED_UPDATE_APP");
			i.putExtra("link", "market://details?id=" + getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The request code is matched in onActivityResult. Cancelling the update screen
			// finishes sign-in.
			startActivityForResult(i, UpdateAvailable.UPDATE_REQUEST_CODE);
		}

		@Override
		public void onResOk(int mask) {

		}

		@Override
		public void onNetworkAvailability(String network, int bitmask) {
			// A null network name marks the end of the list and counts as sign-in success; each
			// earlier entry only stores its bitmask.
			if(network == null){
				mainHandler.sendEmptyMessage(AUTHENTICATION_SUCCESS);
			} else {
				QLog.v(TAG, "Network availability: " + network + "=" + bitmask);
				QikPreferences.setNetworkAvailability(network, bitmask);
			}
		}
	}

	private void switchToHomeScreen() {
		mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
		// While a forced update is pending, the home screen is not started, but the activity still
		// finishes below.
		if (!UpdateAvailable.forceUpdate) {
			Intent i = new Intent(this, HomeM2M.class);
			if(isSignUp()){
				i.putExtra("successful_signup", true);
			}
			i.putExtra("successful_login", true);
			startActivity(i);
		}

		if (getIntent().getBooleanExtra(SIGNED_UP, false)) {
			// One-shot receiver: it unregisters itself on the first capabilities broadcast. The
			// IllegalArgumentException that unregisterReceiver throws for a receiver no longer
			// registered is swallowed.
			final BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						QikApp.context().unregisterReceiver(this);
						if (!UpdateAvailable.forceUpdate 
								&& !QikUtil.isAlwaysPremium()
								) {
							Intent i2 = new Intent(SigningIn.this,
									PremiumScreen.class);
							i2.putExtra("entry_point",
									"signup");
							startActivity(i2);
						}
					} catch (IllegalArgumentException e) {

					}

				}
			};
			QikApp.context().registerReceiver(receiver,
					NetworkService.CAPS_RECEIVED_FILTER);
			NetworkService.sendUpdateCapabilitiesIntent(true);
		}
		closeConnection();
		// RESULT_FIRST_USER (1) tells the caller sign-in completed.
		setResult(RESULT_FIRST_USER);
		thread = null;
		finish();
	}

	private void startActivationSession(String session) {
		// With no connection, for example after closeConnection, this reports failure instead of
		// writing.
		if (connectionContext != null) {
			try {
				QLog.i(TAG, "Start activation session");
				writePacket(signallingClient.createActivateRequest(
						session, QikUtil.getClientVersion(),
						Version.getPlatform(), Build.MODEL, "android-"
								+ Build.VERSION.RELEASE));
			} catch (IOException e) {
				QLog.e(TAG, "Start activation session failed: " + e);
				mainHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
			}
		} else {
			mainHandler.sendEmptyMessage(AUTHENTICATION_FAILED);
		}
	}

	private String getPhoneNumber() {
		// Only numbers longer than six characters are sent, with the stored prefix in front.
		// "5551234" (7 chars) becomes prefix + "5551234"; "12345" becomes null.
		String number = QikPreferences.getPhone();
		return (number != null && number.length() > 6) ? (QikPreferences
				.getPrefix() + number) : null;
	}

	private String getDeviceIMEI() {
		return telephonyManager.getDeviceId();
	}

	private String getPassword() {
		return QikPreferences.getPassword();
	}

	private String getUsername() {
		return QikPreferences.getUsername();
	}
	
	private String getEmail(){
		return QikPreferences.getEmail();
	}

	private void closeConnection() {
		// Runs on its own thread since it writes to the socket. A failed session-end write is only
		// logged, and the connection is still closed and cleared.
		new Thread() {
			@Override
			public void run() {
				if (connectionContext != null) {
					try {
						writePacket(signallingClient.createSessionEndRequest());
					} catch (IOException e) {
						QLog.e(TAG, "Stop session failed: " + e);
					}
					connectionContext.close();
					connectionContext = null;
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case UpdateAvailable.UPDATE_REQUEST_CODE:
			// Cancelling the update screen ends sign-in without setting a result; other result
			// codes fall through and nothing happens here.
			if (resultCode == RESULT_CANCELED) {
				thread = null;
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final DialogInterface.OnDismissListener	BACK_TO_FORM_REACTION	= new DialogInterface.OnDismissListener() {
																		@Override
																		public void onDismiss(
																				DialogInterface dialog) {
																			backToForm();
																		}
																	};

	/**
	 * Shared exit to the form: cancels the timeout, closes the connection on a worker thread,
	 * clears thread and finishes.
	 */
	private void backToForm() {
		mainHandler.removeMessages(AUTHENTICATION_TIMEOUT);
		closeConnection();
		thread = null;
		finish();
	}

	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Posts {"method": QIK_USER_PUBLIC_PROFILE, "params": [username]} and reads full_name from the
	 * first element of a JSON array reply. A non-200 status, a reply not starting with "[", or any
	 * exception returns "".
	 */
	private String retrieveFullName(String username){
		JSONObject params;
		try {
			params = new JSONObject().put("method", QIK_USER_PUBLIC_PROFILE).put("params", 
					new JSONArray().put(username));
			Web.Response response = Web.common.post(Hosts.qikEngine(), params);
			if(response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK){
				String data = response.getData();
				if(data != null && data.startsWith("[")){
					QLog.d("QikYARR", " Server reply: [" + data + "]");
					JSONArray array = new JSONArray(data);
					String fullName = array.getJSONObject(0).getString("full_name");
					QLog.d("QikYARR", "Full name: " + fullName);
					return fullName;
				} 
					
			} else {
				QLog.w("QikYARR", "Error getting server response");
			}
		} catch (Exception e) {
			QLog.e("QikYARR", "Unexpected error", e);
		} 
		return "";
	}

	private boolean isSignUp() {
		// A stored email means sign-up; null means sign-in.
		return getEmail() != null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBackKey = keyCode == KeyEvent.KEYCODE_BACK;
		if (isBackKey) {
			// Back moves the whole task to the background instead of finishing, so the sign-in in
			// progress keeps running; the key is consumed.
			moveTaskToBack(true);
		}
		return isBackKey ? true : super.onKeyDown(keyCode, event);
	}
}
