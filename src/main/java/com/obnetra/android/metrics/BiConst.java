/*
 * Shared integer constants for metrics: two record-type tags, an upload limit and a re-upload
 * delay in seconds.
 */
package com.obnetra.android.metrics;

public class BiConst {

    public static final int TYPE_CDR = 1;

    public static final int TYPE_CODEC = 2;

    public static final int BI_UPLOAD_LIMIT = 10;

    public static final int BI_REUPLOAD_DELAY_SECONDS = 10;
}
