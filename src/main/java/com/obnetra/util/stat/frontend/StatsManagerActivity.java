/*
 * A test screen whose four buttons each send one broadcast, using the action constants from
 * TestPlanListener, to start or flush a test plan or a test case. Case ids come from a shared
 * counter, so a flush refers to the case started most recently.
 */
package com.obnetra.util.stat.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnetra.android.R;
import com.obnetra.util.stat.Factor;
import com.obnetra.util.stat.TestPlanListener;

import java.util.concurrent.atomic.AtomicInteger;

public class StatsManagerActivity extends Activity
{
	/**
	 * Static, so case numbering continues across activity instances: the first start sends "1",
	 * then "2", and so on.
	 */
	final static AtomicInteger counter = new AtomicInteger();
	
	final View.OnClickListener startCase = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StatsManagerActivity.this.sendBroadcast(
				new Intent(TestPlanListener.ACTION_START_TEST_CASE)
				.putExtra("case", Integer.toString(counter.incrementAndGet())));
		}
	};

	final View.OnClickListener startPlan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The plan name is fixed and the extra carries every factor from Factor.allFactors.
			StatsManagerActivity.this.sendBroadcast(
				new Intent(TestPlanListener.ACTION_START_TEST_PLAN)
				.putExtra("plan", "samplePlan")
				.putExtra("factors", Factor.allFactors));
		}
	};
	
	final View.OnClickListener flushCase = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the counter without incrementing, so it flushes the case started last, or "0"
			// if none was started, and always marks it successful.
			StatsManagerActivity.this.sendBroadcast(
				new Intent(TestPlanListener.ACTION_FLUSH_TEST_CASE)
				.putExtra("case", Integer.toString(counter.get()))
				.putExtra("success", true));
		}
	};
	final View.OnClickListener flushPlan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The plan flush only asks, through its extra, for logcat output.
			StatsManagerActivity.this.sendBroadcast(
				new Intent(TestPlanListener.ACTION_FLUSH_TEST_PLAN)
				.putExtra("logcat", true));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		
		findViewById(R.id.start_plan).setOnClickListener(startPlan);
		findViewById(R.id.start_case).setOnClickListener(startCase);
		findViewById(R.id.flush_case).setOnClickListener(flushCase);
		findViewById(R.id.flush_plan).setOnClickListener(flushPlan);
	}
}
