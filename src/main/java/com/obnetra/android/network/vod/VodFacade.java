/*
 * Builds VoD service URLs and turns each HTTP exchange into a VodResponse whose state is set on
 * every returned path, so callers branch on getState instead of catching exceptions. The create
 * call picks one of two endpoints and reply classes by 3D camera support. Its reply supplies the
 * profile that statusRequest then needs.
 */
package com.obnetra.android.network.vod;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.JsonUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Web;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class VodFacade {
    private static final String TAG = VodFacade.class.getSimpleName();

    /**
     * Both prefixes end in 'assetId=' so the uuid is appended straight after, e.g. prefix plus
     * 'abc' gives '...assetId=abc'.
     */
    private final String API_CREATE;
    private final String API_STATUS;

    public VodFacade() {
        String vod = Hosts.vod();
        if (QikUtil.is3DCameraSupported()) {
            API_CREATE = vod + "api-create?assetId=";
        } else {
            API_CREATE = vod + "api-create-agent?assetId=";
        }

        API_STATUS = vod + "api-status?assetId=";

        QLog.d(TAG, "Created. URLs:");
        QLog.d(TAG, "\tapi-create: " + API_CREATE);
        QLog.d(TAG, "\tapi-status: " + API_STATUS);

    }

    /**
     * A blank uuid yields BAD_UUID without any network call; the agent reply type serves as that
     * placeholder.
     */
    public VodResponse createRequest(String uuid) {
        QLog.d(TAG, "Executing 'api-create' for uuid=" + uuid);
        final VodResponse response;

        if (!StringUtils.isBlank(uuid)) {
            String url = API_CREATE + uuid;
            if (QikUtil.is3DCameraSupported()) {
                // The 3D path always asks for the fixed 'mp4-mob-high-3d' profile and parses a
                // files-list reply.
                url = url + "&profile=mp4-mob-high-3d";
                response = requestVoD(VodApiCreateResponse.class, url, new VodApiCreateResponse());
                QLog.d(TAG, "Received response: " + response);
            } else {
                response = requestVoD(VodApiCreateAgentResponse.class, url, new VodApiCreateAgentResponse());
                QLog.d(TAG, "Received response: " + response);
            }
        } else {
            QLog.w(TAG, "Bad uuid: " + uuid);
            response = new VodApiCreateAgentResponse();
            response.setState(VodResponse.State.BAD_UUID);
        }

        return response;
    }

    /**
     * Both uuid and profile must be non-blank, so a create reply without a profile makes the first
     * poll come back as BAD_UUID.
     */
    public VodApiStatusResponse statusRequest(String uuid, String profile) {
        QLog.d(TAG, "Executing 'api-status' for uuid='" + uuid + "' and profile='" + profile + "'");
        VodApiStatusResponse response = new VodApiStatusResponse();

        if (!StringUtils.isBlank(uuid) && !StringUtils.isBlank(profile)) {
            String url = API_STATUS + uuid + "&profile=" + profile;
            response = requestVoD(VodApiStatusResponse.class, url, response);
            QLog.d(TAG, "Received response: " + response);
        } else {
            QLog.w(TAG, "Bad uuid: " + uuid);
            response.setState(VodResponse.State.BAD_UUID);
        }

        return response;
    }

    /**
     * Status 200 returns a freshly parsed object marked OK and discards defaultResponse; 404 gives
     * NOT_FOUND, any other status SERVER_ERROR, an IOException HTTP_EXCEPTION and a JSONException
     * BAD_JSON, all set on defaultResponse.
     */
    private <T extends VodResponse> T requestVoD(Class<T> clazz, String url, T defaultResponse) {
        // we try to connect on specified URL
        try {
            Web.Response httpResponse = Web.common.get(url);

            switch (httpResponse.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // and get JSON
                    QLog.d(TAG, "Received data: " + httpResponse.getData());
                    T response = JsonUtils.parse(clazz, httpResponse.getData());
                    response.setState(VodResponse.State.OK);
                    return response;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    QLog.w(TAG, "Asset not found");
                    defaultResponse.setState(VodResponse.State.NOT_FOUND);
                    break;

                default:
                    QLog.w(TAG, "Server error");
                    defaultResponse.setState(VodResponse.State.SERVER_ERROR);
                    break;
            }
        } catch (IOException e) {
            QLog.w(TAG, "HTTP IO Exception", e);
            defaultResponse.setState(VodResponse.State.HTTP_EXCEPTION);
        } catch (JSONException e) {
            QLog.w(TAG, "Failed to parse JSON", e);
            defaultResponse.setState(VodResponse.State.BAD_JSON);
        } catch (AccountLoggedOutException e) {
            QLog.d(TAG, "Signed off");
            defaultResponse.setState(VodResponse.State.BAD_UUID);
        }

        return defaultResponse;
    }
}
