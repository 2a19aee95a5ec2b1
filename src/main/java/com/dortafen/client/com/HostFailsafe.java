package com.dortafen.client.com;

import android.content.SharedPreferences;

import com.dortafen.client.App;
import com.dortafen.client.general.Utils;

import java.net.InetAddress;

/**
 * Keeps the dispatch host usable when its name stops resolving: each successful lookup stores
 * the address, and after repeated unknown-host errors that stored address is used instead.
 */
public class HostFailsafe {

	static final int			MAX_UNKNOWN_HOST	= 3;
	private static final String	PREF_STORED_HOST	= "storedHostAddress";

	private final String		host;
	private int					unknownHostCount	= 0;

	public HostFailsafe(String host) {
		this.host = host;
	}

	public String getHost() {
		SharedPreferences prefs = App.getPrefs();
		String stored = prefs.getString(PREF_STORED_HOST, null);
		if (unknownHostCount >= MAX_UNKNOWN_HOST && stored != null) {
			return stored;
		}
		try {
			String address = InetAddress.getByName(host).getHostAddress();
			if (!address.equals(stored)) {
				prefs.edit().putString(PREF_STORED_HOST, address).apply();
			}
		} catch (Exception e) {
			Utils.addLog("HostFailsafe", "Could not resolve " + host + ": " + e.toString());
		}
		return host;
	}

	public void addUnknownHostCount(String who) {
		unknownHostCount++;
		Utils.addLog("HostFailsafe", "Unknown host from " + who + ", count " + unknownHostCount);
	}

	public void clearStoredHostCache() {
		unknownHostCount = 0;
		App.getPrefs().edit().remove(PREF_STORED_HOST).apply();
	}
}
