/*
 * Chooses a video codec, audio codec and container for recording from a fixed table of five
 * combinations and exposes the current one. The constructor picks a starting index from the
 * recording.codec_profile system property, falling back to H.264 when QikUtil.support23 is true
 * and to MPEG-4 SP with AMR in 3GP otherwise. Callers can step forward through the table with
 * hasNextProfile and nextProfile. The getters and the signalling maps turn the current entry into
 * MediaRecorder constants, a file extension and signalling codec ids.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.media.MediaRecorder;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.util.HashMap;

//     VIDEO_CODEC:

//    * H.263, H.264, MPEG-4 SP, "".

//     AUDIO_CODEC:

//    * MPEG-4 AAC LC, AMR-NB, AMR-MB, or "".

//     FILE_FORMAT:

//    * THREE_GPP or MPEG-4.

public class EncoderProfiles {

	private final static String RECORDING_PROFILE = "recording.codec_profile";
	private final static String CODEC_PROFILE_MPEG_AAC = "mpeg_aac";
	private final static String CODEC_PROFILE_MPEG_AMR = "mpeg_amr";
	private final static String CODEC_PROFILE_H263 = "h263";
	private final static String CODEC_PROFILE_H264 = "h264";
	private final static String CODEC_PROFILE_3D = "3d";

	public final static String EXT_3GP = ".3gp";
	public final static String EXT_MP4 = ".mp4";

	// encoder -> codec id used in signalling
	public final static HashMap<Integer,Integer> signallingVideoCodec = CollectionUtils.newMap(new Integer[] {
			MediaRecorder.VideoEncoder.H264, 2,
			MediaRecorder.VideoEncoder.MPEG_4_SP, 0,
			MediaRecorder.VideoEncoder.H263, 1});

	/**
	 * AAC maps to 2 and AMR-NB to 0; no other audio encoder has an entry.
	 */
	public final static HashMap<Integer,Integer> signallingAudioCodec = CollectionUtils.newMap(new Integer[] {
			MediaRecorder.AudioEncoder.AAC, 2,
			MediaRecorder.AudioEncoder.AMR_NB, 0});

	private final static String TAG = EncoderProfiles.class.getSimpleName();

	/**
	 * One table row holding a MediaRecorder VideoEncoder, AudioEncoder and OutputFormat constant.
	 */
	private static  class EncoderProfile {
     	final int mVideoCodec;
     	final int mAudioCodec;
     	final int mFileFormat;

     	EncoderProfile(int videoCodec, int audioCodec, int fileFormat) {
     		mVideoCodec = videoCodec;
     		mAudioCodec = audioCodec;
     		mFileFormat = fileFormat;
     	}

     	/**
     	 * .3gp only for THREE_GPP; every other format, MPEG_4 included, yields .mp4.
     	 */
     	public final String getExtension( ) {
     		String ext;
     		switch( mFileFormat ) {
     		case MediaRecorder.OutputFormat.THREE_GPP:
     			ext = EXT_3GP;
     			break;
     		default: ext = EXT_MP4;
     		}
     		return ext;
     	}
    }

	 /**
	  * Positions matter: the constructor and nextProfile refer to entries by index, and index 4,
	  * chosen for the 3d property, repeats the H.264, AAC, MP4 combination of index 0.
	  */
	 final EncoderProfile[] ENCODER_PROFILES = new EncoderProfile[] {

		 		new EncoderProfile(MediaRecorder.VideoEncoder.H264,
						            MediaRecorder.AudioEncoder.AAC,
						            MediaRecorder.OutputFormat.MPEG_4),             // H264, AAC, MP4

		 		new EncoderProfile(MediaRecorder.VideoEncoder.MPEG_4_SP,
						            MediaRecorder.AudioEncoder.AAC,
						            MediaRecorder.OutputFormat.MPEG_4),             // MPEG, AAC, MP4
		         
				new EncoderProfile(MediaRecorder.VideoEncoder.MPEG_4_SP,
				        			MediaRecorder.AudioEncoder.AMR_NB,
				        			MediaRecorder.OutputFormat.THREE_GPP),          // MPEG, AMR, 3GP

				new EncoderProfile(MediaRecorder.VideoEncoder.H263,
						            MediaRecorder.AudioEncoder.AMR_NB,
						            MediaRecorder.OutputFormat.THREE_GPP),          // H263, AMR, 3GP

				
				new EncoderProfile(MediaRecorder.VideoEncoder.H264,
						            MediaRecorder.AudioEncoder.AAC,
						            MediaRecorder.OutputFormat.MPEG_4)             // H264, AAC, MP4
     		};

     /**
      * Index into ENCODER_PROFILES for the current entry; valid values are 0 to 4, because the
      * getters index the array directly.
      */
     int mEncoderProfile = 0;
     
     /**
      * True while a later entry exists, meaning the index is below 4; starting at 2, two
      * nextProfile calls reach 4 and it turns false.
      */
     public boolean hasNextProfile( ) {
     	return (mEncoderProfile < ENCODER_PROFILES.length-1);
     }

     /**
      * Advances one entry without a bounds check, so hasNextProfile must be tested first.
      */
     public void nextProfile( ) {
    	 mEncoderProfile++;
		QLog.d(TAG,"Switching to profile #"+mEncoderProfile);
    }
    /**
     * Create Encoder Profile settings looking up for
     * settings in system properties with expected keys:
     * <p>
     * "recording.codec_profile"
     */
    public EncoderProfiles(Context context) {
    	// System.getProperty returns null when the key is unset; equals is called on the
    	// constants, so null simply matches none of them.
    	String codec_profile = System.getProperty(RECORDING_PROFILE);
    	
    	if (CODEC_PROFILE_3D.equals(codec_profile)) {
    		mEncoderProfile = 4;
    	} else if (CODEC_PROFILE_H264.equals(codec_profile)) {
    		mEncoderProfile = 0;
    	} else if (CODEC_PROFILE_H263.equals(codec_profile)) {
    		mEncoderProfile = 3;
    	} else if (CODEC_PROFILE_MPEG_AMR.equals(codec_profile)) {
    		mEncoderProfile = 2;
    	} else if (CODEC_PROFILE_MPEG_AAC.equals(codec_profile)) {
    		mEncoderProfile = 1;
    	} else if (isH264Device()) {
    			mEncoderProfile = 0;
    	} else {
    		mEncoderProfile = 2;
    		QLog.w(TAG,"Warning! profile for recording.json var 'codec_profile' is not specified");
    	}

    	QLog.d(TAG,"Choosing profile "+mEncoderProfile);		
    }
    
    /**
     * File extension for the container of the current profile
     */
    public String getExtension( ) {
    	return ENCODER_PROFILES[mEncoderProfile].getExtension( );
    }

	@Override
	public String toString( ) {
		return "EncoderProfile: vc="+ENCODER_PROFILES[mEncoderProfile].mVideoCodec+
				" ac="+ENCODER_PROFILES[mEncoderProfile].mAudioCodec+
				" ff="+ENCODER_PROFILES[mEncoderProfile].mFileFormat;
	}

     /**
      * Decides by the SDK check alone; no device model is consulted.
      */
     private boolean isH264Device( ) {
		QLog.d(TAG,"isH264 called");
		
		return QikUtil.support23();
    }

    /**
     * Only logs the current index and changes no state.
     */
    public void update( ) {
		QLog.v(TAG, "Using profile #"+mEncoderProfile);
	}
    
    public int getVideoCodec( ) {
    	return ENCODER_PROFILES[mEncoderProfile].mVideoCodec;
    }
    
    public int getAudioCodec( ) {
    	return ENCODER_PROFILES[mEncoderProfile].mAudioCodec;
    }

    public int getContainerType( ) {
    	return ENCODER_PROFILES[mEncoderProfile].mFileFormat;
    }

    /**
     * Unboxes the map entry for the current video encoder, e.g. H263 gives 1 and MPEG_4_SP gives
     * 0.
     */
    public int getSignallingVideoCodec() {
    	return signallingVideoCodec.get(getVideoCodec());
    }

    /**
     * Unboxes the map entry for the current audio encoder, e.g. AMR_NB gives 0 and AAC gives 2.
     */
    public int getSignallingAudioCodec() {
    	return signallingAudioCodec.get(getAudioCodec());
    }
    
    /**
     * Package-private; sets the index directly with no range check, so the value must be 0 to 4.
     */
    void setProfile(int profile) {
    	mEncoderProfile = profile;
    }    
}
