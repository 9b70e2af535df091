/*
 * Defines the event objects that NetworkEventDispatcher hands to its listeners. Each subclass
 * holds its payload in public final fields and reports its kind through type(), which tells a
 * listener which subclass and payload to expect. toString returns the name of that kind. Most
 * subclass constructors are private or package-private, so callers build events through the static
 * factory methods.
 */
package com.obnetra.android.network;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkEventDispatcher.NetworkEvents;
import com.obnetra.android.utilities.CollectionUtils.Pair;

import java.util.Set;

public abstract class NetworkEvent {
    
    @Override
    public String toString() {
        return type().toString();
    }
    
    public static NetworkEvent createSimpleEvent(NetworkEvents eventType) {
        return new SimpleEvent(eventType);
    }
    
    public static NetworkEvent createTextEvent(NetworkEvents eventType, String msg) {
        return new TextEvent(eventType, msg);
    }
    
    public static NetworkEvent createUpdateEvent(String url, String version, boolean required) {
        return new UpdateAvailable(url, version, required);
    }
    
    public static NetworkEvent createUploadStartedEvent(Set<Integer> pendingIds) {
        return new UploadStarted(pendingIds);
    }
    
    /**
     * Reads the stream's upload status from the database once, when the event is built, so the
     * event carries the values of that moment.
     */
    public static NetworkEvent createUploadingEvent(int streamId,  boolean isUploading) {
        return new Uploading(DB.getInstance().getStreamUploadingStatus(streamId));
    }
    
    public static NetworkEvent createUploadedEvent(int streamId) {
        return new Uploaded(streamId);
    }
    
    public static NetworkEvent createTwitterLoginEvent(boolean success, String msg) {
        return new TwitterLogin(success, msg);
    }
    
    public static NetworkEvent createNetworkAvailabilityEvent(String networkName, boolean success) {
        return new NetworkAvailability(networkName, success);
    }
    
    public abstract NetworkEvents type();
    
    /**
     * The only subclass whose kind is chosen by the caller; used for events that have no payload.
     */
    public static class SimpleEvent extends NetworkEvent {
        private final NetworkEvents type;
        
        private SimpleEvent(NetworkEvents eventType) {
            this.type = eventType;
        }
        
        @Override
        public NetworkEvents type() {
            return type;
        }
    }
    
    public static class TextEvent extends NetworkEvent {
        public final String msg;
        private TextEvent(NetworkEvents type, String msg) {
            this.msg = msg;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.ACTIVATION_RESULT;
        }
    }
    
    public static class Uploading extends NetworkEvent {
        /**
         * The pair returned by DB.getStreamUploadingStatus for the stream; the meaning of its two
         * integers is defined there.
         */
        public final Pair<Integer, Integer> uploadProgress;
        private Uploading(Pair<Integer, Integer> uploadProgress) {
            this.uploadProgress = uploadProgress;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPLOADING;
        }
    }
    
    public static class Uploaded extends NetworkEvent {
        /**
         * Database id of the stream; DeliveryReports sets it when a delivery report with
         * DELIVERY_OK is processed.
         */
        public final int streamId;
        private Uploaded(int streamId) {
            this.streamId = streamId;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPLOAD_FINISHED;
        }
    }
    
    public static class UploadStarted extends NetworkEvent {
        /**
         * The set is stored by reference, not copied, so changes the caller makes later are seen
         * through this field.
         */
        public final Set<Integer> pendingIds;
        public UploadStarted(Set<Integer> pendingIds) {
            this.pendingIds = pendingIds;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPLOAD_STARTED;
        }
    }
    
    public static class UpdateAvailable extends NetworkEvent {
        /**
         * Built either through createUpdateEvent or directly by NetworkEventDispatcher.pushUpdate,
         * which the package-private constructor allows.
         */
        public final String version;
        public final String url;
        public final boolean required;
        UpdateAvailable(String url, String version, boolean required) {
            this.version = version;
            this.url = url;
            this.required = required;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.UPDATE_AVALABLE;
        }
    }
    
    public static class TwitterLogin extends NetworkEvent {
        public final boolean success;
        public final String msg;
        public TwitterLogin(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.TWITTER_LOGIN;
        }
    }
    
    public static class NetworkAvailability extends NetworkEvent {
        public final boolean isAvailable;
        /**
         * Its constructor takes the name first and the flag second, the reverse of the field
         * order.
         */
        public final String networkName;
        public NetworkAvailability(String networkName, boolean isAvailable) {
            this.isAvailable = isAvailable;
            this.networkName = networkName;
        }
        @Override
        public NetworkEvents type() {
            return NetworkEvents.NETWORK_AVAILABILITY;
        }
    }
}
