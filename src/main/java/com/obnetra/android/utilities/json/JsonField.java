/*
 * Runtime-retained annotation carrying a JSON field name and a required flag that defaults to
 * true.
 */
package com.obnetra.android.utilities.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {
    String name();

    boolean required() default true;
}
