/*
 * Runs four repeating timers on the main thread that call App's periodic hooks, and keeps one
 * receiver and one phone listener alive for the life of the service. The receiver turns each
 * battery change into a percentage in the prefs and treats every other matching broadcast as a
 * request to report system info. The listener writes each new GSM signal reading to the prefs.
 * Everything registered in onCreate is released again in onDestroy.
 */
package com.dortafen.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dortafen.client.App;
import com.dortafen.client.activities.Main;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.general.Utils;

/**
 * The app's clock: App.every3s, every30s, every2min and every1h. It also answers
 * "SendProcesses" with the system info and the illegal-app check, and keeps the battery and
 * signal levels in the prefs.
 */
public class CheckServices extends Service {

	/**
	 * Uploader mode for a custom message; SyncService and the tests pass 1 for a sync and 2 for an
	 * accept.
	 */
	private static final int	CUSTOM	= 3;

	/**
	 * Created with the service on the main thread, so every scheduled task runs there and must
	 * stay short.
	 */
	private final Handler		handler	= new Handler();
	private BroadcastReceiver	receiver;
	private PhoneStateListener	signalListener;
	private SharedPreferences	pref;

	@Override
	public void onCreate() {
		super.onCreate();
		pref = App.getPrefs();
		// Each first run comes one full period after creation, not at once: the 1-hour hook first
		// fires an hour after the service starts.
		schedule(3000, new Runnable() {
			public void run() {
				App.every3s();
			}
		});
		schedule(30000, new Runnable() {
			public void run() {
				App.every30s();
			}
		});
		schedule(120000, new Runnable() {
			public void run() {
				App.every2min();
			}
		});
		schedule(3600000, new Runnable() {
			public void run() {
				App.every1h();
			}
		});

		// ACTION_BATTERY_CHANGED is sticky, so a reading arrives right after registration, before
		// the first real change.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					// Scaled to a percentage with integer math: level 45 on a scale of 50 stores
					// "90%", and a missing level on the default scale stores "-1%".
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					pref.edit().putString("BatteryStatus", (level * 100 / scale) + "%").commit();
				} else {
					// Only "SendProcesses" is left in the filter, so this branch answers that
					// request.
					sendProcesses();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("SendProcesses");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		register(this, receiver, filter);

		signalListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				pref.edit().putString("SignalStrenght", "" + signalStrength.getGsmSignalStrength()).commit();
			}
		};
		telephony().listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/** Registers a receiver for the app's own broadcasts, as Main does. */
	public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so other apps cannot send to it;
		// system broadcasts such as the battery change still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * Reposts itself after each run, so the gap between runs is the period plus the task's own
	 * time; the loop ends only when its callbacks are removed from the handler.
	 */
	private void schedule(final long period, final Runnable task) {
		handler.postDelayed(new Runnable() {
			public void run() {
				task.run();
				handler.postDelayed(this, period);
			}
		}, period);
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Sends the system info as a custom message, brings Main back over an illegal app, and asks
	 * for the newest version.
	 */
	void sendProcesses() {
		new Uploader(CUSTOM, this, null, 0, Utils.generateSystemInfo(this), "systeminfo").doProcess();
		// The running-apps check only runs when the "DebugProcessAdministrator" pref is set.
		if (pref.getBoolean("DebugProcessAdministrator", false)) {
			String illegal = Utils.checkProcesses(this);
			if (illegal != null) {
				Intent main = new Intent(this, Main.class);
				// NEW_TASK is needed to start an activity from a service, and REORDER_TO_FRONT
				// raises an existing Main rather than stacking a new one.
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				main.putExtra("illegalProcess", illegal);
				startActivity(main);
			}
		}
		// The version lookup goes over the network, which the main thread, where this receiver
		// runs, may not do.
		new Thread() {
			public void run() {
				RestHandler.updateNewestVersion();
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the platform recreates the service after killing it; all setup lives in
		// onCreate and the start intent, which may then be null, is not read.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops all four timer loops; without it they would keep calling App after the service is
		// gone.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
		telephony().listen(signalListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
