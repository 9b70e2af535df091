/*
 * Reports free space on the internal data partition and, when mounted, on external storage, each
 * computed as available blocks times block size from StatFs, and checks internal space against a
 * fixed minimum.
 */
package com.obnetra.android.utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryUtils {
    public final static int ERROR = -1;
    /**
     * Threshold in bytes (81920); isEnoughInternalMemory needs strictly more, so 20 free blocks of
     * 4096 bytes, exactly 81920, count as not enough.
     */
    public static final int MININAL_ALLOWED_INTERNAL_MEMORY_SIZE = 80 * 1024;
    private final static String TAG = MemoryUtils.class.getSimpleName();

    public static boolean isEnoughInternalMemory() {
        long availableMemory = getAvailableInternalMemorySize();
        QLog.i(TAG, "Available memory: " + availableMemory);
        return availableMemory > MININAL_ALLOWED_INTERNAL_MEMORY_SIZE;
    }

        public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns -1, the same value as ERROR, when external storage is not in the mounted state.
     */
    public static long getAvailableExternalMemorySize() {
        long result = -1;        
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        }
        return result;
    }
}
