/*
 * Client for the contact_lists resource on the secure API host: index reads list metadata, create
 * uploads a versioned list of id/data pairs, show fetches the resolved contacts of a named list,
 * and delete finds the list id through index and then deletes it. After each request
 * SyncUtil.checkForInterrupts runs before the response is parsed, so a sync can be stopped at that
 * point. JSONIZE turns one IdPhonePair into one contact object, and create joins these into the
 * request body.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.contacts.SyncUtil;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.JsonUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebContacts {
    private static final String TAG = "WebContacts";
    /**
     * PHONE_NUMBER maps to the "phone_number" key and EMAIL to "email"; every other kind,
     * FB_USER_ID included, maps to "username". JSONObject.quote escapes both values. Example: id
     * "7" with phone "555" gives {"client_id" : "7", "phone_number" : "555"}.
     */
    private static final CollectionUtils.Function<IdPhonePair, String> JSONIZE = new CollectionUtils.Function<IdPhonePair, String>() {
        public String apply(IdPhonePair f) {
            String id = f.first();
            String phone = f.second();
            String db;
            switch (f.getKind()) {
                case PHONE_NUMBER:
                    db = "phone_number";
                    break;
                case EMAIL:
                    db = "email";
                    break;
                default:
                    db = "username";
            }
            return "{"
                    + "\"client_id\" : " + JSONObject.quote(id) + ", "
                    + "\"" + db + "\" : " + JSONObject.quote(phone)
                    + "}";
        }
    };
    
    private final Web web;

    public WebContacts(Web web) { this.web = web; }

    /**
     * The trailing slash lets a list name or id be appended directly.
     */
    private String baseUrl() { return Hosts.api2Secure() + "contact_lists/"; }

    /**
     * The response is read as an array and its first element is copied into meta. Returns true
     * only when meta is non-null and parsing succeeded; with null meta the request is still sent
     * and false comes back.
     */
    public boolean index(QikContactListMeta meta) throws IOException, InterruptedException, AccountLoggedOutException {
        Web.Response response = web.get(baseUrl());
        boolean ok = false;
        SyncUtil.checkForInterrupts();
        if (meta != null) try {
            meta.copyFrom(CollectionUtils.first(JsonUtils.parse(QikContactListMeta.class,
                    JsonUtils.jsonarray(response.getData()))));
            ok = true;
        } catch (JSONException e) {
            QLog.e(TAG, "JSON Exception in index()", e);
        }
        QLog.d(TAG, String.valueOf(meta));
        return ok;
    }

    /**
     * The request body is built by string concatenation, with version sent as a quoted string. The
     * return value is 0 when a 200, 201 or 202 reply parses into a non-null meta, and the HTTP
     * status code in every other case. Example: 201 with meta gives 0, 304 gives 304, and 201 with
     * null meta gives 201.
     */
    public int create(int version, List<IdPhonePair> contacts, QikContactListMeta meta) throws IOException, InterruptedException, AccountLoggedOutException {
        int statusCode = 0;
        final String json = "{"
                + "\"version\" : \"" + version + "\", "
                + "\"contacts\" : [" + CollectionUtils.str(", ", (Collection) CollectionUtils.map(JSONIZE).apply(contacts)) + "]"
                + "}";
        QLog.d(TAG, "sending json to the server (" + baseUrl() + "): " + json);
        final Web.Response response = web.post(baseUrl(), "application/json", json);
        statusCode = response.getStatusCode();
        SyncUtil.checkForInterrupts();
        if (HttpURLConnection.HTTP_OK == statusCode || HttpURLConnection.HTTP_CREATED == statusCode) {
            QLog.i(TAG, "Contact list created successfully");

            try {
                final QikContactListMeta tmpMeta = JsonUtils.parse(QikContactListMeta.class, response.getData());
                if (meta != null) {
                    meta.copyFrom(tmpMeta);
                    statusCode = 0;
                }
            } catch (JSONException e) {
                QLog.e(TAG, "JSON Exception in create()", e);
            }
            
        } else if (HttpURLConnection.HTTP_ACCEPTED == statusCode) {
            QLog.i(TAG, "Contact list contains errors");
            QLog.d(TAG, "Received data: " + response.getData());

            try {
                final QikContactListMeta tmpMeta = JsonUtils.parse(QikContactListMeta.class, response.getData());
                if (meta != null) {
                    meta.copyFrom(tmpMeta);
                    statusCode = 0;
                }
            } catch (JSONException e) {
                QLog.e(TAG, "JSON Exception in create()", e);
            }
            
        } else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
            QLog.i(TAG, "Contact list already exists");
        } else if (HttpURLConnection.HTTP_UNAVAILABLE == statusCode) {
            QLog.i(TAG, "Server banned user - too frequent requests");
        } else {
            QLog.e(TAG, "unexpeced response code: " + statusCode);
        }
        return statusCode;
    }

    /**
     * The list returned is the result of the second parse. If that parse fails, the result of the
     * first parse, which passes JsonUtils.jsonarray() as a fallback, is kept; if both fail, the
     * result is an empty list.
     */
    public List<QikContact> show(String name) throws IOException, InterruptedException, AccountLoggedOutException {
        final Web.Response response = web.get(baseUrl() + name);
        QLog.d(TAG, "Resolved contacts json: " + response.getData());
        List<QikContact> contacts = new ArrayList<>();

        SyncUtil.checkForInterrupts();
        try {
            contacts = JsonUtils.parse(QikContact.class, JsonUtils.jsonarray(response.getData(), JsonUtils.jsonarray()));
        } catch (JSONException e) {
            QLog.e(TAG, "JSON Exception in show()", e);
        }
        SyncUtil.checkForInterrupts();
        try {
            contacts = JsonUtils.parse(QikContact.class, JsonUtils.jsonarray(response.getData()));
        } catch (JSONException e) {
            QLog.e(TAG, "JSON Exception in show()", e);
        }

        return contacts;
    }

    /**
     * Returns true once the DELETE has been sent, whatever its status code; when index fails, no
     * request is sent and false comes back.
     */
    public boolean delete() throws IOException, InterruptedException, AccountLoggedOutException {
        final QikContactListMeta listMeta = QikContactListMeta.createEmpty();
        if (index(listMeta)) {
            final Web.Response response = web.delete(baseUrl() + listMeta.id);
            QLog.d(TAG, "Deleting contact list from server: status " + response.getStatusCode());
            return true;
        }
        return false;
    }
}
