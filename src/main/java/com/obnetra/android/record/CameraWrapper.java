/*
 * Opens one device camera for recording, configures it from RecordingParameters for a chosen
 * Quality, and frees it again. init must run first: it closes any previous camera, picks an open
 * strategy from the CameraType and SDK checks, then sends preview size, frame rate, custom
 * key/value pairs and display orientation to the camera in one setParameters call. The derived
 * RecordingParameters and the raw Camera.Parameters are both cached, and getRecordingParameters
 * reuses them until the quality changes. unlock and lock release and reclaim the camera around use
 * by another process, and release stops the preview and frees the camera.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.obnetra.android.QikApp;
import com.obnetra.android.record.oem.HTCDruid;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class CameraWrapper {
	private static final String TAG = CameraWrapper.class.getSimpleName();

	private Camera camera; // camera for recording
	private RecordingParameters params = null; // used to store fps, size, fps range, etc
	private Camera.Parameters cameraParameters = null; // used to store whole parameters obj
	/**
	 * Quality that params and cameraParameters were last built for; passing a different quality to
	 * getRecordingParameters forces a rebuild.
	 */
	private Quality latestQuality = null;
	
	/**
	 * Created once and reused by later calls; reset to null after any failure.
	 */
	static DexClassLoader motorolaClassLoader = null;
	/**
	 * Set to true after the first failed attempt so later calls return null at once without
	 * retrying; nothing in this class resets it.
	 */
	static boolean bNotFound = false;

    /**
     * Rebuilds when nothing is cached or the quality differs from the last one, otherwise returns
     * the cached object; with no open camera the parameters are built from null Camera.Parameters.
     */
    public RecordingParameters getRecordingParameters(Quality quality) {
		QLog.v(TAG, "Getting recording parameters for quality: "+quality);
        if (params == null || latestQuality != quality) {
        	cameraParameters = (camera != null)? camera.getParameters() : null;
        	latestQuality = quality;
            params = RecordingParameters.getRecordingParameters(quality,
                    cameraParameters);
        }
        return params;
    }
	    
	/**
	 * Static and synchronized so the shared loader and the failure latch are updated by one thread
	 * at a time; returns null when the vendor library is absent or any step fails.
	 */
	private synchronized static Camera openMotorolaFrontCamera() {
		Camera aCamera = null;
		if (bNotFound)
			return aCamera;
		try {
			if (motorolaClassLoader == null) {
				String filePath = QikApp.context().getFilesDir()
						.getAbsolutePath()
						+ "/com.motorola.hardware.frontcamera.dex";
				File dexFile = new File(filePath);
				// Any existing optimized dex file in the app files directory is deleted before the
				// loader is created, so the loader writes a fresh one there.
				if (dexFile.exists()) {
					try {
						dexFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				// Loads the vendor jar from the system framework directory, writes optimized
				// output to the files directory and delegates to this class's own loader.
				motorolaClassLoader = new DexClassLoader("/system/framework/com.motorola.hardware.frontcamera.jar",
						QikApp.context().getFilesDir().getAbsolutePath(),
						"system/lib",
						CameraWrapper.class.getClassLoader());
			}
	
			Class<?> c = motorolaClassLoader
					.loadClass("com.motorola.hardware.frontcamera.FrontCamera");
	
			// The static no-argument factory is invoked with a null receiver; setAccessible lets a
			// non-public method be called.
			Method getFrontCamera = c.getDeclaredMethod("getFrontCamera");
			getFrontCamera.setAccessible(true);
			aCamera = (Camera) getFrontCamera.invoke(null);
			if (aCamera != null)
				QLog.d("FrontCameraWrapper",
					"Motorola Front camera created using custom API!");
		} catch (Exception e) {
			e.printStackTrace();
			QLog.d("FrontCameraWrapper",
				"Motorola Front camera API not supported!");
			// Any failure, including a missing class or method, disables this path for the rest of
			// the process.
			bNotFound = true;
			motorolaClassLoader = null;
		}
		return aCamera;
	}
	  
	/**
	 * Returns true only when the camera opened and every configuration step, ending with
	 * setParameters, finished without throwing; any Throwable during configuration yields false.
	 */
	public boolean init( CameraType cameraType, Quality quality) {
		// A wrapper holds one camera, so a previously opened one is freed first.
		if (this.camera != null)
			releaseCamera();

		this.camera = openCamera(cameraType);
		if (camera == null)
			return false;

		boolean bSuccess = false;
		try
    	{
			// The callback only logs: server-died gets a name, and any other code is logged as
			// UNKNOWN_ERROR.
			this.camera.setErrorCallback(new Camera.ErrorCallback() {
    				@Override
    				public void onError(int error, Camera camera) {
    					String errorText = "UNKNOWN_ERROR";
    					if(error == Camera.CAMERA_ERROR_SERVER_DIED)
    						errorText = "CAMERA_ERROR_SERVER_DIED";
    					QLog.e(TAG, "Camera ERROR> "+error+"="+errorText);
    				}
    			});
	        cameraParameters = camera.getParameters();
			params = RecordingParameters.getRecordingParameters(quality, cameraParameters);

			// Supported sizes are only logged; the preview size set below comes from params, not
			// from this list.
			List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
			for(Camera.Size s : supportedPreviewSizes) {
				QLog.v(TAG, String.format("supported size: %dx%d", s.width, s.height));
			}
			setPreviewSize(cameraParameters, cameraType);
			
			QLog.v(TAG, String.format("used preview  framerate: %d",(params.getVideoInfo().getFramerate())));
            cameraParameters.setPreviewFrameRate(params.getVideoInfo().getFramerate());

			// Custom pairs are set after preview size and frame rate on the same object, so a
			// custom key for either one wins.
			Map<String, String> custom = params.getCustom();
			for (Map.Entry<String, String> e : custom.entrySet()) {
				String value = e.getValue();
				String key = e.getKey();
				cameraParameters.set(key, value);
				QLog.v(TAG,key+": "+value);
			}

			if(QikUtil.support22()) {
				camera.setDisplayOrientation(params.getDisplayOrientation());
			}
			// Every edit so far lives in the local Parameters object; nothing reaches the camera
			// until this call.
			camera.setParameters(cameraParameters);
			bSuccess = true;
		}
		catch (Throwable e) {
			bSuccess = false;
		}
		return bSuccess;
	}

	/**
	 * Width and height come from params; for the front camera on the tablet model check they are
	 * swapped without a temporary, e.g. 640x480 gives swap 1120, height 640, width 480.
	 */
	private void setPreviewSize( android.hardware.Camera.Parameters p, CameraType cameraType) {
		int width = params.getVideoInfo().getWidth();
		int height = params.getVideoInfo().getHeight();
		
	    if (QikUtil.isSamsungGalaxyTab() && (cameraType == CameraType.FRONT)) {
	        int swap;

	        swap = width + height;
	        height = swap - height;
	        width = swap - height;
	    }
		QLog.v(TAG, String.format("used preview  size: %dx%d", width, height));
		p.setPreviewSize(width,height);
	}
 
	/**
	 * C3D when support23 is false matches no branch and yields null; any Throwable while opening
	 * is swallowed and null is returned.
	 */
	@SuppressWarnings("deprecation")
	private Camera openCamera(CameraType cameraType) {
		Camera result = null;
    	try {
    		if( cameraType == CameraType.C3D && QikUtil.support23()) {
    			QLog.d(TAG,"opening 3D camera");
    			result = Camera.open(HTCDruid.get3DCamID());
    		} else if( cameraType == CameraType.BACK) {
    			QLog.d(TAG,"opening back camera");
    			result = Camera.open();
    		} else if(cameraType == CameraType.FRONT) {
    			// On pre-2.3 devices passing the model check the vendor library is tried first,
    			// and a null result falls through to the generic paths below.
    			if (!QikUtil.support23() && QikUtil.isOlympus()) {
    				/*start code for front camera on motorola droid using custom Motorola API */
    				result = openMotorolaFrontCamera();
    				/* end of special code for Motorola camera API */
    			}
    			if(result == null) { 
					if (QikUtil.support23()) {
						QLog.d(TAG,"opening front camera using Gingerbread api");
						result = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} else if (isFroyoParametersManipulated( )) {
						QLog.d(TAG,"opening front camera using special parameters");
						result = Camera.open();
					} else {
						QLog.d(TAG,"opening front camera using reflection");
						result = openCameraViaReflection();
					}
				}
			}
    		
    		if(result == null)
    			 QLog.d(TAG,"camera is null");
    	} catch (Throwable e) {}
    	return result;
	}
	
	/**
	 * Looks up a Camera.open(String) overload by reflection and asks for "secondary"; if lookup or
	 * invocation throws, the default camera is opened instead, which can itself throw back to
	 * openCamera.
	 */
	private Camera openCameraViaReflection() {
		Camera c = null;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");

			Method open = cameraClass.getDeclaredMethod("open", String.class);
			open.setAccessible(true);
			c = (Camera)open.invoke(null, "secondary" );
		} catch (Throwable e) {
			c = Camera.open();
		}
		return c;
	}

	/* pre-2.3 devices whose front camera is opened with the default open() call */
	private boolean isFroyoParametersManipulated( ) {
    	// False whenever support23 is true; otherwise true if any one of the device checks
    	// matches.
    	return  (!QikUtil.support23() &&
                    (QikUtil.isOlympus() || 
                     QikUtil.isSamsungDevice() || 
                     Build.MODEL.startsWith("GT-I9000") ||
                     QikUtil.isDellTab() ||
                     QikUtil.isSamsungDempsey() ||
                     QikUtil.isLGStar())
            );
	}
	
	/**
	 * Reconnect runs first and release runs in finally even if reconnect throws; exceptions are
	 * swallowed and camera is set to null afterwards.
	 */
	private void releaseCamera( ) {
		try {
			try {
				camera.reconnect();
			} finally {
				camera.release();
			}
		} catch(Exception e) {}
		camera = null;
	}
	
	
    /**
     * Camera calls sit in this nested class and are reached only after the class probe in lock or
     * unlock succeeds.
     */
    final private static class MethodCaller {
        public static void unlock(Camera mCamera) {
            mCamera.unlock();
        }

        /**
         * Reclaims the camera by reconnect; an IOException is dropped, so a failed reconnect is
         * not reported.
         */
        public static void lock(Camera mCamera) {
            try {
                mCamera.reconnect();
            } catch (IOException e){}
        }
    }
	
	
	/**
	 * Class.forName throws ClassNotFoundException when the class is absent; it is caught and only
	 * logged, leaving the camera untouched.
	 */
	public void unlock(){
		QLog.v(TAG, "unlock");
		try {
			Class.forName("android.app.WallpaperManager");
			MethodCaller.unlock(camera);
		} catch (Exception e) {
			QLog.v(TAG,"Device doesn't support 2.0 API");
		}
		QLog.v(TAG, "unlock done");
	}
	
	public void lock(){
		QLog.v(TAG, "lock");
		try {
			Class.forName("android.app.WallpaperManager");
			MethodCaller.lock(camera);
		} catch (Exception e) {
			QLog.v(TAG,"Device doesn't support 2.0 API");			
		}
		QLog.v(TAG, "lock done");
	}

    public Camera getCamera()
    {
        return camera;
    }
	
    /**
     * No-op when no camera is open; nested finally blocks make stopPreview run even if reconnect
     * throws, and release run even if stopPreview throws, after which the exception is logged.
     */
    public synchronized void release() {
		try {
			if (camera == null)
				return;
			QLog.v(TAG,"release");
			try {
				camera.reconnect();
			} finally {
				try {
					camera.stopPreview();
				} finally {
					camera.release();
					camera = null;
				}
			}
			QLog.v(TAG,"release done");
		} catch (Exception e) {
			QLog.w(TAG,"failed on release", e);
		}
    }
	
	/**
	 * Builds HD parameters without camera parameters and reports false when HD is disabled or
	 * unspecified, true otherwise.
	 */
	public boolean isHDSupported(Context context) {
		RecordingParameters hdQualityParams = RecordingParameters.getRecordingParameters(Quality.HD, null);
		return (hdQualityParams.isQualityDisabled() || hdQualityParams.isQualityUnspecified())? false : true;
	}
	
	/**
	 * Returns the object last fetched by init or getRecordingParameters, or null before either has
	 * run.
	 */
	public Camera.Parameters getCameraParameters(){
		return cameraParameters;
	}

}
