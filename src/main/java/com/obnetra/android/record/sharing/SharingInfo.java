/*
 * Holds one sharing target's identifiers, resource IDs and opt-in message key in final fields.
 * SharingInfoFactory builds it and callers read it through getters.
 */
package com.obnetra.android.record.sharing;

import android.content.Context;

import com.obnetra.android.utilities.QikPreferences;

public class SharingInfo {

  /**
   * The factory passes lower-case identifiers here, such as "twitter", next to a display name such
   * as "Twitter".
   */
  private final String databaseName;
  private final String name;
  /**
   * These are R constants chosen by the factory, and the getters return them as plain ints without
   * resolving them.
   */
  private final int resourceId;
  private final int textHintResId;
  /**
   * Key for the opt-in message in preferences, not a resource ID.
   */
  private final String optMessageKey;
  private final int buttonDrawable;
  private final int buttonText;
  
  public SharingInfo(String databaseName, 
                        String name, 
                        int resourceId,
                        String optMessageKey,
                        int textHintResId,
                        int buttonDrawable,
                        int buttonText) {
    this.databaseName = databaseName;
    this.name = name;
    this.resourceId = resourceId;
    this.optMessageKey = optMessageKey;
    this.textHintResId = textHintResId;
    this.buttonDrawable = buttonDrawable;
    this.buttonText = buttonText;
  }
  
  public String getDatabaseName() {
    return databaseName;
  }
  
  public String getName() {
    return name;
  }
  
  public int getResourceId() {
    return resourceId;
  }
  
  public int getTextHintResourceId() {
    return textHintResId;
  }
  
  public int getButtonText() {
    return buttonText;
  }
  
  public int getButtonDrawable() {
    return buttonDrawable;
  }
  
  /**
   * Looks the message up in QikPreferences by optMessageKey on every call instead of storing the
   * text.
   */
  public String getOptMessage(Context context) {
    return QikPreferences.getOptMessage(optMessageKey);
  }

}
