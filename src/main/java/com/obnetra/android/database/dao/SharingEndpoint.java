/*
 * Starts shares and reports their outcome back to a subclass through a broadcast. Each share call
 * builds a SharingBuilder, which registers a SharingTask under the stream id. Later,
 * reportSharingValidation broadcasts the stream id and a result code, and onReceive picks it up.
 * onSharingValidated then hands every pending task for that stream to onSharingSuccess,
 * onSharingFailure or the limit callback and drops them. The constructor registers the receiver,
 * so destroy must be called to unregister it and clear the pending tasks.
 */
package com.obnetra.android.database.dao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.QikPreferences;

import java.util.HashSet;
import java.util.Set;

public abstract class SharingEndpoint extends BroadcastReceiver {
    public static class ShareTargets {
        /**
         * Indices into networkIcons and into the array from getNetworkNames; TOTAL is the length
         * of both.
         */
        public static final int FACEBOOK = 1, TWITTER = 2, YOUTUBE = 0, EMAIL = 3, SMS = 4, TOTAL = 5;

        public static int[] networkIcons;

        static {
            networkIcons = new int[TOTAL];
            networkIcons[YOUTUBE] = R.drawable.fileinfo_youtube;
            networkIcons[FACEBOOK] = R.drawable.fileinfo_facebook;
            networkIcons[TWITTER] = R.drawable.fileinfo_twitter;
            networkIcons[EMAIL] = R.drawable.fileinfo_email;
            networkIcons[SMS] = R.drawable.fileinfo_sms;
        }


        public static String[] getNetworkNames() {
            Context ctx = QikApp.context();
            String[] networkName = new String[TOTAL];
            networkName[YOUTUBE] = ctx.getString(R.string.youtube);
            networkName[FACEBOOK] = ctx.getString(R.string.facebook);
            networkName[TWITTER] = ctx.getString(R.string.twitter);
            networkName[EMAIL] = ctx.getString(R.string.email);
            networkName[SMS] = ctx.getString(R.string.sms);
            return networkName;
        }
        
        /**
         * With the values above, YOUTUBE 0, FACEBOOK 1 and TWITTER 2 give true, while EMAIL 3 and
         * SMS 4 give false.
         */
        public static boolean isSocialNetwork(int index){
            // targets before EMAIL are the social networks
            return index < EMAIL;
        }
    }

    /**
     * Result codes carried in the success extra. Any value other than success or limit reached is
     * handled as a failure.
     */
    public static final int RESULT_CODE_SUCCESS = 0,
            RESULT_CODE_LIMIT_REACHED = 1, RESULT_CODE_NETWORK_ERROR = 2;

    public static final String ACTION_SHARED = SharingEndpoint.class
            .getPackage().getName()
            + ".SHARED";

    public static String[] SOCIAL_NETWORKS = { "youtube", "facebook", "twitter" };

    protected final Context context;
    private SharingLimitReached sharingLimitReached;

    protected abstract void onSharingSuccess(SharingTask task);
    protected abstract void onSharingFailure(SharingTask task);

    /**
     * Pending tasks keyed by stream id. A stream shared to several targets before its result
     * arrives collects one task per share call.
     */
    private final SparseArray<Set<SharingTask>> uncheckedShares = new SparseArray<Set<SharingTask>>();
    public void setSharingLimitReached(SharingLimitReached sharingLimitReached) {
        this.sharingLimitReached = sharingLimitReached;
    }

    public SharingEndpoint(Context context) {
        this.context = context;
        // Registration happens on construction, so the receiver stays live until destroy.
        context.registerReceiver(this, new IntentFilter(ACTION_SHARED));
    }

    /**
     * A stored status of 0 or more means available. For example, a stored -1 gives true for sms
     * but false for twitter.
     */
    public static boolean isNetworkAvailable(String networkName) {
        return getNetworkStatus(networkName) >= 0;
    }

    /**Returns status of specified network . If set status == -1 return SMS enabled*/
    private static int getNetworkStatus(String networkName) {
        int networkStatus = QikPreferences.getNetworkAvailability(networkName);
        if(networkStatus == -1){
            if(SharingType.isSms(networkName))
                networkStatus = 0;
        }
        return networkStatus;
    }

