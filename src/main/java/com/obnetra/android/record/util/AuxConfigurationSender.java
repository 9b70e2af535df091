/*
 * Collects a recording's quality mode, camera parameters, rotation and audio and video aux bytes
 * through setters. It then posts them, with device details, as form fields to a fixed profiles
 * endpoint. send does this on a new background thread and posts nothing for qualities that are not
 * live. The setters must run before send, because the thread reads the fields only when it runs
 * and uses whatever values are set at that moment.
 */
package com.obnetra.android.record.util;

import android.hardware.Camera;
import android.os.Build;
import android.util.Base64;

import com.obnetra.android.QikApp;
import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.record.Quality;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.Web;
import com.obnetra.config.DeviceProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used to send the aux information to the servlet
 */
public class AuxConfigurationSender {
  private final Quality quality;
  /**
   * Must be set before send for live qualities, because getResolution calls getPreviewSize on it.
   */
  private Camera.Parameters cameraParameters;
  private byte[] videoAux;
  private byte[] audioAux;
  private int rotation;
  
  private static final String URL = "http://android.videoapp.example:8080/profiles/live";
  protected static final String TAG = AuxConfigurationSender.class.getSimpleName();
  
  /**
   * Constructs a AuxConfigurationSender for a particular quality mode
   * @param quality the quality mode
   */
  public AuxConfigurationSender(Quality quality) {
    this.quality = quality;
  }
  
  /**
   * Sets the current camera parameters
   * @param params the camera parameters
   */
  public void setCameraParameters(Camera.Parameters params) {
    this.cameraParameters = params;
  }

  /**
   * Sets the video aux data
   * @param videoAux the video aux bytes
   */
  public void setVideoAux(byte[] videoAux) {
    this.videoAux = videoAux;
  }
  
  /**
   * Sets the audio aux data
   * @param audioAux the audio aux bytes
   */
  public void setAudioAux(byte[] audioAux) {
    this.audioAux = audioAux;
  }
  
  /**
   * Sets the rotation degree
   * @param degrees 0,90,180,270
   */
  public void setRotation(int degrees) {
    this.rotation = degrees;
  }
  
  /**
   * Sends all of the previously collected data to the servlet
   */
  public void send() {
    Thread t = new Thread(getClass().getSimpleName()) {

      @Override
      public void run() {
        // Only LIVE and LIVE_FFC post anything. For other qualities the thread ends without
        // touching the network.
        boolean liveStream = (quality == Quality.LIVE || quality == Quality.LIVE_FFC);
        
        if (liveStream) {
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("model", getModel()));
          nvps.add(new BasicNameValuePair("manufacturer", getManufacturer()));
          nvps.add(new BasicNameValuePair("api", getAPI()));
          nvps.add(new BasicNameValuePair("platform", getPlatform()));
          nvps.add(new BasicNameValuePair("packageName", getPackageName()));
          nvps.add(new BasicNameValuePair("camera", getCamera()));
          nvps.add(new BasicNameValuePair("rotation", getRotation()));
          nvps.add(new BasicNameValuePair("audio-aux", getAudioAux()));
          nvps.add(new BasicNameValuePair("video-aux", getVideoAux()));
          nvps.add(new BasicNameValuePair("resolution", getResolution()));
          
          // Only these two exceptions are caught and logged. Any other exception thrown in run is
          // not handled here.
          try {
            Web.common.post(URL, nvps);
          } catch (AccountLoggedOutException e) {
            QLog.e(TAG, "Sign off occurred when sending aux", e);
          } catch (IOException e) {
            QLog.e(TAG, "Failed to send aux", e);
          }
        }
      }
      
    };
    
    // Returns at once, and the caller gets no result or signal when the post completes.
    t.start();
  }

  /**
   * NO_WRAP keeps the Base64 text on one line, so the form field holds no line breaks.
   */
  protected String getVideoAux() {
    return Base64.encodeToString(videoAux, Base64.NO_WRAP);
  }

  protected String getAudioAux() {
    return Base64.encodeToString(audioAux, Base64.NO_WRAP);
  }

  /**
   * Reduces rotation to two values: 90 or 270 gives "90", and anything else, such as 0, 180 or 45,
   * gives "0".
   */
  protected String getRotation() {
    String rotation = "0";
    
    switch (this.rotation) {
    case 90:
    case 270:
      rotation = "90";
      break;
    default:
      break;
    }
    
    return rotation;
  }

  /**
   * LIVE_FFC maps to "1" and every other quality maps to "0".
   */
  protected String getCamera() {
    String camera = "0";
    
    switch (quality) {
    case LIVE_FFC:
      camera = "1";
      break;
    default:
      break;
    }
    
    return camera;
  }

  protected String getPackageName() {
    return QikApp.context().getPackageName();
  }

  protected String getPlatform() {
    return DeviceProfile.getSystemProperty("ro.board.platform");
  }

  protected String getAPI() {
    // Build.VERSION.SDK is the API level as a string, for example "14".
    return Build.VERSION.SDK;
  }

  private String getModel() {
    return Build.MODEL;
  }
  
  private String getManufacturer() {
    return Build.MANUFACTURER;
  }
  
  /**
   * Formats the preview size as width x height, so 640 by 480 gives "640x480".
   */
  private String getResolution() {
    Camera.Size size = cameraParameters.getPreviewSize();
    return size.width + "x" + size.height;
  }

  
}
