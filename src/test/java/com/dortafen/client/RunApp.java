/*
 * Runs the app in one long loop instead of asserting. In each 100 ms round it advances the looper,
 * creates and starts the services the app asked for, destroys the stopped ones, lists the live
 * ones as running, builds the app's own started activities, and prints the top screen and any
 * showing dialog when their text changes. Activities are kept in screens and service controllers
 * in services. The last unfinished activity is the one printed, and the loop ends when no activity
 * remains or the time runs out.
 */
package com.dortafen.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortafen.client.activities.DortafenMobileClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as a phone would, against the dispatch stand-in with a registered SIM, and prints
 * what its screens show. Not a test: `mvn -q test -Dtest=RunApp` runs it until Ctrl-C
 * (-Dsim=... picks the SIM, -Drun.seconds=N stops it after N seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		String sim = System.getProperty("sim", "44000000000001");
		// The default is a year of seconds; the value is taken in seconds and times 1000 gives
		// milliseconds, so -Drun.seconds=30 ends after 30000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 365L * 24 * 3600);
		StandIn.start();
		StandIn.register(sim);
		Application app = Phone.withSim(sim);
		List<Activity> screens = new ArrayList<Activity>();
		Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
		screens.add(Robolectric.buildActivity(DortafenMobileClient.class).setup().get());
		String shown = "", toast = null;
		while (System.currentTimeMillis() < end) {
			// Looper time and wall time both move 100 ms, so posted timers and background threads
			// each get their turn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				String name = i.getComponent().getClassName();
				// There is one controller per class: a repeated start of the same service only
				// gets another startCommand, as on a phone.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
				}
				services.get(name).startCommand(0, 1);
			}
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> stopped = services.remove(i.getComponent().getClassName());
				if (stopped != null) stopped.destroy();
			}
			List<Class<?>> running = new ArrayList<Class<?>>();
			for (String name : services.keySet()) running.add(Class.forName(name));
			// Refreshed each round, so the app's running-service checks see exactly the services
			// created here.
			Phone.servicesRunning(app, running.toArray(new Class<?>[0]));
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				// Only the app's own activities are built; other intents, such as a home chooser,
				// are just printed.
				if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) {
					screens.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
							.setup().get());
				} else {
					System.out.println("[started outside the app] " + i);
				}
			}
			screens.removeIf(a -> a.isFinishing() || a.isDestroyed());
			if (screens.isEmpty()) break;
			Activity top = screens.get(screens.size() - 1);
			Dialog dialog = ShadowDialog.getLatestDialog();
			String now = "== " + top.getClass().getSimpleName() + "\n" + visible(top.getWindow().getDecorView())
					+ (dialog != null && dialog.isShowing() ? "-- dialog\n" + visible(dialog.getWindow().getDecorView()) : "");
			// The setup screen's dots tick every 1.5 s; a screen is printed again only when more changes.
			if (!now.replaceAll(" \\.+\n", "\n").equals(shown.replaceAll(" \\.+\n", "\n"))) System.out.print(shown = now);
			// A toast is printed only when its text differs from the last printed one, so a
			// repeated identical toast shows once.
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				System.out.println("[toast] " + (toast = ShadowToast.getTextOfLatestToast()));
			}
		}
	}

	/**
	 * Like RegistrationTest.text, but it skips views that are not VISIBLE and TextViews with empty
	 * text, so hidden parts of a screen are not printed.
	 */
	static String visible(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(visible(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}
}
