/*
 * Picks the target for a WebView back press by walking its history backwards past entries that
 * should not be revisited. An entry is skipped if it has no URL, equals the current page apart
 * from its fragment, matches a redirect pattern, or has a host outside the permanent list. The
 * first entry that passes is jumped to in one step. If none passes, the method returns false, so
 * the caller can handle back itself.
 */
package com.obnetra.android.utilities;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.net.URI;
import java.util.regex.Pattern;

public class WebViewHistoryAdapter {
    private static final String TAG = WebViewHistoryAdapter.class.getSimpleName();
    /**
     * A host counts as permanent if it equals one of these or is a subdomain of it, e.g.
     * "m.obnetra.com".
     */
    static final String permanentHosts[] = {
        "obnetra.com",
        "paypal.com"
    };

    /**
     * Each pattern must match the whole URL. The second one is chosen once, at class load, from
     * QikUtil.isSamsung(). The non-Samsung variant uses a negative lookahead, so URLs that
     * continue with "/new" after that segment are not treated as redirects.
     */
    static final Pattern redirectPatterns[] = {
        Pattern.compile("^https?://[\\.\\w\\-]*qik\\.com.*/external_redirect$"),
        QikUtil.isSamsung() ? Pattern.compile("^https?://[\\.\\w\\-]*qik\\.com/embedded/.+/offers/[\\d]+/paypal([\\W].*|$)")
                : Pattern.compile("^https?://[\\.\\w\\-]*qik\\.com/embedded/.+/offers/[\\d]+/paypal(?!/new)([\\W].*|$)"),
        Pattern.compile("^https?://[\\.\\w\\-]*qik\\.com.*/networks/.*$")
    };

    private final WebView webView;

    public WebViewHistoryAdapter(WebView webView) {
        this.webView = webView;
    }

    /**
     * A URL counts as permanent only when its host equals a listed host or ends with "." plus one.
     * A parse failure, or a null host (which makes endsWith throw), is caught and treated as
     * transient.
     */
    private boolean isTransient(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            for (String permanentHost : permanentHosts) {
                if (permanentHost.equals(host) || host.endsWith("." + permanentHost)) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            // do nothing. Suppose transient url.
        }

        QLog.d(TAG, url + " skipped as transient");
        return true;
    }

    private boolean isRedirect(String url) {
        for (Pattern pattern : redirectPatterns) {
            if (pattern.matcher(url).matches()) {
                QLog.d(TAG, url + " skipped as " + pattern.pattern());
                return true;
            }
        }
        return false;
    }

    private String unhash(String url) {
        int i = url.indexOf('#');
        if (i >= 0) {
            url = url.substring(0, i);
        }
        return url;
    }

    private boolean urlsEqual(String a, String b) {
        a = unhash(a);
        b = unhash(b);
        return a.equals(b);
    }

    public boolean onBackPressed() {
        QLog.w(TAG, "Assume BACK pressed");

        // Works on a copy of the history, so the indexes stay consistent while scanning.
        WebBackForwardList list = webView.copyBackForwardList();
        int current = list.getCurrentIndex();

        for (int i = 0; i <= current; i++) {
            QLog.d(TAG, i + ": " + getHistoryUrl(list, i));
        }

        String originalUrl = getHistoryUrl(list, current);
        if (originalUrl == null) {
            return false;
        }

        // The scan goes from the entry just before current down to index 0. For example, with
        // current 3 and index 1 as the first acceptable entry, goBackOrForward(-2) skips index 2.
        for (int next = current - 1; next >= 0; next--) {
            String nextUrl = getHistoryUrl(list, next);
            if (nextUrl == null) {
                continue;
            }

            if (urlsEqual(originalUrl, nextUrl)) {
                continue;
            }

            if (isRedirect(nextUrl)) {
                continue;
            }

            if (isTransient(nextUrl)) {
                continue;
            }

            webView.goBackOrForward(next - current);
            return true;
        }

        return false;
    }

    /**
     * Falls back to the original URL when the item has no current URL, and returns null if the
     * index has no item.
     */
    private String getHistoryUrl(final WebBackForwardList list, final int pos) {
        WebHistoryItem nextItem = list.getItemAtIndex(pos);
        if (nextItem == null) {
            return null;
        }

        String nextUrl = nextItem.getUrl();
        if (nextUrl == null) {
            nextUrl = nextItem.getOriginalUrl();
        }
        return nextUrl;
    }

}
