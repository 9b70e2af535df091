/*
 * Produces bitmaps from media files through the platform MediaMetadataRetriever: a video frame via
 * createThumbnail and a downscaled embedded picture via getEmbeddedPicture. A static initializer
 * looks up the retriever's methods by reflection once, when the class loads. It prefers a
 * setDataSource/getFrameAtTime pair and falls back to a setMode/setDataSource/captureFrame trio,
 * recording the choice in the static state that createThumbnail switches on. Each call creates its
 * own retriever and releases it in a finally block, so no retriever is shared between calls.
 */
package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

@SuppressWarnings("unchecked")
class MediaMetadataRetrieverWrapper {
    private static final String TAG = QikUtil.class.getSimpleName();
    /**
     * STATE_ERROR is the starting value, so if neither lookup succeeds createThumbnail takes its
     * default branch and returns null.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_OLD = 0;
    private static final int STATE_NEW = 1;
    private static int state = STATE_ERROR;

    private static java.lang.reflect.Method setMode;
    private static java.lang.reflect.Method setDataSourceOld;
    private static java.lang.reflect.Method captureFrame;
    private static java.lang.reflect.Method setDataSourceNew;
    private static java.lang.reflect.Method getFrameAtTime;

    static {
        initCompatibility();
    }

    /**
     * Passed to extractMetadata to read the MIME type that the 3D check in createThumbnail
     * compares against.
     */
    private static int METADATA_KEY_MIMETYPE = 12;

    /**
     * Both lookups in the first block must succeed; if either is missing, the whole fallback trio
     * is looked up instead, and a missing fallback method leaves state at STATE_ERROR.
     */
    private static void initCompatibility() {
        try {
            QLog.d(TAG, "Initializing MediaMetadataRetriever...");

            QLog.v(TAG, "\t It has following methods: " + Arrays.deepToString(MediaMetadataRetriever.class.getMethods()));

            setDataSourceNew = MediaMetadataRetriever.class.getMethod("setDataSource", new Class[]{String.class});

            getFrameAtTime = MediaMetadataRetriever.class.getMethod("getFrameAtTime");

            QLog.d(TAG, "API10 version initialized");
            state = STATE_NEW;
        } catch (NoSuchMethodException e) {
            try {
                setMode = MediaMetadataRetriever.class.getMethod("setMode", new Class[]{int.class});
                setDataSourceOld = MediaMetadataRetriever.class.getMethod("setDataSource", new Class[]{String.class});
                captureFrame = MediaMetadataRetriever.class.getMethod("captureFrame");

                QLog.d(TAG, "Pre-API10 version initialized.");
                state = STATE_OLD;
            } catch (NoSuchMethodException e1) {
                QLog.e(TAG, "Failed to initialize MediaMetadataRetriever", e1);
                state = STATE_ERROR;
            }
        }
    }

    public Bitmap createThumbnail(String src) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays null when state is STATE_ERROR or a reflective call throws, so callers must handle
        // a null bitmap.
        Bitmap result = null;
        try {
            switch (state) {
                case STATE_OLD:
                    setMode.invoke(retriever, new Object[]{2});
                    setDataSourceOld.invoke(retriever, new Object[]{src});
                    result = (Bitmap) captureFrame.invoke(retriever);
                    break;
                case STATE_NEW:
                    setDataSourceNew.invoke(retriever, new Object[]{src});
                    result = (Bitmap) getFrameAtTime.invoke(retriever);
                    // For a video/mp4-3d file on a device QikUtil.isHtcDruid accepts, only the
                    // left half of the frame is kept and then stretched horizontally by 2 to
                    // restore the full width. An 800x480 frame becomes a 400x480 crop, scaled back
                    // to 800x480.
                    if (QikUtil.isHtcDruid() && "video/mp4-3d".equalsIgnoreCase(retriever.extractMetadata(METADATA_KEY_MIMETYPE))) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(2.0f, 1.0f);
                        Bitmap cache = result;
                        result = Bitmap.createBitmap(cache, 0, 0, cache.getWidth() / 2, cache.getHeight(), matrix, true);
                    }
                    break;
                default:
                    break;
            }
        } catch (IllegalAccessException e) {
            QLog.e(TAG, "Failed to create thumbnail: IllegalAccessException");
        } catch (InvocationTargetException e) {
            QLog.e(TAG, "Failed to create thumbnail: InvocationTargetException");
        } finally {
            try { retriever.release(); } catch (java.io.IOException e) { QLog.e(TAG, "release failed"); }
        }
        return result;
    }

    /**
     * Returns null when the file has no embedded picture; otherwise it decodes the picture
     * subsampled toward the maxWidth by maxHeight bounds. Runtime exceptions from setDataSource
     * reach the caller after the retriever is released.
     */
    public Bitmap getEmbeddedPicture(String source, int maxWidth, int maxHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bp = null;
        try {
            retriever.setDataSource(source);
            byte[] thumbnail = retriever.getEmbeddedPicture();
            if (thumbnail == null) {
                return null;
            }

            {
                final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight without allocating pixels, so
                // the ratios can be computed before the real decode.
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, bmpFactoryOptions);

                // Integer ratios, with the smaller one chosen so neither side falls below its
                // bound: a 1200x900 picture with bounds 300x300 gives ratios 3 and 4, so
                // sampleSize is 3. A picture smaller than the bounds gives 0, which the decoder
                // treats as no subsampling.
                int heightRatio = bmpFactoryOptions.outHeight / maxHeight;
                int widthRatio = bmpFactoryOptions.outWidth / maxWidth;
                int sampleSize = Math.min(heightRatio, widthRatio);

                final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                sampledOptions.inPurgeable = true;
                sampledOptions.inSampleSize = sampleSize;

                bp = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, sampledOptions);
            }
        } finally {
            try { retriever.release(); } catch (java.io.IOException e) { QLog.e(TAG, "release failed"); }
        }
        return bp;
    }
}
