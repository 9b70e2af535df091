/*
 * Parsed 'api-create-agent' reply, mapped from JSON field by field by the annotations. All stream
 * details sit in the nested 'archived' object, and a 'process' object inside it marks transcoding
 * as still running.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

@JsonType
public class VodApiCreateAgentResponse extends VodResponse {
    /**
     * Maps the JSON key 'assetId'; the field name is used as it stands, including in toString.
     */
    @JsonField(name = "assetId")
    public String assedId;

    @JsonField(name = "isLive")
    public Boolean isLive;

    @JsonField(name = "archived")
    public File archived;

    @JsonType
    public static class File {
        @JsonField(name = "url", required = false)
        public String url;

        @JsonField(name = "size", required = false)
        public Long size;

        @JsonField(name = "profile")
        public String profile;

        @JsonField(name = "process", required = false)
        public Process process;

        @JsonField(name = "url_rtsp", required = false)
        public String urlRtsp;
    }

    @JsonType
    public static class Process {
        @JsonField(name = "progress")
        public Integer progress;
    }

    /**
     * Transcoding counts as ongoing only while 'archived' holds a 'process' object; a missing
     * 'archived' reads as finished, and getUrl then returns null.
     */
    @Override
    public boolean isInProgress() {
        return (archived != null) && (archived.process != null);
    }

    @Override
    public int getProgress() {
        return isInProgress() ? archived.process.progress : -1;
    }

    /**
     * This reply carries no server estimate, so the fixed default sets every poll delay.
     */
    @Override
    public int getEstimation() {
        return DEFAULT_ESTIMATION;
    }

    @Override
    public String getUrl() {
        return archived != null ? archived.url : null;
    }

    @Override
    public String getProfile() {
        return archived != null ? archived.profile : null;
    }

    @Override
    public String toString() {
        return "VodApiCreateResponse{" +
                "assedId='" + assedId + '\'' +
                ", isLive=" + isLive +
                ", archived=" + archived +
                '}';
    }
}
