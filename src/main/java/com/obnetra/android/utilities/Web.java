/*
 * Sends HTTP GET, PUT, POST and DELETE requests through an Apache HttpClient and returns each
 * result as a Response holding the status code and body text. Every public request method builds a
 * request and passes it to process. That method adds device headers, runs the request, reads the
 * body line by line into a string, and reports timings and sizes to Factor counters. Each Web owns
 * its own client. The two shared instances and the contacts factory differ only in read timeout.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.contacts.AccountLoggedOutException;

import com.obnetra.util.stat.Factor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * <pre>
 * Utility class for accessing web.
 *
 * Consider using of {@linkplain java.net.URI} for url construction instead of
 * String concatenation.
 *
 * </pre>
 */
public class Web {
    private static final String TAG = Web.class.getSimpleName();
    /**
     * The timeout constants are compile-time constants, so they can be used here before their
     * declarations. common gets a 20 s read timeout and instant gets 5 s.
     */
    public static final Web common = new Web(Web.DEFAULT_CONNECTION_TIMEOUT, Web.DEFAULT_SO_TIMEOUT);
    public static final Web instant = new Web(Web.DEFAULT_CONNECTION_TIMEOUT, Web.PHONEADD_SO_TIMEOUT);

    /**
     * Returns a new client on every call, with a 120 s read timeout, instead of reusing a shared
     * instance.
     */
    public static Web contacts() {
        return new Web(Web.DEFAULT_CONNECTION_TIMEOUT, Web.CONTACT_SO_TIMEOUT);
    }

    /**
     * All timeouts are in milliseconds, as HttpConnectionParams expects: 60 s to connect, then the
     * per-use read timeout.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;
    public static final int DEFAULT_SO_TIMEOUT = 20 * 1000;
    public static final int PHONEADD_SO_TIMEOUT = 5 * 1000;
    public static final int CONTACT_SO_TIMEOUT = 120 * 1000;

    /**
     * Holds the outcome of one request. data stays null when the response had no entity; raw is
     * set only by the byte[] setter.
     */
    public static class Response {
        private String data;
        private byte[] raw;
        final int statusCode;

        public Response(int statusCode) {
            this.statusCode = statusCode;
        }

        public byte[] getRaw() {
            return raw;
        }

        public String getData() {
            return data;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Reports the length in chars before storing the body.
         */
        void setData(String data) {
            Factor.webReceived.report(data.length());
            this.data = data;
        }

        void setData(byte[] raw) throws UnsupportedEncodingException {
            Factor.webReceived.report(raw.length);

            this.raw = raw;
            // The byte count is reported, and the same bytes are kept in raw and decoded as UTF-8
            // into data.
            this.data = new String(raw, "UTF-8");
        }
    }

