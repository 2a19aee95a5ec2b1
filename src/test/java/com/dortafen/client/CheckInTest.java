/*
 * Drives the check-in screen with two accepted passengers and checks both the shown counter and
 * the lines StandIn records. The helpers reach the UI by calling the list's long-press listener
 * and the latest dialog directly, then idle the main looper so posted work runs before the next
 * assertion.
 */
package com.dortafen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortafen.client.activities.CheckIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: passengers checked in, out and removed, with the passcode, forced or scanned. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

	static final String	SIM	= "44000000000040";
	CheckIn				checkIn;

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	/**
	 * Each test starts from a fresh process with Anna and Bertil accepted, each keyed by name with
	 * the check made from their passcode.
	 */
	@Before
	public void twoAcceptedPassengers() throws Exception {
		Phone.freshProcess();
		Phone.withSim(SIM);
		App.setSimID(SIM);
		App.acceptedOrders.put(Orders.ANNA, Orders.check("1234"));
		App.acceptedOrders.put(Orders.BERTIL, Orders.check("5678"));
		// setup() takes the screen through create, start and resume, so its list and counter are
		// filled before any test acts.
		checkIn = Robolectric.buildActivity(CheckIn.class).setup().get();
	}

	/**
	 * Reads the counter as "checked in/total", such as "1/2".
	 */
	String count() {
		return ((TextView) checkIn.findViewById(R.id.tv_passengers)).getText().toString();
	}

	/** Long-presses a row and picks an item of its menu. */
	void choose(int row, int item) {
		ListView list = (ListView) checkIn.findViewById(R.id.checkboxes);
		// The listener is called directly with a null view, using the row as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		// Item 0 checks in, 1 checks out and 2 removes, as the tests below use them.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void passcode(String code) {
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(code);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void passcodeChecksInAndCheckOutFollows() throws Exception {
		assertEquals("0/2", count());
		choose(0, 0);
		passcode("0000");
		// A wrong passcode only shows a toast; the counter stays at 0/2.
		assertEquals("0000 är fel personnummer!", ShadowToast.getTextOfLatestToast());
		assertEquals("0/2", count());
		choose(0, 0);
		passcode("1234");
		assertTrue(App.checkedInOrders.containsKey(Orders.ANNA));
		assertEquals("1/2", count());
		StandIn.await("tripstatus " + SIM + " " + Orders.ANNA + " checkin order " + Orders.check("1234") + " forced false");
		StandIn.await("message " + SIM + " Incheckad");

		// Removing Bertil shrinks the total, 1/2 to 1/1, and sends no check-out message.
		choose(1, 2);
		assertEquals("1/1", count());
		StandIn.await("tripstatus " + SIM + " " + Orders.BERTIL + " removed order " + Orders.check("5678"));
		assertFalse(StandIn.log().contains("message " + SIM + " Utcheckad"));
		choose(0, 1);
		// Checking out Anna drops her from both numbers, so the counter ends at 0/0.
		assertEquals("0/0", count());
		StandIn.await("tripstatus " + SIM + " " + Orders.ANNA + " checkout");
		StandIn.await("message " + SIM + " Utcheckad");
	}

	@Test
	public void forcedCheckInAndScannedId() throws Exception {
		// With forcing on, the check-in below needs no passcode and is reported as forced.
		checkIn.findViewById(R.id.switch_force_checkin).performClick();
		choose(1, 0);
		assertTrue(App.checkedInOrders.containsKey(Orders.BERTIL));
		StandIn.await("tripstatus " + SIM + " " + Orders.BERTIL + " checkin order " + Orders.check("5678") + " forced true");

		// Names the passenger the scan belongs to.
		App.scannedItem = Orders.ANNA;
		checkIn.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB9999CDEF"));
		// Only the four digits inside the scanned text are compared, and forcing, still on, does
		// not let a wrong scan through.
		assertEquals("9999 är fel personnummer!", ShadowToast.getTextOfLatestToast());
		checkIn.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "AB1234CDEF"));
		assertEquals("2/2", count());
	}
}
