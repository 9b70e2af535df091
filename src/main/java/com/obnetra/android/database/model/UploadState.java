/*
 * Upload lifecycle of a stream: local, requested, started, uploaded.
 */
package com.obnetra.android.database.model;

public enum UploadState {
	LOCAL, UPLOAD_REQUESTED, UPLOAD_STARTED, UPLOADED
}
