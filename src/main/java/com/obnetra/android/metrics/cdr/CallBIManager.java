/*
 * Lazily created singleton facade that forwards call lifecycle events, codec choices and record
 * queries to one CdrDao, a CdrDaoImpl built in the private constructor. It keeps no state of its
 * own besides that DAO, so every result comes straight from the DAO. onAcceptIncomingCall has an
 * empty body.
 */
package com.obnetra.android.metrics.cdr;

import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.codecs.Codec;
import com.obnetra.android.utilities.CollectionUtils;

import java.util.List;

public class CallBIManager {

    private static CallBIManager instance;
    private CdrDao dao;
    
    /**
     * Creates the instance on first call and returns that same object afterwards, so all callers
     * share one DAO.
     */
    public static CallBIManager getInstance(){
        if (null == instance){
            instance = new CallBIManager();
        }
        return instance;
    }
    
    public List<CollectionUtils.Pair<String, Integer>> getPendingCallDetailRecordings() {
        return dao.getPendingCallDetailRecordings();
    }

    public void deleteCallDetailRecording(int callDetailRecordingId) {
        dao.deleteCallDetailRecording(callDetailRecordingId);
    }
    
    private CallBIManager(){
        dao = new CdrDaoImpl(); 
    }
    
    /**
     * Passes true for amInitiator, since on the outgoing path this device started the call; that
     * is the value the DAO receives.
     */
    public void onOutogingCall(VideoCallSession session){
        
        dao.onOutgoingCall(session, true);
    }
    
    public void onIncomingCall(String callId, String webToken){
        
        
        dao.onIncomingCall(callId, webToken);
    }
    
    public void onAcceptIncomingCall(VideoCallSession session){
        
    }
    
    public void onEndCall(VideoCallSession session, final int reason){
        
        // Uses the session's conversation id as the call id, the same value CallDetailsRecord
        // stores as callId when built from a session, so both end-call overloads find the record
        // by one key.
        dao.onFinishCall(session.getConversationId(),reason);
    }
    
    public void onEndCall(String callId, final int reason) {
        
        dao.onFinishCall(callId, reason);
    }
    
    public void printDebugInfo(){
        dao.printDebugInfo();
    }

    public void onEncoder(String callId, Codec codec) {
        dao.onEncoder(callId, codec);
    }

    public void onDecoder(String callId, Codec codec) {
        dao.onDecoder(callId, codec);
    }
}
