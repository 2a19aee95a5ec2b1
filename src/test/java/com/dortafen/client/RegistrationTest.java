/*
 * Tests the setup activity DortafenMobileClient: its status text and home-chooser step, the admin
 * entry of a SIM number, and the first-start check of the SIM against StandIn with unknown,
 * unreachable and registered results. StandIn is started once for the class, while freshProcess
 * resets App's static state before each test, and each test uses its own SIM so that StandIn's log
 * lines can be told apart. text flattens a view tree into its texts and is also used by MainTest
 * and ScreensTest; enter fills in and confirms the latest input dialog.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.dortafen.client.activities.DortafenMobileClient;
import com.dortafen.client.activities.FakeHome;
import com.dortafen.client.activities.Main;
import com.dortafen.client.com.HostFailsafe;
import com.dortafen.client.general.Utils;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the setup screen and the first-start registration against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Depth-first: each TextView adds its text and a newline and is not searched further, a
	 * ViewGroup adds its children in order, and any other view adds nothing.
	 */
	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	@Before
	public void fresh() throws Exception {
		Phone.freshProcess();
	}

	/**
	 * setup() runs create, start and resume, so the screen is drawn before the test reads it.
	 */
	static DortafenMobileClient splash() {
		return Robolectric.buildActivity(DortafenMobileClient.class).setup().get();
	}

	/** Job 1: the status text, and step 1 while another app is the default home. */
	@Test
	public void setupScreenShowsStatusAndOffersTheHomeChooser() throws Exception {
		Application app = Phone.withSim("44000000000002");
		ResolveInfo system = new ResolveInfo();
		system.activityInfo = new ActivityInfo();
		system.activityInfo.packageName = "android";
		system.activityInfo.name = "ResolverActivity";
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Only the system resolver is left for the home intent, which the setup screen reads as
		// another app being the default home, so it shows step 1.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(home, "com.dortafen.client");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, system);
		DortafenMobileClient splash = splash();
		String net = text(splash.findViewById(R.id.tv_net));
		assertTrue(net.contains("Uppkopplad") && net.contains("44000000000002"));
		assertTrue(text(splash.findViewById(R.id.tv_descr)).contains("Steg 1: Standardhemskärm"));
		ViewGroup root = (ViewGroup) splash.findViewById(R.id.add_root);
		// Child 1 of add_root is the step's button; clicking it starts a home chooser and leaves
		// FakeHome disabled.
		root.getChildAt(1).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));
	}

	/** Job 1: the admin password opens the SIM number entry, which stores the number. */
	@Test
	public void adminPasswordStoresTheSimNumber() throws Exception {
		Application app = Phone.withSim("44000000000004");
		DortafenMobileClient splash = splash();
		splash.findViewById(R.id.tv_net).performLongClick();
		// A wrong password leaves isSimidPassword false; the second long press gets the admin
		// password, and a third dialog then takes the number.
		enter("1111");
		assertFalse(app.getSharedPreferences("TMC", 0).getBoolean("isSimidPassword", false));
		splash.findViewById(R.id.tv_net).performLongClick();
		enter("ADMIN_PASSWORD");
		enter("44000000000777");
		assertEquals("44000000000777", app.getSharedPreferences("TMC", 0).getString("SimidPassword", ""));
		// Once stored, the entered number is what getSimidFromTelephonyManager returns in place of
		// the one in the SIM serial.
		assertEquals("44000000000777", Utils.getSimidFromTelephonyManager(app));
	}

	static void enter(String text) {
		// Always acts on the latest dialog, so calls must follow the order in which the dialogs
		// open; idling afterwards lets the click's work finish before the next call.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job 2: a SIM the server does not know is asked to try again. */
	@Test
	public void unknownSimIsAskedToTryAgain() throws Exception {
		Phone.withSim("44000000000005");
		final DortafenMobileClient splash = splash();
		// This SIM was never registered with StandIn, so the screen offers a retry and FirstStart
		// stays true.
		Phone.idleUntil(() -> text(splash.findViewById(R.id.add_root)).contains("Försök igen"));
		assertTrue(App.getPrefs().getBoolean("FirstStart", true));
	}

	/** Job 2: with no server the network error is shown. */
	@Test
	public void noServerShowsTheNetworkError() throws Exception {
		Phone.withSim("44000000000006");
		// hostFailsafe is aimed at a host with no server, so the request fails and the failure is
		// shown as a toast.
		App.hostFailsafe = new HostFailsafe("127.0.0.2");
		final DortafenMobileClient splash = splash();
		Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ett nätverksfel har inträffat."));
	}

	@Test
	public void registeredSimLeavesFirstStart() throws Exception {
		// Registered before the screen is built, so the first-start check succeeds and clears
		// FirstStart.
		StandIn.register("44000000000001");
		Application app = Phone.withSim("44000000000001");
		final DortafenMobileClient splash = splash();
		final SharedPreferences pref = app.getSharedPreferences("TMC", 0);
		Phone.idleUntil(() -> !pref.getBoolean("FirstStart", true));
		assertEquals("44000000000001", App.getSimID());
		ViewGroup root = (ViewGroup) splash.findViewById(R.id.add_root);
		assertEquals("Starta Dortafen", ((Button) root.getChildAt(0)).getText().toString());
		// Both the registration and the start-button event must appear in StandIn's log, in this
		// order.
		StandIn.await("setup 44000000000001 registered");
		root.getChildAt(0).performClick();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		StandIn.await("event 44000000000001 Low Button Start Dortafen pressed.");
	}
}
