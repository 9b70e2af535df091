package com.obnetra.stub;

import com.obnetra.stub.ContactLists.ContactList;
import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service's contact matching (see ServiceStub), the rest of the contact list API
 * that the app's contacts sync (WebContacts) calls beside ContactLists' index and delete:
 * POST api2/contact_lists/ stores the uploaded list as the user's one list (201 with its id,
 * version and updated_at; 304 if a list of that version is already stored), and GET
 * api2/contact_lists/{id} answers the list's entries that are users of the service: an entry's
 * username, its e-mail or its verified phone number (compared by digits) names the user.
 */
final class ContactListApi {

	/** Ids of users as the service's JSON gives them, numbered as they are first asked for. */
	private static final Map<String, String> IDS = new ConcurrentHashMap<>();
	private static final AtomicInteger LAST_ID = new AtomicInteger();

	private ContactListApi() {
	}

	static String idOf(User user) {
		return IDS.computeIfAbsent(user.username, u -> String.valueOf(LAST_ID.incrementAndGet()));
	}

	static void register() {
		HttpApi.route("POST", "/api2/contact_lists/?", ContactListApi::create);
		HttpApi.route("GET", "/api2/contact_lists/([^/]+)", ContactListApi::show);
	}

	private static Reply create(Request request) throws JSONException {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		JSONObject upload = new JSONObject(request.body);
		String version = upload.getString("version");
		for (ContactList list : ContactLists.of(user.username)) {
			if (list.version.equals(version)) {
				return Reply.status(304);
			}
		}
		ContactLists.of(user.username).clear();
		ContactList list = ContactLists.create(user.username, version, upload.getJSONArray("contacts"));
		return Reply.json(201, new JSONObject().put("id", list.id).put("version", list.version)
				.put("updated_at", list.updatedAt));
	}

	private static Reply show(Request request) throws JSONException {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		for (ContactList list : ContactLists.of(user.username)) {
			if (list.id.equals(request.match.group(1))) {
				JSONArray matches = new JSONArray();
				for (int i = 0; i < list.contacts.length(); i++) {
					JSONObject entry = list.contacts.getJSONObject(i);
					User known = userOf(entry);
					if (known != null) {
						matches.put(new JSONObject().put("client_id", entry.getString("client_id")).put("user", json(known)));
					}
				}
				return Reply.json(200, matches);
			}
		}
		return Reply.status(404);
	}

	static User userOf(JSONObject entry) {
		if (entry.has("username")) {
			return Accounts.find(entry.optString("username"));
		}
		String phone = digits(entry.optString("phone_number"));
		for (User user : Accounts.all()) {
			if (entry.has("email") ? entry.optString("email").equalsIgnoreCase(user.email)
					: user.phoneVerified && !phone.isEmpty() && phone.equals(digits(user.phone))) {
				return user;
			}
		}
		return null;
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	private static JSONObject json(User user) throws JSONException {
		String name = user.fullName == null ? "" : user.fullName;
		int space = name.indexOf(' ');
		return new JSONObject().put("id", idOf(user)).put("username", user.username)
				.put("safelink", SignInEdge.PROFILE_URL + user.username)
				.put("first_name", space < 0 ? name : name.substring(0, space))
				.put("last_name", space < 0 ? "" : name.substring(space + 1))
				.put("photo_url", AccountApi.DEFAULT_AVATAR).put("thumbnail_url", AccountApi.DEFAULT_AVATAR)
				.put("m2m_capable", true);
	}
}
