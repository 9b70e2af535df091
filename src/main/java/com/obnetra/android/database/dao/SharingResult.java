/*
 * Lists three share outcomes: none, success, and limited.
 */
package com.obnetra.android.database.dao;

public enum SharingResult {
    NONE, SUCCESS, LIMITED
}
