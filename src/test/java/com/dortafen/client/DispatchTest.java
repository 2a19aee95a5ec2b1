/*
 * Runs the upload and REST paths against StandIn, started once for the class, and waits for the
 * lines it records or for the app's own state to change. Each test sets its own SIM, so the lines
 * it awaits name only that SIM. Phone.idleUntil keeps waiting until its condition holds, such as a
 * posted notification or a changed store row.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.dortafen.client.com.HostFailsafe;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.exceptionhandler.ExceptionUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The exchanges with the dispatch stand-in: sync, accept and the REST calls. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

	Application	app;

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void unit() throws Exception {
		Phone.freshProcess();
		// withSim also returns the Application used as the context below.
		app = Phone.withSim("44000000000010");
	}

	/** Jobs 4 and 5: a new order comes with a sync, is stored with Status 1, and accepted gets 2. */
	@Test
	public void syncStoresTheNewOrderAndAcceptSetsStatusTwo() throws Exception {
		final String sim = "44000000000011";
		App.setSimID(sim);
		final String order = Orders.order("701", "2026-12-17 08:00:00", "2026-12-17 09:00:00");
		// Queues the order at StandIn for this SIM before the sync asks for it.
		StandIn.order(sim, order);
		final DataLayer dl = new DataLayer(app);
		new Uploader(1, app, null, 0, "", "").doProcess();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sync finishes asynchronously; the new-order notification marks that the order is
		// stored.
		Phone.idleUntil(() -> shadowOf(nm).getNotification(Enums.NOTIFICATION_NEW_ORDER) != null);
		// Status "1" marks a new order that is not yet accepted.
		assertEquals("1", dl.selectString("Status"));
		assertEquals(order, dl.selectString("Message"));

		// Mode 2 accepts the stored order; its Status goes to "2" and StandIn records the
		// acceptance.
		new Uploader(2, app, null, 0, "", "").doProcess();
		Phone.idleUntil(() -> "2".equals(dl.selectString("Status")));
		StandIn.await("accept " + sim + " true");
		new Uploader(1, app, null, 0, "", "").doProcess();
		// A further sync after the accept finds the unit in sync.
		StandIn.await("sync " + sim + " in sync");
	}

	/** Jobs 8, 15 and 11: each REST call reaches the server, and its answer is read. */
	@Test
	public void restCallsReachTheServer() throws Exception {
		String sim = "44000000000012";
		App.setSimID(sim);
		App.sendEvent("Low", "Test event");
		StandIn.await("event " + sim + " Low Test event");
		App.sendEventSync("High", "Sync event");
		StandIn.await("event " + sim + " High Sync event");
		// The first two arguments are longitude then latitude: StandIn records them as
		// "59.33,18.06".
		RestHandler.sendTripStatusUpdate("18.06", "59.33", "check", "name", "accepted", false);
		StandIn.await("tripstatus " + sim + " name accepted order check forced false at 59.33,18.06");

		StandIn.message(sim, "Ring kontoret");
		assertEquals(1, RestHandler.getUnreadCount());
		// Reporting the messages as received does not mark them read; the unread count stays at 1.
		RestHandler.sendReceivedAllMessages();
		StandIn.await("received " + sim);
		assertEquals(1, RestHandler.getUnreadCount());
		final List<String> answers = new ArrayList<String>();
		// Replying is what clears the unread count, checked below.
		RestHandler.sendMessage("Uppfattat", listener(answers));
		Phone.idleUntil(() -> !answers.isEmpty());
		assertEquals("ok", answers.get(0));
		JSONArray conversation = RestHandler.getConversation();
		assertEquals("dispatch", conversation.getJSONObject(0).getString("from"));
		assertEquals("Uppfattat", conversation.getJSONObject(1).getString("text"));
		assertEquals(0, RestHandler.getUnreadCount());
		// The calls above set the time of the last contact to a positive value.
		assertTrue(App.callRestLastCom > 0);

		java.io.File apk = java.io.File.createTempFile("TMC-85", ".apk");
		StandIn.version("TMC-85", apk);
		// Stores both the version name and its download link in the prefs.
		RestHandler.updateNewestVersion();
		assertEquals("TMC-85", App.getPrefs().getString("newVersionREST", ""));
		assertEquals("http://127.0.0.1:47102/apk/TMC-85.apk", App.getPrefs().getString("newVersionLink", ""));
	}

	/**
	 * Collects each answer; errors are kept as "error: " plus the message, so a test can tell them
	 * from results.
	 */
	static RestHandler.OnPostListener listener(final List<String> answers) {
		return new RestHandler.OnPostListener() {
			public void onFinish(String result) {
				answers.add(result);
			}

			public void onError(Exception e, String message) {
				answers.add("error: " + message);
			}
		};
	}

	/** Job 13: reports are sent and deleted; a report the server did not take stays. */
	@Test
	public void errorReportsAreSentThenDeleted() throws Exception {
		App.setSimID("44000000000013");
		App.hostFailsafe = new HostFailsafe("127.0.0.2");
		ExceptionUtils.writeExceptionToFile(app, new IllegalStateException("report me"));
		ExceptionUtils.sendExceptionFiles(app);
		assertEquals(1, ExceptionUtils.getExceptionFiles(app).size());
		// With the failsafe reset to null, the next send reaches StandIn and the file is deleted.
		App.hostFailsafe = null;
		ExceptionUtils.sendExceptionFiles(app);
		assertEquals(0, ExceptionUtils.getExceptionFiles(app).size());
		StandIn.await("crashreport 44000000000013 Time:");
		// The report carries the exception's message.
		assertTrue(StandIn.await("crashreport 44000000000013").contains("report me"));
	}

	/** Without a server: the unread count is -1 and a message is reported as not sent. */
	@Test
	public void failuresAreReported() throws Exception {
		App.setSimID("44000000000014");
		App.hostFailsafe = new HostFailsafe("127.0.0.2");
		// An unreachable server gives -1 as the unread count, not 0.
		assertEquals(-1, RestHandler.getUnreadCount());
		final List<String> answers = new ArrayList<String>();
		RestHandler.sendMessage("Hallå", listener(answers));
		Phone.idleUntil(() -> !answers.isEmpty());
		// The listener gets onError with a message meant for the user.
		assertEquals("error: Meddelandet kunde inte skickas", answers.get(0));
	}
}
