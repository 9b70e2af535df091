/*
 * Maps each Network value to a SharingInfo built from fixed names, string and drawable resources,
 * and preference keys. Every create call returns a new instance.
 */
package com.obnetra.android.record.sharing;

import com.obnetra.android.R;

public class SharingInfoFactory {
  
  /**
   * One preference key per network, handed to SharingInfo for its opt-in message lookup.
   */
  private static final String optMessageKeyTw = "twitterStandardText";
  private static final String optMessageKeyFb = "facebookStandardText";
  private static final String optMessageKeyYt = "youtubeStandardText";
  
  public enum Network {
    TWITTER, FACEBOOK, YOUTUBE
  }
  
  public static SharingInfo create(Network network) {
    switch (network) {
    case TWITTER:
      return createTwitter();
      
    case FACEBOOK:
      return createFacebook();
      
    // YOUTUBE and any value not matched above end up here. A null network throws
    // NullPointerException at the switch.
    default:
      return createYoutube();
    }
  }

  private static SharingInfo createTwitter() {
    return new SharingInfo(
        "twitter", 
        "Twitter",
        R.string.twitter,
        optMessageKeyTw,
        R.string.twitter_enter_text_hint,
        R.drawable.twitter,
        R.string.qtn_tweet_it);
  }
  
  private static SharingInfo createYoutube() {
    return new SharingInfo(
        "youtube", 
        "Youtube",
        R.string.youtube,
        optMessageKeyYt,
        R.string.youtube_enter_text_hint,
        R.drawable.youtube,
        R.string.qtn_upload_it);
  }
  
  private static SharingInfo createFacebook() {
    return new SharingInfo(
        "facebook", 
        "Facebook",
        R.string.facebook,
        optMessageKeyFb,
        R.string.facebook_enter_text_hint,
        R.drawable.facebook,
        R.string.qtn_wall_it);
  }
}