    public void shareToTwitter(String filename, String text) {
        SharingBuilder builder = SharingBuilder.createTwitterShare(this, filename).setText(text);
        builder.setTarget(R.string.twitter);
        builder.share();

    }

    public void shareToYoutube(String filename){
        SharingBuilder builder = SharingBuilder.createYoutubeShare(this, filename)
                .setText(getYoutubeOptMessage());
        builder.setTarget(R.string.youtube);
        builder.share();
    }

    public void shareViaSMS(String filename, String recepients) {
        // The recipient string also serves as the displayed target.
        shareViaSMS(filename, recepients, recepients);
    }

    public void shareViaSMS(String filename, String recepients, String target) {
        SharingBuilder builder = SharingBuilder.createSmsShare(this, filename);
        builder.setRecipients(recepients);
        builder.setTarget(target);
        builder.share();
    }

    public void shareViaEmail(String filename, String recepients, String target) {
        SharingBuilder builder = SharingBuilder.createEmailShare(this, filename);
        builder.setRecipients(recepients);
        builder.setTarget(target);
        builder.share();
    }

    public void shareToFacebook(String filename) {
        SharingBuilder builder = SharingBuilder.createFacebookShare(this, filename)
                .setText(getFacebookOptMessage());
        builder.setTarget(R.string.facebook);
        builder.share();
    }

    private static String getFacebookOptMessage() {
        return QikPreferences.getFacebookText();
    }

    private static String getYoutubeOptMessage() {
        return QikPreferences.getYoutubeText();
    }


    /**
     * Called by SharingBuilder.share before the upload and database work, so a result for this
     * stream finds the task.
     */
    void stickSharingTask(int streamId, String action, String target) {
        SharingTask task = new SharingTask(action, target);
        Set<SharingTask> set = uncheckedShares.get(streamId);
        if(set == null){
            set = new HashSet<SharingTask>();
            set.add(task);
            uncheckedShares.put(streamId, set);
        } else
            set.add(task);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing stream_id extra gives -1, and the broadcast is ignored. A missing success
        // extra counts as a network error.
        int stream_id = intent.getIntExtra("stream_id", -1);
        int resultCode = intent.getIntExtra("success",
                RESULT_CODE_NETWORK_ERROR);

        if (stream_id >= 0)
            onSharingValidated(stream_id, resultCode);
    }

    /**
     * Runs every pending task for the stream through one branch of the result code and then
     * removes them all, so a second result for the same stream does nothing. On limit reached, the
     * callback fires once per task.
     */
    void onSharingValidated(int streamId, int resultCode) {

        Set<SharingTask> set = uncheckedShares.get(streamId);
        if(set != null){
            for(SharingTask task : set) {
                if (resultCode == RESULT_CODE_SUCCESS)
                    onSharingSuccess(task);
                else if (resultCode == RESULT_CODE_LIMIT_REACHED)
                    onLimitReached();
                else
                    onSharingFailure(task);

            }
            uncheckedShares.delete(streamId);
        }
    }

    private void onLimitReached() {
        if (sharingLimitReached != null)
            sharingLimitReached.onSharingLimitReached();
    }

    /**
     * Broadcasts ACTION_SHARED with the given extras. Every registered endpoint receives it, but
     * each acts only on the tasks it registered itself.
     */
    public static void reportSharingValidation(Context context, int streamId, int resultCode) {
        Intent broadcast = new Intent(ACTION_SHARED);
        broadcast.putExtra("stream_id", streamId);
        broadcast.putExtra("success", resultCode);
        context.sendBroadcast(broadcast);
    }

    public static void reportSharingSuccess(Context context, int streamId) {
        reportSharingValidation(context, streamId, RESULT_CODE_SUCCESS);
    }

    public static void reportSharingFailure(Context context, int streamId) {
        reportSharingValidation(context, streamId, RESULT_CODE_NETWORK_ERROR);
    }

    protected static void reportUploadingLimitReached(Context context, int streamId) {
        reportSharingValidation(context, streamId, RESULT_CODE_LIMIT_REACHED);
    }

    /**
     * Call this once per endpoint, because unregisterReceiver throws IllegalArgumentException for
     * a receiver that is no longer registered.
     */
    public void destroy() {
        context.unregisterReceiver(this);
        uncheckedShares.clear();
        sharingLimitReached = null;
    }
}
