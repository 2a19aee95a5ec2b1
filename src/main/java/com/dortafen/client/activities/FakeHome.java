package com.dortafen.client.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A disabled second home screen. Enabling it for a moment makes Android forget the default home
 * app, so the HOME intent opens the chooser where the user can pick this app.
 */
public class FakeHome extends Activity {

	public static void showChooser(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		ComponentName fakeHome = new ComponentName(activity, FakeHome.class);
		pm.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
		pm.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
