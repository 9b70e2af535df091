/*
 * Parsed 'api-status' poll reply; only the first entry of 'files' is consulted, and it counts as
 * in progress only while its status is exactly 'running'. Any other status ends polling in
 * VodClient, which then either plays the URL or, if it is blank, reports an error.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.util.ArrayList;

@JsonType
public class VodApiStatusResponse extends VodResponse {
    /**
     * Compared case-sensitively, so 'Running' or 'ok' both read as finished.
     */
    private static final String RUNNING = "running";

    @JsonField(name = "assetId")
    public String assedId;

    @JsonField(name = "files")
    public ArrayList<File> files;

    @JsonType
    public static class File {
        @JsonField(name = "url", required = false)
        public String url;

        @JsonField(name = "profileName")
        public String profile;

        @JsonField(name = "status")
        public String status;

        @JsonField(name = "progress", required = false)
        public Double progress;

        @JsonField(name = "estimation", required = false)
        public Integer estimation;

        @JsonField(name = "url_rtsp", required = false)
        public String urlRtsp;
    }

    @Override
    public boolean isInProgress() {
        File file = getFirstFile();
        return (file != null) && RUNNING.equals(file.status);
    }

    /**
     * Returns null for a missing or empty list, which every getter treats as not in progress with
     * no URL or profile.
     */
    private File getFirstFile() {
        return files != null && files.size() > 0 ? files.get(0) : null;
    }

    @Override
    public int getProgress() {
        // The Double is truncated, not rounded: 42.9 gives 42; -1 means the file is not running.
        File file = getFirstFile();
        // A running file without progress reports zero progress.
        return ((file != null) && RUNNING.equals(file.status))
                ? (file.progress != null ? file.progress.intValue() : 0)
                : -1;
    }

    /**
     * Reading files.get(0) directly stays in bounds because isInProgress already required a first
     * file.
     */
    @Override
    public int getEstimation() {
        // Server estimation is in seconds and is converted to milliseconds, e.g. 5 becomes 5000; a
        // running file without 'estimation' uses DEFAULT_ESTIMATION.
        return isInProgress()
                ? (files.get(0).estimation != null ? files.get(0).estimation * 1000 : DEFAULT_ESTIMATION)
                : -1;
    }

    @Override
    public String getUrl() {
        File file = getFirstFile();
        return file == null ? null : file.url;
    }

    @Override
    public String getProfile() {
        File file = getFirstFile();
        return file == null ? null : file.profile;
    }

    @Override
    public String toString() {
        return "VodApiStatusResponse{" +
                "assedId='" + assedId + '\'' +
                ", files=" + files +
                '}';
    }
}
