package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;

import com.dortafen.client.activities.Main;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.location.LocationReporterService;
import com.dortafen.client.location.LocationSettings;
import com.dortafen.client.services.CheckServices;
import com.dortafen.client.services.SyncService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 4, 6 and 14: the three background services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	Application	app;

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void phone() throws Exception {
		Phone.freshProcess();
		app = Phone.withSim("44000000000020");
	}

	/** Job 6: a location goes to the stream at once and to the server on "tryPosition". */
	@Test
	public void locationGoesToTheStreamAndThePositionReport() throws Exception {
		String sim = "44000000000021";
		App.setSimID(sim);
		Robolectric.buildService(LocationReporterService.class).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the first satellite is flagged used in fix, so the awaited "satellites 1/2" below
		// matches one used satellite out of two reported.
		shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 40f, 100f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20f, 10f, 200f, true, true, false, false, 0f, false, 0f)
				.build());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.33);
		location.setLongitude(18.06);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		// Location callbacks are posted to the main looper, so nothing reaches the stream until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		StandIn.await("stream " + sim + " 59.33,18.06 satellites 1/2");

		// With debug toasts on, the report still finishes and its toast shows.
		App.getPrefs().edit().putBoolean("DebugToast", true).commit();
		// The timestamp is taken before the broadcast, so the wait below only ends once this
		// report has completed.
		final long before = App.UploaderPositionLastCom;
		app.sendBroadcast(new Intent("tryPosition"));
		shadowOf(Looper.getMainLooper()).idle();
		StandIn.await("position " + sim + " 59.33,18.06 status 1");
		Phone.idleUntil(() -> App.UploaderPositionLastCom > before);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Position rapporterad med gps"));
		assertEquals("59.33", App.getPrefs().getString("MyLat", ""));
		assertEquals(59.33, LocationSettings.lastSentPositionLocation.getLatitude(), 0);
		assertTrue(LocationSettings.lastSentPositionLocationString.contains("59.33, 18.06"));
	}

	/** Job 4: "requestSync" brings the new order, and Main shows "Ny körning!". */
	@Test
	public void syncBringsTheOrderAndMainShowsIt() throws Exception {
		String sim = "44000000000022";
		// Main is started before the sync, so that the later UpdateGUI broadcast reaches its
		// button.
		final Main main = MainTest.startMain(app, sim, null);
		Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		assertTrue(App.isSyncServiceRunning);
		StandIn.order(sim, Orders.order("801", "2026-12-17 08:00:00", "2026-12-17 09:00:00"));
		app.sendBroadcast(new Intent("requestSync"));
		final DataLayer dl = new DataLayer(app);
		Phone.idleUntil(() -> "1".equals(dl.selectString("Status")));
		app.sendBroadcast(new Intent("UpdateGUI"));
		final Button top = (Button) main.findViewById(R.id.b_top);
		Phone.idleUntil(() -> top.getText().toString().equals("Ny körning!"));
	}

	/** Job 14: the timers, the system info, the battery level and an illegal app. */
	@Test
	public void timersSendTheirBroadcastsAndSystemInfo() throws Exception {
		String sim = "44000000000023";
		App.setSimID(sim);
		// The fake process list is only set up here; the test then expects Main to be started with
		// that process name in the illegalProcess extra.
		App.getPrefs().edit().putBoolean("DebugProcessAdministrator", true).commit();
		ActivityManager.RunningAppProcessInfo youtube = new ActivityManager.RunningAppProcessInfo();
		youtube.processName = "com.google.android.youtube";
		youtube.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(youtube));
		// Sent sticky so a receiver registered later still gets it. A level of 40 on a scale of 80
		// is 40 / 80 = 50%, which is checked as "50%" below.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 80));

		Robolectric.buildService(CheckServices.class).create().startCommand(0, 1);
		// 121 seconds of main-looper time is enough for the timers to fire; the count of exactly
		// four tryPosition broadcasts pins how often they fire within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
		// The action list is passed as the failure message, so a failed check shows every
		// broadcast that was sent.
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("tryPosition", "TryNewMessage",
				"SendProcesses", "requestSync", "UpdateGUI")));
		assertEquals(4, Collections.frequency(actions, "tryPosition"));
		assertEquals("50%", App.getPrefs().getString("BatteryStatus", ""));

		StandIn.await("custom " + sim + " <systeminfo><versioncode>83</versioncode>");
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("com.google.android.youtube", main.getStringExtra("illegalProcess"));
	}
}
