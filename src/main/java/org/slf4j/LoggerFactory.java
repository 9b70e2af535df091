/*
 * Returns a new AndroidLogger for the given tag on every call and caches none.
 */
package org.slf4j;

public class LoggerFactory {

  public static Logger getLogger(String tag) {
    return new AndroidLogger(tag);
  }
}
