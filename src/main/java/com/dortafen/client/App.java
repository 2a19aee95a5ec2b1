/*
 * Application subclass that acts as process-wide state. It keeps the instance for getContext,
 * lazily opens the "TMC" preferences and the HostFailsafe, and holds static timestamps, UI
 * settings and three order maps. Orders move from bookedOrders to acceptedOrders in acceptOrders,
 * then to checkedInOrders in doCheckin, and leave through doCheckout; these changes are written as
 * JSON by saveHashMaps and read back by getHashMaps. onCreate must run first, because several
 * methods read the prefs field directly instead of going through getPrefs. The every30s and
 * every2min hooks hand their work to Broadcasts.
 */
package com.dortafen.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortafen.client.com.CommunicationStats;
import com.dortafen.client.com.HostFailsafe;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.com.SocketHandler;
import com.dortafen.client.exceptionhandler.CustomExceptionHandler;
import com.dortafen.client.general.Broadcasts;
import com.dortafen.client.general.Utils;
import com.dortafen.client.location.LocationSettings;

import java.lang.reflect.Type;
import java.net.Socket;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

public class App extends Application {

	public static long					lastStart				= 0;
	public static boolean				isConnectedOnSync		= false;
	public static long					syncSocketLastTryConnect= 0;
	public static boolean				isSyncServiceRunning	= false;
	public static boolean				isAutoTimeActive		= false;
	/**
	 * About reads these timestamps and passes them to Utils.formatTime; 0 is the starting value.
	 */
	public static long					lastCom					= 0L;
	public static long					UploaderAcceptLastCom	= 0L;
	public static long					UploaderCustomLastCom	= 0L;
	public static long					UploaderPositionLastCom	= 0L;
	public static long					UploaderSyncLastCom		= 0L;
	public static long					BGSyncLastCom			= 0L;
	public static long					callRestLastCom			= 0L;
	public static int					wvZoom					= 150;
	public static int					zoom					= 2;
	public static boolean				showSplash				= true;
	public static boolean				isMainActive			= true;
	public static boolean				shownUpdate				= false;
	public static Socket				syncSocket				= null;
	static HostFailsafe					hostFailsafe			= null;
	public static SocketHandler			socketHandler			= null;
	public static int					volume					= 3;
	public static int					brightness				= 180;
	private static App					instance;
	/**
	 * Orders keys by the nine characters at indexes 3 to 11 and falls back to whole-string order
	 * on a tie, so distinct keys never compare equal and a TreeMap keeps both. Example:
	 * "AAA000000009" sorts after "ZZZ000000001" because "000000009" > "000000001". A string
	 * shorter than 12 characters makes substring throw.
	 */
	public static Comparator<String>	timeComparator			= new Comparator<String>() {
																		public int compare(String strA, String strB) {
																			String timeA = strA.substring(3, 12);
																			String timeB = strB.substring(3, 12);

																			if (timeA.equals(timeB)) {
																				return strA.compareTo(strB);
																			} else {
																				return timeA.compareTo(timeB);
																			}
																		}
																	};

	/**
	 * bookedOrders is an unsorted staging area that acceptOrders drains. The other two maps sort
	 * by timeComparator, so every key put into them needs at least 12 characters.
	 */
	public static Map<String, String>	bookedOrders			= new HashMap<String, String>();
	public static Map<String, String>	acceptedOrders			= new TreeMap<String, String>(timeComparator);
	public static Map<String, String>	checkedInOrders			= new TreeMap<String, String>(timeComparator);
	public static String				clientmessageid			= "";
	public static String				currentView				= "";
	public static String				scannedItem				= "";

	/**
	 * Stores the instance as soon as Android builds the application object, so getContext returns
	 * null only before that point.
	 */
	public App() {
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before anything else, so failures in the calls below already reach
		// CustomExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		getHostFailsafe().clearStoredHostCache();
		// Opens the preferences now; saveHashMaps, getHashMaps, getClientMsgId and setClientMsgId
		// read the prefs field directly and rely on this.
		getPrefs();
	}

	public static HostFailsafe getHostFailsafe() {
		if (hostFailsafe == null) {
			// Built on first use with the host address string resource, so getContext must already
			// be non-null.
			hostFailsafe = new HostFailsafe(getContext().getString(R.string.host_ip));
		}
		return hostFailsafe;
	}

	/**
	 * Logs at error level and sends the message through RestHandler; appending "" turns a null
	 * message into "null". sendEventSync differs only in calling the synchronous RestHandler
	 * variant.
	 */
	public static void sendEvent(String level, String message) {
		Log.e("Event", message);
		RestHandler.sendLogMessage(level, message + "");
	}

	public static void sendEventSync(String level, String message) {
		Log.e("Event", message);
		RestHandler.sendLogMessageSync(level, message + "");
	}

