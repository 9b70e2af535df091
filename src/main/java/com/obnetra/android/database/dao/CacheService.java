/*
 * Keeps PNG thumbnails in one folder under the app's directory on external storage. Callers get a
 * full path from getThumbnailPath, which first makes sure the folder and its .nomedia marker
 * exist. They then read the file with loadThumbnail or write it with storeThumbnail. dropCache
 * deletes the whole folder, and the next getThumbnailPath call creates it again.
 */
package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**Thumbnails cache operating service*/
public class CacheService {
    private static String TAG = CacheService.class.getSimpleName();

    /**
     * thumbnail dir inside external storage
     */

    private static final String THUMBNAIL_DIR = Environment.getExternalStorageDirectory()
        .toString() + "/Android/data/" + QikApp.context().getPackageName() +
        "/files/thumbnails";

    static String getThumbnailPath(String filename) {
        initCache();
        return THUMBNAIL_DIR + "/" + filename;
    }

    /**
     * A missing file gives null without any decoding, and BitmapFactory also returns null for a
     * file it cannot decode.
     */
    static Bitmap loadThumbnail(String filepath) {
            File file = new File(filepath);
            if (file.exists()) {
                return BitmapFactory.decodeFile(filepath);
            } else
                return null;
    }

    static void storeThumbnail(String fpath, Bitmap thumbnail) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fpath);
            // PNG is lossless, so the quality value 50 has no effect on the output.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.flush();
        } finally {
            if (out != null) out.close();
        }
    }

    private static void initCache(){
        File thumbDir = new File(THUMBNAIL_DIR);
        if(!thumbDir.exists()){
            QLog.e(TAG,"creating thumbnail dir" + thumbDir.getAbsolutePath());
            thumbDir.mkdirs();
        }
        // The empty .nomedia file tells the Android media scanner to skip this folder, so the
        // thumbnails do not show up in gallery apps.
        final File fileSkip = new File(THUMBNAIL_DIR + "/.nomedia" );
        if(!fileSkip.exists()){
            try {
                fileSkip.createNewFile();
            } catch (IOException e) {
                QLog.e(TAG,"could not create thumbnail skipper '"+ fileSkip.getAbsolutePath() + "'" + e);
            }
        }
    }

    public static void dropCache(){
       File thumbDir = new File(THUMBNAIL_DIR);
        QLog.e(TAG,"dropping thumbnail dir" + thumbDir.getAbsolutePath());
       QikUtil.deleteDirectory(thumbDir);
    }
}
