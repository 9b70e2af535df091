package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the service's call participants (see ServiceStub): PUT
 * api2/participants/{token}/cancel?reason=n, which a called device sends for an invitation it turns
 * down without ringing (1 poor network, 3 busy, 4 in a cellular call, 5 privacy). The web token of
 * the push notification names the invitation; the reason is kept for it.
 */
public final class Participants {

	private static final Map<String, Integer> CANCELLED = new ConcurrentHashMap<>();

	private Participants() {
	}

	static void register() {
		HttpApi.route("PUT", "/api2/participants/([^/]+)/cancel", Participants::cancel);
	}

	/** The reason the invitation of this web token was turned down with, or null. */
	public static Integer cancelReason(String token) {
		return CANCELLED.get(token);
	}

	private static Reply cancel(Request request) {
		int reason;
		try {
			reason = Integer.parseInt(request.query.get("reason"));
		} catch (NumberFormatException e) {
			return Reply.status(400);
		}
		CANCELLED.put(request.match.group(1), reason);
		return Reply.status(200);
	}
}