	private static String		unitId		= null;
	private static String		simid		= null;
	private static SharedPreferences	prefs		= null;

	@Override
	public void onLowMemory() {
		// getUnitID stays null until setUnitID runs, in which case the text starts with "null".
		sendEvent("Medium", App.getUnitID() + " Low memory..");
		Runtime.getRuntime().gc();
		super.onLowMemory();

	}

	public static void resetErrorCount() {
		// The count lives under "LastBreathRestartCount" and is written with commit, so it is on
		// disk when the call returns.
		getPrefs().edit().putInt("LastBreathRestartCount", 0).commit();
	}

	public static int getErrorCount() {
		return getPrefs().getInt("LastBreathRestartCount", 0);
	}

	public static void setErrorCount(int value) {
		getPrefs().edit().putInt("LastBreathRestartCount", value).commit();
	}

	public static String getClientMsgId() {
		return prefs.getString("clientmessageid", "-1");
	}

	public static void setClientMsgId(String value) {
		prefs.edit().putString("clientmessageid", value).apply();
	}

	/**
	 * Serialises both sorted maps to JSON and stores them with a lastSaved time that getHashMaps
	 * uses for expiry. The key "checkedinOrders" has a lowercase i and must match the key used in
	 * getHashMaps.
	 */
	public static void saveHashMaps() {

		Gson gson = new Gson();
		String jsonStorageAccepted = gson.toJson(acceptedOrders);
		String jsonStorageCheckedIn = gson.toJson(checkedInOrders);

		long currentTime = System.currentTimeMillis();
		prefs.edit().putLong("lastSaved", currentTime).apply();
		prefs.edit().putString("acceptedOrders", jsonStorageAccepted).apply();
		prefs.edit().putString("checkedinOrders", jsonStorageCheckedIn).apply();

	}

	/**
	 * Merges the stored maps into the in-memory ones with putAll, so existing entries stay and
	 * stored values win on equal keys. If reading lastSaved fails, the method returns before
	 * anything is loaded.
	 */
	public static void getHashMaps() {

		try {
			long lastSaved = prefs.getLong("lastSaved", 0);
			long currentTime = System.currentTimeMillis();

			// Stored orders older than eight hours are discarded.
			if (currentTime > lastSaved + 28800000) {
				SharedPreferences pref = App.getPrefs();
				pref.edit().remove("acceptedOrders").apply();
				pref.edit().remove("checkedinOrders").apply();
			}
		} catch (Exception e) {
			Log.e("getHashMaps lastSaved", e.toString());
			return;
		}

		Gson gson = new Gson();
		Type typeHashMap = new TypeToken<HashMap<String, String>>() {}.getType();

		// After expiry the keys are gone, so the reads below get the non-JSON default. A parse
		// exception, or the exception putAll throws on a null result, is caught and logged, and
		// that map keeps its entries.
		Map<String, String> acOrd = new HashMap<String, String>();
		try {
			acOrd = gson.fromJson(prefs.getString(
					"acceptedOrders", "oopsDintWork"), typeHashMap);
			acceptedOrders.putAll(acOrd);
		} catch (Exception e) {
			Log.e("getHashMaps accepted", e.toString());
		}

		Map<String, String> coOrd = new HashMap<String, String>();
		try {
			coOrd = gson.fromJson(prefs.getString(
					"checkedinOrders", "oopsDintWork"), typeHashMap);
			checkedInOrders.putAll(coOrd);
		} catch (Exception e) {
			Log.e("getHashMaps checkedin", e.toString());
		}

	}

	/**
	 * Swaps keys and values in both sorted maps, replaces the static references and saves. Values
	 * become keys, so each needs 12 or more characters for timeComparator. Orders that share one
	 * value collapse into a single entry, the last one iterated. Code that holds the old map
	 * objects still sees the unswapped data.
	 */
	public static void reverseMaps() {

		Map<String, String> reversedAccepted = new TreeMap<String, String>(timeComparator);
		Map<String, String> reversedCheckedIn = new TreeMap<String, String>(timeComparator);

		for (Map.Entry<String, String> entry : acceptedOrders.entrySet()) {
			reversedAccepted.put(entry.getValue(), entry.getKey());
		}

		for (Map.Entry<String, String> entry : checkedInOrders.entrySet()) {
			reversedCheckedIn.put(entry.getValue(), entry.getKey());
		}

		acceptedOrders = reversedAccepted;
		checkedInOrders = reversedCheckedIn;
		saveHashMaps();

	}

	public static void doCheckin(String orderKey) {

		// Moves a matching entry from accepted to checked-in. The break right after remove stops
		// the loop before the changed map's iterator is used again, which would throw
		// ConcurrentModificationException. If nothing matches, both maps and the stored data stay
		// untouched.
		for (String key : acceptedOrders.keySet()) {
			if (key.equals(orderKey)) {

				checkedInOrders.put(key, acceptedOrders.get(key));
				acceptedOrders.remove(orderKey);
				saveHashMaps();

				break;
			}

		}

	}

