/*
 * Runtime-retained marker annotation with no members.
 */
package com.obnetra.android.utilities.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonType {
}
