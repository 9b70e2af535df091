package com.obnetra.android.m2m;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.QikApp;
import com.obnetra.android.contacts.ContactManagerProvider;
import com.obnetra.android.contacts.ContactsFinder;
import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.m2m.activity.InCallScreen;
import com.obnetra.android.metrics.cdr.CallBIManager;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;

import java.util.Calendar;
import java.util.UUID;

/**
 * Class represent simple video chat session
 */
public class VideoCallSession implements QikEngine.onNetStatusChangedListener, QikEngine.ConversationUpdateListener {
	private static final String TAG = "VideoCallSession";

	public static final String CONCURRENT_VIDEO_CALL_BROADCAST_ACTION = "com.obnetra.android.ConcurrentVideoCall";

	private static VideoCallSession currentSession = null;

	private Uri calluri;
	public String from;

	public String qik_id;
	public String phone;

	// The conversation id
	private String conversationID;
	// The web_token
	private String webToken;

	public String serverIP;
	public int serverPort;

	private long startTicks; // Tick stamp of the call start

	private long initializationTimestamp;

	private boolean callStarted;

	private CallLogProvider clProvider;
	private static final long MAXIMUM_INIT_TIME = 60 * 1000;

	/**
	 * Set call track uri
	 * 
	 * @param uri call log uri, ignored when null
	 */
	private void setCallUri(Uri uri) {
		if (uri != null) {
			calluri = uri;
		}
	}

	public static void printCDRDebugInfo() {
		CallBIManager.getInstance().printDebugInfo();
	}

	/**
	 * Get current session, can be declared by incoming or outgoing call
	 * 
	 * @return Current call session Object
	 */
	public static synchronized VideoCallSession getCurrentSession() {
		return currentSession;
	}

	/**
	 * Check if the given conversation belongs to the current session
	 * 
	 * @param conversationId conversation Id
	 * @return true if current session has this conversation Id
	 */
	public static boolean isCurrentSession(String conversationId) {
		return hasCurrentSession() && conversationId != null
				&& StringUtils.equals(getCurrentSession().getConversationId(), conversationId);
	}

	/**
	 * Check if current session exists
	 * 
	 * @return true if current session exists
	 */
	public static synchronized boolean hasCurrentSession() {
		return currentSession != null;
	}

	/**
	 * Check is currentsession is active
	 * @return true if currentsession is active
	 */
	private boolean isActiveSession() {
		// Math.abs keeps the check working if the wall clock moves backwards. An unstarted
		// incoming session counts as active for at most MAXIMUM_INIT_TIME (60000 ms) after
		// creation.
		return callStarted ||
				Math.abs(System.currentTimeMillis() - initializationTimestamp) < MAXIMUM_INIT_TIME;
	}

	/**
	 * Set start ticks
	 * 
	 * @param starTicks ticks
	 */
	public void setStartTicks(long starTicks) {
		startTicks = starTicks;
	}

	/**
	 * Get start ticks
	 * 
	 * @return start ticks after call
	 */
	public long getStartTicks() {
		return startTicks;
	}

