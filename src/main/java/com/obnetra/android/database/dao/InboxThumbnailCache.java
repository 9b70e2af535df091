/*
 * Maps a stream id to a thumbnail named id.png in the shared cache folder and passes load, store,
 * existence checks and clearing on to CacheService.
 */
package com.obnetra.android.database.dao;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class InboxThumbnailCache {
    public static String getThumbnailFilePath(String name){
        return CacheService.getThumbnailPath(name + ".png") ;
    }

    public static Bitmap getThumbnail(String qikdbId) {
        return CacheService.loadThumbnail(getThumbnailFilePath(qikdbId));
    }

    public static void storeThumbnail(String qikdbId, Bitmap coverFrame) throws IOException {
        CacheService.storeThumbnail(getThumbnailFilePath(qikdbId), coverFrame);
    }

    public static boolean thumbnailExists(String qikdbId) {
        return new File(getThumbnailFilePath(qikdbId)) .exists();
    }

    /**
     * Clears the whole shared folder, including the thumbnails stored through LocalThumbnailCache.
     */
    public static void dropCache(){
        CacheService.dropCache();
    }
}