    /**
     * Registers plain http on port 80 and https on port 443 with the default SSL socket factory,
     * then applies both timeouts to the connection manager and the client.
     */
    public Web(int connectionTimeout, int soTimeout) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslFactory, 443));

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        final ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry) {

            @Override
            public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
                // Marking every connection non-reusable before release makes the pool close it
                // instead of keeping it alive.
                conn.unmarkReusable();
                super.releaseConnection(conn, validDuration, timeUnit);
            }
        };

        // NoConnectionReuseStrategy has the client side treat each connection as single-use as
        // well, so every request opens a new connection.
        httpClient = new DefaultHttpClient(connectionManager, params) {

            protected ConnectionReuseStrategy createConnectionReuseStrategy() {
                return new NoConnectionReuseStrategy();
            }
        };
    }

    private final HttpClient httpClient;

    /**
     * Reads versionName from the app's own package info. If the lookup fails, it logs a warning
     * and returns null.
     */
    private static String getClientVersion() {
        String clientVersion;
        try {
            Context context = QikApp.context();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            clientVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            QLog.w(TAG, "getClientVersion() has thrown an exception", e);
            clientVersion = null;
        }
        return clientVersion;
    }

    /**
     * Throws AccountLoggedOutException when no non-blank device id is available, before any header
     * is added. It then sets the device id, model and client version headers.
     */
    static void setDeviceId(HttpRequestBase request) throws AccountLoggedOutException {
        String deviceId = QikUtil.getDeviceId();
        if (StringUtils.isBlank(deviceId)) {
            throw new com.obnetra.android.contacts.AccountLoggedOutException("DeviceId is required!");
        }
        request.addHeader("X-Qik-Device-Id", deviceId);
        request.addHeader("X-Qik-Model", Build.MODEL);
        request.addHeader("X-Qik-Version", getClientVersion());
    }

    private Response process(HttpRequestBase request) throws AccountLoggedOutException, IOException {
        // Runs first so that a missing device id aborts before any network traffic.
        setDeviceId(request);
        Factor.webConnectDuration.startInterval();
        HttpResponse response = httpClient.execute(request);
        StatusLine status = response.getStatusLine();
        // The status code is captured before the body is read, so a Response exists even when
        // there is no entity.
        Response responseData = new Response(status.getStatusCode());
        Factor.webConnectDuration.stopInterval();

        Log.i(TAG, request.getMethod() + " | QE Status:[" + status.toString() + "]");

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            BufferedReader buffer = null;
            try {
                Factor.webRetrievalDuration.startInterval();
                InputStream inputStream = entity.getContent();
                // readLine strips line terminators and lines are appended without separators, so
                // line breaks in the body are not kept in data.
                buffer = new BufferedReader(new InputStreamReader(inputStream),
                        1024);
                StringBuilder sb = new StringBuilder();
                String line = buffer.readLine();
                while (line != null) {
                    Factor.web1KBuffer.report(line.length());
                    sb.append(line);
                    line = buffer.readLine();
                }

                responseData.setData(sb.toString());
            } finally {
                Factor.webRetrievalDuration.stopInterval();
                if (buffer != null) {
                    buffer.close();
                }
            }
        }
        return responseData;
    }

    /**
     * Sets the body and Content-Type only when given. A null entity and null type send a POST with
     * neither.
     */
    private Response process(HttpEntityEnclosingRequestBase request, String type, HttpEntity httpEntity) throws AccountLoggedOutException, IOException {
        if (httpEntity != null) {
            request.setEntity(httpEntity);
        }
        if (type != null) {
            request.addHeader("Content-Type", type);
        }
        return process(request);
    }

    private Response post(String url, String type, HttpEntity httpEntity) throws IOException, AccountLoggedOutException {
        return process(new HttpPost(url), type, httpEntity);
    }

    public Response get(String url) throws IOException, AccountLoggedOutException {
        return process(new HttpGet(url));
    }

    public Response put(String url) throws IOException, AccountLoggedOutException {
        return process(new HttpPut(url));
    }

    /**
     * A bare POST with no body and no Content-Type header.
     */
    public Response post(String url) throws AccountLoggedOutException, IOException {
        return post(url, null, (HttpEntity) null);
    }

    /**
     * A null list falls back to the bare POST. Otherwise the pairs are sent UTF-8 form-encoded.
     */
    public Response post(String url, List<? extends NameValuePair> data) throws IOException, AccountLoggedOutException {
        return data != null ? post(url, "application/x-www-form-urlencoded",
                new UrlEncodedFormEntity(data, "UTF-8")) : post(url);
    }

    /**
     * Sends the JSON text through the String overload as a UTF-8 StringEntity.
     */
    public Response post(String url, JSONObject json) throws AccountLoggedOutException, IOException {
        return post(url, "application/json", json.toString());
    }

    /**
     * Streams the file as the body with the caller's content type.
     */
    public Response post(String url, String type, File file) throws AccountLoggedOutException, IOException {
        return post(url, type, new FileEntity(file, "UTF-8"));
    }

    public Response post(String url, String type, String data) throws IOException, AccountLoggedOutException {
        return post(url, type, new StringEntity(data, "UTF-8"));
    }

    public Response delete(String url) throws IOException, AccountLoggedOutException {
        return process(new HttpDelete(url));
    }
}
