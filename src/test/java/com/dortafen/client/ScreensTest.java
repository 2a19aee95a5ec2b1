/*
 * Builds the app's other screens under Robolectric against StandIn: Notify accepting an order,
 * ChatDialog sending a message, Main's unread-message button, DownloadNewVersion fetching and
 * installing an update, About with Preferences, and the error report from Main's menu. StandIn is
 * started once for the class, and freshProcess plus withSim run before each test. Each test also
 * sets its own SIM with App.setSimID, so the lines it expects in StandIn's log belong to it alone.
 * The server data (order, message or version) is put into StandIn first, the screen is then built
 * and driven, and results are checked in App's static maps, DataLayer, notifications and StandIn's
 * log.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortafen.client.activities.About;
import com.dortafen.client.activities.ChatDialog;
import com.dortafen.client.activities.DownloadNewVersion;
import com.dortafen.client.activities.Main;
import com.dortafen.client.activities.Notify;
import com.dortafen.client.activities.Preferences;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.exceptionhandler.ExceptionUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 5, 8, 10, 11 and 13: the screens the first commit opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Application	app;

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void phone() throws Exception {
		Phone.freshProcess();
		// Each test later sets its own SIM through App.setSimID or startMain; here withSim mainly
		// grants the permissions and makes the SIM ready.
		app = Phone.withSim("44000000000030");
	}

	static String text(android.app.Activity a, int id) {
		return RegistrationTest.text(a.findViewById(id));
	}

	/** Job 5: Notify shows the waiting order; accept reaches the server and accepts the passengers. */
	@Test
	public void notifyAcceptsTheOrderAndItsPassengers() throws Exception {
		String sim = "44000000000031";
		App.setSimID(sim);
		String order = Orders.order("901", "2026-12-17 08:00:00", "2026-12-17 09:00:00");
		// The order is given to StandIn and also stored locally with status "1", which Notify
		// shows as waiting; accepting it moves the status to "2".
		StandIn.order(sim, order);
		final DataLayer dl = new DataLayer(app);
		dl.updateString(sim, order, "1", "2026-12-17 08:00:00");
		Notify.displayNotification(app);
		Notify notify = Robolectric.buildActivity(Notify.class).setup().get();
		assertTrue(text(notify, R.id.content).contains(Orders.ANNA));
		// Accepting closes Notify at once, moves both passengers from bookedOrders to
		// acceptedOrders with the row text as key and the passcode check as value, and cancels the
		// new-order notification; the status write and the server report come later, hence the
		// waits.
		notify.findViewById(R.id.b_send).performClick();
		assertTrue(notify.isFinishing());
		assertEquals(Orders.check("1234"), App.acceptedOrders.get(Orders.ANNA));
		assertTrue(App.acceptedOrders.containsKey(Orders.BERTIL) && App.bookedOrders.isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(Enums.NOTIFICATION_NEW_ORDER));
		Phone.idleUntil(() -> "2".equals(dl.selectString("Status")));
		StandIn.await("tripstatus " + sim + " name accepted order " + Orders.check("1234"));
	}

	/** Job 8: the conversation is shown, an empty message is not sent, a typed one is. */
	@Test
	public void chatShowsTheConversationAndSendsATypedMessage() throws Exception {
		String sim = "44000000000032";
		App.setSimID(sim);
		StandIn.message(sim, "Kom till kontoret");
		final ChatDialog chat = Robolectric.buildActivity(ChatDialog.class).setup().get();
		Phone.idleUntil(() -> text(chat, R.id.tv_order).contains("Kom till kontoret"));
		Button send = (Button) chat.findViewById(R.id.b_send);
		// The first click has an empty input and must send nothing; the log checks below confirm
		// there is no empty message line and exactly one message line for this SIM.
		send.performClick();
		EditText input = (EditText) ((ViewGroup) chat.findViewById(R.id.content)).getChildAt(0);
		input.setText("På väg");
		send.performClick();
		Phone.idleUntil(() -> text(chat, R.id.tv_order).contains("På väg"));
		assertEquals("", input.getText().toString());
		assertFalse(StandIn.log().contains("message " + sim + " \n"));
		// With limit -1, split keeps trailing empty parts, so the number of parts minus one counts
		// the occurrences: one line gives two parts, so 1.
		assertEquals(1, StandIn.log().split("message " + sim + " ", -1).length - 1);
	}

	/** Job 8: Main's message check shows the unread count and a notification. */
	@Test
	public void mainShowsUnreadMessages() throws Exception {
		String sim = "44000000000033";
		Main main = MainTest.startMain(app, sim, null);
		StandIn.message(sim, "Ny adress");
		// TryNewMessage runs the message check at once instead of waiting for its timer.
		app.sendBroadcast(new Intent("TryNewMessage"));
		final Button messages = (Button) main.findViewById(R.id.b_send_custom);
		Phone.idleUntil(() -> messages.getText().toString().equals("Nytt meddelande (1)"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(Enums.NOTIFICATION_NEW_CHAT) != null);
		// After cancelling, a repeated check with the same unread message sets the same text again
		// but raises no new notification.
		nm.cancelAll();
		poll(app, messages, "Nytt meddelande (1)");
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Opening the chat resets the button to its send text; once the chat has shown the
		// message, a check no longer counts it as unread, and a new message brings back the count
		// and the notification.
		messages.performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatDialog.class.getName(), chat.getComponent().getClassName());
		assertEquals("Skicka meddelande", messages.getText().toString());
		final ChatDialog opened = Robolectric.buildActivity(ChatDialog.class, chat).setup().get();
		Phone.idleUntil(() -> text(opened, R.id.tv_order).contains("Ny adress"));
		poll(app, messages, "Skicka meddelande");
		StandIn.message(sim, "Ring kontoret");
		poll(app, messages, "Nytt meddelande (1)");
		assertTrue(shadowOf(nm).getNotification(Enums.NOTIFICATION_NEW_CHAT) != null);
	}

	/** One 30-second message check: the button is set again with what it answers. */
	static void poll(Application app, final Button messages, final String expected) throws Exception {
		// Clearing the text first makes a non-empty button the sign that this check has answered,
		// even when it sets the same text as before.
		messages.setText("");
		app.sendBroadcast(new Intent("TryNewMessage"));
		Phone.idleUntil(() -> messages.getText().length() > 0);
		assertEquals(expected, messages.getText().toString());
	}

	/** Job 11: another version shows the button; the APK is fetched and handed to the installer. */
	@Test
	public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
		File apk = File.createTempFile("update", ".apk");
		// A 20000-byte zero-filled file is given to StandIn as the APK for version TMC-86, and
		// updateNewestVersion reads the newest version before Main starts.
		Files.write(apk.toPath(), new byte[20000]);
		StandIn.version("TMC-86", apk);
		App.setSimID("44000000000034");
		RestHandler.updateNewestVersion();
		Main main = MainTest.startMain(app, "44000000000034", null);
		Phone.idleUntil(() -> main.findViewById(R.id.b_update).getVisibility() == android.view.View.VISIBLE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadNewVersion.class.getName(), download.getComponent().getClassName());

		final DownloadNewVersion screen = Robolectric.buildActivity(DownloadNewVersion.class, download).setup().get();
		// The download screen finishes after handing the file to the PackageInstaller, which must
		// then hold exactly one session.
		Phone.idleUntil(() -> screen.isFinishing());
		StandIn.await("apk TMC-86 fetched");
		android.content.pm.PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		assertEquals(1, installer.getAllSessions().size());

		// Issue 12: the installer asks the user to confirm; its confirmation screen is started.
		android.content.IntentSender answer = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow
				.extract(installer.openSession(installer.getAllSessions().get(0).getSessionId())), "statusReceiver");
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		answer.sendIntent(app, 0, new Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
				android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
		Robolectric.buildActivity(DownloadNewVersion.class, shadowOf(app).getNextStartedActivity()).setup();
		assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

		// StandIn has no file at this link, so the download fails, the failure toast is shown and
		// the screen finishes.
		App.getPrefs().edit().putString("newVersionLink", "http://127.0.0.1:47102/apk/none.apk").commit();
		final DownloadNewVersion failed = Robolectric.buildActivity(DownloadNewVersion.class).setup().get();
		Phone.idleUntil(() -> failed.isFinishing());
		assertEquals("Nedladdningen misslyckades.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Job 10: the status text refreshes every second; vendor units reach the settings. */
	@Test
	public void aboutRefreshesAndOpensPreferencesForVendorUnits() throws Exception {
		App.setSimID("44000000000035");
		About about = Robolectric.buildActivity(About.class).setup().get();
		// About draws its text on the looper: one idle shows it, and one more second of looper
		// time gives the refresh that picks up the new MyLat.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(about, R.id.tv_order).contains("Simkortsnummer: 44000000000035"));
		App.getPrefs().edit().putString("MyLat", "59.33").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(about, R.id.tv_order).contains("Senaste Position: 59.33,"));

		RoboMenu menu = new RoboMenu(about);
		about.onCreateOptionsMenu(menu);
		// With no unit ID the menu stays empty; after setUnitID the same menu gets item 1, whose
		// intent opens Preferences.
		assertEquals(0, menu.size());
		App.setUnitID("991");
		about.onCreateOptionsMenu(menu);
		assertEquals(Preferences.class.getName(), menu.findItem(1).getIntent().getComponent().getClassName());

		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference debugToast = (CheckBoxPreference) preferences.findPreference("DebugToast");
		// Clicking the preference at its order position toggles DebugToast, which the
		// CheckBoxPreference writes to the shared prefs.
		preferences.getPreferenceScreen().onItemClick(null, null, debugToast.getOrder(), 0);
		assertTrue(App.getPrefs().getBoolean("DebugToast", false));
	}

	/** Job 13: "Rapportera fel" crashes on purpose; the report is written, sent, then deleted. */
	@Test
	public void errorReportIsWrittenSentAndDeleted() throws Exception {
		String sim = "44000000000036";
		Main main = MainTest.startMain(app, sim, null);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Item 2 is the error-report entry: its dialog takes a description and, on confirm,
		// crashes on purpose, which writes one exception file.
		main.onOptionsItemSelected(menu.findItem(2));
		AlertDialog describe = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(describe).getView()).setText("Skärmen låser sig");
		describe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idleUntil(() -> ExceptionUtils.getExceptionFiles(app).size() == 1);
		// The message-check broadcast also sends the pending report; the file is deleted after
		// sending, and StandIn's log holds the crashreport line with the user's text.
		app.sendBroadcast(new Intent("TryNewMessage"));
		Phone.idleUntil(() -> ExceptionUtils.getExceptionFiles(app).isEmpty());
		StandIn.await("crashreport " + sim);
		assertTrue(StandIn.await("crashreport " + sim).contains("User sent log: Skärmen låser sig"));
	}
}
