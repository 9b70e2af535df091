/*
 * Hosts a web view that shows the premium offers page for the signed-in user and turns the page's
 * payment result into a native result screen. On create it loads the offers URL directly when the
 * web view's cookie already holds the current auth token. Otherwise it runs an asynchronous auth
 * whose callbacks set the token cookie and load the page. Every in-page navigation passes through
 * shouldOverrideUrlLoading, which appends tracking query parameters. A URL containing
 * payment_success=true starts a capabilities refresh with a 5-second timeout, and whichever fires
 * first, the capabilities broadcast or the timeout, opens the success result and finishes the
 * activity.
 */
package com.obnetra.android.premium;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnetra.android.R;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.AuthToken;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SocialAuthHelper;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Version;
import com.obnetra.android.utilities.WebViewHistoryAdapter;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public class PremiumScreen
    extends QikActivity
    implements SocialAuthHelper.SocialAuthCallback
{
    private static final String TAG = "PremiumScreen";

    /**
     * Query parameter names and values. ENTRY_POINT_KEY is also the intent extra: showPremiumPage
     * writes it, and hasTrackingParameters, getTrackingParameters and onResume read it.
     */
    private static final String ENTRY_POINT_KEY = "entry_point";
    private static final String PLATFORM_ID_KEY = "platform_id";
    private static final String VERSION_KEY = "version";
    private static final String LANG_KEY = "lang";
    private static final String CLIENT_VERSION_KEY = "client_version";
    private static final String MSISDN_KEY = "msisdn";
    private static final String BILLING_KEY = "billing";
    private static final String BILLING_TYPE_SPRINT = "sprint";
    private static final String BILLING_TYPE_TMO = "tmo";

    /**
     * Base and history URL given to the locally built error page in onReceivedError.
     * onPageFinished matches it exactly to clear the history behind that page.
     */
    private static final String CUSTOM_ERROR_PAGE_URL = "http://obnetra.com/android_error/";

    /**
     * Message codes for mHandler. mUpdateCapabilitiesTimeout is set once the timeout fires, so a
     * capabilities broadcast arriving afterwards is ignored and cannot open a second result
     * screen.
     */
    private static final int MSG_UPDATE_CAPABILITIES = 0;
    private static final int MSG_UPDATE_CAPABILITIES_TIMEOUT = 1;
    private BroadcastReceiver capsReceiver;
    private boolean mUpdateCapabilitiesTimeout = false;

    private ScreenHeader header;
    private ProgressBar mPBar;

    private WebView mWebView;

    private WebViewHistoryAdapter historyAdapter;

    /**
     * Reuses the id from Dialogs so onCreateDialog can tell this dialog apart from the ones the
     * superclass builds.
     */
    private static final int PROGRESS_DIALOG = Dialogs.PREMIUM_PROGRESS.id;
    private ProgressDialog mProgressDialog;

    /**
     * Created with the activity, so messages are handled on the main thread. UPDATE_CAPABILITIES
     * shows the spinner and then asks NetworkService for fresh capabilities. TIMEOUT gives up
     * waiting and reports success anyway.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            QLog.v(TAG, "handleMessage="+msg);
            switch (msg.what) {
            case MSG_UPDATE_CAPABILITIES:
                showDialog(PROGRESS_DIALOG);
                // send update capabilities now
                NetworkService.sendUpdateCapabilitiesIntent(true);
                break;
            case MSG_UPDATE_CAPABILITIES_TIMEOUT:
                // Set before paymentSuccess because the receiver stays registered until onDestroy,
                // which runs later than finish().
                mUpdateCapabilitiesTimeout = true;
                QLog.d(TAG, "*** CAPABILITIES TIMED OUT");
                paymentSuccess();
                break;
            default:
            }
        }
    };

    /**
     * Recomputed in every onResume. The receiver acts only while this is true and clears it after
     * the first success, so congratulations are shown once.
     */
    protected boolean needToShowCongratulations = false;

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.qik_premium_fetch_capabilities));
            return mProgressDialog;
        }

        Dialog dialog = super.onCreateDialog(id);
        if (Dialogs.HTTPS_ERROR.id == id) {
            dialog.setOnDismissListener(dismissListener);
        }
        return dialog;
    }

    /**
     * Closing the HTTPS error dialog ends the screen, because the page with the bad certificate
     * was cancelled and nothing is left to show.
     */
    final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        QLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.premium);

        header = (ScreenHeader) findViewById(R.id.header);
        header.initHeader(R.string.qik_premium);

        mPBar = (ProgressBar) findViewById(R.id.header_progressbar);

        mWebView = (WebView)findViewById(R.id.webview);
        // Lets the Back key step through the web view's page history; see onKeyDown.
        historyAdapter = new WebViewHistoryAdapter(mWebView);

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                QLog.v(TAG, "WebView is trying to load to another page: " + url);

                // Skips URLs that already carry the parameter names, so links the server built
                // with them do not get a second set appended.
                if (!hasTrackingParameters(url)) {
                    // if there is no any for our tracking parameters then add all parameters
                    url = addTrackingParameters(url);
                }
                mWebView.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                QLog.v(TAG, "onPageStarted url=" + url);
                if (url == null) {
                    return;
                }

                // Plain substring tests, so the flag may appear anywhere in the URL. On success
                // the refresh is sent at once and the timeout is queued for 5000 ms, while the
                // page is swapped for a blank one as the result is awaited.
                if (url.contains("payment_success=true")) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_CAPABILITIES);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CAPABILITIES_TIMEOUT, 5000);
                    view.loadUrl("about:blank");
                }
                else if (url.contains("payment_success=false")) {
                    QLog.v(TAG, "paymentFailed");
                    paymentFailed();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                QLog.v(TAG, "onPageFinished url=" + url);
                // Runs once the local error page has finished loading. Clearing the history then
                // leaves Back with no failed page to return to.
                if (CUSTOM_ERROR_PAGE_URL.equals(url)) {
                    mWebView.clearHistory();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                QLog.e(TAG, "onReceivedSslError: " + error.toString());

                explainSslError(error);
                handler.cancel(); // do not show pages with an invalid certificate
                showDialog(Dialogs.HTTPS_ERROR.id);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
                // TODO Handle offline case.
                QLog.d(TAG, "onReceivedError: " + description + " " + errorCode + " " + failingUrl);

                // Only connection and host-lookup failures are replaced by the local error page;
                // other error codes keep the web view's default handling.
                switch (errorCode) {
                case ERROR_CONNECT:
                case ERROR_HOST_LOOKUP:
                    mWebView.stopLoading();
                    mWebView.clearView();
                    mWebView.loadDataWithBaseURL(
                            CUSTOM_ERROR_PAGE_URL,
                            SocialAuthHelper.createWebPage(getString(R.string.premium_page_error_message)),
                            "text/html",
                            "utf-8",
                            CUSTOM_ERROR_PAGE_URL
                            );
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                resend.sendToTarget();
            }

        });



        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mPBar.setVisibility(View.VISIBLE);
                if(progress < 100 ){
                    mPBar.setIndeterminate(false);
                    mPBar.setProgress(progress);
                }else{
                    mPBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                QLog.d(TAG, "title: " + title);
                // A title containing "403 Forbidden" is treated as a rejected cookie. Loading
                // stops and auth runs again, and onAuthSucceed then sets a new cookie and loads
                // the offers page.
                if (title != null && title.contains("403 Forbidden")) {
                    // Seems like cookie has expired.
                    view.stopLoading();
                    view.clearView();

                    // Load all the data via social auth
                    SocialAuthHelper authHelper = new SocialAuthHelper();
                    authHelper.performAuthAsync(PremiumScreen.this);
                }
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);

        // Username is inserted into the path. onAuthSucceed loads a different path,
        // "/offers/android", without tracking parameters, and those get added only when the page
        // navigates further.
        String premiumUrl = Hosts.premiumUrl()+ QikUtil.getUsername() + "/offers/premium?platform=android";

        // Registered here and unregistered in onDestroy. It reports success only if the timeout
        // has not fired, the account is no longer limited and needToShowCongratulations is still
        // true.
        capsReceiver = new BroadcastReceiver() {
            // when capabilities are updated, show the payment result
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mUpdateCapabilitiesTimeout) {
                        return;
                    }
                    if (!QikUtil.isLimited()
                            && needToShowCongratulations) {
                        needToShowCongratulations = false;
                        QLog.d(TAG, "*** CAPABILITIES UPDATED");
                        paymentSuccess();
                    }
                }
            };
        registerReceiver(capsReceiver , NetworkService.CAPS_RECEIVED_FILTER);

        // Created before cookies are read; setCookie calls createInstance again before syncing.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        QLog.d(TAG, "Web URL: " + premiumUrl);
        String currentCookies = cookieManager.getCookie(premiumUrl);
        AuthToken authToken = QikUtil.getToken();
        // check if WebView has the same cookie
        if (authToken.isValid() && currentCookies != null && currentCookies.contains("token=" + authToken.getToken())) {
            QLog.d(TAG, "Aplying stored cookie");
            mWebView.loadUrl(addTrackingParameters(premiumUrl));
        } else {
            QLog.d(TAG, "Getting new cookie");
            cookieManager.removeAllCookie();
            // TODO This is bad as it could clear other WebViews cookies.

            // Load all the data via social auth
            SocialAuthHelper authHelper = new SocialAuthHelper();
            authHelper.performAuthAsync(this);
        }
    }

    /**
     * Logs the primary error. Returns false for expired, untrusted and not-yet-valid certificates,
     * and true for a hostname mismatch or any code not listed.
     */
    public static boolean explainSslError(SslError error) {
        switch (error.getPrimaryError()) {

            case SslError.SSL_EXPIRED: {
                QLog.w(TAG, "error = SSL_EXPIRED, The certificate has expired");
                return false;
            }

            case SslError.SSL_UNTRUSTED: {
                QLog.e(TAG, "error = SSL_UNTRUSTED, The certificate authority is not trusted");
                return false;
            }

            case SslError.SSL_NOTYETVALID: {
                QLog.e(TAG, "error = SSL_NOTYETVALID, The certificate is not yet valid");
                return false;
            }

            case SslError.SSL_IDMISMATCH: {
                QLog.e(TAG, "error = SSL_IDMISMATCH, Hostname mismatch");
                return true;
            }

        }

        QLog.e(TAG, "error = unknown");
        return true;
    }

    private boolean hasTrackingParameters(String url) {
        // Requires entry_point only when the intent carries one, matching getTrackingParameters,
        // which adds it only then.
        String entryPoint = getIntent().getStringExtra(ENTRY_POINT_KEY);
        if (entryPoint == null) {
            // do not check entry_point
            return StringUtils.containsAll(url, PLATFORM_ID_KEY, VERSION_KEY, LANG_KEY);
        }
        return StringUtils.containsAll(url, PLATFORM_ID_KEY, VERSION_KEY, ENTRY_POINT_KEY, LANG_KEY);
    }

    private String addTrackingParameters(String url) {
        // Picks the separator by whether a "?" is present. For example,
        // "…/premium?platform=android" gets "&" plus the parameters.
        if (url.lastIndexOf('?')>=0) {
            url = url+"&" + getTrackingParameters();
        } else {
            url = url+"?" + getTrackingParameters();
        }
        QLog.v(TAG, "BI Tracking URL: "+url);
        return url;
    }

    /**
     * Builds the URL-encoded query string with the tracking parameters.
     */
    private String getTrackingParameters() {
        // Order: optional entry_point, platform_id, client_version, msisdn only on dev builds, a
        // billing value for the matching carrier build (none otherwise), then lang. format()
        // URL-encodes each pair as UTF-8 and joins them with "&".
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        String entryPoint = getIntent().getStringExtra(ENTRY_POINT_KEY);
        if (entryPoint != null) {
            params.add(new BasicNameValuePair(ENTRY_POINT_KEY, entryPoint));
        }
        params.add(new BasicNameValuePair(PLATFORM_ID_KEY, Version.getPlatformString()));
        params.add(new BasicNameValuePair(CLIENT_VERSION_KEY, QikUtil.getClientVersion()));
        if (QikUtil.isDev()) {
            params.add(new BasicNameValuePair(MSISDN_KEY, QikPreferences.getMSISDN()));
        }
        if (QikUtil.isSprintVersion()) {
            params.add(new BasicNameValuePair(BILLING_KEY, BILLING_TYPE_SPRINT));
        } else if (QikUtil.isTMobileVersion()) {
            params.add(new BasicNameValuePair(BILLING_KEY, BILLING_TYPE_TMO));
        }
        params.add(new BasicNameValuePair(LANG_KEY, QikUtil.getLocale()));
        return URLEncodedUtils.format(params, "utf-8");
    }

    @Override
    protected void onResume() {
        QLog.d(TAG, "onResume");
        super.onResume();
        Bundle extras = getIntent().getExtras();
        String entry_point = "";
        if (extras != null) {
            entry_point = extras.getString(ENTRY_POINT_KEY);
        }
        QLog.d(TAG, "entry_point="+entry_point);

        needToShowCongratulations = QikUtil.isLimited() ||
                "signup".equals(entry_point);

        if (!StartupCheckStatus.checkStartupStatus(this)) {
            return;
        }
    }

    @Override
    protected void onPause() {
        mWebView.setWebChromeClient(null);
        mWebView.stopLoading();
        super.onPause();
    }



    private void setCookie() {
        // Does nothing without a valid token. The cookie's domain is passed as the URL argument to
        // setCookie, and sync() writes the in-memory cookies to storage.
        AuthToken authToken = QikUtil.getToken();
        if (authToken.isValid()) {
        	BasicClientCookie c = new BasicClientCookie("token", authToken.getToken());
    	    c.setPath("/");
    	    c.setDomain("obnetra.com");

    	    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
    	    CookieManager cookieManager = CookieManager.getInstance();
    	    cookieManager.setAcceptCookie(true);

    	    String strCookie = "token=" + authToken.getToken()+
    	    "; Path=/; Domain=qik.com";

    	QLog.d(TAG, "Setting token cookie for domain " + c.getDomain());
    	cookieManager.setCookie(
    	        c.getDomain(),

    	        strCookie
    	    );
    	    cookieSyncManager.sync();
        } else {
            QLog.d(TAG, "No cookie set");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when historyAdapter reports it handled the key; otherwise default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && historyAdapter.onBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAuthError(ErrorType type) {
        QLog.d(TAG, "onAuthError : " + type);

        // Load error page
        QLog.d(TAG, "Loading error info page...");
        // loadData expects URL-encoded content, hence Uri.encode on the generated page.
        mWebView.loadData(
                Uri.encode(SocialAuthHelper.createWebPage(getString(R.string.premium_page_error_message))),
                "text/html",
                "utf-8"
                );
    }

    @Override
    public void onAuthSucceed() {
        // The cookie is set before loading so the first request to the offers page carries the
        // token.
        setCookie();
        String premiumUrl = Hosts.premiumUrl()+ QikUtil.getUsername() + "/offers/android";
        mWebView.loadUrl(premiumUrl);
    }

    /**
     * Opens PaymentResult with success=false and closes this screen.
     */
    private void paymentFailed() {
        QLog.d(TAG, "paymentFailed");
        Intent resultIntent = new Intent(this, PaymentResult.class);
        resultIntent.putExtra("success", false);
        startActivity(resultIntent);
        finish();
    }

    private void paymentSuccess(){
        // Reached from the receiver or from the timeout message. Removing a pending timeout keeps
        // the receiver path from being followed by a second result screen.
        QLog.d(TAG, "paymentSuccess");
        Intent congratulationsIntent = new Intent(this, PaymentResult.class);
        congratulationsIntent.putExtra("success", true);
        startActivity(congratulationsIntent);
        finish();
        mHandler.removeMessages(MSG_UPDATE_CAPABILITIES_TIMEOUT); // cancel delayed message if needed
    }

    @Override
    public void onDestroy() {
        // Nulling the field keeps the receiver from being unregistered twice. The progress dialog
        // is cancelled in case the activity ends while it is showing.
        if (capsReceiver != null) {
            unregisterReceiver(capsReceiver);
            capsReceiver = null;
        }
        QLog.d(TAG, "onDestroy");
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * entryPoint may be null. The page then gets no entry_point parameter, and onResume does not
     * treat the visit as a signup.
     */
    public static void showPremiumPage(Context context, String entryPoint) {
        QLog.d(TAG, "showPremiumPage");
        Intent premiumIntent = new Intent(context, PremiumScreen.class);
        premiumIntent.putExtra(ENTRY_POINT_KEY, entryPoint);
        context.startActivity(premiumIntent);
    }

}
