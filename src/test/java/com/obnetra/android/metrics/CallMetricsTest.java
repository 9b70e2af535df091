/*
 * Places outgoing calls through OutCallScreen under Robolectric and reads the BI event database
 * directly to check the call-detail and codec records. The first call gets codec info from the
 * engine and is then rejected, which leaves one call record and two codec rows marked unsent.
 * Starting a second call replaces the first record with the new call's record, whose finish reason
 * is -1, and marks both codec rows as sent.
 */
package com.obnetra.android.metrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.TestSupport;
import com.obnetra.android.contacts.PhoneContactsProvider;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.qikky.QikEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the call and codec records of a call, sent through the engine at the next session start. */
@RunWith(RobolectricTestRunner.class)
public class CallMetricsTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		QikPreferences.setUsername("alice");
		QikPreferences.setDeviceId("device-1");
		PhoneContactsProvider.install();
	}

	/**
	 * Builds and sets up the call screen for callee, idles the main looper so the posted call
	 * start runs, and returns the controller so the test can end the screen.
	 */
	private static ActivityController<OutCallScreen> call(String callee) {
		Intent intent = new Intent(QikApp.context(), OutCallScreen.class).putExtra("qik_id", callee)
				.putExtra("display_name", callee);
		ActivityController<OutCallScreen> screen = Robolectric.buildActivity(OutCallScreen.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Rows of the BI database as "column=value" lists. */
	private static List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		// A fresh helper for each query, closed in finally, so every read sees what the app has
		// committed.
		BIEventDatabase bi = new BIEventDatabase(QikApp.context());
		try (Cursor c = bi.getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Column names come from the SELECT, so a row reads as, for example,
					// "codec=h264/dec/hw sent=0".
					row.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			bi.close();
		}
		return rows;
	}

	@Test
	public void recordsOfAFinishedCallGoOutAtTheNextSessionStartAndAreDroppedWhenAcknowledged() {
		ActivityController<OutCallScreen> first = call("bob");
		String conversation = VideoCallSession.getCurrentConversationId();
		// the engine reports the codecs it chose for the call
		QikEngine.getInstance().onEncoderInfo(2, 1);
		QikEngine.getInstance().onDecoderInfo(2, 1);
		first.get().findViewById(R.id.btn_reject_call).performClick();
		// The screen goes through its whole lifecycle before the tables are read.
		first.pause().stop().destroy();

		assertEquals(List.of("callId=" + conversation + " callFinishReason=20 encoder=h264/enc/hw decoder=h264/dec/hw"),
				rows("SELECT callId, callFinishReason, encoder, decoder FROM CallDetailsRecord"));
		assertEquals(List.of("codec=h264/dec/hw sent=0", "codec=h264/enc/hw sent=0"),
				rows("SELECT codec, sent FROM CodecRecord ORDER BY codec"));

		// The second call's session start is the point at which the first call's stored records
		// are sent.
		call("carol");
		shadowOf(Looper.getMainLooper()).idle();
		String second = VideoCallSession.getCurrentConversationId();
		// The first call's record is gone; only the current call's remains, with finish reason -1.
		assertEquals(List.of("callId=" + second + " callFinishReason=-1"),
				rows("SELECT callId, callFinishReason FROM CallDetailsRecord"));
		assertEquals(List.of("codec=h264/dec/hw sent=1", "codec=h264/enc/hw sent=1"),
				rows("SELECT codec, sent FROM CodecRecord ORDER BY codec"));
	}
}
