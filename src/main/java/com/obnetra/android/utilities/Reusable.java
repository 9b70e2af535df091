package com.obnetra.android.utilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for showing that object can be reused
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Reusable {
}
