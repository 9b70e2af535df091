package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service's account API (see ServiceStub): POST api2/remember_tokens, GET
 * api2/capabilities (unpaid and limited unless ServiceStub.upgrade made the user a paying one) and
 * the JSON-RPC qik.user.public_profile. Requests from a device that is not signed in get 401.
 */
final class AccountApi {

	/** Uploads a user who does not pay may make. */
	static final int FREE_UPLOAD_LIMIT = 10;
	/** Remember token lifetime, in seconds. */
	static final int TOKEN_TTL = 14 * 24 * 3600;
	/** The picture of a user who has not set one; the app knows it and skips it. */
	static final String DEFAULT_AVATAR = "http://obnetra.com/img/userpic-thumbnails/default46.png";

	private AccountApi() {
	}

	static void register() {
		HttpApi.route("POST", "/api2/remember_tokens", AccountApi::rememberToken);
		HttpApi.route("GET", "/api2/capabilities", AccountApi::capabilities);
		HttpApi.rpc("qik.user.public_profile", AccountApi::publicProfile);
	}

	private static Reply rememberToken(Request request) throws JSONException {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		return Reply.json(201, new JSONObject().put("remember_token", Accounts.newToken(user)).put("ttl", TOKEN_TTL));
	}

	private static Reply capabilities(Request request) throws JSONException {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		boolean paid = user.premium;
		JSONObject uploads = new JSONObject().put("current_count", user.uploads).put("is_limited", !paid)
				.put("max_limit", paid ? JSONObject.NULL : FREE_UPLOAD_LIMIT);
		return Reply.json(200, new JSONObject().put("video_mail", paid).put("camera_roll_usage", paid)
				.put("video_upload", paid || user.uploads < FREE_UPLOAD_LIMIT).put("hd_video_recording", paid)
				.put("video_upload_options", uploads));
	}

	/** params: [username]; answers a list holding the user's profile, empty for an unknown name. */
	private static Reply publicProfile(Request request, JSONArray params) throws JSONException {
		JSONArray profiles = new JSONArray();
		User user = Accounts.find(params.optString(0, null));
		if (user != null) {
			profiles.put(new JSONObject().put("username", user.username).put("full_name", user.fullName)
					.put("thumbnail_url", DEFAULT_AVATAR));
		}
		return Reply.json(200, profiles);
	}
}
