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

import com.dortafen.client.activities.DortafenMobileClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the first-start registration against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@BeforeClass
	public static void standIn() throws Exception {
		StandIn.start();
	}

	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	@Test
	public void registeredSimLeavesFirstStart() throws Exception {
		StandIn.register("44000000000001");
		Application app = Phone.withSim("44000000000001");
		final DortafenMobileClient splash = Robolectric.buildActivity(DortafenMobileClient.class).setup().get();
		final SharedPreferences pref = app.getSharedPreferences("TMC", 0);
		Phone.idleUntil(() -> !pref.getBoolean("FirstStart", true));
		assertEquals("44000000000001", App.getSimID());
		assertTrue(text(splash.findViewById(R.id.add_root)).contains("Starta Dortafen"));
		StandIn.await("setup 44000000000001 registered");
	}
}
