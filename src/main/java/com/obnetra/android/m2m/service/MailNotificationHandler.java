/*
 * Handles "notification_sharing" server commands by handing the JSON payload to a worker executor.
 * The worker parses it into the timeline, stores the fetch time and broadcasts an inbox update. On
 * connect, the stored time decides whether a full video-mail fetch is needed.
 */
package com.obnetra.android.m2m.service;

import android.content.Intent;

import com.obnetra.android.network.Timeline;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.proto.ServerCommandHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class MailNotificationHandler extends ServerCommandHandler {
	private static final String TAG = "MailNotificationHandler";

	private Timeline timeline;
	private ExecutorService executor;
	private QikEngineService qikEngineService;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
	 */
	private static final int HOUR_IN_MS = 60 * 60 * 1000 ;

	public MailNotificationHandler(QikEngineService service, Timeline timeline, ExecutorService executor) {
		this.timeline = timeline;
		this.executor = executor;
		this.qikEngineService = service;
	}
	
	@Override
	public String getCommand() {
		return "notification_sharing";
	}
	
	@Override
	public void onServerCommand(JSONObject jo) {
		executeIncommingMessageParse(jo);
	}
	
	private void executeIncommingMessageParse(final JSONObject jo) {
		// A command that arrives after shutdown, or that the executor rejects, is only logged and
		// dropped.
		if (executor.isShutdown()) {
			QLog.w(TAG, "Mail parse command retrived but executor is shut down");
		} else {
			try {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						timeline.parseTimelineStream(jo);
						// Stored only after parsing completes, and it is the value onConnected
						// later compares against.
						QikPreferences.setLastTimelineFetch(System.currentTimeMillis());
						qikEngineService.sendBroadcast(new Intent("com.obnetra.android.intent.action.INBOX_UPDATE"));
					}
				});
			} catch (RejectedExecutionException e) {
				QLog.w(TAG, "Rejected execution");
			}
		}
	}

	@Override
	protected void onConnected() {
		QLog.d(TAG, "onConnected");
		
		long now = System.currentTimeMillis();
		long lastFetch = QikPreferences.getLastTimelineFetch();
		
		// For example, a last fetch 90 minutes ago gives a 5,400,000 ms gap, which is more than
		// 3,600,000, so fetchVideoMail runs; a gap of 30 minutes skips it.
		boolean sync  = now - lastFetch > HOUR_IN_MS;
		
		if (sync) {
			qikEngineService.fetchVideoMail();
		}
	}
	
	@Override
	protected void onDisconnected() {
		
	}
}
