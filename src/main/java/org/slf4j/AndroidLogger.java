/*
 * Sends each logging call to Android's Log under one fixed tag, with one Log method per level;
 * debug output depends on the flag read once when the class loads, while every other level always
 * prints.
 */
package org.slf4j;

import android.util.Log;

import com.obnetra.android.utilities.QikUtil;

public class AndroidLogger implements Logger {

  /**
   * Read once at class initialisation, so later changes to the dev state are not seen.
   */
  public static final boolean isDebugBuild = QikUtil.isDev();
  private final String tag;
  
  public AndroidLogger(String tag) {
    this.tag = tag;
  }
  
  public void error(String format) {
    // The format string is logged as given, with no placeholder substitution.
    Log.e(tag, format);
  }

  public void error(String format, Throwable t) {
    Log.e(tag, format, t);
  }

  public void warning(String format) {
    Log.w(tag, format);
  }

  public void warning(String format, Throwable t) {
    Log.w(tag, format, t);
  }

  public void info(String format) {
    Log.i(tag, format);
  }

  public void info(String format, Throwable t) {
    Log.i(tag, format, t);
  }

  public void debug(String format) {
    if(isDebugBuild) {
      Log.d(tag, format);
    }
    

  }

  public void trace(String format) {
    Log.v(tag, format);
  }

}
