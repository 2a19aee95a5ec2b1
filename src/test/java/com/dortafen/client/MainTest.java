/*
 * Drives the Main activity under Robolectric, with the prefs, the SIM and a running-services list
 * prepared through Phone, and checks start-up, font size, the details and map intents, the error
 * dialogs, the scroll position and the server's broadcasts. Each test begins with
 * Phone.freshProcess and a SIM from withSim in the @Before method, so App's static state from an
 * earlier test does not carry over. startMain is the shared way to get a settled Main: it marks
 * first start as done, can store an accepted order in DataLayer, lists the services as running and
 * idles until the content is drawn. content, annaRow and find read Main's content tree as text or
 * find one row by its exact text, and shownDialog picks a dialog by title because more than one
 * may be showing.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortafen.client.activities.Dialog;
import com.dortafen.client.activities.Main;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.objects.MyScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Main, the order screen: start, font size, details, errors and the server's requests. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Fourteen-digit simid: withSim builds the SIM serial from it, and startMain registers the
	 * same value with App, so the SIM check in Main finds no change.
	 */
	static final String	SIM	= "44000000000003";
	/**
	 * Application from Phone.withSim, set again before each test; its shadow gives the started
	 * activities, started services and sent broadcasts that the tests read.
	 */
	Application			app;

	/**
	 * freshProcess must run first because static fields survive between tests; withSim then grants
	 * the permissions and makes the SIM ready.
	 */
	@Before
	public void phone() throws Exception {
		Phone.freshProcess();
		app = Phone.withSim(SIM);
	}

	/** A registered unit whose services run, with an accepted order when one is given. */
	static Main startMain(Application app, String sim, String acceptedOrder) throws Exception {
		// FirstStart false is the state a successful registration leaves behind, so Main starts as
		// it would for a registered unit.
		App.getPrefs().edit().putBoolean("FirstStart", false).commit();
		App.setSimID(sim);
		// Status "2" is the value ScreensTest waits for after an accept, so the order is stored as
		// already accepted and Main shows it without the Notify step.
		if (acceptedOrder != null) new DataLayer(app).updateString(sim, acceptedOrder, "2", "2026-12-17 08:00:00");
		// The services must be listed before the activity is built; otherwise Main starts
		// CheckServices and shows its start-up wait, as the next test shows.
		Phone.servicesRunning(app);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A null order is expected to give the "Ingen order." text, and any stored order to give
		// "MeddelandeID", so the method returns only after Main has drawn its content; idleUntil
		// fails after 200 rounds.
		Phone.idleUntil(() -> content(main).contains(acceptedOrder == null ? "Ingen order." : "MeddelandeID"));
		return main;
	}

	/**
	 * Flattens the content view into its TextView texts, one per line, through
	 * RegistrationTest.text.
	 */
	static String content(Main main) {
		return RegistrationTest.text(main.findViewById(R.id.content));
	}

	/** Job 3: with the services down, Main checks the SIM, starts them and shows the order. */
	@Test
	public void startChecksTheSimStartsTheServicesAndShowsTheOrder() throws Exception {
		App.getPrefs().edit().putBoolean("FirstStart", false).commit();
		App.setSimID(SIM);
		ActivityController<Main> started = Robolectric.buildActivity(Main.class).setup();
		final Main main = started.get();
		// No services are listed yet, so Main must start CheckServices first; the services are
		// listed as running only after that start has been seen.
		Phone.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("com.dortafen.client.services.CheckServices",
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Phone.servicesRunning(app);
		Phone.idleUntil(() -> content(main).contains("Ingen order."));
		assertFalse(main.isFinishing());
		// A wake lock is held once the activity is set up, and it is released when the controller
		// pauses, stops and destroys it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		started.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Job 3: services that never come up hold the start for ten seconds, not for good. */
	@Test
	public void startGoesOnWhenTheServicesNeverComeUp() throws Exception {
		App.getPrefs().edit().putBoolean("FirstStart", false).commit();
		App.setSimID(SIM);
		Robolectric.buildActivity(Main.class).setup();
		// Right after setup, the latest dialog is the start-up wait that Main shows while the
		// services are not running.
		final android.app.Dialog startup = ShadowDialog.getLatestDialog();
		assertTrue(startup.isShowing());
		// Sleeps the real ten seconds before idling; idleUntil then allows up to 200 rounds of 50
		// ms for the dialog to close.
		Thread.sleep(10000);
		Phone.idleUntil(() -> !startup.isShowing());
	}

	/** Job 3: a SIM other than the registered one clears the prefs and closes Main. */
	@Test
	public void changedSimClearsPrefsAndFinishes() throws Exception {
		App.getPrefs().edit().putBoolean("FirstStart", false).commit();
		// This number differs from the SIM put in by withSim, so Main sees a changed card.
		App.setSimID("44000000000099");
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		Phone.idleUntil(() -> main.isFinishing());
		assertFalse(App.getPrefs().contains("simid"));
		assertTrue(App.showSplash);
	}

	/** Job 16: the menu's font size cycles App.zoom and redraws the order. */
	@Test
	public void fontSizeCyclesAndRedraws() throws Exception {
		Main main = startMain(app, SIM, Orders.order("601", "2026-12-17 08:00:00", "2026-12-17 09:00:00"));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Item id 6 is the font-size entry of Main's options menu.
		RoboMenuItem zoom = (RoboMenuItem) menu.findItem(6);
		// freshProcess sets App.zoom to 2, so this is the medium size. Each click moves zoom 2 to
		// 0 to 1 to 2: 0 gives larger text than medium, 1 smaller text, and the third click comes
		// back to 2.
		float medium = annaRow(main).getTextSize();
		zoom.click();
		assertEquals(0, App.zoom);
		assertTrue(annaRow(main).getTextSize() > medium);
		zoom.click();
		assertEquals(1, App.zoom);
		assertTrue(annaRow(main).getTextSize() < medium);
		zoom.click();
		assertEquals(2, App.zoom);
	}

	/**
	 * Anna's passenger row, found by its exact text; null when the order is not drawn.
	 */
	static TextView annaRow(Main main) {
		return find(main.findViewById(R.id.content), Orders.ANNA);
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals text exactly, visiting
	 * children in index order; null when nothing matches.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = find(g.getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Job 9: a long press shows the details (type 1), the button the earlier dispatches (type 2). */
	@Test
	public void detailsAndEarlierDispatchesOpenTheDialog() throws Exception {
		Main main = startMain(app, SIM, Orders.order("602", "2026-12-17 08:00:00", "2026-12-17 09:00:00"));
		// A long press on a passenger row starts Dialog with type 1, and the earlier-dispatches
		// button starts it with type 2; each intent is taken in turn from the started-activity
		// queue.
		annaRow(main).performLongClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Dialog.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("type", 0));
		main.findViewById(R.id.b_prev_order).performClick();
		Intent previous = shadowOf(app).getNextStartedActivity();
		assertEquals(2, previous.getIntExtra("type", 0));

		// The type-2 dialog lists only the non-current table: the earlier dispatch row is there
		// and Anna's row from the current table is not.
		Dialog dialog = Robolectric.buildActivity(Dialog.class, previous).setup().get();
		String shown = RegistrationTest.text(dialog.findViewById(R.id.content));
		assertTrue(shown.contains("Gårdagens") && !shown.contains(Orders.ANNA));
		assertEquals("Tidigare utskick", dialog.getTitle().toString());
		Dialog detailed = Robolectric.buildActivity(Dialog.class, details).setup().get();
		assertTrue(RegistrationTest.text(detailed.findViewById(R.id.content)).contains(Orders.ANNA));
		assertEquals("Detaljerad information", detailed.getTitle().toString());
	}

	/** Job 9: a link row offers the map and navigation, and the chosen one is started. */
	@Test
	public void linkRowStartsTheMap() throws Exception {
		Main main = startMain(app, SIM, Orders.order("603", "2026-12-17 08:00:00", "2026-12-17 09:00:00"));
		// The resolve info makes the geo intent resolvable, so the chooser offers the map; the
		// coordinates are the navigateto value of the trip row in Orders.order.
		Intent geo = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=59.33,18.06&z=12"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, new android.content.pm.ResolveInfo());
		find(main.findViewById(R.id.content), "Resa till Centralen").performClick();
		android.app.AlertDialog chooser = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Item 0 is the map entry, and the started intent must carry the same geo data.
		shadowOf(chooser).clickOnItem(0);
		assertEquals("geo:0,0?q=59.33,18.06&z=12", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/** Job 12: the error dialog lists each failing check with its button. */
	@Test
	public void errorDialogListsTheFailingChecks() throws Exception {
		Main main = startMain(app, SIM, null);
		// Airplane mode on is one failing check; checkForNewErrors is then called directly to pick
		// it up.
		android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
		main.checkForNewErrors();
		Phone.idleUntil(() -> main.findViewById(R.id.b_error).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.b_error).performClick();
		android.app.AlertDialog dialog = shownDialog("Fel på enheten");
		String lines = RegistrationTest.text(shadowOf(dialog).getView());
		assertTrue(lines.contains("Flygplansläget är aktiverat"));
		assertTrue(lines.contains("Aktivera GPS och Nätverksposition"));
		assertFalse(lines.contains("ingen internetkontakt"));

		// Issue 10: no contact for 10 minutes and no ping program: the 2-minute tick raises the alarm.
		dialog.dismiss();
		// Moves the clock ten minutes past the last contact, then creates CheckServices and runs
		// the looper for 121 s, just over one two-minute tick, so its check runs once.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(10));
		Robolectric.buildService(com.dortafen.client.services.CheckServices.class).create();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(121));
		// The connectionError broadcast makes Main open a second error dialog, so shownDialog must
		// return a different instance from the dismissed one.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "connectionError".equals(i.getAction())));
		android.app.AlertDialog alarm = shownDialog("Fel på enheten");
		assertTrue(alarm != dialog && alarm.isShowing());
		assertTrue(RegistrationTest.text(shadowOf(alarm).getView()).contains("ingen internetkontakt"));
		assertFalse(main.isFinishing());
	}

	/** The newest dialog shown with this title; another test's update offer may show beside it. */
	static android.app.AlertDialog shownDialog(String title) {
		// Keeps the last match while scanning in shown order, so the newest dialog with that title
		// wins; the assert fails with the title as its message when none matches.
		android.app.AlertDialog found = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) {
				found = (android.app.AlertDialog) d;
			}
		}
		assertNotNull(title, found);
		return found;
	}

	/** Issue 7: the order scrolls to the latest table not after now, unless the driver just scrolled. */
	@Test
	public void scrollFindsTheTableOfTheCurrentTime() throws Exception {
		// The times are relative to now: earlier is two hours before, current ten minutes before
		// and later one hour after. The latest table not after now is the one timed current, so
		// its tag marks the scroll target.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
		long now = System.currentTimeMillis();
		String earlier = f.format(new java.util.Date(now - 2 * 3600000L));
		String current = f.format(new java.util.Date(now - 600000L));
		String later = f.format(new java.util.Date(now + 3600000L));
		Main main = startMain(app, SIM, Orders.order("604", earlier, current).replace("</tables>",
				"<table><current>1</current><time>" + later + "</time><rows>" + Orders.row("Sen", "1", "") + "</rows></table></tables>"));
		// The scroller is the first child of the content view, and each table's view is tagged
		// with its time string.
		MyScrollView scroller = (MyScrollView) ((android.view.ViewGroup) main.findViewById(R.id.content)).getChildAt(0);
		View tag = scroller.findViewWithTag(current);
		// A positive top shows the target lies below the first table, so scrolling to it is a real
		// move.
		assertTrue(tag.getTop() > 0);
		assertEquals(tag.getTop(), main.scrollScrollView(scroller));
		// A touch-down marks the driver as scrolling; scrollScrollView then returns -1 and leaves
		// the position as it is.
		scroller.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(-1, main.scrollScrollView(scroller));
	}

	/** Job 18: the server's text requests are answered, an invalid SIM clears the prefs. */
	@Test
	public void serverRequestsAreAnswered() throws Exception {
		// StandIn runs before Main starts, so the answer to requestTextRec can reach its log.
		StandIn.start();
		final Main main = startMain(app, SIM, null);
		// requestTextRec makes the app send a custom reply with the SIM; SimidInvalid then removes
		// every pref, FirstStart included, and finishes Main.
		app.sendBroadcast(new Intent("requestTextRec"));
		Phone.idleUntil(() -> true);
		StandIn.await("custom " + SIM + " <requestcallanswer>ok</requestcallanswer>");
		app.sendBroadcast(new Intent("SimidInvalid"));
		Phone.idleUntil(() -> main.isFinishing());
		assertFalse(App.getPrefs().contains("FirstStart"));
	}
}
