/*
 * Checks the app's shared rules directly, without a server: saving and reloading the order maps,
 * the host fallback, the XML parser, the Utils helpers, the order layouts, the dispatch store and
 * the crash handler. Each test starts from a fresh process so App's static maps and prefs carry
 * nothing over from the test before.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortafen.client.com.HostFailsafe;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.exceptionhandler.CustomExceptionHandler;
import com.dortafen.client.exceptionhandler.ExceptionUtils;
import com.dortafen.client.general.NativeLayout;
import com.dortafen.client.general.Utils;
import com.dortafen.client.general.XmlHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules the jobs rest on: stored orders, the host failsafe, the helpers, the store, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	Context	app;

	@Before
	public void fresh() throws Exception {
		Phone.freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	static String text(View v) {
		return RegistrationTest.text(v);
	}

	/** Job 17. */
	@Test
	public void storedOrdersComeBackWithinEightHoursAndAreDroppedAfter() {
		App.acceptedOrders.put(Orders.ANNA, "check-a");
		App.checkedInOrders.put(Orders.BERTIL, "check-b");
		// Saved first, then cleared, so the reload below can only fill the maps from storage.
		App.saveHashMaps();
		App.acceptedOrders.clear();
		App.checkedInOrders.clear();
		App.getHashMaps();
		assertEquals("check-a", App.acceptedOrders.get(Orders.ANNA));
		assertEquals("check-b", App.checkedInOrders.get(Orders.BERTIL));

		App.acceptedOrders.clear();
		App.checkedInOrders.clear();
		// Backdates the save to nine hours ago; the maps saved above are still stored, so the
		// empty result shows the age limit at work, not missing data.
		App.getPrefs().edit().putLong("lastSaved", System.currentTimeMillis() - 9 * 3600000L).commit();
		App.getHashMaps();
		assertTrue(App.acceptedOrders.isEmpty() && App.checkedInOrders.isEmpty());
	}

	/** Job 17: maps stored the wrong way round are turned back. */
	@Test
	public void reverseMapsSwapsNamesAndChecks() {
		// The key looks like a check and the value like a name; after reversing, the name is the
		// key.
		App.acceptedOrders.put("check-a-123456", Orders.ANNA);
		App.reverseMaps();
		assertEquals("check-a-123456", App.acceptedOrders.get(Orders.ANNA));
	}

	/** Job 19. */
	@Test
	public void hostFailsafeFallsBackToTheLastResolvedAddress() {
		HostFailsafe unresolved = new HostFailsafe("no-such-host.invalid");
		// A host that never resolved has nothing to fall back to, so it keeps its name after three
		// failures.
		for (int i = 0; i < 3; i++) unresolved.addUnknownHostCount("test");
		assertEquals("no-such-host.invalid", unresolved.getHost());

		HostFailsafe failsafe = new HostFailsafe("localhost");
		assertEquals("localhost", failsafe.getHost());
		// Two failures are not enough; the third switches to the address last resolved for
		// localhost.
		failsafe.addUnknownHostCount("test");
		failsafe.addUnknownHostCount("test");
		assertEquals("localhost", failsafe.getHost());
		failsafe.addUnknownHostCount("test");
		assertEquals("127.0.0.1", failsafe.getHost());
		// Clearing the stored cache returns to the name.
		failsafe.clearStoredHostCache();
		assertEquals("localhost", failsafe.getHost());
	}

	/** Job 20: the parser of the server's answers. */
	@Test
	public void xmlHandlerMapsTagsAndStopsAtTheEndOfPg() throws Exception {
		HashMap<String, String> map = new XmlHandler()
				.receiveXml(new ByteArrayInputStream("<pg><Setup>true</Setup></pg><other>x</other>".getBytes("UTF-8")));
		// Tag names are stored in lower case, "Setup" becoming "setup".
		assertEquals("true", map.get("setup"));
		// The root pg is stored under its own name with the value "tag".
		assertEquals("tag", map.get("pg"));
		assertFalse(map.containsKey("other"));
		// "string" holds the raw text only up to the end of pg.
		assertEquals("<pg><Setup>true</Setup></pg>", map.get("string"));
	}

	/** Job 20: parsing, hashing, time and SIM helpers. */
	@Test
	public void utilsParseHashAndFormat() throws Exception {
		// The standard MD5 of "abc", as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5_Hash("abc"));
		assertEquals("1970-01-01 00:00:00", Utils.formatTime(0));
		// Matches are counted without overlap: "aa" fits twice in "aaaa", not three times.
		assertEquals(2, Utils.stringHasSubstring("aaaa", "aa"));
		assertTrue(Utils.isNumeric("59.33"));
		// More than one dot, or any letter, makes a string not numeric.
		assertFalse(Utils.isNumeric("......1"));
		assertFalse(Utils.isNumeric("5a"));
		assertTrue(Utils.isSimidValid("44000000000001"));
		assertFalse(Utils.isSimidValid(null));
		// The literal text "Null" is rejected like a null SIM.
		assertFalse(Utils.isSimidValid("Null"));
		assertFalse(Utils.isSimidValid("4400a"));
		String order = Orders.order("1", "2026-12-17 08:00:00", "2026-12-17 09:00:00");
		assertEquals("17", Utils.tryForUnitID(order));
		assertEquals(2, Utils.tryForTimeTags(order).size());
		// Writes the order's destination into the prefs as strings.
		Utils.tryForDestination(order, app);
		assertEquals("59.33", App.getPrefs().getString("destLatitude", ""));
		assertEquals("18.06", App.getPrefs().getString("destLongitude", ""));
		// An order without a destination resets the latitude to "0".
		Utils.tryForDestination("<order></order>", app);
		assertEquals("0", App.getPrefs().getString("destLatitude", ""));
	}

	/** Job 20 and 11: an update counts for another version over REST, a newer one over sync. */
	@Test
	public void updateChecksCompareWithTheInstalledVersion() {
		// In this build TMC-83 counts as the installed version, so the same name over REST is no
		// update.
		App.getPrefs().edit().putString("newVersionREST", "TMC-83").commit();
		assertFalse(Utils.checkForNewUpdateREST(app));
		// Over REST any other name counts, even an older one such as TMC-82.
		App.getPrefs().edit().putString("newVersionREST", "TMC-82").commit();
		assertTrue(Utils.checkForNewUpdateREST(app));
		App.getPrefs().edit().putString("newVersionLink", "http://127.0.0.1:47102/apk/TMC-82.apk").commit();
		// Over sync the version in the link must be higher: TMC-82 is not, TMC-84 is.
		assertFalse(Utils.checkForNewUpdateSYNC(app));
		App.getPrefs().edit().putString("newVersionLink", "http://127.0.0.1:47102/apk/TMC-84.apk").commit();
		assertTrue(Utils.checkForNewUpdateSYNC(app));
	}

	/** Job 20 and 14: the device checks. */
	@Test
	public void deviceChecks() {
		assertTrue(Utils.isStandardHome(app));
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// No service counts as running until Phone.servicesRunning marks them started.
		assertFalse(Utils.isServiceRunning(app));
		Phone.servicesRunning((android.app.Application) app);
		assertTrue(Utils.isServiceRunning(app));
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		ActivityManager.RunningAppProcessInfo youtube = new ActivityManager.RunningAppProcessInfo();
		youtube.processName = "com.google.android.youtube";
		youtube.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		processes.add(youtube);
		// The shadow keeps this same object, so changing its importance below changes what
		// checkProcesses sees without setting the list again.
		shadowOf(am).setProcesses(processes);
		// An app in the background is not reported.
		assertNull(Utils.checkProcesses(app));
		youtube.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// The same app in the foreground is returned by its process name.
		assertEquals("com.google.android.youtube", Utils.checkProcesses(app));
	}

	/** Job 20: the three layouts of an order, and the passengers it books. */
	@Test
	public void nativeLayoutShowsTheRightTablesAndBooksPassengers() throws Exception {
		String order = Orders.order("501", "2026-12-17 08:00:00", "2026-12-17 09:00:00");
		// Building the MAIN layout also fills App.bookedOrders, one entry per passenger.
		String main = text(NativeLayout.layoutFromString(NativeLayout.MAIN, order, null));
		assertTrue(main.contains("MeddelandeID: 501") && main.contains(Orders.ANNA) && main.contains("Retur"));
		// MAIN leaves out the internal note and the previous day's section.
		assertFalse(main.contains("Intern anteckning") || main.contains("Gårdagens"));
		assertEquals(Orders.check("1234"), App.bookedOrders.get(Orders.ANNA));
		assertEquals(2, App.bookedOrders.size());

		String details = text(NativeLayout.layoutFromString(NativeLayout.DETAILS, order, null));
		assertTrue(details.contains("Intern anteckning") && !details.contains("Gårdagens"));
		String previous = text(NativeLayout.layoutFromString(NativeLayout.PREVIOUS, order, null));
		assertTrue(previous.contains("Gårdagens") && !previous.contains("Retur"));
		// An empty order string gives a layout that says there is no order.
		assertTrue(text(NativeLayout.layoutFromString(NativeLayout.MAIN, "", null)).contains("Ingen order."));
	}

	/** The store of the current dispatch. */
	@Test
	public void dataLayerKeepsOneDispatch() {
		DataLayer dl = new DataLayer(app);
		// An empty store returns an empty row and an empty string for a missing column.
		assertTrue(dl.selectAll().isEmpty());
		assertEquals("", dl.selectString("Status"));
		dl.updateString("44000000000001", "<order>a</order>", "1", "2026-12-17 08:00:00");
		// The second update replaces the first; only one dispatch row is kept.
		dl.updateString("44000000000001", "<order>b</order>", "0", "2026-12-17 08:01:00");
		dl.setStatus("2");
		// A new DataLayer sees the row, so it is stored outside the instance.
		HashMap<String, String> row = new DataLayer(app).selectAll();
		assertEquals("2", row.get("Status"));
		assertEquals("<order>b</order>", row.get("Message"));
		assertEquals("44000000000001", row.get("Simid"));
	}

	/** Job 13: a crash is written and counted once, then handed on to the handler before. */
	@Test
	public void crashHandlerWritesCountsAndHandsOn() {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					handedOn.add(e);
				}
			});
			// The default is set twice, the second time to a CustomExceptionHandler, before the
			// handler under test is built; the assertions still demand a single file, a single
			// count and a single hand-on to the list.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(app));
			CustomExceptionHandler handler = new CustomExceptionHandler(app);
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			// Restores the runner's handler so later tests are not routed through the test
			// handlers.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(1, handedOn.size());
		assertEquals(1, ExceptionUtils.getExceptionFiles(app).size());
		assertEquals(1, App.getErrorCount());
		// The count is also kept in the prefs under "ErrorSinceBoot".
		assertEquals(1, App.getPrefs().getInt("ErrorSinceBoot", 0));
	}
}
