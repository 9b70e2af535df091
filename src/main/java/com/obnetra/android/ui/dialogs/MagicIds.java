/*
 * Shared zero constant NULL, meaning no resource or no id.
 */
package com.obnetra.android.ui.dialogs;

public interface MagicIds {
  public final static int NULL = 0;
}
