package com.obnetra.android;

import android.content.Context;

import com.obnetra.android.contacts.AccountLoggedOutException;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.Web;
import com.obnetra.push.io.HostAllocationException;
import com.obnetra.push.io.HostAllocator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the push (notification) server hosts over HTTP and hands them to the push socket. The
 * list is kept in memory only, so it is fetched again after a restart.
 */
public class HTTPResolver implements HostAllocator {
	private static final String TAG = "HTTPResolver";

	// GET Hosts.api2() + "push_hosts" answers a JSON array: [{"host": "push1.example", "port": 5222}, ...]
	private static final String PUSH_HOSTS = "push_hosts";

	private final Context context;
	private List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
	private int current = new Random().nextInt(Integer.MAX_VALUE);

	/**
	 * Only stores the context: it is called from a Service field initializer.
	 */
	public HTTPResolver(Context context) {
		this.context = context;
	}

	public synchronized boolean hasResolvedHosts() {
		return !hosts.isEmpty();
	}

	/**
	 * Network I/O: call off the main thread. Returns true when a non-empty list was stored.
	 */
	public boolean resolveHosts() {
		try {
			Web.Response response = Web.common.get(Hosts.api2() + PUSH_HOSTS);
			if (response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getData() == null) {
				QLog.w(TAG, "push hosts not resolved, status " + response.getStatusCode());
				return false;
			}
			JSONArray array = new JSONArray(response.getData());
			List<InetSocketAddress> resolved = new ArrayList<InetSocketAddress>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject host = array.getJSONObject(i);
				resolved.add(InetSocketAddress.createUnresolved(host.getString("host"), host.getInt("port")));
			}
			if (resolved.isEmpty()) {
				QLog.w(TAG, "push hosts: empty list");
				return false;
			}
			synchronized (this) {
				hosts = resolved;
			}
			QLog.i(TAG, "push hosts resolved: " + resolved.size());
			return true;
		} catch (IOException e) {
			QLog.w(TAG, "push hosts not resolved", e);
		} catch (JSONException e) {
			QLog.w(TAG, "push hosts: bad response", e);
		} catch (AccountLoggedOutException e) {
			QLog.d(TAG, "push hosts not resolved: logged out");
		}
		return false;
	}

	/**
	 * With no host known yet, asks the service for a resolve so the next reconnect can find one.
	 */
	public InetSocketAddress allocateHost() throws HostAllocationException {
		synchronized (this) {
			if (!hosts.isEmpty()) {
				return hosts.get(current % hosts.size());
			}
		}
		QikEngineService.actionResolveHttp(context);
		throw new HostAllocationException("no push hosts resolved");
	}

	public synchronized void switchHost() {
		current = (current + 1) % Integer.MAX_VALUE;
	}
}
