/*
 * Collects the options for sharing one stored stream to a service and then records the share. Each
 * SharingType has a factory that sets the flags and progress text. Callers add target, text and
 * recipients with chained setters, and share() runs last. share() registers a pending task on the
 * endpoint and lets a local stream try to start its upload. It then writes the sharing request,
 * plus an outbox message for SMS, to the database before asking the network service to go online.
 */
package com.obnetra.android.database.dao;

import android.content.Context;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.NetworkService;

public class SharingBuilder {
    /**
     * checkNetwork makes the database write depend on the stored network status, and addToOutbox
     * also queues an outbox message. sendThenComplete is passed to setStreamSharing unchanged.
     */
    private boolean checkNetwork, addToOutbox, sendThenComplete;
    private String text, target, recepients;
    private SharingType type;
    private String action;
    private StreamMetadataImpl meta;
    private SharingEndpoint sharingEndpoint;
    private Context context = QikApp.context();

    /**
     * @param filename must be name of local file
     */
    private SharingBuilder(SharingEndpoint sharingEndpoint, String filename, SharingType type) {
        this.sharingEndpoint = sharingEndpoint;
        // The metadata is looked up once by file name here; share() later reads its stream id,
        // local flag, uuid and title.
        meta = StreamMetadataDao.getEntryByFilename(filename);
        this.type = type;
    }

    public void share(){
        // The task is registered before any result can arrive, so onSharingValidated finds it even
        // when the upload attempt reports the limit at once.
        sharingEndpoint.stickSharingTask(meta.getStreamId(), action, target);
        
        if (meta.isLocal()){
            // When tryUploadStream returns false, the pending tasks finish with the limit-reached
            // code and nothing is written to the database.
            if (!StreamMetadataDao.tryUploadStream(meta)) {
                sharingEndpoint.onSharingValidated(meta.getStreamId(), SharingEndpoint.RESULT_CODE_LIMIT_REACHED);
                return;
            }
        }
        doShare();
    }
    
    private void doShare() {
        // Check network only if it is really required
        boolean isNetworkAvailable = true;
        if (checkNetwork){
            isNetworkAvailable = SharingEndpoint.isNetworkAvailable(type.getName());
        }
        DB db = DB.getInstance();
        // A stream id of 0 or below, or an unavailable network, skips the database write, but the
        // go-online intent is still sent.
        if (meta.getStreamId() > 0 && isNetworkAvailable) {
            db.setStreamSharing(meta.getStreamId(), type.getName(), text, recepients, sendThenComplete);
            if(addToOutbox){
                db.addMessageToOutbox(meta.getStreamId(), meta.getUuid(), meta.getTitle(), recepients);
            }
        }
        NetworkService.sendGoOnlineIntent();
    }

    /**
     * The five factories differ only in these settings. The social services check the network and
     * use the share-progress text. Email and SMS skip the check and use the sharing-with text.
     * Twitter and SMS set sendThenComplete, and only SMS adds an outbox message.
     */
    public static SharingBuilder createTwitterShare(SharingEndpoint sharingEndpoint, String filename){
        SharingBuilder builder = new SharingBuilder(sharingEndpoint, filename, SharingType.TWITTER);
        builder.checkNetwork = true;
        builder.addToOutbox = false;
        builder.sendThenComplete = true;
        builder.action = QikApp.context().getResources().getString(R.string.qtn_qik_share_progress);
        return builder;
    }

    public static SharingBuilder createYoutubeShare(SharingEndpoint sharingEndpoint, String filename){
        SharingBuilder builder = new SharingBuilder(sharingEndpoint, filename, SharingType.YOUTUBE);
        builder.checkNetwork = true;
        builder.addToOutbox = false;
        builder.sendThenComplete = false;
        builder.action = QikApp.context().getResources().getString(R.string.qtn_qik_share_progress);
        return builder;
    }

    public static SharingBuilder createFacebookShare(SharingEndpoint sharingEndpoint, String filename){
        SharingBuilder builder = new SharingBuilder(sharingEndpoint, filename, SharingType.FACEBOOK);
        builder.checkNetwork = true;
        builder.addToOutbox = false;
        builder.sendThenComplete = false;
        builder.action = QikApp.context().getResources().getString(R.string.qtn_qik_share_progress);
        return builder;
    }

    public static SharingBuilder createEmailShare(SharingEndpoint sharingEndpoint, String filename){
        SharingBuilder builder = new SharingBuilder(sharingEndpoint, filename, SharingType.EMAIL);
        builder.checkNetwork = false;
        builder.addToOutbox = false;
        builder.sendThenComplete = false;
        builder.action = QikApp.context().getResources().getString(R.string.qtn_sharing_with_s);
        return builder;
    }

    public static SharingBuilder createSmsShare(SharingEndpoint sharingEndpoint, String filename){
        SharingBuilder builder = new SharingBuilder(sharingEndpoint, filename, SharingType.SMS);
        builder.checkNetwork = false;
        builder.addToOutbox = true;
        builder.sendThenComplete = true;
        builder.action = QikApp.context().getResources().getString(R.string.qtn_sharing_with_s);
        return builder;
    }

    public SharingBuilder setTarget(String target){
        this.target = target;
        return this;
    }

    /**
     * Resolves a string resource through the application context taken when the builder was
     * created.
     */
    public SharingBuilder setTarget(int resId){
        this.target = context.getResources().getString(resId);
        return this;
    }

    public SharingBuilder setText(String text){
        this.text = text;
        return this;
    }

    public SharingBuilder setRecipients(String recepients){
        this.recepients = recepients;
        return this;
    }
}
