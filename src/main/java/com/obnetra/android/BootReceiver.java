/*
 * At boot, if the user is signed in, starts the engine service. It also starts the network service
 * when the database reports streams to upload. A signed-out user gets neither service.
 */
package com.obnetra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnetra.android.database.DB;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.QikUtil;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "QikEngineService"; 

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "NOTIFICATION: BootReceiver");
        if (QikUtil.isSignedIn()) {
            Intent qikIntent = new Intent(context, QikEngineService.class);
            context.startService(qikIntent);
            
            // Any non-null result starts the upload service, even an empty one.
            if (DB.getInstance().getStreamsToUpload() != null) {
                Intent qikNetworkStreamIntent = new Intent(context, NetworkService.class);
                context.startService(qikNetworkStreamIntent);
            }
        }
	}
	
	
}