	/**
	 * Generate network type coversation Id for call session
	 * 
	 * @param context Context 
	 * @return return conversation id for session
	 */
	private String generateConvID(Context context) {
		Calendar c = Calendar.getInstance();
		// The month comes from Calendar.MONTH, which is zero-based, and the hour from
		// Calendar.HOUR, which is 12-hour. So 3 PM on 5 March 2024 formats as
		// "wifi-<id>-20240205030000". The year uses %4d, which pads with a space rather than a
		// zero.
		return String.format("%s-%s-%4d%02d%02d%02d%02d%02d",
				QikUtil.isOnLowLatencyNetwork(QikApp.context()) ? "wifi" : "3g",
				QikUtil.isDev() ? QikUtil.getDeviceId() : UUID.randomUUID().toString(),
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
	}

	/**
	 * Constructor for out going call session
	 * 
	 * @param cntx Context
	 * @param disp_nm current user name
	 * @param qk_id current user qik Id
	 * @param phnm phone number for call
	 */
	public VideoCallSession(Context cntx, String disp_nm, String qk_id, String phnm) {
		clProvider = CallLogProvider.getInstance();

		from = disp_nm;
		qik_id = qk_id;
		phone = phnm;
		conversationID = generateConvID(cntx);
		startTicks = System.currentTimeMillis();
		initializationTimestamp = startTicks;
		// An outgoing session counts as started from construction, so isActiveSession is always
		// true for it.
		callStarted = true;
	}

	/**
	 * Constructor for incoming call
	 * 
	 * @param cntx Context
	 * @param disp_nm display name
	 * @param qk_id qik Id
	 * @param conversation_id conversation Id
	 * @param web_token web_token of the call
	 * @param phnm phone number
	 * @param serverIP server IP
	 * @param serverPort server port
	 */
	public VideoCallSession(Context cntx, String disp_nm, String qk_id, String conversation_id, String web_token,
			String phnm, String serverIP, int serverPort) {
		// Holds the class lock while the fields are filled and the listeners are registered. Other
		// code that takes the class lock therefore never sees a half-built session.
		synchronized (VideoCallSession.class) {
			clProvider = CallLogProvider.getInstance();
			// Each of display name and qik id falls back to the other when empty. If both are
			// empty, both keep the value they were given.
			if (TextUtils.isEmpty(disp_nm)) {
				this.from = qk_id;
			} else {
				this.from = disp_nm;
			}
			if (TextUtils.isEmpty(qk_id)) {
				this.qik_id = disp_nm;
			} else {
				this.qik_id = qk_id;
			}
			conversationID = conversation_id;
			webToken = web_token;

			this.serverIP = serverIP;
			this.serverPort = serverPort;
			phone = phnm;
			startTicks = System.currentTimeMillis();
			initializationTimestamp = startTicks;
			// An incoming session stays not started until onConversationUpdate reports the party
			// joined, so the one-minute init window governs it until then.
			callStarted = false;
			QikEngine.getInstance().setOnConversationUpdateListener(this);
			QikEngine.getInstance().addOnNetStatusChangedListener(this);
		}
	}

	/**
	 * Get conversation Id
	 * 
	 * @return string conversation Id
	 */
	public String getConversationId() {
		return conversationID;
	}

	/**
	 * Get web_token
	 * @return web_token of the call
	 */
	public String getWebToken() {
		return webToken;
	}

	/**
	 * Check if we have conversation Id
	 * 
	 * @return true if conversation Id is set
	 */
	public boolean hasConversationId() {
		return conversationID != null;
	}

	/**
	 * Answer to call
	 */
	public void acceptCall() {
		CallBIManager.getInstance().onAcceptIncomingCall(this);
		QLog.d(TAG, "Accept Call -> CALL_STATE_ACCEPTED");

		// Listeners are removed before the engine acts, so this session receives no further
		// conversation or network callbacks for the call.
		QikEngine.getInstance().removeOnConversationUpdateListener(this);
		QikEngine.getInstance().removeOnNetStatusChangedListener(this);

		QikEngine.getInstance().acceptCall();

		setCallUri(clProvider.acceptCall(conversationID, webToken, from, qik_id, phone));

		// Only accepting or making a call makes the session current, and each pauses contact sync.
		// destroySession resumes sync only for the current session.
		setCurrentSession(this);
		ContactsSyncAdapterService.actionPauseSync(QikApp.context());
	}

	/**
	 * Reject call
	 */
	public void rejectCall() {
		try {
			CallBIManager.getInstance().onEndCall(this, CallFinishReasons.DECLINE_REASON_USER_DECLINE);

			QLog.d(TAG, "Reject Call -> CALL_STATE_DECLINED");

			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);

			QikEngine.getInstance().declineCall();

			setCallUri(clProvider.rejectCall(conversationID, webToken, from, qik_id, phone));
		} finally {
			// Runs in finally, so the session is cleared even if reporting or the engine call
			// throws.
			destroySession();
		}
	}

	public static String getCurrentConversationId() {
		return currentSession == null ? null : currentSession.getConversationId();
	}

