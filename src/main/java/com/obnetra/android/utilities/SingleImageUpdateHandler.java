/*
 * A Handler bound to one ImageView: when a message carries a ContactsBitmapSearcher.BitmapResult,
 * the bitmap is put on the view by posting it back through this same handler's queue. A null
 * bitmap leaves the view unchanged.
 */
package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.obnetra.android.contacts.ContactsBitmapSearcher;

/**
 * Simple image updater via handler
 * Used to trigger image updating given in Messages
 */
public class SingleImageUpdateHandler extends Handler {

    private ImageView imageView;

    public SingleImageUpdateHandler(ImageView dstImageView) {
        imageView = dstImageView;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a BitmapResult. Any other object makes the cast throw
        // ClassCastException.
        final ContactsBitmapSearcher.BitmapResult result = (ContactsBitmapSearcher.BitmapResult)msg.obj;
        final Bitmap image = result.getBitmap();
        if (image != null) {
            // The update runs in a later pass of this handler's message queue, on the thread of
            // the Looper the handler is bound to, not inline in handleMessage.
            post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(image);
                }
            });
        }
    }
}
