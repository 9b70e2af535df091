/*
 * Stand-in for the native video engine that com.obnetra.qikky.QikEngine loads as libqcommon
 * (with libqdsp, libh263, libQikSkpvc and libCamera_ics, see empty.c), and for
 * com.obnetra.config.DeviceProfile.putProperty. It is not the engine: it has no audio, no video
 * and no link to a server. It keeps only the state the Java side reads back (initialised, the
 * signed-in user, the current conversation) and calls back into QikEngine as the engine does:
 * network state ONLINE once initialised and signed in, conversation updates for an outgoing
 * call, an incoming call, accept, decline and stop, and the peer's audio as arriving once
 * playback starts in a conversation. The remote peer is played by tests through the same
 * QikEngine callbacks.
 *
 * All callbacks run on the calling thread: QikEngine posts conversation updates to the
 * application handler itself and hands UI messages to a Handler, so no thread is needed here.
 * The calls that change state come from the app's main thread, or (onM2MNotification) from
 * VideoCallSession under its class lock, so the state has no lock of its own.
 */
#include <jni.h>
#include <string.h>

/* ordinals of com.obnetra.qikky.NativeNetworkState */
#define NET_OFFLINE 0
#define NET_ONLINE 3

/* QikEngine constants */
#define COMMAND_STATUS_SUCCESS 0
#define COMMAND_STATUS_FAILURE 1
#define CONV_STATE_INVITING 2
#define CONV_STATE_GOING 3
#define CONV_STATE_CLOSED 4
#define CONV_STATE_CANCELLED 5
#define PARTY_STATE_MASTER 1
#define PARTY_STATE_CAPAUDIO 2
#define PARTY_STATE_CAPVIDEO 4
#define PARTY_STATE_ACCEPTED 32
#define PARTY_STATE_CANCELLED 64
#define PARTY_STATE_DECLINED 128
#define CALL_STATE_ACCEPTED 32
#define CALL_STATE_CANCELLED 64
#define CALL_STATE_DECLINED 128

static int inited;
static jstring user;		/* global ref; signed in when non-empty */

/* the current conversation; strings are global refs handed back to Java as they came */
static struct {
	int active, incoming, state, my_state, party_state;
	jstring id, party, party_name;
} conv;

/* settings the Java side can read back */
static jboolean aec_enabled = JNI_FALSE, full_duplex = JNI_TRUE;
static jint audio_stream_type = 0;	/* AudioManager.STREAM_VOICE_CALL */

static void set_ref(JNIEnv *env, jstring *ref, jstring s) {
	if (*ref) (*env)->DeleteGlobalRef(env, *ref);
	*ref = s ? (*env)->NewGlobalRef(env, s) : NULL;
}

static int is_empty(JNIEnv *env, jstring s) {
	return s == NULL || (*env)->GetStringLength(env, s) == 0;
}

/* initialised, with a user signed in */
static int signed_in(JNIEnv *env) {
	return inited && !is_empty(env, user);
}

static int same_string(JNIEnv *env, jstring a, jstring b) {
	if (a == NULL || b == NULL) return 0;
	const char *ca = (*env)->GetStringUTFChars(env, a, NULL);
	const char *cb = (*env)->GetStringUTFChars(env, b, NULL);
	int same = ca && cb && strcmp(ca, cb) == 0;
	if (ca) (*env)->ReleaseStringUTFChars(env, a, ca);
	if (cb) (*env)->ReleaseStringUTFChars(env, b, cb);
	return same;
}

static void clear_conv(JNIEnv *env) {
	set_ref(env, &conv.id, NULL);
	set_ref(env, &conv.party, NULL);
	set_ref(env, &conv.party_name, NULL);
	memset(&conv, 0, sizeof conv);
}

static void call_int(JNIEnv *env, jobject self, const char *name, jint value) {
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
	if (m) (*env)->CallVoidMethod(env, self, m, value);
}

static void net_state(JNIEnv *env, jobject self) {
	call_int(env, self, "netStateChanged", signed_in(env) ? NET_ONLINE : NET_OFFLINE);
}

/* QikEngine.onConversationUpdate(convId, callState, convState, streamUUID, myPartyState,
 * partyWebUserId, partyQikName, partyDisplayName, partyState, partyStreamUUID, declineReason,
 * codecList) with the current conversation */
