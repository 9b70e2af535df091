package com.obnetra.android.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnetra.android.contacts.ContactsBitmapSearcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Takes responsibility for updating image views that are located inside
 * {@link android.widget.ListView}
 */
public class ImageListUpdateHandler
{
    /** Map position in ListView -> lookup key of bitmap that should be drawn on this position */
    private final HashMap<Integer,String> lookupKeyByPos = new HashMap<Integer, String>();
    /** Map lookup key -> corresponding bitmap  */
    private final HashMap<String,Bitmap> cachedBitmaps = new HashMap<String,Bitmap>();
    /** Map bitmap lookup key -> map of [position in listview](corresponding ImageView) */
    private final HashMap<String,SparseArray<ImageView>> cachedViews = new HashMap<String,SparseArray<ImageView>>();
    /** Set of lookup keys that already requested */
    private HashSet<String> requestedItems = new HashSet<String>();
    /** Default cache size */
    private static final int DEFAULT_CACHE_SIZE = 256;
    /** Connected {@link android.widget.ListView} */
    private ListView list;
    /** Used to show images in ui thread */
    private final Handler handler = new Handler() {
        // Runs on the thread whose looper created this handler; message.obj must be a
        // ContactsBitmapSearcher.BitmapResult and setListView must have been called first.
        @Override
        public void handleMessage(Message message)
        {
            final ContactsBitmapSearcher.BitmapResult item = (ContactsBitmapSearcher.BitmapResult)message.obj;
            final Bitmap bitmap = item.getBitmap();
            final String lookupKey = item.getLookupKey();
            final int firstPos = list.getFirstVisiblePosition();
            final int lastPos = list.getLastVisiblePosition();
            boolean hasBitmap = bitmap != null;
            final SparseArray<ImageView> views = cachedViews.get(lookupKey);
            if (views != null)
            {
                for (int i=0; i<views.size(); i++)
                {
                    final int pos = views.keyAt(i);
                    final ImageView imageView = views.valueAt(i);
                    // A recycled ImageView may now show another key, so the tag check stops a late
                    // result from overwriting a different row.
                    if (pos >= firstPos && pos <= lastPos
                        && lookupKey.equals(imageView.getTag()))
                    {
                        if (hasBitmap)
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                        else
                        {
                            imageView.setImageResource(defaultImageResourceId);
                        }
                    }
                }
            }
            // A null bitmap is cached too, so getBitmap falls back to the default image for it and
            // the failed key stays in the cache.
            cachedBitmaps.put(lookupKey, bitmap);
            // Shrinking is triggered only by arriving results, never by updateImage, so the cache
            // may briefly hold cacheSize entries.
            if (cachedBitmaps.size() >= cacheSize)
            {
                shrinkCache(firstPos, lastPos);
            }
        }
    };
    private int defaultImageResourceId;
    /** Bitmap that used if we cannot load image */
    private Bitmap defaultBitmap;
    private int cacheSize;
    private static final String TAG = "ImageListUpdateHandler";

    /**
     * cacheSize is the number of cached bitmaps that triggers shrinking; shrinking stops once
     * fewer than cacheSize / 2 remain, e.g. 256 shrinks to below 128.
     */
    public ImageListUpdateHandler(int cacheSize, int defaultImageResourceId)
    {
        this.cacheSize = cacheSize;
        this.defaultImageResourceId = defaultImageResourceId;
    }

    public ImageListUpdateHandler(int defaultImageResourceId)
    {
        this(DEFAULT_CACHE_SIZE, defaultImageResourceId);
    }

    public void setListView(ListView list)
    {
        this.list = list;
    }

