/*
 * In-memory call detail record, opened when a call starts, closed by onCallFinish and serialized
 * as JSON. The public constructors stamp the start time in whole seconds, read the device id and
 * create empty Endpoint and Link specs. The package-private constructor rebuilds a record from
 * stored values. Until onCallFinish runs, callFinishReason stays INVALID_REASON, so isFinished()
 * is false and callEndTime is 0.
 */
package com.obnetra.android.metrics.cdr;

import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.codecs.Codec;
import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.metrics.util.BiUtil;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.logging.QLogger;

import org.json.JSONObject;

/**
 * Represents call details
 */
public class CallDetailsRecord {

    private static final QLogger log = new BiLogger(CallDetailsRecord.class.getSimpleName());
    
    private String callId;
    private String webToken;

    private String deviceId;
    private String sessionId;
    private boolean callSetupInitiator;
    private boolean callTearDownInitiator;
    /**
     * INVALID_REASON marks an unfinished call; isFinished() compares against it.
     */
    private int callFinishReason = CallFinishReasons.INVALID_REASON;

    private Endpoint endpointSpec;
    private Link linkSpec;

    private long callStartTime;
    private long callEndTime;

    private Codec encoder;
    private Codec decoder;
    
    /**
     * endpointSpec must be non-null because toJSONObject serializes it without a check. linkSpec,
     * sessionId, webToken and both codecs may be null, and toJSONObject then skips them.
     */
    CallDetailsRecord(String callId, String webToken, String deviceId, String sessionId, boolean callSetupInitiator, boolean callTearDownInitiator,
                      int callFinishReason, Endpoint endpointSpec, Link linkSpec, long callStartTime, long callEndTime, Codec encoder, Codec decoder) {
        if (endpointSpec == null) {
            throw new IllegalArgumentException("EndpointSpec is required");
        }

        this.callId = callId;
        this.webToken = webToken;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.callSetupInitiator = callSetupInitiator;
        this.callTearDownInitiator = callTearDownInitiator;
        this.callFinishReason = callFinishReason;
        this.endpointSpec = endpointSpec;
        this.linkSpec = linkSpec;
        this.callStartTime = callStartTime;
        this.callEndTime = callEndTime;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /**
     * sessionId, encoder and decoder stay null here and callEndTime stays 0 until onCallFinish.
     */
    public CallDetailsRecord(String callId, String webToken, boolean callSetupInitiator) {

        callStartTime = getTimeInSeconds();
        this.callSetupInitiator = callSetupInitiator;
        linkSpec = new Link();
        endpointSpec = new Endpoint();

        this.callId = callId;
        this.webToken = webToken;
        deviceId = QikUtil.getDeviceId();
    }
    
    public CallDetailsRecord(VideoCallSession session, boolean callSetupInitiator) {
        this(session.getConversationId(), session.getWebToken(), callSetupInitiator);
    }

    /**
     * Marks this device as teardown initiator for every reason except
     * CANCEL_REASON_OTHER_PARTY_HANGUP. For example, 10 (user hangup) gives true, 11 gives false,
     * and a decline such as 0 also gives true. A second call overwrites end time and reason.
     */
    public void onCallFinish(int reason) {
        callEndTime = getTimeInSeconds();
        callFinishReason = reason;
        callTearDownInitiator = CallFinishReasons.CANCEL_REASON_OTHER_PARTY_HANGUP != reason;
    }

    //----------------------------------------------------------------

    public static long getTimeInSeconds() {
        long msTime = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms gives 1; start and end times have whole-second
        // resolution.
        return msTime / 1000;
    }

    //----------------------------------------------------------------

    public String getCallId() {
        return callId;
    }

    public String getWebToken() {
        return webToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isCallSetupInitiator() {
        return callSetupInitiator;
    }

    public boolean isCallTearDownInitiator() {
        return callTearDownInitiator;
    }

    public int getCallFinishReason() {
        return callFinishReason;
    }

    public boolean isFinished() {
        return callFinishReason != CallFinishReasons.INVALID_REASON;
    }

    public Endpoint getEndpointSpec() {
        return endpointSpec;
    }

    public Link getLinkSpec() {
        return linkSpec;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        if (callSetupInitiator) {
            sb.append("out ");
        } else {
            sb.append("in ");
        }

        // Duration in seconds. For example, start 100 and end 142 on an outgoing call ended with
        // reason 10 gives "out t: 42 f: 10". Before onCallFinish the end is 0, so t is minus the
        // start time.
        sb.append("t: ").append(callEndTime - callStartTime).append(" ");
        sb.append("f: ").append(callFinishReason);

        return sb.toString();
    }

    //----------------------------------------------------------------

    public JSONObject toJSONObject() throws Exception {
        JSONObject res = new JSONObject();

        // Fixed payload format number for the JSON, written on every record.
        res.put("cdr_version", 2);
        res.put("terminal_id", BiUtil.getTerminalId());

        // Codec keys appear only when a codec is set. No setter exists here, so only records built
        // through the package-private constructor can carry them.
        if(decoder != null) {
            res.put("inbound_codec_id", decoder.getType());
            res.put("inbound_codec_name", decoder.toString());
        }
        
        if(encoder != null) {
            res.put("outbound_codec_id", encoder.getType());
            res.put("outbound_codec_name", encoder.toString());
        }

        res.put("device_id", deviceId);
        res.put("call_id", callId);
        if (webToken != null) {
            res.put("web_token", webToken);
        }

        if (sessionId != null) {
            res.put("session_id", sessionId);
        }

        res.put("is_call_setup_initiator", callSetupInitiator);
        res.put("is_call_teardown_initiator", callTearDownInitiator);
        // Sent as text: 11 becomes "conversation_end", and an unfinished -1 becomes "unknown_-1".
        res.put("call_teardown_reason", CallFinishReasons.toString(callFinishReason));

        res.put("started_at", callStartTime);
        res.put("ended_at", callEndTime);

        // Relies on the constructors keeping endpointSpec non-null.
        JSONObject endpointObj = endpointSpec.toJSONObject();
        res.put("endpoint_spec", endpointObj);

        if (linkSpec != null) {
            JSONObject linkObj = linkSpec.toJSONObject();
            res.put("link_spec", linkObj);
        }

        return res;
    }

    public String toJSONString() {
        String res;

        // Any exception from building the object, including one from BiUtil or the nested specs,
        // is logged and turned into "{}", so callers always get a string.
        try {
            JSONObject cdrObject = toJSONObject();
            res = cdrObject.toString();
        } catch (Exception ex) {
            log.e("Failed to form JSON string", ex);
            JSONObject emptyObject = new JSONObject();
            res = emptyObject.toString();
        }

        return res;
    }
}
