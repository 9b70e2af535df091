package com.obnetra.android.utilities;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

/**
 * Signal, whether H.264. is supported
 *
 */
public class H264 {

	/**
	 * Reports support only when the high-quality camcorder profile exists and its video encoder is
	 * H.264; the result is logged at verbose level.
	 */
	public static boolean isSupported() {
		boolean result = false;
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		if (profile != null && profile.videoCodec == MediaRecorder.VideoEncoder.H264) {
			result = true;
		}
		QLog.v("H264", "isSupported = " + result);
		return result;
	}
}