static void conv_update(JNIEnv *env, jobject self, jint call_state) {
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID m = (*env)->GetMethodID(env, cls, "onConversationUpdate",
		"(Ljava/lang/String;IILjava/lang/String;IILjava/lang/String;Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;)V");
	if (m) (*env)->CallVoidMethod(env, self, m, conv.id, call_state, (jint) conv.state, (jstring) NULL,
		(jint) conv.my_state, (jint) 0, conv.party, conv.party_name, (jint) conv.party_state,
		(jstring) NULL, (jint) 0, (jstring) NULL);
}

/* ---- engine life and sign-in ---- */

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setApplicationDir(JNIEnv *env, jclass c, jstring path) {
	/* the engine kept its files there; the stand-in writes none */
}

JNIEXPORT jboolean JNICALL Java_com_obnetra_qikky_QikEngine_initQikEngine(JNIEnv *env, jobject self,
		jstring deviceId, jstring deviceName, jstring version, jstring platform, jboolean inStage, jstring osVersion) {
	clear_conv(env);
	inited = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_destroyQikEngine(JNIEnv *env, jobject self) {
	/* QikEngine.clean() has already set OFFLINE and dropped its listeners */
	clear_conv(env);
	set_ref(env, &user, NULL);
	inited = 0;
}

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_sendSignInParams(JNIEnv *env, jobject self, jstring name) {
	if (!inited) return;
	set_ref(env, &user, name);
	net_state(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_obnetra_qikky_QikEngine_isAuthorized(JNIEnv *env, jobject self) {
	return signed_in(env) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_signOff(JNIEnv *env, jobject self) {
	set_ref(env, &user, NULL);
	net_state(env, self);
}

/* ---- calls ---- */

/* VideoCallSession.makeCall passes (conversation id, callee qik id, 0 wifi / 1 3g) */
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startConversation(JNIEnv *env, jobject self,
		jstring convId, jstring callee, jint type) {
	if (!signed_in(env) || is_empty(env, convId) || is_empty(env, callee)) {
		call_int(env, self, "onConversationCreationStatus", COMMAND_STATUS_FAILURE);
		return;
	}
	clear_conv(env);
	conv.active = 1;
	set_ref(env, &conv.id, convId);
	set_ref(env, &conv.party, callee);
	conv.state = CONV_STATE_INVITING;
	conv.my_state = PARTY_STATE_MASTER | PARTY_STATE_CAPAUDIO | PARTY_STATE_CAPVIDEO;
	conv.party_state = 0;	/* invited, not answered yet */
	call_int(env, self, "onConversationCreationStatus", COMMAND_STATUS_SUCCESS);
	if ((*env)->ExceptionCheck(env)) return;
	conv_update(env, self, 0);
}

/* VideoCallSession.onNetStateChanged passes (conversation id, web token, caller qik id,
 * caller display name, caller phone); it sends it again on every return to ONLINE */
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_onM2MNotification(JNIEnv *env, jobject self,
		jstring convId, jstring webToken, jstring qikId, jstring displayName, jstring phone) {
	if (!signed_in(env) || is_empty(env, convId)) return;
	if (conv.active && same_string(env, conv.id, convId)) return;	/* already known */
	clear_conv(env);
	conv.active = 1;
	conv.incoming = 1;
	set_ref(env, &conv.id, convId);
	set_ref(env, &conv.party, qikId);
	set_ref(env, &conv.party_name, displayName);
	conv.state = CONV_STATE_INVITING;
	conv.my_state = PARTY_STATE_CAPAUDIO | PARTY_STATE_CAPVIDEO;
	conv.party_state = PARTY_STATE_MASTER | PARTY_STATE_CAPAUDIO | PARTY_STATE_CAPVIDEO;
	conv_update(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_acceptCall(JNIEnv *env, jobject self) {
	if (!conv.active || !conv.incoming || conv.state != CONV_STATE_INVITING) return;
	conv.state = CONV_STATE_GOING;
	conv.my_state |= PARTY_STATE_ACCEPTED;
	conv.party_state |= PARTY_STATE_ACCEPTED;
	conv_update(env, self, CALL_STATE_ACCEPTED);
}

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_declineCall(JNIEnv *env, jobject self) {
	if (!conv.active || !conv.incoming || conv.state != CONV_STATE_INVITING) return;
	conv.state = CONV_STATE_CLOSED;
	conv.my_state |= PARTY_STATE_DECLINED;
	conv_update(env, self, CALL_STATE_DECLINED);
	clear_conv(env);
}

/* ends the current conversation: closed once it was going, cancelled while still ringing */
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopCall(JNIEnv *env, jobject self) {
	if (!conv.active) return;
	conv.state = conv.state == CONV_STATE_GOING ? CONV_STATE_CLOSED : CONV_STATE_CANCELLED;
	conv.my_state |= PARTY_STATE_CANCELLED;
	conv_update(env, self, CALL_STATE_CANCELLED);
	clear_conv(env);
}

/* ---- settings read back ---- */

JNIEXPORT jboolean JNICALL Java_com_obnetra_qikky_QikEngine_isHWH264Supported(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setAecEnabled(JNIEnv *env, jobject self, jboolean on) { aec_enabled = on; }
JNIEXPORT jboolean JNICALL Java_com_obnetra_qikky_QikEngine_getAecEnabled(JNIEnv *env, jobject self) { return aec_enabled; }
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setFullDuplex(JNIEnv *env, jobject self, jboolean on) { full_duplex = on; }
JNIEXPORT jboolean JNICALL Java_com_obnetra_qikky_QikEngine_getFullDuplex(JNIEnv *env, jobject self) { return full_duplex; }
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setAudioStreamType(JNIEnv *env, jobject self, jint t) { audio_stream_type = t; }
JNIEXPORT jint JNICALL Java_com_obnetra_qikky_QikEngine_getAudioStreamType(JNIEnv *env, jobject self) { return audio_stream_type; }

/* The engine reports the peer's audio once it plays it; Main ends a call as a media timeout when
 * no report has come 20 s after its start. With no audio here, playback in a conversation
 * counts as the peer's audio arriving. */
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startAudioPlayback(JNIEnv *env, jobject self) {
	if (conv.active) call_int(env, self, "onHasAudioData", 0);
}

/* ---- no audio, video, camera, traces or server link here: these do nothing ---- */

JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setPreviewSurface(JNIEnv *env, jobject self, jobject surface) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setPlayerSurface(JNIEnv *env, jobject self, jobject surface, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startPreview(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopPreview(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_cameraSwitch(JNIEnv *env, jobject self, jint camera) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_cameraRotate(JNIEnv *env, jobject self, jint angle) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_autoFocus(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_lockVideoHardware(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_releaseVideoHardware(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_releaseAudioHardware(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_getDefaultMic(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setDefaultMic(JNIEnv *env, jobject self, jint mic) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_onMicButtonUp(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_onMicButtonDown(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setMicPressLocked(JNIEnv *env, jobject self, jboolean locked) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setHeadSetOn(JNIEnv *env, jobject self, jboolean on) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startVideoPlayback(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopVideoPlayback(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopAudioPlayback(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startVideoCapture(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopVideoCapture(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startAudioCapture(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopAudioCapture(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startDefferedCapture(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_startAudioTrace(JNIEnv *env, jobject self, jint maxFileSize, jint maxNumFiles) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_stopAudioTrace(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setNetworkInfo(JNIEnv *env, jobject self, jint mcc, jint mnc, jstring type) {}
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_setP2PEnabled(JNIEnv *env, jobject self, jboolean enabled) {}
/* the engine sent BI records to the server and acknowledged each through onBIPacketReceived;
 * there is no server link here, so each record is acknowledged at once */
JNIEXPORT void JNICALL Java_com_obnetra_qikky_QikEngine_sendBiData(JNIEnv *env, jobject self, jstring data, jint len, jint refId, jint type) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onBIPacketReceived", "(II)V");
	if (m) (*env)->CallVoidMethod(env, self, m, refId, type);
}

/* the engine read device properties (profiles, settings) from here; the stand-in uses none */
JNIEXPORT void JNICALL Java_com_obnetra_config_DeviceProfile_putProperty(JNIEnv *env, jclass c, jstring name, jstring value) {}
