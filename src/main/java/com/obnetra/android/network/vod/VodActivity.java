/*
 * Screen that turns a stream UUID from its launching intent into a playable video. onStart runs a
 * background task that drives a VodClient through its create-then-poll cycle. The client's
 * callbacks become Handler messages, so the status text is updated on the main thread. A READY
 * message reports the stream as played to the backend, launches playback and closes the screen,
 * while an ERROR message swaps the progress view for an alert; onStop cancels the pending task.
 */
package com.obnetra.android.network.vod;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAsyncTask;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VodActivity extends QikActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    public static final String STREAM_UUID_KEY = "stream_uuid";
    public static final String SOURCE_NAME_KEY = "source_name";
    public static final String SHARING_LINK_KEY = "sharing_link";

    public static final String SOURCE_MAIL_INBOX = "mail_inbox";
    public static final String SOURCE_GALLERY_FEED = "gallery_feed";

    private VodClient client;
    private String streamUuid;
    private String sharingLink;

    private TextView statusMessage;
    private CreateRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vod_activity);
        // init the header and title
        int titleRes = 0;
        // A source name matching neither constant leaves titleRes at 0 when it is passed to
        // initHeader.
        String sourceName = getIntent().getStringExtra(SOURCE_NAME_KEY);
        if (sourceName.equals(SOURCE_MAIL_INBOX)) {
            titleRes = R.string.footer_inbox;
        } else if(sourceName.equals(SOURCE_GALLERY_FEED)) {
            titleRes = R.string.home_gallery_title;
        }

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.initHeader(titleRes);
        header.setVisibility(View.VISIBLE);

        statusMessage = (TextView) findViewById(R.id.status);
        streamUuid = getIntent().getStringExtra(STREAM_UUID_KEY);
        sharingLink = getIntent().getStringExtra(SHARING_LINK_KEY);
        QLog.d(TAG, "Created to process UUID: " + streamUuid);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each onStart builds a fresh client and task, so returning to the screen after onStop
        // sends the create request again from scratch.
        if (!TextUtils.isEmpty(streamUuid)) {
            QLog.d(TAG, "Stream UUID is not empty: " + streamUuid);
            // Created here on the main thread, so the Handler is bound to the main looper and
            // handleMessage may touch views even though the callbacks are invoked from the worker
            // thread.
            CallbackHandler handler = new CallbackHandler();

            QLog.d(TAG, "Creating VOD client...");
            client = new VodClient(getApplicationContext(), handler, new VodFacade());
            QLog.d(TAG, "VOD client created");

            // execute the handshake request
            request = new CreateRequest();
            QLog.d(TAG, "Executing CREATE request...");
            request.checkedExecute();
        } else {
            QLog.d(TAG, "Stream UUID is empty: " + streamUuid);
            statusMessage.setText(R.string._qtn_error);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // no request is started when the stream UUID is empty
        if (request != null) {
            // If this interrupts the worker thread, VodClient catches the interrupt during its
            // sleep, drops its handler and ends its polling loop.
            request.cancel(true);
        }
    }

    /**
     * Shows a terminal failure: the message goes to the status line and the progress indicator is
     * replaced by the alert view.
     */
    private void reportError(String message) {
        // Display the error message.
        statusMessage.setText(message);

        // Hide progress and display alert.
        View progress = findViewById(R.id.progress);
        View alert = findViewById(R.id.alert);

        progress.setVisibility(View.GONE);
        alert.setVisibility(View.VISIBLE);
    }

    private class CreateRequest extends QikAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackgroundInternal(Void... params) {
            QLog.d(TAG, "Starting VOD client...");
            client.start(streamUuid);
            QLog.d(TAG, "VOD client has started");
            return null;
        }
    }

    private class CallbackHandler
            extends Handler
            implements VodClient.VodClientCallbackHandler
    {
        /**
         * Values for Message.what, one per VodClientCallbackHandler callback, so each callback is
         * replayed on the main thread.
         */
        private static final int WAITING_FOR_RESPONSE   = 1;
        private static final int TRANSCODING            = 2;
        private static final int ERROR                  = 3;
        private static final int READY                  = 4;

        @Override
        public void waitingForResponse() {
            sendEmptyMessage(WAITING_FOR_RESPONSE);
        }

        @Override
        public void waitingForTranscoding(int estimation) {
            // The estimation in milliseconds travels boxed as message.obj and is cast back to
            // Integer in handleMessage.
            sendMessage(obtainMessage(TRANSCODING, estimation));
        }

        @Override
        public void error(ErrorType et) {
            // Starts with the client error text so it stays set if the switch matches no case; the
            // resolved string, not the enum, is what goes into the message.
            String errorText = getString(R.string.vod_err_client);

            switch (et) {
                case CLIENT:
                    errorText = getString(R.string.vod_err_client);
                    break;

                case SERVER_ERROR:
                    errorText = getString(R.string.vod_err_server);
                    break;

                case HTTP_EXCEPTION:
                    errorText = getString(R.string.vod_err_http);
                    break;

                case NOT_FOUND:
                    errorText = getString(R.string.vod_err_404);
                    break;
            }

            sendMessage(obtainMessage(ERROR, errorText));
        }

        @Override
        public void ready(String url) {
            sendMessage(obtainMessage(READY, url));
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case WAITING_FOR_RESPONSE:
                    statusMessage.setText(R.string.vod_waiting);
                    break;

                case TRANSCODING: {
                        // Converts milliseconds to whole seconds, rounding down and then adding
                        // one so the shown wait is never zero: 2000 gives 3, 5500 gives 6, 0 gives
                        // 1.
                        int totalSeconds = 1 + (((Integer)message.obj).intValue()) / 1000;
                        statusMessage.setText(getString(R.string.vod_preparing, totalSeconds));
                    }
                    break;

                case ERROR: {
                        String errorText = message.obj.toString();
                        reportError(errorText);
                    }
                    break;

                case READY:
                    statusMessage.setText(R.string.vod_starting);
                    // report the fact that stream has been played to the backend
                    new Thread()  {
                        @Override
                        public void run() {
                            QLog.d(TAG, String.format("bi_call streamId: %s, sharingLink: %s", streamUuid, sharingLink));
                            // The api2 host string is joined directly to 'streams/<uuid>/played',
                            // with no separator added here.
                            String url = String.format("%sstreams/%s/played", Hosts.api2(), streamUuid);
                            try {
                                Web.Response response = null;
                                List<NameValuePair> params = null;
                                if (sharingLink != null) {
                                    params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("sharing_link", sharingLink));
                                }

                                response = Web.instant.post(url, params);
                                QLog.d(TAG, "biVideoPlayed status: " + response.getStatusCode());
                            } catch (Exception e) {
                                QLog.e(TAG, "can't report stream as played", e);
                            }
                        }
                    }.start();

                    // message.obj is the URL passed to ready(); finish() removes this screen, so
                    // going back from the player skips it.
                    QikUtil.playVideoStream(VodActivity.this, message.obj.toString());
                    finish();
                    break;
            }
        }
    }
}
