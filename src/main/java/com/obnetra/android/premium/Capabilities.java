/*
 * Account capabilities parsed from one JSON string: which features are on, the video upload count
 * and limit, and whether two named free premium offers have been used. Instances come only from
 * build(), which parses the JSON, or buildClean(), which keeps the field defaults; the constructor
 * is private. Parsing runs once, and the getters then read plain fields. The raw JSON is kept and
 * given back by toString().
 */
package com.obnetra.android.premium;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds current user capabilities.
 */
public class Capabilities {

    /**
     * Stays null for an instance made by buildClean(), so toString() then returns null.
     */
    private String json = null;
    private boolean videoMail = false;

    private boolean cameraRollEnabled = false;

    /* video upload settings */
    private int currentCount = 0;
    private int maxLimit = 0;
    /**
     * Starts true, so an account whose JSON lacks upload options is treated as limited with
     * currentCount 0 and maxLimit 0.
     */
    private boolean limited = true;
    private boolean uploadingAllowed = false;
    private boolean hdVideoRecording = false;

    private boolean docomoPremium;
    private boolean sprintPremium;

    private Capabilities(){}

    /**
     * Any JSONException from parse() propagates, so a malformed string or a missing required key
     * yields no Capabilities object.
     */
    public static Capabilities build(String capabilities) throws JSONException {
        Capabilities caps = new Capabilities();
        caps.parse(capabilities);
        return caps;
    }

    public static Capabilities buildClean()
    {
        Capabilities caps = new Capabilities();
        return caps;
    }

    /**
     * video_mail and camera_roll_usage are read with getBoolean and are required, so their absence
     * throws; every later key is checked with isNull first, which is true when a key is absent or
     * holds JSON null, so those keys are optional.
     */
    private void parse(String capabilities) throws JSONException
    {
        json = capabilities;

        JSONObject jsonCaps = new JSONObject(json);
        videoMail = jsonCaps.getBoolean(VIDEO_MAIL_KEY);

        cameraRollEnabled = jsonCaps.getBoolean(CAMERA_ROLL_USAGE_KEY);

        // When the upload options object is present, current_count and is_limited are required
        // inside it, and max_limit is optional; a null max_limit keeps maxLimit at 0.
        if(!jsonCaps.isNull(VIDEO_UPLOAD_OPTIONS_KEY)) {
	        JSONObject uploadOptions = jsonCaps.getJSONObject(VIDEO_UPLOAD_OPTIONS_KEY);

	        currentCount = uploadOptions.getInt(CURRENT_VIDEOS_COUNT_KEY);
	        limited = uploadOptions.getBoolean(VIDEO_UPLOADING_LIMITED_KEY);

	        boolean maxLimitIsNull = uploadOptions.isNull(VIDEO_UPLOAD_LIMIT_KEY);

	        if (!maxLimitIsNull) {
	            maxLimit = uploadOptions.getInt(VIDEO_UPLOAD_LIMIT_KEY);
	        }
        }

        if(!jsonCaps.isNull(UPLOADING_ALLOWED_KEY))
            uploadingAllowed = jsonCaps.getBoolean(UPLOADING_ALLOWED_KEY);

        if(!jsonCaps.isNull(HD_VIDEO_RECORDING_KEY))
            hdVideoRecording = jsonCaps.getBoolean(HD_VIDEO_RECORDING_KEY);

        if(!jsonCaps.isNull(FREE_PREMIUM_USED_KEY)) {
            JSONObject jsonPremium = jsonCaps.getJSONObject(FREE_PREMIUM_USED_KEY);

            // Only whether the two keys inside free_premium_used are present and non-null counts;
            // their values are never read. Without that object both flags stay false.
            docomoPremium = !jsonPremium.isNull(DOCOMO_KEY);
            sprintPremium = !jsonPremium.isNull(SPRINT_KEY);
        }
    }

    public boolean isVideoMailSupported()
    {
        return videoMail;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public boolean isLimited() {
        return limited;
    }

    boolean isDocomoPremiumUsed() {
        return docomoPremium;
    }

    public boolean isSprintPremiumUsed() {
        return sprintPremium;
    }

    public boolean isCameraRollEnabled() {
        return cameraRollEnabled;
    }

    public boolean isUploadingAllowed() {
        return uploadingAllowed;
    }

    public boolean isHDRecordingAllowed() {
        return hdVideoRecording;
    }

    @Override
    public String toString() {
        return json;
    }

    private static final String VIDEO_MAIL_KEY = "video_mail";
    private static final String CAMERA_ROLL_USAGE_KEY = "camera_roll_usage";
    private static final String VIDEO_UPLOAD_OPTIONS_KEY = "video_upload_options";
    private static final String CURRENT_VIDEOS_COUNT_KEY = "current_count";
    private static final String VIDEO_UPLOAD_LIMIT_KEY = "max_limit";
    private static final String VIDEO_UPLOADING_LIMITED_KEY = "is_limited";
    private static final String UPLOADING_ALLOWED_KEY = "video_upload";
    private static final String FREE_PREMIUM_USED_KEY = "free_premium_used";
    private static final String DOCOMO_KEY = "docomo";
    private static final String SPRINT_KEY = "sprint";
    private static final String HD_VIDEO_RECORDING_KEY = "hd_video_recording";
}
