package com.dortafen.client.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dortafen.client.R;

/**
 * Settings for vendor units: the switches in the "TMC" prefs that the app reads.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(getString(R.string.sharedPreferences));
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		addSwitch(screen, "DebugToast", "Visa felsökningsmeddelanden", false);
		addSwitch(screen, "DebugPopup", "Öppna appen vid ny körning", true);
		addSwitch(screen, "cb_soundvib", "Ljud och vibration", true);
		addSwitch(screen, "show_GPS_status_to_driver", "Visa GPS-status för föraren", false);
		setPreferenceScreen(screen);
	}

	/** The default is the one the readers of the key use. */
	private void addSwitch(PreferenceScreen screen, String key, String title, boolean defaultValue) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(defaultValue);
		screen.addPreference(preference);
	}
}
