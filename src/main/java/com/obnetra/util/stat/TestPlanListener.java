/*
 * Maps four broadcast actions onto StatSink calls and passes their intent extras along as
 * arguments. Any other action is only logged.
 */
package com.obnetra.util.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TestPlanListener extends BroadcastReceiver {

	private static final String TAG = TestPlanListener.class.getSimpleName();
	/**
	 * Action names are built from the package name, for example
	 * "com.obnetra.util.stat.plan.start".
	 */
	public static final String ACTION_START_TEST_PLAN = TestPlanListener.class.getPackage().getName() + ".plan.start";
	public static final String ACTION_START_TEST_CASE = TestPlanListener.class.getPackage().getName() + ".case.start";
	public static final String ACTION_FLUSH_TEST_CASE = TestPlanListener.class.getPackage().getName() + ".case.flush";
	public static final String ACTION_FLUSH_TEST_PLAN = TestPlanListener.class.getPackage().getName() + ".plan.flush";

	public void onReceive(Context context, Intent broadcast) {
		
		Log.i(TAG, broadcast.getAction());
		
		String action = broadcast.getAction();
		if (ACTION_START_TEST_PLAN.equals(action)) {
			// A missing "convention" or "plan" extra arrives as null, and StatSink then uses the
			// default name template or a random salt.
			StatSink.startTestPlan(
					broadcast.getStringExtra("convention"),
					broadcast.getStringExtra("plan"),
					context,
					broadcast.getStringArrayExtra("factors"));
		} else
		if (ACTION_START_TEST_CASE.equals(action)) {
			StatSink.startTestCase(
					broadcast.getStringExtra("case"));
		} else
		if (ACTION_FLUSH_TEST_CASE.equals(action)) {
			// A case counts as successful unless "success" is sent as false.
			StatSink.flushTestCase(
					broadcast.getStringExtra("case"), 
					broadcast.getBooleanExtra("success", true));
		} else
		if (ACTION_FLUSH_TEST_PLAN.equals(action)) {
			// Records are echoed to the log only when "logcat" is sent as true.
			StatSink.flushTestPlan(
					broadcast.getBooleanExtra("logcat", false));
		}
	}
	
}