	public static void doCheckout(String name) {

		// Checked-in orders are searched first, and the method returns once one is removed;
		// acceptedOrders is tried only when none matches. Nothing is saved if neither map holds
		// the name.
		for (String key : checkedInOrders.keySet()) {
			if (key.equals(name)) {

				checkedInOrders.remove(name);
				saveHashMaps();

				return;
			}
		}

		for (String key : acceptedOrders.keySet()) {
			if (key.equals(name)) {

				acceptedOrders.remove(name);
				saveHashMaps();

				break;
			}
		}

	}

	public static boolean isCheckedIn(String item) {

		// Compares keys one by one with equals, so a key shorter than 12 characters gets an answer
		// without timeComparator being called.
		for (String key : checkedInOrders.keySet()) {
			if (key.equals(item)) {
				Log.d("isCheckedIn", "Found key! (name)");
				return true;
			}
		}

		Log.d("isCheckedIn", "Did not find key! (name)");
		return false;
	}

	public static void acceptOrders() {
		// Reloads the stored state first, so orders saved earlier count as known before the booked
		// ones are checked.
		getHashMaps();

		// Coordinates are sent as strings; with no last sent location, both stay empty.
		String old_lon = "";
		String old_lat = "";

		if(LocationSettings.lastSentPositionLocation != null){
			old_lon = old_lon + LocationSettings.lastSentPositionLocation.getLongitude();
			old_lat = old_lat + LocationSettings.lastSentPositionLocation.getLatitude();
		}

		for (String key : bookedOrders.keySet()) {

			// An order that is already accepted or checked in is skipped with a log line, so it is
			// never reported twice. A new one is added, reported as "accepted" with its booked
			// value, and saved one at a time.
			if (acceptedOrders.containsKey(key) == false
					&& checkedInOrders.containsKey(key) == false) {
				acceptedOrders.put(key, bookedOrders.get(key));
				RestHandler.sendTripStatusUpdate(old_lon, old_lat, bookedOrders.get(key), "name", "accepted", false);
				saveHashMaps();
			} else {
				Log.d("App.acceptOrders()", "WARNING! Order was not accepted!");
			}
		}

		// Cleared after the loop, skipped orders included, so each booking is handled once.
		bookedOrders.clear();

	}

	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		// Presence is probed with getPackageInfo; NameNotFoundException means the package is
		// absent.
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void setUnitID(String unitID) {
		unitId = unitID;
	}

	public static String getUnitID() {
		return unitId;
	}

	public static void setSimID(String simid1) {
		// The SIM id is cached in the field and persisted with commit. getSimID falls back to the
		// stored value and returns null if none was ever saved.
		simid = simid1;
		getPrefs().edit().putString("simid", simid).commit();
	}

	public static String getSimID() {
		if (simid != null) {
			return simid;
		} else {
			simid = getPrefs().getString("simid", null);
			return simid;
		}
	}

	public static void clearSimID() {
		simid = null;
		// Clears the whole "TMC" file, not only simid, so stored orders, lastSaved, the error
		// count and the client message id are lost as well.
		getPrefs().edit().clear().commit();
	}

	public static void every30s() {
		// Each periodic hook only triggers Broadcasts actions and stores nothing itself.
		Broadcasts.tryPosition();
		Broadcasts.tryNewChatMessages();
	}

	public static void every2min() {
		Broadcasts.sendProcesses();
		Broadcasts.requestSync();
		Broadcasts.updateGUI();
		// The error broadcast needs both checks to fail; if either one is true, it is not sent.
		if (Utils.isComOnline() == false && Utils.hasInternetConnection() == false) {
			Broadcasts.connectionError();
		}
		// A JSONException from the data-usage scan is dropped, and the method returns normally.
		try {
			CommunicationStats.getOtherAppsDataUsage(getContext());
		} catch (JSONException e) {
		}
	}

	public static void every3s() {
	}

	public static void every1h() {
	}

	private static boolean	activityVisible;							// Variable that will check the

	// current activity state

	public static boolean isActivityVisible() {
		return activityVisible; // return true or false
	}

	/**
	 * About calls this pair from onResume and onPause.
	 */
	public static void activityResumed() {
		activityVisible = true;// this will set true when activity resumed

	}

	public static void activityPaused() {
		activityVisible = false;// this will set false when activity paused

	}

	public static SharedPreferences getPrefs() {
		if (prefs == null) {
			// About opens the same "TMC" file directly.
			prefs = getContext().getSharedPreferences("TMC", Context.MODE_PRIVATE);
		}
		return prefs;
	}

}
