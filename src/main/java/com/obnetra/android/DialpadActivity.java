package com.obnetra.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obnetra.android.m2m.M2MTabbedActivity;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.qikky.QikEngine;

/**
 * Dialpad tab of M2MContacts: a Qik id or phone number typed by hand is called the way a contact
 * of the list is.
 */
public class DialpadActivity extends M2MTabbedActivity {
	private static final String TAG = "DialpadActivity";

	/**
	 * The id last dialled here. The Yes button (DialogAction.COMPOSE_ACTION) of the network
	 * dialogs shown when the call cannot be made offers a video message to it.
	 */
	public static String qikId;

	private EditText callText;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.dialpad_tab);
		callText = (EditText) findViewById(R.id.dialpad_callText);
		findViewById(R.id.dialpad_callButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				call(callText.getText().toString().trim());
			}
		});
	}

	/**
	 * Same checks as a tap on a contact: a good network and no cellular call, or the matching
	 * dialog; M2MContacts.makeCall checks the rest (an empty id included).
	 */
	private void call(String id) {
		qikId = id;
		final boolean networkGoodForVideoChat = QikUtil.isNetworkGoodForVideoChat();
		final boolean inCellularCall = QikUtil.isInCellularCall();
		if (networkGoodForVideoChat && !inCellularCall) {
			Bundle data = new Bundle();
			data.putString("qikId", id);
			QLog.d(TAG, "qikId=" + id);
			QikEngine.getInstance().setTestMode(false);
			((M2MContacts) getParent()).makeCall(data);
		} else if (!networkGoodForVideoChat) {
			showDialog(QikUtil.isAllowed3G() ? Dialogs.LOW_NETWORK.id : Dialogs.MOBILE_DATA.id);
		} else {
			showDialog(Dialogs.IN_CELL_CALL.id);
		}
	}
}
