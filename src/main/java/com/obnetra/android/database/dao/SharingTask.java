/*
 * Holds the progress action text and the target label of one pending share.
 */
package com.obnetra.android.database.dao;

public class SharingTask {
    public final String target;
    public final String action;

    SharingTask(String action, String target){
        this.target = target;
        this.action = action;
    }
}
