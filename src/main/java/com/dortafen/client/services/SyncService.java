/*
 * Listens for two broadcasts while it runs and answers either one with the same sync upload;
 * App.isSyncServiceRunning is true from creation to destruction.
 */
package com.dortafen.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dortafen.client.App;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.general.Utils;

/**
 * Syncs the current dispatch with the server on "requestSync" and "RequestDirectSync".
 */
public class SyncService extends Service {

	private static final int	SYNC	= 1;

	private BroadcastReceiver	receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before registering, so the flag is already true when the first request can arrive.
		App.isSyncServiceRunning = true;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action is only logged; both actions lead to the identical upload.
				Utils.addLog("SyncService", "action " + intent.getAction());
				// Mode 1 is a sync, and the empty strings carry no payload.
				new Uploader(SYNC, SyncService.this, null, 0, "", "").doProcess();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("requestSync");
		filter.addAction("RequestDirectSync");
		CheckServices.register(this, receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// Cleared only after the receiver is gone, so no sync can start once the flag says
		// stopped.
		App.isSyncServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
