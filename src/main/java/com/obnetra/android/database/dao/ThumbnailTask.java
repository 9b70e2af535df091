/*
 * Runnable that makes a thumbnail bitmap for a video file and sends it to a Handler as a message
 * whose what is callbackPosition and whose obj is the bitmap. Requests for exactly 64 by 64 go
 * through LocalThumbnailCache: a stored thumbnail is sent directly, and a newly made one is stored
 * after sending. Other sizes are always made from the video, scaled to fill the target and cropped
 * around the centre. If the video yields no usable bitmap, or the target size is not positive, no
 * message is sent.
 */
package com.obnetra.android.database.dao;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;

class ThumbnailTask implements Runnable {

    /**
     * Read once when the class loads and used for every task.
     */
    static final float scale = PhoneInfo.getScreenDensity();

	final String filename;
	final float iconWidth;
	final float iconHeight;
	/**
	 * When true, iconWidth and iconHeight are in density-independent units and are multiplied by
	 * the screen density.
	 */
	final boolean densityScale;
	final Handler handler;
	final int callbackPosition;

    final static String TAG = ThumbnailTask.class.getSimpleName();

	ThumbnailTask(
			String filename,
			float iconWidth,
			float iconHeight,
			boolean densityScale,
			Handler handler,
			int callbackPosition) {
		this.filename = filename;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.densityScale = densityScale;
		this.handler = handler;
		this.callbackPosition = callbackPosition;
	}

	@Override
	public void run() {

        if (!TextUtils.isEmpty(filename)) {

            // The 64 check uses the unscaled request size, so cache use does not depend on
            // densityScale or density.
            if(LocalThumbnailCache.thumbnailExists(filename) && iconHeight == 64 && iconWidth == 64) {

                final Bitmap thumbnail = LocalThumbnailCache.getThumbnail(filename);

                final Message message = handler.obtainMessage(callbackPosition, thumbnail);
                handler.sendMessage(message);

            } else {

                final Bitmap thumbnail = QikUtil.createVideoThumbnail(filename);
                if (thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {

                    // Rounded to the nearest pixel: 64 at density 1.5 gives 64 * 1.5 + 0.5 = 96.5,
                    // truncated to 96.
                    final int resultantWidth = (int) (densityScale ? iconWidth * scale + 0.5f : iconWidth);
                    final int resultantHeight = (int) (densityScale ? iconHeight * scale + 0.5f : iconHeight);

                    /* Scale the video thumbnail: either shrink it or zoom in. */
                    if (resultantWidth > 0 && resultantHeight > 0) {
                        final float bmpWidth = thumbnail.getWidth();
                        final float bmpHeight = thumbnail.getHeight();
                        // Taking the larger factor makes the scaled bitmap cover the target in
                        // both directions, and the overflow is cropped. For a 320x240 frame and a
                        // 96x96 target: xf = 97/320 ≈ 0.303, yf = 97/240 ≈ 0.404, factor ≈ 0.404.
                        final float xf = (resultantWidth + 1) * 1.0f / bmpWidth;
                        final float yf = (resultantHeight + 1) * 1.0f / bmpHeight;
                        final float factor = Math.max(xf, yf);

                        // The source region that maps onto the target at this factor; in the
                        // example, 96/0.404 ≈ 237.5 on each side, centred at offsets 41 and 1.
                        float cutWidth = resultantWidth / factor;
                        float cutHeight = resultantHeight / factor;
                        // Keeps the crop region inside the bitmap so createBitmap gets valid
                        // bounds.
                        if (cutWidth > bmpWidth) {
                            cutWidth = bmpWidth;
                        }
                        if (cutHeight > bmpHeight) {
                            cutHeight = bmpHeight;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postScale(factor, factor);
                        Bitmap resizedThumbNail = Bitmap.createBitmap(
                                thumbnail,
                                (int) ((bmpWidth - cutWidth) * 0.5f),
                                (int) ((bmpHeight - cutHeight) * 0.5f),
                                (int) cutWidth,
                                (int) cutHeight,
                                matrix, true);
                        // The source frame is recycled once the scaled crop has been made.
                        thumbnail.recycle();

                        // The bitmap is sent before it is written to the cache, so a storage
                        // failure cannot stop delivery.
                        final Message message = handler.obtainMessage(callbackPosition, resizedThumbNail);
                        handler.sendMessage(message);

                        if (iconWidth == 64 && iconHeight == 64) {
                            try {
                                LocalThumbnailCache.storeThumbnail(filename, resizedThumbNail);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
	}

}
