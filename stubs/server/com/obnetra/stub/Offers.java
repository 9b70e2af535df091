package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

/**
 * Stand-in for the service's premium offers pages (see ServiceStub): GET
 * embedded/{user}/offers/premium and embedded/{user}/offers/android, which the app shows in its
 * WebView. The page links to the payment's end, which comes back with payment_success=true for a
 * purchase and payment_success=false for a cancel; it takes no payment itself, so a user becomes
 * a paying one only through ServiceStub.upgrade.
 */
final class Offers {

	private Offers() {
	}

	static void register() {
		HttpApi.route("GET", "/embedded/([^/]+)/offers/(premium|android)", Offers::page);
	}

	private static Reply page(Request request) {
		User user = Accounts.find(request.match.group(1));
		if (user == null) {
			return Reply.status(404);
		}
		String end = "/embedded/" + user.username + "/offers/android/payment?payment_success=";
		return new Reply(200, "text/html; charset=utf-8", "<html><head><title>Premium</title></head><body>"
				+ "<a href=\"" + end + "true\">Buy premium</a> <a href=\"" + end + "false\">Cancel</a></body></html>");
	}
}
