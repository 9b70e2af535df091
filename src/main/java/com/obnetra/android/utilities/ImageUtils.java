/*
 * Loads Bitmaps from an HTTP URL, from a file path, or from a drawable resource decoded at reduced
 * size. The methods are independent and keep no state. In the first two, failures are logged and
 * turn into a null result rather than an exception.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageUtils
{
    static final private String TAG = "ImageUtils";
    
    
    /**
     * Each call builds a new DefaultHttpClient and passes the request to Web.setDeviceId before
     * running it. The whole body is read into memory and then decoded. A null result means there
     * was no entity, the bytes could not be decoded, or a Throwable was caught and logged.
     */
    public static Bitmap getImageBitmap(String url)
    {
        Bitmap bm = null;
        try
        {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(url);
            Web.setDeviceId(httpGet);
            final HttpResponse response = httpClient.execute(httpGet);
            final HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                final byte[] bytes = EntityUtils.toByteArray(entity);
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        catch (Throwable e)
        {
            Log.e("IO", "Could not load image: " + url, e);
        }
        return bm;
    }
    
    public static Bitmap loadBitmap(String path)
    {
        
        Bitmap result = null;
        FileInputStream fin = null;
        try
        {
            File input = new File(path);
            // A missing file gives null without logging anything. The finally block closes the
            // stream whenever it was opened, even if decoding threw.
            if (input.exists())
            {
                fin = new FileInputStream(path);
                result = BitmapFactory.decodeStream(fin);
            }
            
        }
        catch (Throwable t)
        {
            QLog.e(TAG, "Can't load image from file", t);
        }
        finally
        {
            if(fin != null)
            {
                try
                {
                    fin.close();
                }
                catch(IOException t2)
                {
                    QLog.w(TAG, "Can't close file"+t2.toString());
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * The resource is subsampled while decoding and then scaled to width and height when both
     * are positive.
     */
    public static Bitmap loadBitmap(Context context, int resId, int width, int height)
    {
        Options op = new Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels, so the flag
        // must be reset before the real decode.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, op);
        op.inJustDecodeBounds = false;
        if (width > 0 && height > 0)
        {
            // For example, a 1000x800 source with a 200x100 target gives min(5, 8) = 5.
            // createScaledBitmap then forces exactly 200x100, so the aspect ratio is not kept.
            op.inSampleSize = Math.max(1, Math.min(op.outWidth / width, op.outHeight / height));
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, op);
        if (bitmap != null && width > 0 && height > 0)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }
    
}
