/*
 * Fetches the account's capabilities from the server, caches the latest result on one shared
 * instance and falls back to PremiumStatusStorage when a fetch fails. Fetches and make-premium
 * requests are each throttled to one per 2000 ms through static timestamps. On free-premium builds
 * whose capabilities show the premium not yet used, retrieveCapabilities posts a signed activation
 * request first and fetches again if it returns 200 or 201.
 */
package com.obnetra.android.premium;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PremiumStatus {

    private static final String TAG = "PremiumStatus";

    /**
     * Milliseconds shared by both throttles.
     */
    private static final long MIN_REQUEST_INTERVAL = 2000;

    /**
     * Zero means never requested, so the first call always goes through. Static, so every instance
     * shares the throttle.
     */
    private static volatile long lastRequestedAt = 0L;
    private static volatile long lastRequestedAtMakeMePremium = 0L;

    public static final PremiumStatus retriever = new PremiumStatus();

    volatile Capabilities capabilities;


    /**
     * To prevent spamming
     */
    public Capabilities capabilities(){
        if (System.currentTimeMillis() - lastRequestedAt >= MIN_REQUEST_INTERVAL){
            Capabilities _state =  retrieveCapabilities();
            capabilities =  _state == null ? PremiumStatusStorage.load() : _state;
            lastRequestedAt = System.currentTimeMillis();
        }
        return capabilities;
    }

    private  String getCapabilitiesUrl(){
        return Hosts.api2Secure() + "/capabilities";
    }

    private String getUrlMakeMePremium() {
        if (QikUtil.isSprintVersion()) {
            return Hosts.api2Secure() + "sprint_subscriptions/new/premium";
        } else if (QikUtil.isNttDocomoVersion()) {
            return Hosts.api2Secure() + "docomo_subscriptions/new/premium";
        }
        return null;
    }

    public Capabilities retrieveCapabilities(){
        try {
            // Any exception, including one from parsing, returns null and leaves this.capabilities
            // unchanged.
            Web.Response getCapabilities = Web.common.get(getCapabilitiesUrl());

            QLog.d(TAG, "Premium capabilities received: " + getCapabilities.getData());
            Capabilities capabilities = Capabilities.build(getCapabilities.getData());

            // If we did not make him premium yet
            boolean premiumUsed = false;
            if (capabilities != null) {
                if (QikUtil.isSprintVersion()) {
                    premiumUsed = capabilities.isSprintPremiumUsed();
                } else if (QikUtil.isNttDocomoVersion()) {
                    premiumUsed = capabilities.isDocomoPremiumUsed();
                }
            }

            if (QikUtil.isFreePremium() && !premiumUsed) {
                if (makeMePremium()) {
                    // Let's try capabilities request again after successful making premium request came through.
                    getCapabilities = Web.common.get(getCapabilitiesUrl());
                    QLog.d(TAG, "Premium capabilities received (after makeMePremium): " + getCapabilities.getData());
                    capabilities = Capabilities.build(getCapabilities.getData());
                }
            }

            this.capabilities = capabilities;
            return capabilities;
        } catch (Exception e) {
            QLog.e(TAG, "Failed to request capabilities", e);
            return null;
        }
    }

    public void resetRequestTime() {
        // Makes the next capabilities() call fetch immediately.
        lastRequestedAt = 0;
    }

    public boolean makeMePremium() {
        // Anti-spamming
        if (System.currentTimeMillis() - lastRequestedAtMakeMePremium < MIN_REQUEST_INTERVAL) {
            return false;
        }

        try {
            QLog.d(TAG, "Premium makeMePremium for user " + QikUtil.getUsername());

            HashMap<String, String> phoneInfo = PhoneInfo.getPhoneParams();
            HashMap<String, String> deviceInfo = PhoneInfo.getDeviceParams();

            String nonceStr = QikUtil.getRandomSalt();
            // SHA-1 over nonce, secret key and platform string, in that order. The nonce is sent
            // alongside it. Map keys missing from phoneInfo or deviceInfo give null values.
            String makeMePremiumDigest = QikUtil.getSHA1(
                    nonceStr +
                    QikUtil.getMakeMePremiumSecretKey() +
                    Version.getPlatformString());
            String makeMePremiumUrl = getUrlMakeMePremium();
            QLog.d(TAG, "Premium makeMePremium URL = " + makeMePremiumUrl);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(13);
            params.add(new BasicNameValuePair("nonce", nonceStr));
            params.add(new BasicNameValuePair("digest", makeMePremiumDigest));
            params.add(new BasicNameValuePair("data[sim_operator]", phoneInfo.get("simOperator")));
            params.add(new BasicNameValuePair("data[sim_operator_name]", phoneInfo.get("simOperatorName")));
            params.add(new BasicNameValuePair("data[sim_serial]", phoneInfo.get("simSerialNumber")));
            params.add(new BasicNameValuePair("data[msisdn]", phoneInfo.get("msisdn")));
            params.add(new BasicNameValuePair("data[imei]", phoneInfo.get("imei")));
            params.add(new BasicNameValuePair("data[imsi]", phoneInfo.get("imsi")));
            params.add(new BasicNameValuePair("data[model]", deviceInfo.get("model")));
            params.add(new BasicNameValuePair("data[brand]", deviceInfo.get("brand")));
            params.add(new BasicNameValuePair("data[manufacturer]", deviceInfo.get("manufacturer")));
            params.add(new BasicNameValuePair("data[net_operator]", phoneInfo.get("networkOperator")));
            params.add(new BasicNameValuePair("data[net_operator_name]", phoneInfo.get("networkOperatorName")));
            QLog.d(TAG, "Premium makeMePremium POST arguments (cnt = " + params.size() + "):");
            for (BasicNameValuePair param : params) {
                QLog.d(TAG, "Premium makeMePremium POST arg " + param.getName() + " = " + param.getValue());
            }
            Web.Response result;
            result = Web.instant.post(makeMePremiumUrl, params);
            // Only 200 and 201 count as success; any other status falls through to false.
            if (result.getStatusCode() == 200 || result.getStatusCode() == 201) {
                return true;
            } else {
                String resultBody = result.getData();
                if (resultBody != null) {
                    QLog.d(TAG, "Premium makeMePremium result body: " + resultBody);
                }
            }
        } catch (UnsupportedEncodingException e) {
            QLog.e(TAG, "Premium makeMePremium no SHA?", e);
        } catch (IOException e) {
            QLog.e(TAG, "Premium makeMePremium failed", e);
        } catch (AccountLoggedOutException e) {
            QLog.e(TAG, "Premium makeMePremium when no user is signed in", e);
        } finally {
            // Records every attempt, successful or failed, so retries are throttled too.
            lastRequestedAtMakeMePremium = System.currentTimeMillis();
        }
        return false;
    }

}
