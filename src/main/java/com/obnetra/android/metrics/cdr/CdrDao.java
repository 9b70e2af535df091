/*
 * Storage contract for call detail records. It takes lifecycle events keyed by call id (start,
 * finish, encoder and decoder choice), lists pending records, deletes them by numeric id and
 * prints a debug dump. CallBIManager forwards each of its events to these methods.
 */
package com.obnetra.android.metrics.cdr;

import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.codecs.Codec;
import com.obnetra.android.utilities.CollectionUtils;

import java.util.List;

public interface CdrDao {

    void onOutgoingCall(VideoCallSession session, boolean amInitiator);
    void onIncomingCall(String callId, String webToken);
    
    void onFinishCall(String callId, int reason);
    
    List<CollectionUtils.Pair<String, Integer>> getPendingCallDetailRecordings();
    void deleteCallDetailRecording(int callDetailRecordingId);
    
    void printDebugInfo();

    void onEncoder(String callId, Codec value);
    
    void onDecoder(String callId, Codec value);
}
