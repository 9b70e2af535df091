/*
 * Lets network-side code reach the recording side: camera handler, recording state, output file
 * channel, live packet queue, filename, codec and container ids, and a way to stop the live queue.
 */
package com.obnetra.android.network;

import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.record.CameraHandler;

import java.nio.channels.FileChannel;

public interface VideoCameraCallback {
    CameraHandler getHandler();
    boolean isRecordingStarted();
    void setRestoringNotificationEnabled(boolean enabled);
    int getCurrentStreamClientId();

    FileChannel getFileChannel();
    LivePacketQueue getLive();
    String getFilename();

    int getVideoCodec();
    int getAudioCodec();
    int getContainerType();

    void stopLivePacketQueue();
}
