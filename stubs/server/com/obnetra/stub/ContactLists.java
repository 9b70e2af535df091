package com.obnetra.stub;

import com.obnetra.stub.HttpApi.Reply;
import com.obnetra.stub.HttpApi.Request;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service's contact lists (see ServiceStub), the lists the app's contacts sync
 * uploads, per user: GET api2/contact_lists/ (the index: id, version, updated_at) and DELETE
 * api2/contact_lists/{id}, which signing off sends.
 */
public final class ContactLists {

	public static final class ContactList {
		public final String id;
		public final String version;
		public final String updatedAt;
		/** The uploaded entries: client_id with phone_number, email or username. */
		public final JSONArray contacts;

		ContactList(String id, String version, String updatedAt, JSONArray contacts) {
			this.id = id;
			this.version = version;
			this.updatedAt = updatedAt;
			this.contacts = contacts;
		}
	}

	private static final Map<String, List<ContactList>> LISTS = new ConcurrentHashMap<>();

	private ContactLists() {
	}

	static void register() {
		HttpApi.route("GET", "/api2/contact_lists/?", ContactLists::index);
		HttpApi.route("DELETE", "/api2/contact_lists/([^/]*)", ContactLists::delete);
	}

	public static List<ContactList> of(String username) {
		return LISTS.computeIfAbsent(username, u -> new CopyOnWriteArrayList<>());
	}

	public static ContactList create(String username, String version, JSONArray contacts) {
		ContactList list = new ContactList(Accounts.newId(), version,
				java.time.Instant.now().toString(), contacts);
		of(username).add(list);
		return list;
	}

	private static Reply index(Request request) throws JSONException {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		JSONArray index = new JSONArray();
		for (ContactList list : of(user.username)) {
			index.put(new JSONObject().put("id", list.id).put("version", list.version).put("updated_at", list.updatedAt));
		}
		return Reply.json(200, index);
	}

	private static Reply delete(Request request) {
		User user = request.user();
		if (user == null) {
			return Reply.status(401);
		}
		for (ContactList list : of(user.username)) {
			if (list.id.equals(request.match.group(1))) {
				of(user.username).remove(list);
				return Reply.status(200);
			}
		}
		return Reply.status(404);
	}
}
