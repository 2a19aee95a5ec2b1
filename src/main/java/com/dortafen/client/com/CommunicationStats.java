package com.dortafen.client.com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic counters of the uploaders, and the traffic of the other installed apps.
 */
public class CommunicationStats {

	public static long		rxUploader			= 0;
	public static long		txUploader			= 0;
	public static long		comsUploader		= 0;
	public static long		txStream			= 0;
	public static long		comsStream			= 0;

	private static String	otherAppsDataUsage	= "{}";

	public static String printDataManager(boolean trytoprint) {
		String result = "Uploader: " + comsUploader + " anslutningar, tx:" + txUploader + "B rx:" + rxUploader + "B\n"
				+ "Positionsström: " + comsStream + " paket, tx:" + txStream + "B\n"
				+ "Andra appar: " + otherAppsDataUsage;
		if (trytoprint) {
			Log.i("TMC", "printDataManager " + result);
		}
		return result;
	}

	/**
	 * Traffic since boot of every other installed app with traffic, as JSON: package name to
	 * {"tx": bytes, "rx": bytes}. The result is kept for printDataManager.
	 */
	public static String getOtherAppsDataUsage(Context context) throws JSONException {
		JSONObject usage = new JSONObject();
		PackageManager pm = context.getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			if (app.packageName.equals(context.getPackageName())) {
				continue;
			}
			long tx = TrafficStats.getUidTxBytes(app.uid);
			long rx = TrafficStats.getUidRxBytes(app.uid);
			if (tx > 0 || rx > 0) {
				usage.put(app.packageName, new JSONObject().put("tx", tx).put("rx", rx));
			}
		}
		otherAppsDataUsage = usage.toString();
		return otherAppsDataUsage;
	}
}
