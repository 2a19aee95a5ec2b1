package com.dortafen.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dortafen.client.location.LocationReporterService;
import com.dortafen.client.location.LocationSettings;
import com.dortafen.client.services.CheckServices;
import com.dortafen.client.services.SyncService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: the device's part, a SIM with a serial, the permissions granted, and the running
 * services listed as a phone's ActivityManager would list them.
 */
public class Phone {

	/**
	 * Robolectric gives each test a new Application but keeps static fields: this resets App's
	 * and LocationSettings' static state, as a new process would have it.
	 */
	public static void freshProcess() throws Exception {
		for (String name : new String[] { "prefs", "simid", "unitId", "hostFailsafe" }) {
			java.lang.reflect.Field f = App.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		App.getPrefs();
		App.showSplash = true;
		App.shownUpdate = false;
		App.zoom = 2;
		App.lastStart = 0;
		App.lastCom = 0;
		App.currentView = "";
		App.bookedOrders.clear();
		App.acceptedOrders.clear();
		App.checkedInOrders.clear();
		LocationSettings.lastSentPositionLocation = null;
		LocationSettings.lastSentStreamLocation = null;
		LocationSettings.lastStreamLocationTime = 0;
	}

	/** Puts in a SIM whose serial ends with the 14-digit simid, and grants the permissions. */
	public static Application withSim(String simid) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimSerialNumber("894601" + simid);
		return app;
	}

	/** Lists the three services as running in the app's process. */
	public static void servicesRunning(Application app) {
		servicesRunning(app, CheckServices.class, LocationReporterService.class, SyncService.class);
	}

	/** Lists these services as running in the app's process, as a phone's ActivityManager does. */
	public static void servicesRunning(Application app, Class<?>... running) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> c : running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.process = "com.dortafen.client";
			info.service = new ComponentName(app, c);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** Runs the main looper while the app's background work goes on, until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		org.junit.Assert.fail("the app never got there");
	}
}
