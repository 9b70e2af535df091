/*
 * Shows a toast for an SMS send result broadcast: RESULT_OK gives a short success toast, and any
 * other result code gives a long error toast.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeliveryReportReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int messageID = -1;
		int duration = Toast.LENGTH_SHORT;
		
		// The result code was set by the sender of the ordered broadcast.
		switch(this.getResultCode()) {
		case Activity.RESULT_OK:
			messageID = R.string.srv_successfully_shared_by_sms;
			duration = Toast.LENGTH_SHORT;
			break;
		default:
			messageID = R.string.qtn_qik_share_error_by_SMS;
			duration = Toast.LENGTH_LONG;
		}
		
		Toast.makeText(context, messageID, duration).show();
	}

}
