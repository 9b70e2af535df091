/*
 * Builds the recording settings for one quality from Java system properties named "recording."
 * plus a quality prefix plus a key. getRecordingParameters is the entry point. It parses the video
 * line into a VideoInfo and reads the orientation, mirror, audio and auto-focus settings. It
 * Base64-decodes the per-rotation video and audio aux blobs, collects the remaining prefixed
 * properties into a read-only custom map, and parses that map's "angles" entry into an angle
 * mapping. updateAux writes aux blobs back into system properties, so they apply only to later
 * getRecordingParameters calls.
 */
package com.obnetra.android.record;

import android.hardware.Camera;
import android.util.Base64;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;
import com.obnetra.android.utilities.QikUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RecordingParameters {
	
	private static final String TAG = "RecordingParameters";
	
	/**
	 * Every property read here starts with this and then the quality prefix; for example the HD
	 * video line is read from "recording.hd.video".
	 */
	public final static String PREFIX = "recording.";
	private static final String VIDEO = "video";
	private static final String DISPLAY_ORIENTATION_KEY = "display-orientation";
	private static final String CAMERA_ORIENTATION_KEY = "camera-orientation";
	private static final String MIRROR_CORRECTION_KEY = "mirror-correction";
	
	private static final String VIDEO_AUX_90_KEY = "video-aux-rotation-90";
	private static final String VIDEO_AUX_180_KEY = "video-aux-rotation-180";
	private static final String VIDEO_AUX_270_KEY = "video-aux-rotation-270";
	private static final String VIDEO_AUX_KEY = "video-aux";
	
	private static final String INVERT_RESOLUTION_H_KEY = "invert-resolutlion-h";
	private static final String INVERT_RESOLUTION_V_KEY = "invert-resolutlion-v";
	
	private static final String AUDIO_AUX_KEY = "audio-aux";
	private static final String AUDIO_CHANNELS_KEY = "audio-channels";
	private static final String AUDIO_SAMPLE_RATE_KEY = "audio-sample-rate";
	 
	/**
	 * Read with no quality prefix, so one setting covers all qualities; when the property is
	 * absent, auto-focus defaults to on.
	 */
	private static final String AUTO_FOCUS = "recording.auto-focus";  // prefix not included

	 
	private final Quality type;
	
	private QSize videoSize = null;
	private VideoInfo videoInfo;
	private final boolean autoFocus;
	private final int displayOrientation;
	private final Integer cameraOrientation;
	private final boolean mirrorCorrection; 
	
	private final Map<String, String> custom;  // prefixed properties not covered by the standard keys
	
	/**
	 * Base64-decoded video aux blobs keyed by rotation in degrees (0, 90, 180, 270); getVideoAux
	 * falls back between entries when a rotation is missing.
	 */
	private Map<Integer, byte[]> videoAux;
	private byte[] audioAux;
	/**
	 * Parsed from the "angles" custom property; null when that property is absent or empty.
	 */
	private Map<Angle, Angle> angleInfo;
	
	private final Integer audioChannels;
	private final Integer audioSampleRate;
	
	/**
	 * These evaluate to 2097152, 1638400, 819200 and 409600. They are the per-quality defaults in
	 * parseVideoInfo and are also chosen by the aliases below in the third field of the video
	 * property.
	 */
	private static final int BITRATE_HD = 2*1024*1024;
	private static final int BITRATE_HIGH = 1600*1024;
	private static final int BITRATE_MED = 800*1024;
	private static final int BITRATE_LOW = 400*1024;
	
	private static final String ALIAS_BR_HD = "hd";
	private static final String ALIAS_BR_HIGH = "high";
	private static final String ALIAS_BR_MED = "medium";
	private static final String ALIAS_BR_LOW = "low";
	
	/**
	 * Qualities not listed map to "", so their properties sit directly under "recording."; C3D
	 * uses "c3g." as written.
	 */
	public static String qualityPrefix(Quality type) {
		String res;
		switch(type) {
		case NORMAL: res = "normal."; break;
		case HD: res = "hd."; break;
		case FFC: res = "ffc."; break;
		case C3D: res = "c3g."; break;
		case LIVE: res = "live."; break;
		case LIVE_FFC: res = "liveffc."; break;
		default: res = ""; break;
		}
		return res;
	}
	
	/**
	 * Instances come only from getRecordingParameters. custom is wrapped read-only, while the
	 * videoAux map is kept as given so setVideoAux can add entries to it later.
	 */
	private RecordingParameters(Quality type, VideoInfo videoInfo, boolean autoFocus, 
			int displayOrientation, Integer cameraOrientation, 
			boolean mirrorCorrection, Map<String, String> custom, 
			Map<Integer, byte[]> videoAuxMap, byte[] audioAuxArray, 
			Integer audioChannels, Integer audioSampleRate,
			Map<Angle, Angle> angles) {
		this.type = type;
		this.videoInfo = videoInfo;
		this.autoFocus = autoFocus;
		this.displayOrientation = displayOrientation; 
		this.cameraOrientation = cameraOrientation;
		this.mirrorCorrection = mirrorCorrection; 
		this.custom = Collections.unmodifiableMap(custom);
		this.videoAux = videoAuxMap;		
		this.audioAux = audioAuxArray;
		this.audioChannels = audioChannels;
		this.audioSampleRate = audioSampleRate;
		this.angleInfo = angles;
	}
	
	public Map<Angle, Angle> getAngleInfo() {
		return angleInfo;
	}
	
	/**
	 * True only when the property prefix + "disabled" equals "true", ignoring case, as
	 * Boolean.getBoolean reads it; an absent property means enabled.
	 */
	public boolean isQualityDisabled() {
		return Boolean.getBoolean(getPrefix(type) + "disabled");
	}
	
	public boolean isQualityUnspecified() {
		return videoInfo.isUnspecified();
	}
	
	/**
	 * Non-empty tokens map, in order, from 0, 90, 180 and 270 degrees to the angle named in the
	 * token. For example "90 0 270 180" gives {0→90, 90→0, 180→270, 270→180}; fewer tokens give
	 * fewer entries.
	 */
	private static Map<Angle, Angle> parseAngleInfo(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		Map<Angle, Angle> angles = new HashMap<Angle, Angle>();
		String[] sA = s.split(" ");
		Angle fromAngle = Angle.DEGREES_0, toAngle = Angle.DEGREES_0;
		int angleCounter = 0;
		for ( String v : sA) {
			// Empty tokens come from repeated spaces and do not advance the counter.
			if (QikUtil.isEmpty(v)) {
				continue;
			}
			switch (angleCounter) {
			case 0:
				fromAngle = Angle.DEGREES_0;
				break;
			case 1:
				fromAngle = Angle.DEGREES_90;
				break;
			case 2:
				fromAngle = Angle.DEGREES_180;
				break;
			case 3:
				fromAngle = Angle.DEGREES_270;
				break;
			}
			// The token is matched by substring, checking "270", then "180", then "90"; a token
			// with none of these maps to 0 degrees.
			toAngle = v.contains("270") ? Angle.DEGREES_270 : (v.contains("180") ? Angle.DEGREES_180 : (v.contains("90") ? Angle.DEGREES_90 : Angle.DEGREES_0));
			angles.put(fromAngle, toAngle);
			// Tokens after the fourth are ignored.
			if (++angleCounter == ANGLES_NUMBER) {
				break;
			}
		}
		return angles;
	}
	
	public static enum Angle {
		DEGREES_0,
		DEGREES_90,
		DEGREES_180,
		DEGREES_270;
		
		/**
		 * Returns the rotation in degrees.
		 */
		int getValue() {
			int value;
			switch (this) {
			case DEGREES_0:
				value = 0;
				break;
				
			case DEGREES_90:
				value = 90;
				break;
				
			case DEGREES_180:
				value = 180;
				break;
				
			case DEGREES_270:
				value = 270;
				break;
				
			default:
				value = 0;
			}
			return value;
		}
	}
	
	/**
	 * Reads every setting for one quality from properties under getPrefix(type). Example for HD
	 * with "recording.hd.video" set to "1280x720 30 high": width 1280, height 720, framerate 30
	 * and bitrate 1638400. The unspecified flag is cleared, so the plain constructor branch at the
	 * end is taken.
	 */
	public static RecordingParameters getRecordingParameters(Quality type, Camera.Parameters cameraParams) {
		QLog.v(TAG, "getRecordingParameters(" + type + "," + cameraParams + ")");

		String prefix = getPrefix(type);
		Map<String, String> custom = CollectionUtils.newMap();

		VideoInfo videoInfo = parseVideoInfo(type, cameraParams, System.getProperty(prefix + VIDEO));
		
		// The flags come from the keys "invert-resolutlion-v" and "invert-resolutlion-h", spelled
		// as they stand; each defaults to false.
		videoInfo.setInvertResolution(Boolean.getBoolean(prefix + INVERT_RESOLUTION_V_KEY), Boolean.getBoolean(prefix + INVERT_RESOLUTION_H_KEY));
		
		// An absent or non-numeric display orientation gives 0, while camera orientation stays
		// null so callers can tell it was not set.
		int displayOrientation = Integer.getInteger(prefix + DISPLAY_ORIENTATION_KEY, 0);
		QLog.v(TAG, "displayOrientation = " + displayOrientation);
		Integer cameraOrientation = Integer.getInteger(prefix + CAMERA_ORIENTATION_KEY, null);
		QLog.v(TAG, "cameraOrientation = " + cameraOrientation);
		boolean mirrorCorrection = Boolean.getBoolean(prefix + MIRROR_CORRECTION_KEY);
		QLog.v(TAG, "mirrorCorrection = " + mirrorCorrection);
		
		// Copies each prefixed property not consumed above into custom, with the prefix stripped.
		// This includes "angles", "audio-channels", "audio-sample-rate" and "disabled".
		Set<Object> keys = System.getProperties().keySet();
		for (Object k : keys) {
			if (!(k instanceof String)) {
				continue;
			}
			String key = (String)k;
			if (!key.startsWith(prefix)) {
				continue;
			}
			String keyName = key.substring(prefix.length());
			if (keyName.equals(VIDEO)) {
				continue;
			}
			if (keyName.equals(DISPLAY_ORIENTATION_KEY)) {
				continue;
			}
			if (keyName.equals(CAMERA_ORIENTATION_KEY)) {
				continue;
			}
			if (keyName.equals(MIRROR_CORRECTION_KEY)) {
				continue;
			}
			if (keyName.equals(AUDIO_AUX_KEY)) {
				continue;
			}
			if (keyName.equals(VIDEO_AUX_KEY)) {
				continue;
			}
			if (keyName.equals(VIDEO_AUX_180_KEY)) {
				continue;
			}
			if (keyName.equals(VIDEO_AUX_90_KEY)) {
				continue;
			}
			if (keyName.equals(VIDEO_AUX_270_KEY)) {
				continue;
			}
			if (keyName.equals(INVERT_RESOLUTION_V_KEY)) {
				continue;
			}
			if (keyName.equals(INVERT_RESOLUTION_H_KEY)) {
				continue;
			}
			String value = System.getProperty(key);
			custom.put(keyName, value);
		}
		
		String autoFocusS = System.getProperty(AUTO_FOCUS);  // prefix not included
		boolean autoFocus = true;
		// Any value other than "true", ignoring case, turns auto-focus off.
		if (autoFocusS != null) {
			autoFocus = Boolean.parseBoolean(autoFocusS);
		}
		QLog.v(TAG, "autoFocus = " + autoFocus);
		
		Map<Integer, byte[]> videoAux = new HashMap<Integer, byte[]>();
		// Tries rotations 0, 90, 180 and 270; a missing or undecodable blob leaves no entry.
		for (int angle = 0; angle < 360; angle += 90) {
			findVideoAux(angle, prefix, videoAux);
		}
		
		String audioAuxS = System.getProperty(prefix + AUDIO_AUX_KEY);
		byte[] audioAux = null;
		// Decoded only when QikUtil.support22() is true; a Base64 error is logged and leaves
		// audioAux null.
		if (audioAuxS != null) {
			if (QikUtil.support22()) {
				try {
					audioAux = Base64.decode(audioAuxS, Base64.DEFAULT);
					QLog.v(TAG, "audioAux = " + audioAuxS);
				} catch (RuntimeException e) {
					QLog.e(TAG, "Invalid audioAux: " + audioAuxS, e);
				}
			}
		}
		
		// Integer.getInteger yields null when the property is absent or not a number, and these
		// nulls are stored as they are.
		Integer audioChannels = Integer.getInteger(prefix + AUDIO_CHANNELS_KEY);
		QLog.v(TAG, "audioChannels = " + audioChannels);
		
		Integer audioSampleRate = Integer.getInteger(prefix + AUDIO_SAMPLE_RATE_KEY);
		QLog.v(TAG, "audioSampleRate = " + audioSampleRate);
		
		// The value comes from custom, so it must be supplied as the property prefix + "angles".
		Map<Angle, Angle> angleInfo = parseAngleInfo(custom.get(ANGLES_INFO_KEY));
		
		RecordingParameters parameters = null;
		// A live quality with no video property borrows the full parameters of its pair (LIVE uses
		// NORMAL, LIVE_FFC uses FFC), so the returned object reports the paired type.
		if (videoInfo.isUnspecified() && type.isLive()) {
			Quality livePair = null;
			switch (type) {
			case LIVE: livePair = Quality.NORMAL; break;
			case LIVE_FFC: livePair = Quality.FFC; break;
			default: break;
			}
			if (livePair != null) {
				parameters = getRecordingParameters(livePair, cameraParams);
			}
			// With camera parameters, the live info takes the smallest usable preview size and
			// replaces the pair's video info, and the live aux blobs override the pair's. Without
			// camera parameters, the pair's parameters are returned unchanged.
			if (cameraParams != null) {
				Camera.Size minSize = getMinPreviewSize(cameraParams);
				videoInfo.setWidth(minSize.width);
				videoInfo.setHeight(minSize.height);
				parameters.setVideoInfo(videoInfo);
				if (audioAux != null) {
					parameters.setAudioAux(audioAux);
				}
				for (int angle : videoAux.keySet()) {
					parameters.setVideoAux(videoAux.get(angle), angle);
				}
			}
		} else {
			parameters = new RecordingParameters(type, videoInfo, autoFocus, displayOrientation, cameraOrientation, 
					mirrorCorrection, custom, videoAux, audioAux, audioChannels, audioSampleRate, angleInfo);
		}
		return parameters;
	}

	/**
	 * Rotation 0 reads "video-aux" and the others read the suffixed keys; decoding happens only
	 * when QikUtil.support22() is true.
	 */
	private static void findVideoAux(int angle, String prefix, Map<Integer, byte[]> videoAux) {
		String videoAuxKey = getVideoAuxKey(angle);
		String videoAuxValue = System.getProperty(prefix + videoAuxKey);
		if (videoAuxValue != null && QikUtil.support22()) {
			try {
				videoAux.put(angle, Base64.decode(videoAuxValue, Base64.DEFAULT));
				QLog.v(TAG, videoAuxKey + " found: " + videoAuxValue);
			} catch (RuntimeException e) {
				QLog.e(TAG, "Invalid " + videoAuxKey + ": " + videoAuxValue, e);
			}
		} else {
			QLog.v(TAG, videoAuxKey + " not found");
		}
	}
	
	private void setVideoInfo(VideoInfo videoInfo) {
		QLog.v(TAG, "setVideoInfo " + videoInfo.getWidth() + "x" + videoInfo.getHeight());
		this.videoInfo = videoInfo;
	}
	
	/**
	 * With no property, the bitrate and framerate defaults depend on quality. Otherwise the
	 * property is read as "WIDTHxHEIGHT [framerate [bitrate]]".
	 */
	private static VideoInfo parseVideoInfo(Quality type, Camera.Parameters cameraParams, String videoValue) {
		VideoInfo videoInfo = new VideoInfo();
		if (videoValue == null) {
			// Qualities not listed here, such as the live ones, get no defaults.
			switch (type) {
			case NORMAL:
				videoInfo.setBitrate(BITRATE_MED);
				break;
				
			case FFC:
				videoInfo.setBitrate(BITRATE_LOW);
				break;
				
			case HD:
				videoInfo.setBitrate(BITRATE_HD);
				videoInfo.setFramerate(24);
				break;
				
			case C3D:
				videoInfo.setBitrate(BITRATE_HIGH);
				videoInfo.setFramerate(24);
				break;
			}
		} else {
			String[] values = videoValue.split(" ");
			if (values.length > 0) {
				// Any video property, even one that fails to parse, marks the info as specified,
				// which keeps live qualities off the borrowing branch in getRecordingParameters.
				videoInfo.setUnspecified(false);
				try {
					String resolution = values[0];
					int pos = resolution.indexOf("x");
					// A first field without "x" leaves the size unset; a bad number is ignored
					// without affecting the other fields.
					if (pos >= 0) {
						videoInfo.setWidth(Integer.parseInt(resolution.substring(0, pos)));
						videoInfo.setHeight(Integer.parseInt(resolution.substring(pos + 1)));
					}
				} catch (Exception e) {/*ignore*/}
			}
			if (values.length > 1) {
				try {
					String framerate = values[1];
					videoInfo.setFramerate(Integer.parseInt(framerate));
				} catch (Exception e) {/*ignore*/}
			}
			if (values.length > 2) {
				try {
					String bitrate = values[2];
					// The bitrate is either an alias or a plain integer, e.g. "medium" gives
					// 819200 and "500000" gives 500000.
					if (ALIAS_BR_HD.equals(bitrate)) {
						videoInfo.setBitrate(BITRATE_HD);
					} else if (bitrate.equals(ALIAS_BR_HIGH)) {
						videoInfo.setBitrate(BITRATE_HIGH);						
					} else if (bitrate.equals(ALIAS_BR_MED)) {
						videoInfo.setBitrate(BITRATE_MED);
					} else if (bitrate.equals(ALIAS_BR_LOW)) {
						videoInfo.setBitrate(BITRATE_LOW);
					} else {
						videoInfo.setBitrate(Integer.parseInt(bitrate));
					}
				} catch (Exception e) {/*ignore*/}
			}
		}
		return videoInfo;
	}

	/**
	 * Picks the supported preview size with the smallest pixel area, ignoring sizes under 25344
	 * pixels. Among 640x480, 320x240 and 160x120 (19200 pixels, skipped) it returns 320x240; it
	 * returns null when no size qualifies.
	 */
	private static Camera.Size getMinPreviewSize(Camera.Parameters cameraParams) {
		Camera.Size minPreviewSize = null;
		int minSquare = Integer.MAX_VALUE;
		for(Camera.Size s : cameraParams.getSupportedPreviewSizes()) {
			int square = s.width * s.height;
			if (square < minSquare && square >= 25344) {
				minSquare = square;
				minPreviewSize = s;
			}
		}
		return minPreviewSize;
	}
	
	public static String getPrefix(Quality type) {
		return PREFIX + qualityPrefix(type);
	}

	public Quality getType() {
		return type;
	}
	
	public VideoInfo getVideoInfo() {
		return videoInfo;
	}
	
	public boolean getAutoFocus() {
		return autoFocus;
	}
	
	public int getDisplayOrientation() {
		return displayOrientation;
	}
	
	/**
	 *	@return null if not specified
	 */
	public Integer getCameraOrientation() {
		return cameraOrientation;
	}
	
	public final boolean getMirrorCorrection() {
		return mirrorCorrection;
	}

	public Map<String, String> getCustom() {
		return custom;
	}

	/**
	 * Computed on the first call and cached, so later calls return that size. An inverted
	 * resolution swaps the sides, e.g. 1280x720 becomes 720x1280.
	 */
	public QSize getVideoSize(int orientation) {
		if (null == videoSize) {
			if (getVideoInfo().isInvertResolution(orientation)) {
				videoSize = new QSize( getVideoInfo().getHeight(), getVideoInfo().getWidth() );	//inverted resolution
			} else {
				videoSize = new QSize( getVideoInfo().getWidth(), getVideoInfo().getHeight() );
			}
		}
		return videoSize;
	}

	/**
	 * Falls back recursively when a rotation has no blob: 270 tries 90, and 90, 180 or any other
	 * nonzero value tries 0, where the search ends. With blobs only for 0 and 90, rotation 270
	 * gets the 90 blob and 180 gets the 0 blob.
	 */
	public byte[] getVideoAux(int rotation) {
		byte[] stream = null;
		if (videoAux != null) {
			stream = videoAux.get(rotation);
			if (stream == null) {
				if (rotation != 0) {
					QLog.v(TAG, "video-aux for rotation on " + rotation + " degrees not found");
					switch (rotation) {
					case 270:
						stream = getVideoAux(90);
						break;

					default:
						stream = getVideoAux(0);
					}
					
				} else {
					QLog.v(TAG, "video-aux for " + rotation + " returned");
				}
			} else {
				QLog.v(TAG, "video-aux for " + rotation + " returned");
			}
		}
		return stream;
	}
	
	private void setVideoAux(byte[] videoAux, int rotation) {
		this.videoAux.put(rotation, videoAux);
	}
	
	public byte[] getAudioAux() {
		return audioAux;
	}
	
	private void setAudioAux(byte[] audioAux) {
		this.audioAux = audioAux;
	}

	public Integer getAudioChannels() {
		return audioChannels;
	}

	public Integer getAudioSampleRate() {
		return audioSampleRate;
	}

	/**
	 * Stores the blobs so a later getRecordingParameters for this quality picks them up; a
	 * rotation of 0, or one not listed, writes "video-aux". Both strings must be non-null, because
	 * System.setProperty rejects null values.
	 */
	public static void updateAux(Quality quality, String videoAux, String audioAux, int videoRotation) {
		
		String audioPropName = getPrefix(quality) + AUDIO_AUX_KEY;
		String videoPropName = getPrefix(quality) + getVideoAuxKey(videoRotation);

		QLog.d(TAG, String.format("%s:%s, %s:%s", audioPropName, audioAux, videoPropName, videoAux));

		System.setProperty(videoPropName, videoAux);
		System.setProperty(audioPropName, audioAux);
	}
	
	private static final String ANGLES_INFO_KEY = "angles";
	private static final int ANGLES_NUMBER = 4;
	
	/**
	 * Maps 90, 180 and 270 to their own keys; any other value, 0 included, gives "video-aux".
	 */
	private static final String getVideoAuxKey(int angle) {
		String key;
		switch (angle) {
		case 90:
			key = VIDEO_AUX_90_KEY;
			break;
			
		case 180:
			key = VIDEO_AUX_180_KEY;
			break;
			
		case 270:
			key = VIDEO_AUX_270_KEY;
			break;
			
		default:
			key = VIDEO_AUX_KEY;
		}
		return key;
	}
}