	/**
	 * Set current session
	 * 
	 * @param vsn Video call session for that we create current
	 */
	private static synchronized void setCurrentSession(VideoCallSession vsn) {
		// An empty string stands in for "no session", so going from null to null, or replacing a
		// session with one of the same id, does not notify the engine.
		String oldCurrentConvId = currentSession == null ? "" : currentSession.getConversationId();
		String newCurrentConvId = vsn == null ? "" : vsn.getConversationId();
		currentSession = vsn;
		QLog.d(TAG, "New current session: " + newCurrentConvId);
		// equals is called on the old id. A current session whose conversation id is null would
		// throw here.
		if (!oldCurrentConvId.equals(newCurrentConvId)) {
			QikEngine.getInstance().onAfterSessionStart(0);
		}
	}

	private void destroySession() {
		synchronized (VideoCallSession.class) {
			// Only the session that is current clears itself. Ending a session that was never made
			// current leaves another current session untouched.
			if (this == currentSession) {
				QLog.d(TAG, "session destroyed: " + currentSession.getConversationId());
				currentSession = null;
				ContactsSyncAdapterService.actionResumeSync(QikApp.context());
			}
		}
	}

	/**
	 * Register call that was accepted on other device as missed
	 */
	public void doubledMissedCall() {
		synchronized (VideoCallSession.class) {
			try {
				CallBIManager.getInstance().onEndCall(this, CallFinishReasons.DECLINE_REASON_ACCEPTED_ON_OTHER_PHONE);

				QLog.d(TAG, "Call was accepted on other device  -> CALL_STATE_CANCELLED");

				QikEngine.getInstance().removeOnConversationUpdateListener(this);
				QikEngine.getInstance().removeOnNetStatusChangedListener(this);

				setCallUri(clProvider.registerMissedCall(conversationID, webToken, from, qik_id, phone));

			} finally {
				destroySession();
			}

		}
	}

	/**
	 * Do missed call
	 */
	public void missedCall() {
		missedCall(CallFinishReasons.CANCEL_REASON_OTHER_PARTY_HANGUP);
	}

