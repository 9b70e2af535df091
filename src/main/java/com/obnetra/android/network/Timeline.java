/*
 * Fetches the user's shared-video timeline from the engine host with a JSON POST, keeps the
 * streams addressed to the current user as incoming inbox messages, and raises a status-bar
 * notification for those newer than the stored inbox timestamp. fetchTimeline builds the request
 * with buildJson, posts it, unwraps the one-element reply and passes the inner array to
 * parseTimelineStreams, which runs each element through internalParseTimelineStream.
 * parseTimelineStream handles a single stream object given from outside and reads the inboxIsEmpty
 * flag left by the last parseTimelineStreams call, so the two share that instance state.
 * Timestamps travel both ways as UTC "yyyy-MM-dd HH:mm:ss" strings.
 */
package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.activity.VideoMail;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;

import java.net.HttpURLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timeline {

    private static final String TAG = "Timeline";

    /**
     * Set by parseTimelineStreams to whether the last fetched batch held no streams; while true,
     * parseTimelineStream uses a threshold of 1 ms so later single streams still notify.
     */
    boolean inboxIsEmpty = false;

    /**
     * A new formatter is built on each call, so no mutable SimpleDateFormat is shared between
     * callers; UTC keeps server times from being shifted by the device time zone.
     */
    static final SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }};
    }

    /**
     * Returns true only on HTTP 200 with a reply array of exactly one element; any exception is
     * logged and yields false.
     */
    public boolean fetchTimeline(boolean isInitial, long since,
                                     int count, String username) {
        try {
            // since becomes the date bound of the query and isInitial picks its direction
            // ("before" or "after"), see buildJson.
            final JSONObject json = buildJson(username, count, isInitial, since);
            QLog.d(TAG, "JSON: [" + json.toString() + "]");
            final Web.Response response =
                Web.instant.post(Hosts.qikEngine(), json);
            if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                QLog.d(TAG, " Server reply: [" + response.getData() + "]");
                JSONArray reply = new JSONArray(response.getData());
                // The server wraps the stream array in an outer array; any other reply length
                // counts as failure.
                if (reply.length() == 1) {
                    final JSONArray array = (JSONArray) reply.get(0);
                    parseTimelineStreams(array);
                    // Only initial fetches record the fetch time in preferences.
                    if (isInitial) {
                        QikPreferences.setLastTimelineFetch(System.currentTimeMillis());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            QLog.v(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Entry point for one stream object outside a batch fetch; it reads the stored inbox timestamp
     * itself.
     */
    public void parseTimelineStream(JSONObject stream) {
        long lastInboxUpdate = DB.getInstance().getLastInboxUpdate();
        // After an empty batch the threshold becomes 1, which turns notifications on and lets any
        // stream dated later than 1 ms past the epoch notify.
        if (inboxIsEmpty) {
            lastInboxUpdate = 1L;
        }
        // A stored value of 0 turns notifications off for this stream; it is still stored.
        final boolean updateLastInboxTS = lastInboxUpdate != 0;
        internalParseTimelineStream(stream,
                QikUtil.getUsername(),
                lastInboxUpdate,
                updateLastInboxTS);
    }

    /**
     * Any required key that is missing makes getString throw JSONException, which the catch at the
     * end logs, so that stream is skipped without being stored.
     */
    private static void internalParseTimelineStream(JSONObject stream,
                                                    String username,
                                                    long lastInboxUpdate,
                                                    boolean updateLastInboxTS) {
        try {
            final JSONObject streamObject = stream.getJSONObject("stream");
            final JSONObject user;
            // The sender comes from "user" or else the first entry of "actors"; with neither, the
            // empty object makes getString("full_name") throw and the stream is skipped.
            if (stream.has("user")) {
                user = stream.getJSONObject("user");
            } else if (stream.has("actors")) {
                user = stream.getJSONArray("actors").getJSONObject(0);
            } else {
                user = new JSONObject();
            }
            QLog.d(TAG, "trying to parse timeline: " + stream.toString());
            final String filename = streamObject.getString("filename");
            final String qikname = streamObject.getString("title");

            final String tsField = stream.getString("created_at");

            final String fullName = user.getString("full_name");
            final String login = user.getString("username");

            final String cntr = streamObject.getString("country");
            final String city = streamObject.getString("city");
            String location;

            // The sharing key prefers "sharing_key", falls back to "token", and stays null when
            // both are absent.
            String sharingKey = null;
            if (stream.has("sharing_key")) {
                sharingKey = stream.getString("sharing_key");
            } else if (stream.has("token")) {
                sharingKey = stream.getString("token");
            }

            // A stream without "view_count" counts as unviewed; with it, any count of 0 or below
            // marks it unviewed.
            boolean notViewed = true;
            if (stream.has("view_count")) {
                final int viewCount = stream.getInt("view_count");
                notViewed = viewCount <= 0;
            }

            // Literal "null" text counts as absent. Example: country "US" and city "Paris" give
            // "US, Paris"; country "null" and city "Paris" give ", Paris"; city "null" leaves just
            // the country.
            location = cntr.equals("null") ? "" : cntr;
            if (!city.equals("null")) {
                location += ", " + city;
            }

            // The login name is shown when full_name is empty or the text "null".
            final String from = QikUtil.isEmpty(fullName) || fullName.equals("null") ?
                    login : fullName;

            final ParsePosition pos = new ParsePosition(0);
            final Date date = createDateFormat().parse(tsField, pos);

            if (filename == null || qikname == null || from == null) {
                return;
            }

            // A stream goes to the inbox when its command is "notification_sharing", or when the
            // current username appears among subject_users, compared case-insensitively.
            boolean addToInbox = false;
            if (stream.has("command") &&
                    "notification_sharing".equals(stream.getString("command"))) {
                addToInbox = true;
            }
            QLog.i(TAG, "Sharing notification detected");

            if (!addToInbox && stream.has("subject_users")) {
                final JSONArray usrs = stream.getJSONArray("subject_users");
                if (usrs == null) {
                    return;
                }
                // The loop stops at the first recipient that matches.
                for (int j = 0; j < usrs.length() && !addToInbox; j++) {
                    final JSONObject subUser = (JSONObject) usrs.get(j);
                    addToInbox = subUser.getString("username").equalsIgnoreCase(username);
                    if (addToInbox) {
                        QLog.i(TAG, "/me, " + username + ", in recipients detected");
                    }
                }
            }

            // Every addressed stream is stored, but a notification fires only when notifications
            // are on and the stream is newer than the threshold. Example: threshold 1000 ms and
            // stream time 1500 ms give a notification; 900 ms stores it silently.
            if (addToInbox) {
                addIncomingMessage(filename, sharingKey, qikname, from, notViewed ? 1 : 0, date, location);
                if (updateLastInboxTS && date.getTime() > lastInboxUpdate) {
                    spawnNotification(qikname, from);
                }
            }
        } catch (JSONException e) {
            QLog.e(TAG, "Parsing error", e);
        }
    }

    /**
     * The inbox timestamp is read once before the loop, so every stream in the batch is compared
     * against the same value. A malformed element is logged and the loop goes on with the next.
     */
    private void parseTimelineStreams(JSONArray array) {
        QLog.d(TAG, "streams length: " + array.length());
        inboxIsEmpty = array.length() == 0;

        final long lastInboxUpdate = DB.getInstance().getLastInboxUpdate();
        final boolean updateLastInboxTS = lastInboxUpdate != 0;

        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject stream = array.getJSONObject(i);
                internalParseTimelineStream(stream, QikUtil.getUsername(), lastInboxUpdate,
                        updateLastInboxTS);
            } catch (JSONException e) {
                QLog.e(TAG, "timeline fetch parsing failed", e);
            }
        }
    }

    /**
     * The server reads params by position, so their order matters. A bound of 0 or less is sent as
     * "none"; otherwise it is formatted in UTC. Example: 0 gives "none", and a positive
     * millisecond value gives a "yyyy-MM-dd HH:mm:ss" string.
     */
    private static JSONObject buildJson(String username,
                                        int count,
                                        boolean isInitial,
                                        long lastInboxUpdate) throws JSONException {
        final JSONArray actions = new JSONArray().put("shared");
        final JSONArray params = new JSONArray().put("null")
                .put(username)
                .put(0)
                .put(count)
                .put(new JSONArray())
                .put(actions)
                .put("none")
                .put(lastInboxUpdate > 0 ?
                        createDateFormat().format(new Date(lastInboxUpdate)) : "none")
                .put(isInitial ? "before" : "after");
        return new JSONObject().put("method", "qik.timeline.fetch").put("params", params);
    }

    /**
     * Posts under a fixed notification id, so a new notification replaces the earlier one instead
     * of stacking. The notification opens VideoMail with the SHOW_INBOX action, cancels itself
     * when tapped, and blinks the LED 300 ms on and 1000 ms off.
     */
    @SuppressWarnings({"deprecation"})
    private static void spawnNotification(String qikname, String from) {
        final Intent intent = new Intent();
        intent.setAction("com.obnetra.android.intent.SHOW_INBOX");
        intent.setClass(QikApp.context(), VideoMail.class);

        final PendingIntent contentIntent =
                PendingIntent.getActivity(QikApp.context(), 0, intent, 0);

        final Notification notification = new Notification(
                R.drawable.qik_status_bar_icon,
                QikUtil.getString(R.string.srv_new_video_message),
                System.currentTimeMillis());

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.ledARGB = 0xFFFF00FF;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        String notifTitle = qikname;
        String notifText = from;
        final int unreadMessageCount = DB.getInstance().getUnreadMessagesCount();
        // With more than one unread message, the title and text switch to a summary with the
        // count. Example: 3 unread gives the inbox string followed by " 3" instead of the video
        // title and sender.
        if (unreadMessageCount > 1) {
            notifTitle = "Video Mail";
            notifText = QikApp.context().getResources().getString(R.string.inbox_incoming_messages) + " " + unreadMessageCount;
        }

        notification.setLatestEventInfo(QikApp.context(), notifTitle, notifText, contentIntent);

        final NotificationManager nm = (NotificationManager)
                QikApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(3, notification);
    }

    /**
     * The message is written only when internal memory suffices; otherwise the user is told and
     * the message is dropped. The title is passed through prepareStringForSQLite before storage,
     * and the date is stored as epoch milliseconds.
     */
    private static void addIncomingMessage(String filename, String sharingKey,
                                           String qikname, String fullName,
                                           int unread,
                                           Date date, String location) {
        QLog.i(TAG, "Notification: " + qikname);

        if (MemoryUtils.isEnoughInternalMemory()) {
            DB.getInstance().addIncomingMessage(
                    filename,
                    sharingKey,
                    fullName,
                    StringUtils.prepareStringForSQLite(qikname),
                    unread,
                    date.getTime(),
                    location);
        } else {
            QikUtil.showNoInternalMemoryMessage();
        }
    }
}