    /** Show photo on {@link android.widget.ImageView} at specified position.
     * @param lookupKey key for photo in cache
     * @param position position of widget in {@link android.widget.ListView}
     * @param imageView widget
     */
    public void updateImage(String lookupKey, int position, ImageView imageView)
    {
        // A position maps to one key, but a key may be shown at several positions, so views are
        // kept per key in a SparseArray.
        lookupKeyByPos.put(position, lookupKey);
        SparseArray<ImageView> views = cachedViews.get(lookupKey);
        if (views == null)
        {
            views = new SparseArray<ImageView>();
            cachedViews.put(lookupKey, views);
        }
        views.put(position, imageView);
        imageView.setTag(lookupKey);
        // Shows the cached bitmap at once, or the default image until the handler delivers the
        // loaded one.
        imageView.setImageBitmap(getBitmap(lookupKey));
    }

    /** Get bitmap from cache or default
     * @param lookupKey bitmap key
     * @return cached bitmap or default bitmap if none is cached
     */
    protected Bitmap getBitmap(String lookupKey)
    {
        Bitmap bitmap = cachedBitmaps.get(lookupKey);
        if (bitmap == null) bitmap = getDefaultBitmap();
        return bitmap;
    }

    /**
     * Loaded lazily from the list's resources, so setListView must come first; the resource must
     * be a BitmapDrawable or the cast fails.
     */
    private Bitmap getDefaultBitmap()
    {
        if (defaultBitmap == null)
        {
            final Resources res = list.getContext().getResources();
            defaultBitmap = ((BitmapDrawable)res.getDrawable(defaultImageResourceId)).getBitmap();
        }
        return defaultBitmap;
    }

    /**
     * Lets callers avoid asking for the same key twice; clear() empties this set, and shrinking
     * drops the keys whose bitmaps it evicts for not being bound to any view.
     */
    public void addRequested(String lookupKey)
    {
        requestedItems.add(lookupKey);
    }

    public boolean isRequested(String lookupKey)
    {
        return requestedItems.contains(lookupKey);
    }

    public Handler getHandler()
    {
        return handler;
    }

    public void clear()
    {
        lookupKeyByPos.clear();
        cachedBitmaps.clear();
        cachedViews.clear();
        requestedItems.clear();
    }

    /**
     * This method should be invoked when {@link android.widget.ListView} updated,
     * for example when scrolled, or big portion of data is inserted.
     */
    public void onListViewUpdate()
    {
        cachedViews.clear();
        lookupKeyByPos.clear();
    }

    /**
     * Walks positions in hash order, not by distance from the visible range, and stops as soon as
     * the cache falls below half its size.
     */
    private void shrinkCache(int firstPos, int lastPos)
    {
        QLog.v(TAG, "Shrinking bitmap cache. Size: "+cachedBitmaps.size());
        final Set<Map.Entry<Integer,String>> entrySet = lookupKeyByPos.entrySet();
        for (Iterator<Map.Entry<Integer, String>> entryIterator = entrySet.iterator();
                entryIterator.hasNext();)
        {
            final Map.Entry<Integer, String> entry = entryIterator.next();
            final int pos = entry.getKey();
            final String lookupKey = entry.getValue();
            final SparseArray<ImageView> views = cachedViews.get(lookupKey);
            // Only views outside the visible range are dropped; a key still visible somewhere
            // keeps its bitmap.
            if (pos < firstPos || pos > lastPos)
            {
                views.remove(pos);
            }
            // Bitmaps are evicted only when no position still references their key; bitmaps with
            // no position entry are removed below if the cache is still too large.
            if (views.size() == 0)
            {
                cachedViews.remove(lookupKey);
                cachedBitmaps.remove(lookupKey);
                entryIterator.remove();
            }
            if (cachedBitmaps.size() < cacheSize / 2)
            {
                break;
            }
        }
        for (Iterator<String> keyIterator = cachedBitmaps.keySet().iterator();
                keyIterator.hasNext() && cachedBitmaps.size() >= cacheSize / 2;)
        {
            final String lookupKey = keyIterator.next();
            if (!cachedViews.containsKey(lookupKey))
            {
                keyIterator.remove();
                requestedItems.remove(lookupKey);
            }
        }
        QLog.v(TAG, "Bitmap cache is shrinked down. Size: "+cachedBitmaps.size());
    }
}
