/*
 * Fetches the device's linked social networks and obtains a remember token from the server.
 * requestSocialNetworks runs a background task only while preferences mark the network list dirty.
 * The task parses the form-encoded reply into name/value pairs, clears the dirty flag, and
 * onPostExecute stores the pairs as a map. An instance's performAuth posts to the token endpoint,
 * reads a token and ttl from the JSON reply, saves them to preferences and reports success. Each
 * failure reports a single error type through the callback that performAuthAsync sets before it
 * runs performAuth on a new thread.
 */
package com.obnetra.android.utilities;

import com.obnetra.android.contacts.AccountLoggedOutException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialAuthHelper {

    private static final String TAG = "SocialAuthHelper";

    public static void requestSocialNetworks() {
        new QikAsyncTask<Void, Void, List<NameValuePair>>() {
            @Override
            protected void onPreExecute() {
                // Cancelling here is what makes doInBackgroundInternal skip the request through
                // its isCancelled check.
                if (!QikPreferences.areSocialNetworksDirty())
                    cancel(false);
            }

            @Override
            protected List<NameValuePair> doInBackgroundInternal(Void... params) {
                if (!isCancelled()) {
                    String url = Hosts.api2() + "devices/" + QikUtil.getDeviceId() + "/networks.edge";
                    try {
                        Web.Response response = Web.common.get(url);
                        QLog.d(TAG, "Social networks retrieved " + response.getStatusCode());
                        String networksRaw = response.getData();
                        QLog.d(TAG, networksRaw);
                        List<NameValuePair> integratedSocialNetworks = new LinkedList<NameValuePair>();
                        try {
                            // Reads form-encoded pairs such as "a=1&b=2" into the list. The dirty
                            // flag is cleared only after a parse succeeds, so IO errors, a
                            // logged-out account or a parse failure leave it set and the next call
                            // tries again.
                            URLEncodedUtils.parse(integratedSocialNetworks, new Scanner(networksRaw), Charset.defaultCharset().name());
                            QikPreferences.setSocialNetworksDirty(false);
                            return integratedSocialNetworks;
                        } catch (IllegalArgumentException parsingError) {
                            QLog.w(TAG, "Cannot parse server response: " + networksRaw);
                        }
                    } catch (IOException e) {
                        QLog.w(TAG, "Cannot retrieve integrated social networks");
                    } catch (AccountLoggedOutException e) {
                        QLog.d(TAG, "Cannot retrieve integrated social networks: already logged out");
                    }
                }
                // A null result tells onPostExecute to leave the stored integration values
                // untouched.
                return null;
            }

            @Override
            protected void onPostExecute(List<NameValuePair> integratedSocialNetworks) {

                if (integratedSocialNetworks != null) {
                    // The TreeMap keeps names sorted, and a name that appears twice keeps its last
                    // value.
                    Map<String, String> values = new TreeMap<String, String>();

                    for (NameValuePair socialNetwork : integratedSocialNetworks)
                        values.put(socialNetwork.getName(), socialNetwork.getValue());

                    QikPreferences.setSocialNetworkIntegration(values);
                }
            }

        }.checkedExecute();
    }

    public interface SocialAuthCallback {
        enum ErrorType {
            CLIENT, HTTP_EXCEPTION, SERVER_ERROR, NOT_FOUND
        };

        void onAuthSucceed();

        void onAuthError(ErrorType errorType);
    }

    /**
     * Built once, when the instance is constructed.
     */
    private final String url = Hosts.api2() + "remember_tokens";

    /**
     * While null, errors and success go unreported. performAuthAsync is the method in this class
     * that sets it.
     */
    SocialAuthCallback authCallback;

    public void performAuth() {
        String cookieData = getCookieData();

        if (cookieData != null) {
            QLog.d(TAG, "cookieData " + cookieData);

            // A null token means an error has already been reported, so success is reported only
            // after a token has been parsed and saved.
            AuthToken token = extractToken(cookieData);

            if (token != null) {
                QLog.d(TAG, "token " + token.getToken());
                QLog.d(TAG, "token ttl: " + token.getTTL());
                QLog.d(TAG, "token time: " + token.getReceivedAt());

                saveToken(token);

                handleSucessCallback();
            }
        }

    }

    public void performAuthAsync(SocialAuthCallback authCallback) {
        this.authCallback = authCallback;

        // The callbacks run on this new thread, not on the caller's thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                performAuth();
            }
        };

        t.start();
    }

    private String getCookieData() {
        try {
            Web.Response response = Web.common.post(url);

            // Status 200 and 201 both count as success, 404 maps to NOT_FOUND and any other status
            // to SERVER_ERROR. Every failure path returns null, which makes performAuth stop.
            switch (response.getStatusCode()) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    QLog.d(TAG, "Received data: " + response.getData());
                    return response.getData();

                case HttpStatus.SC_NOT_FOUND:
                    QLog.d(TAG, "Asset not found");
                    handleErrorCallback(SocialAuthCallback.ErrorType.NOT_FOUND);
                    break;

                default:
                    QLog.d(TAG, "Server error");
                    handleErrorCallback(SocialAuthCallback.ErrorType.SERVER_ERROR);
                    break;
            }

        } catch (IOException e) {
            QLog.d(TAG, "HTTP IO Exception", e);
            handleErrorCallback(SocialAuthCallback.ErrorType.HTTP_EXCEPTION);
        } catch (AccountLoggedOutException e) {
            QLog.d(TAG, "Sign off!", e);
            handleErrorCallback(SocialAuthCallback.ErrorType.CLIENT);
        }

        return null;
    }

    private AuthToken extractToken(String cookieData) {
        AuthToken token = null;

        try {
            // Expects an object with a string "remember_token" and an int "ttl". A missing or
            // mistyped key throws JSONException, which reports a CLIENT error and leaves the token
            // null.
            JSONObject json = new JSONObject(cookieData);

            String tokenStr = json.getString("remember_token");
            int ttl = json.getInt("ttl");

            token = new AuthToken(tokenStr, ttl);

        } catch (JSONException e) {
            e.printStackTrace();
            handleErrorCallback(SocialAuthCallback.ErrorType.CLIENT);
        }

        return token;
    }

    private void handleErrorCallback(SocialAuthCallback.ErrorType errorType) {
        if (authCallback != null)
            authCallback.onAuthError(errorType);
    }

    private void handleSucessCallback() {
        if (authCallback != null) {
            authCallback.onAuthSucceed();
        }
    }

    private void saveToken(AuthToken token) {
        QikPreferences.setToken(token.getToken());
        QikPreferences.setTokenTTL(token.getTTL());
        QikPreferences.setTokenReceivedAt(token.getReceivedAt());
    }

    public static String createWebPage(String text) {
        StringBuilder sb = new StringBuilder();

        // The text is inserted into the markup exactly as given.
        String htmlTemplate = "<html>" + "<body>" + "   <p "
                + "style=\"" + "           font-size:20px;"
                + "           text-align:center;"
                + "           position:relative;" + "           top:25%;" + "\">"
                + "       " + text + "   </p></body></html>";

        sb.append(htmlTemplate);

        return sb.toString();
    }
}
