/*
 * Maps a local media file path to a thumbnail in the shared cache folder and passes the work on to
 * CacheService.
 */
package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class LocalThumbnailCache {
    /**
     * Keeps the last path segment and replaces its last four characters with .png, which assumes a
     * three-letter extension: /sdcard/DCIM/clip.mp4 becomes clip.png. A name shorter than four
     * characters gives null.
     */
    private static String getThumbnailFilePath(String filename){
        String[] arr =  filename.split("/");
        String fname = arr[arr.length - 1];
        String name = null;
        if(fname.length() >= 4 )
            name = fname.substring(0, fname.length() - 4) + ".png" ;
        return name != null ? CacheService.getThumbnailPath(name) : null;
    }

    public static Bitmap getThumbnail(String filename) {
        return CacheService.loadThumbnail(getThumbnailFilePath(filename));
    }

    public static void storeThumbnail(String filename, Bitmap coverFrame) throws IOException {
        CacheService.storeThumbnail(getThumbnailFilePath(filename), coverFrame);
    }

    /**
     * A null path from a too-short name counts as having no thumbnail.
     */
    public static boolean thumbnailExists(String filename) {
        String path = getThumbnailFilePath(filename);
        if(TextUtils.isEmpty(path))
            return false;
        else
            return new File(path) .exists();
    }

    public static void dropCache(){
        CacheService.dropCache();
    }
}