	/**
	 * Register missed call
	 * 
	 * @param result call result for cdr
	 */
	public void missedCall(int result) {
		try {
			CallBIManager.getInstance().onEndCall(this, result);

			QLog.d(TAG, "Missed Call -> CALL_STATE_CANCELLED");

			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);

			setCallUri(clProvider.registerMissedCall(conversationID, webToken, from, qik_id, phone));
		} finally {
			destroySession();
		}
	}

	/**
	 * Do explicit call cancel
	 */
	public void cancelCallExplicitly() {
		cancelCall(CallFinishReasons.ABORT_REASON_USER);
	}

	/**
	 * Do implicit call cancel
	 */
	public void cancelCallImplicitly() {
		cancelCall(CallFinishReasons.ABORT_REASON_USER_IMPLICIT);
	}

	/**
	 * Do cancel call
	 */
	public void cancelCall(int result) {
		try {
			CallBIManager.getInstance().onEndCall(this, result);

			QLog.d(TAG, "Cancel Call -> CALL_STATE_CANCELLED");

			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);

			QikEngine.getInstance().stopCall();
		} finally {
			destroySession();
		}
	}

	/**
	 * Do outgoing call 
	 */
	public void makeCall() {
		CallBIManager.getInstance().onOutogingCall(this);

		QLog.d(TAG, "Make Call -> startConversation");
		QikEngine.getInstance().startConversation(conversationID, qik_id,
				QikUtil.isOnLowLatencyNetwork(QikApp.context()) ? QikEngine.NETWORK_TYPE_WIFI : QikEngine.NETWORK_TYPE_3G);

		setCallUri(clProvider.registerOutCall(conversationID, webToken, from, qik_id, phone));

		setCurrentSession(this);
		ContactsSyncAdapterService.actionPauseSync(QikApp.context());
	}

	/**
	 * Finish call
	 * 
	 * @param result result for cdr
	 */
	public void endCall(int result) {
		try {
			CallBIManager.getInstance().onEndCall(this, result);

			QLog.d(TAG, "Finish Call -> CALL_STATE_CANCELLED");

			// calluri is only set when the call log returned a uri, so a call never logged is not
			// finished in the log.
			if (calluri != null) {
				clProvider.finishCall(calluri);
			}

			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);
		} finally {
			destroySession();
		}
	}

	/* (non-Javadoc)
	 * @see com.obnetra.qikky.QikEngine.onNetStatusChangedListener#onNetStateChanged(com.obnetra.qikky.NativeNetworkState)
	 */
	@Override
	public void onNetStateChanged(NativeNetworkState state) {
		QLog.d(TAG, "onNetStateChanged: " + state);
		// On every return to ONLINE, the notification is re-sent to the engine while this incoming
		// session is listening.
		if (NativeNetworkState.ONLINE.equals(state)) {
			QikEngine.getInstance().onM2MNotification(conversationID, webToken, qik_id, from, phone);
		}

	}

	/**
	 * Receiving from Qiky on every incoming call
	 * 
	 * @param cntx
	 * @param dname
	 * @param wtoken
	 * @param convid
	 * @param qik_id
	 * @param phone
	 * @param i_p_added
	 * @param port_added
	 */
	public synchronized static void onIncomingCall(Context cntx, String dname, String wtoken, String convid,
			String qik_id, String phone, String i_p_added, int port_added) {
		// The call is reported before the duplicate check, so repeated notifications for the same
		// conversation are each recorded.
		CallBIManager.getInstance().onIncomingCall(convid, wtoken);

		// A conversation already in the call log is ignored outright: no rejection, no log entry,
		// no notification.
		if (CallLogProvider.getInstance().conversationExists(convid, wtoken)) {
			QLog.d(TAG, "Session with convId " + convid + " already runned!");
			return;
		}

		// A concurrent call is refused only while the existing session is still active: started,
		// or initialized less than a minute ago. A stale unstarted session no longer blocks new
		// calls.
		if (hasCurrentSession() && getCurrentSession().isActiveSession()) { // check concurrent call
			QLog.d(TAG, "Call with convId " + convid + " rejected because of existing active video session");
			ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_CALL_IN_PROGRESS);
			QikUtil.raiseMissedCallNotification(cntx, dname);
		} else if (!QikUtil.isAnonymousCallAllowed()) { // check if call from stranger 
			ContactsFinder finder = ContactManagerProvider.createFinder();
			String contactKey = finder.contactKeyByPhone(phone);
			// Phone number lookup is tried first; the qik id is used only when no contact matches
			// the phone.
			if (contactKey == null) {
				contactKey = finder.contactKeyByQikId(qik_id);
			}
			if (contactKey == null) {
				QLog.d(TAG, "Call from: " + qik_id + " with convId " + convid
						+ " rejected because of privacy settings");
				// Privacy rejections raise no missed-call notification, unlike the other rejection
				// reasons.
				ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_PRIVACY);
			} else {
				if (!QikUtil.isNetworkGoodForVideoChat()) { // check not good network
					QLog.d(TAG, "Call with convId " + convid + " rejected because of low network conditions");
					ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_POOR_NETWORK);
					QikUtil.raiseMissedCallNotification(cntx, dname);
				} else if (QikUtil.isInCellularCall()) { // check incoming cellphone call
					QLog.d(TAG, "We are in cellular call now so, we have to drop video call");
					ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_CELL_CALL_IN_PROGRESS);
					QikUtil.raiseMissedCallNotification(cntx, dname);
				} else {
					// The call is logged before the session is built, and the uri is attached
					// after the session becomes current.
					Uri uri = CallLogProvider.getInstance().registerIncommingCall(convid, wtoken, dname, qik_id, phone);
					setCurrentSession(new VideoCallSession(cntx, dname, qik_id, convid, wtoken, phone, i_p_added,
							port_added));
					getCurrentSession().setCallUri(uri);
				}
			}
		} else {
			if (!QikUtil.isNetworkGoodForVideoChat()) { // check not good network
				QLog.d(TAG, "Call with convId " + convid + " rejected because of low network conditions");
				ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_POOR_NETWORK);
				QikUtil.raiseMissedCallNotification(cntx, dname);
			} else if (QikUtil.isInCellularCall()) { // check incoming cellphone call
				QLog.d(TAG, "We are in cellular call now so, we have to drop video call");
				ignoreIncomingCall(dname, wtoken, convid, qik_id, phone, CallFinishReasons.DECLINE_REASON_CELL_CALL_IN_PROGRESS);
				QikUtil.raiseMissedCallNotification(cntx, dname);
			} else {
				Uri uri = CallLogProvider.getInstance().registerIncommingCall(convid, wtoken, dname, qik_id, phone);
				setCurrentSession(new VideoCallSession(cntx, dname, qik_id, convid, wtoken, phone, i_p_added, port_added));
				getCurrentSession().setCallUri(uri);
			}
		}
	}

	public static void ignoreIncomingCall(String dname, String wtoken, String convid, String qik_id, String phone,
			int reason) {
		QLog.d(TAG, "ignoreIncomingCall, declineReason=" + reason);
		// A failed cancel request is logged and swallowed, so the missed call is still registered
		// and reported either way.
		try {
			Web.instant.put(Hosts.api2()
					+ String.format("participants/%s/cancel?reason=%d", wtoken, reason));
		} catch (Throwable t) {
			QLog.e(TAG, "can't ignore call", t);
		}
		CallLogProvider.getInstance().registerMissedCall(convid, wtoken, dname, qik_id, phone);
		CallBIManager.getInstance().onEndCall(convid, reason);
	}

	@Override
	public void onConversationUpdate(String convId, int callState, int convState, String streamUUID,
			int myPartyState, int partyWebUserId, String partyQikName, String partyDisplayName, int toPartyFlags,
			String partyStreamUUID, int declineReason) {
		// A session with no conversation id accepts updates for any conversation.
		if (conversationID != null && !conversationID.equals(convId)) {
			QLog.d(TAG, "STATE Invalid conversation ID, skip notification!");
		} else {
			// Locks on the instance, while doubledMissedCall then takes the class lock. Anything
			// taking these two locks in the opposite order could deadlock.
			synchronized (this) {
				// Flag 0x20 in state 3 is handled as acceptance on another device. It is checked
				// first, so it wins over the finish conditions below.
				if ((myPartyState & QikEngine.PARTY_STATE_ACCEPTED) != 0 && convState == QikEngine.CONV_STATE_GOING) {
					doubledMissedCall();
				} else if ((toPartyFlags & QikEngine.PARTY_STATE_CANCELLED) != 0
						|| (toPartyFlags & QikEngine.PARTY_STATE_DECLINED) != 0
						|| convState == QikEngine.CONV_STATE_CLOSED
						|| convState == QikEngine.CONV_STATE_CANCELLED
						|| convState == QikEngine.CONV_STATE_ABANDONED) {
					QLog.d(TAG, "Conversation finished... Conv state:" + convState + " Party state:" + toPartyFlags);
					missedCall();
				} else if ((toPartyFlags & 0x2f) != 0 && convState == QikEngine.CONV_STATE_INVITING) { // party is in the conversation, open call screen
					Intent intent = new Intent(QikApp.context(), InCallScreen.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (webToken != null) {
						intent.putExtra("web_token", webToken);
					}
					if (convId != null) {
						intent.putExtra("conversation_id", convId);
					}
					if (from != null) {
						intent.putExtra("display_name", from);
					}
					if (qik_id != null) {
						intent.putExtra("qik_id", qik_id);
					}
					if (serverIP != null) {
						intent.putExtra("server_ip", serverIP);
					}
					// A port of 0 is treated as unset and left out of the intent.
					if (serverPort != 0) {
						intent.putExtra("server_port", serverPort);
					}
					if (phone != null) {
						intent.putExtra("phone", phone);
					}
					// Marking the call started stops the one-minute init window from expiring the
					// session while the call screen is open.
					callStarted = true;
					QikEngineLockManager.startLockedActivity(QikApp.context(), intent);
				}
			}
		}
	}
}
