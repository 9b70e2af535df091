/*
 * Finds an avatar bitmap for a contact and delivers it to a Handler. Requests run one at a time on
 * a single background thread: the contact's lookup key, given or found by phone then display name,
 * supplies the address-book photo; then a per-user file cache on external storage is checked, and
 * only when that cache is missing, stale or empty is the avatar downloaded and written back. Each
 * delivery is a Message whose obj is a BitmapResult, and one request may post the same result
 * object twice.
 */
package com.obnetra.android.contacts;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.ImageUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsBitmapSearcher {

    private static final String TAG = "ContactsBitmapSearcher";

    /**
     * Evaluated once when the class loads; each avatar file is this directory plus the normalized
     * user name.
     */
    private static final String AVATARS_ROOT = Environment.getExternalStorageDirectory().toString() + "/Qik/avatars/";

    /**
     * Cache files older than this, measured from their last-modified time, count as not cached.
     */
    private static final long CACHE_INVALIDATE_PERIOD = 86400000L;  // one day
    
    private static final String PROFILE_AVATAR_KEY = "thumbnail_url";

    /**
     * A profile whose thumbnail URL equals this value is treated as having no avatar, so nothing
     * is downloaded.
     */
    private static final String DEFAULT_AVATAR_URL = "http://obnetra.com/img/userpic-thumbnails/default46.png";

    private static final String QIK_USER_PUBLIC_PROFILE = "qik.user.public_profile";
    
    /**
     * Downloads from the avatar URL SyncUtil already holds for the user; returns null with no
     * network call when that URL is null or empty.
     */
    public static Bitmap fetchAvatarBitmap(String qikUserName) {
        Bitmap bitmap = null;

        SyncUtil syncUtil = SyncUtil.getInstance();
        String avatarURL = syncUtil.getAvatarUrl(qikUserName);
        if (avatarURL!=null && avatarURL.length()>0) {
            bitmap = ImageUtils.getImageBitmap(avatarURL);
        } else {
            QLog.v(TAG, "Avatar URL for " + qikUserName + " is not yet known");
        }

        return bitmap;
    }

    /**
     * Only reports whether SyncUtil knows a non-empty avatar URL for the user; nothing is
     * downloaded.
     */
    public static boolean hasAvatarBitmap(String qikUserName) {
        SyncUtil syncUtil = SyncUtil.getInstance();
        String avatarURL = syncUtil.getAvatarUrl(qikUserName);
        return avatarURL!=null && avatarURL.length()>0;
    }

    /**
     * Asks the server for the user's public profile and downloads its thumbnail; the request body
     * holds the method name and a one-element params array with the user name.
     */
    public static Bitmap fetchAvatarBitmapFromProfile(String qikUserName) {
        Bitmap result = null;
    
        QLog.v(TAG, "fetchAvatarBitmapFromProfile " + qikUserName);
        try {
            JSONObject request = new JSONObject();
            request.put("method", QIK_USER_PUBLIC_PROFILE);
            request.put("params", new JSONArray().put(qikUserName));
            Web.Response response = Web.instant.post(Hosts.qikEngine(), request);
            String serverReply = response.getData();
            // Only an HTTP 200 reply whose body starts with '[' is parsed as a JSON array of
            // profiles.
            if (response.getStatusCode()==HttpURLConnection.HTTP_OK && serverReply!=null && serverReply.startsWith("[")) {
                QLog.d(TAG, " Server reply: [" + serverReply + "]");
                JSONArray profiles = new JSONArray(serverReply);
                // Exactly one profile is required; an empty array or several profiles give a null
                // result.
                if (profiles.length()==1) {
                    JSONObject profile = profiles.getJSONObject(0);
                    QLog.d(TAG, "JSON: [" + profile.toString() + "]");
                    String avatarURL = profile.getString(PROFILE_AVATAR_KEY);
                    if (!DEFAULT_AVATAR_URL.equals(avatarURL)) {
                        Bitmap getImageBitmap = ImageUtils.getImageBitmap(avatarURL);
                        if (getImageBitmap != null) {
                            result = getImageBitmap;
                        }
                    }

                } else {
                    QLog.w(TAG, "More than one profile found");
                }
            } else {
                QLog.w(TAG, "Error getting server response");
            }

        } catch (Throwable e) {
            QLog.e(TAG, "Unexpected error", e);
        }
        return result;
    }

    /**
     * A single worker thread runs requests in submission order, so the lazily created finder and
     * manager below are only touched from that thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ContactsManager contactsManager;
    
    private ContactsFinder finder;

    private ContactsFinder getFinder() {
        if (finder==null) {
            finder = ContactManagerProvider.createFinder();
        }
        return finder;
    }

    private ContactsManager getContactsManager() {
        if (contactsManager==null) {
            contactsManager = ContactManagerProvider.getContactManager();
        }
        return contactsManager;
    }

    public void getBitmapByPhoneOrDisplayName(final Handler handler, final String phone, final String displayName, final String qikUserName, final boolean directQikIdResolve) {
        getBitmapByPhoneOrDisplayName(handler, phone, displayName, qikUserName, 0, directQikIdResolve);
    }
    
    /**
     * Queues the lookup and returns at once. The display name is tried only if no contact matches
     * the phone; when neither matches, the lookup key is null and only the user-name path can
     * produce a bitmap.
     */
    public void getBitmapByPhoneOrDisplayName(final Handler handler, final String phone, final String displayName, final String qikUserName, final int defaultResource, final boolean directQikIdResolve) {
        executor.execute(new Runnable() {
            public void run() {
                String contactKey = getFinder().contactKeyByPhone(phone);
                if (contactKey==null) contactKey = getFinder().contactKeyByName(displayName);
                getBitmapByContactKeyInternal(handler, contactKey, qikUserName, directQikIdResolve);
            }
        });
    }

    /**
     * A submission rejected by the executor, as after onDestroy, is logged and dropped.
     */
    public void getBitmapByContactKey(final Handler handler, final String contactKey, final String qikUserName, final boolean directQikIdResolve) {
        try {
            executor.execute(new Runnable() {
                public void run() {
                    getBitmapByContactKeyInternal(handler, contactKey, qikUserName, directQikIdResolve);
                }
            });
        } catch (RejectedExecutionException e) {
            QLog.w(TAG, "Execution rejected");
        }
    }

    private void getBitmapByContactKeyInternal(Handler handler, String contactKey, String qikUserName, boolean directQikIdResolve) {
        // Lowers the priority of the worker thread itself; as it is the executor's only thread,
        // the setting stays for all later requests.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        BitmapResult result = new BitmapResult(contactKey);
    
        // An address-book photo is posted at once, before the cache or server is consulted.
        if (contactKey!=null) {
            Bitmap bitmap = getContactsManager().getPhoto(contactKey);
            if (bitmap!=null) {
                result.setBitmap(bitmap);
                onResult(handler, result);
            }
        }
    
        // Runs even when a photo was found; a cached avatar then replaces the photo in the same
        // result object and is posted again.
        fetchOrLoadFromCache(handler, result, qikUserName, directQikIdResolve);
    }
    
    /**
     * NOT_CACHED downloads only when no photo was found and a user name exists; CACHED loads the
     * file; CACHED_EMPTY posts an empty cached result unless SyncUtil now knows an avatar URL, in
     * which case it downloads again when no photo was found.
     */
    private void fetchOrLoadFromCache(Handler handler,
            BitmapResult result, String qikUserName, boolean directQikIdResolve) {
        
        boolean hasQikUserName = !TextUtils.isEmpty(qikUserName);
        
        CacheState cacheState = getCacheState(qikUserName);
        if (cacheState==CacheState.NOT_CACHED) {
            if (!result.hasBitmap() && hasQikUserName) {
                fetchBitmap(handler, result, qikUserName, directQikIdResolve);
            }
        } else if (cacheState==CacheState.CACHED) {
            Bitmap bitmap = ImageUtils.loadBitmap(createAvatarPath(qikUserName));
            if (bitmap!=null) {
                result.setBitmap(bitmap);
                result.setCached(true);
            }
            // Posted even if loading failed; onResult then sends it only when an earlier photo is
            // already set.
            onResult(handler, result);
        } else if (!hasQikUserName || !hasAvatarBitmap(qikUserName)) {
            result.setCached(true);
            onResult(handler, result);
        } else if (!result.hasBitmap() && hasQikUserName) {
            fetchBitmap(handler, result, qikUserName, directQikIdResolve);
        }
    }

    /**
     * directQikIdResolve chooses the profile request over the URL held by SyncUtil; the result is
     * saved before posting, even when null.
     */
    private void fetchBitmap(Handler handler, BitmapResult result, String qikUserName, boolean directQikIdResolve) {
        QLog.v(TAG, String.format("Fetching avatar for user %s from server", qikUserName));
        Bitmap bitmap;

        if (directQikIdResolve) {
            bitmap = fetchAvatarBitmapFromProfile(qikUserName);
        } else {
            bitmap = fetchAvatarBitmap(qikUserName);
        }

        result.setBitmap(bitmap);
        // A null bitmap still leaves a zero-length file, read as CACHED_EMPTY, so for a day the
        // user is downloaded again only once SyncUtil knows an avatar URL.
        saveBitmap(qikUserName, bitmap);
        onResult(handler, result);
    }

    private String createAvatarPath(String qikUserName) {
        return new StringBuilder(AVATARS_ROOT).append(FileNameNormalizer.normalizeFileName(qikUserName)).toString();
    }

    /**
     * Maps each listed character to '_' one for one, keeping length; e.g. "ann lee/x" becomes
     * "ann_lee_x". Names that differ only in such characters share one cache file, and a null name
     * throws NullPointerException.
     */
    private static class FileNameNormalizer {
        
        private static HashSet<Character> set = new HashSet<Character>();
        private static char[] disalowedSymbols = new char[] {
            '|', ';', ',', '!', '@', '#', '$',
            '(', ')', '<', '>', '/', '\\', '"',
            '\'', '`', '~', '{', '}', '[', ']',
            '=', '+', '&', '^', ' ', '\t'};
        
        static {
            for(char c: disalowedSymbols) {
                set.add(c);
            }
        }

        public static String normalizeFileName(String filename) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<filename.length(); i++) {
                char c = filename.charAt(i);
                if (!set.contains(c)) {
                    sb.append(c);
                } else {
                    sb.append('_');
                }
            }
            return sb.toString();
        }
        
    }

    private enum CacheState {
        NOT_CACHED, CACHED_EMPTY, CACHED 
    }

    /**
     * A null user name is NOT_CACHED. Example: a file written three hours ago is 10,800,000 ms
     * old, below 86,400,000, so it is CACHED, or CACHED_EMPTY if zero bytes; at 25 hours it is
     * NOT_CACHED again.
     */
    private CacheState getCacheState(String qikUserName) {
        CacheState result = CacheState.NOT_CACHED;
        if (qikUserName!=null) {
            File file = new File(createAvatarPath(qikUserName));
            if (file.exists()) {
                long fileAge = System.currentTimeMillis() - file.lastModified();
                if (fileAge < CACHE_INVALIDATE_PERIOD) {
                    result = file.length()==0 ? CacheState.CACHED_EMPTY : CacheState.CACHED; 
                }
            }
        }
        return result;
    }
    
    /**
     * Writes nothing when external storage is not mounted, leaving the user uncached; the
     * directory is created on demand and the save is skipped if mkdirs fails.
     */
    private void saveBitmap(String qikUserName, Bitmap bitmap) {
        if (QikUtil.isStorageMounted()) {
            FileOutputStream out = null;
            try {
                File dir = new File(AVATARS_ROOT);
                boolean dirExists = dir.exists();
                if (dirExists || dir.mkdirs()) {
                    String fileName = createAvatarPath(qikUserName);
                    // Opening the stream creates or truncates the file before compressing, which
                    // is what leaves an empty file for a null bitmap; PNG is lossless, so the
                    // value 90 has no effect.
                    out = new FileOutputStream(fileName);
                    if (bitmap!=null) bitmap.compress(Bitmap.CompressFormat.PNG, 90, out); 
                }
            } catch (Exception e) {
                QLog.e(TAG, "bitmap save failed", e);
            } finally {
                if (out!=null) {
                    try { out.close(); } catch (IOException e) { QLog.w(TAG, "Can't close file", e); }
                }
            }
        }
    }

    /**
     * Only results with a bitmap or the cached flag are sent; otherwise the handler hears nothing
     * for this step.
     */
    private void onResult(Handler handler, BitmapResult result) {
        Message m = new Message();
        if (result.hasBitmap()) {
            m.obj = result;
            handler.sendMessage(m);
        }
    }

    /**
     * Interrupts the running request and drops queued ones; later submissions are rejected by the
     * executor.
     */
    public void onDestroy() {
        executor.shutdownNow();
    }

    /**
     * Carries the lookup key the request was made with, possibly null, so the handler can match a
     * result to its contact.
     */
    public static class BitmapResult {
        
        public BitmapResult(String lookupKey) {
            this.lookupKey = lookupKey;
        }
        
        private Bitmap bitmap;
        
        private boolean cached;
        
        final String lookupKey;

        public Bitmap getBitmap() {
            return bitmap;
        }
        
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
        
        public void setCached(boolean cached) {
            this.cached = cached;
        }
        
        /**
         * Also true for a cached result with a null bitmap, so callers still need to check
         * getBitmap() for null.
         */
        public boolean hasBitmap() {
            return bitmap!=null || cached;
        }
        
        public String getLookupKey() {
            return lookupKey;
        }
        
    }
}
