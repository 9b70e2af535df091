/*
 * Parsed 'api-create' reply holding a list of per-profile files. Each getter reads the file at
 * mCurrentIndex, which nothing in this class assigns, so it stays 0 and the first file is used. A
 * null or empty list gives not-in-progress and a null URL and profile.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.util.ArrayList;

/*
    api-create?assetId=<uuid>
    {
        "assetId": "tkO6ipjvXFs",
        "files": [
            {"status":"ok","profileName":"mp4-mob-low","url":"<url>"}
        ]
    }

    api-status?assetId=<uuuid>&profile=<profile>
    {
        "assetId": "tkO6ipjvXFs",
        "files": [
            {"status":"ok","profileName":"mp4-mob-low","url":"<url>"}
        ]
    }
*/

@JsonType
public class VodApiCreateResponse extends VodResponse {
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

        @JsonField(name = "status", required = false)
        public String status;
    }

    /**
     * Any status other than exactly 'ok', a missing one included, counts as still in progress;
     * e.g. 'running' or null both give true.
     */
    private static final String STATUS_OK = "ok";

    private int mCurrentIndex;

    @Override
    public boolean isInProgress() {
        return hasCurrentIndex() ? !STATUS_OK.equals((files.get(mCurrentIndex)).status) : false;
    }

    @Override
    public int getProgress() {
        return -1;
    }

    @Override
    public int getEstimation() {
        return DEFAULT_ESTIMATION;
    }

    @Override
    public String getUrl() {
        return hasCurrentIndex() ? files.get(mCurrentIndex).url : null;
    }

    @Override
    public String getProfile() {
        return hasCurrentIndex() ? files.get(mCurrentIndex).profile : null;
    }

    /**
     * Guards every list access; with an empty list, index 0 fails the size check.
     */
    private boolean hasCurrentIndex() {
        return (files != null) && (mCurrentIndex >= 0)
                && (mCurrentIndex < files.size());
    }
}
