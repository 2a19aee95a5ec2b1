/*
 * Static helpers for the client's device checks, settings shortcuts, SIM identity, parsing of
 * server text and status reporting. Most read state from Android system services, from the "TMC"
 * shared preferences, or from static fields on App, and hand back a plain value.
 * generateSystemInfo is the main aggregator: it calls many of the other getters and joins their
 * results into tag-wrapped text. Three static fields hold state shared across calls. hasStarted
 * and timeFoundOff track the one clock probe that isAutotimeActive starts, and isShowingMapDialog
 * keeps a second map dialog from opening while one is shown.
 */
package com.dortafen.client.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.activities.DortafenMobileClient;
import com.dortafen.client.com.SntpClient;
import com.dortafen.client.location.LocationSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Writes a verbose entry under the shared "TMC" tag as "functionname : text" and swallows any
	 * logging exception, so callers can log from any path without a try block.
	 */
	public static void addLog(String functionname, String text) {
		try{	
			Log.v("TMC", functionname + " : " + text);     
		}catch (Exception e) {}
	}

	/**
	 * Reports true only when all three of CheckServices, LocationReporterService and SyncService
	 * appear among the services running in the app's own process.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager localActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = localActivityManager.getRunningServices(Integer.MAX_VALUE);
		String serviceslist ="";

		for (int i = 0; i < l.size(); i++) {
			// Only services whose process name equals the package, ignoring case, are gathered.
			// Services from other packages with similar class names are left out.
			if (l.get(i).process.equalsIgnoreCase("com.dortafen.client")){

				String servicename = l.get(i).service.getClassName();
				// "com.dortafen.client" is 18 characters, so "com.dortafen.client.x.SyncService"
				// becomes ".x.SyncService".
				servicename = servicename.substring(18); //Cut "com.dortafen.client"
				serviceslist += servicename + "\n";

			}
		}
		// Each name is matched with contains against the newline-joined list, so any characters
		// left before the class names by the cut do not affect the result.
		if (serviceslist.contains("CheckServices") && serviceslist.contains("LocationReporterService") && serviceslist.contains("SyncService")){
			return true;
		}else{
			return false;
		}
	}
	public static int isOnline(Context context) {
		int onlineTYPE = -1;
		//2 = WIFI
		//1 = Mobile
		//0 = Connected, other network
		//-1 = No Network

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); //CHECK FOR INTERNET CONNECTION
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			return onlineTYPE;
		}

		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi is checked before mobile, so a device with both connected reports 2. A connection
		// that is active but neither Wi-Fi nor mobile, such as ethernet, falls through to 0.
		if (wifi != null && wifi.isConnected()) {
			onlineTYPE = 2;
		}
		else if (mobile != null && mobile.isConnected()) {
			onlineTYPE = 1;
		}
		else{
			onlineTYPE = 0;
		}

		return onlineTYPE;
	}
	/**
	 * Compares the stored "newVersionREST" value, expected as "TMC-<number>", with the installed
	 * versionCode. Any difference, older or newer, gives true. For example "TMC-42" against
	 * versionCode 41 gives true, and against 42 gives false.
	 */
	public static boolean checkForNewUpdateREST (Context context){
		boolean hasStartedREST = false;
		try {
			SharedPreferences settings = context.getSharedPreferences("TMC", Context.MODE_PRIVATE);
			String newVersion = settings.getString("newVersionREST", "");
			if (newVersion.equals("")){
				return false;
			}else{
				String packagename = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(packagename, 0);
				String myversion = "" + pi.versionCode;
				if (Integer.parseInt(newVersion.split("TMC-")[1]) != Integer.parseInt(myversion)){
					Log.d("TMC", "checkForNewUpdateREST My version is not current");
					hasStartedREST = true;
				}else{
					Log.d("TMC", "checkForNewUpdateREST My version is current");
				}
			}
		} catch (Exception e) {
			return false;
		}
		return hasStartedREST;
	}
	public static boolean checkForNewUpdateSYNC (Context context) {
		boolean hasStartedSYNC = false;
		try {
			context = context.getApplicationContext();
			SharedPreferences settings = context.getSharedPreferences("TMC", Context.MODE_PRIVATE);
			String newVersion = settings.getString("newVersionLink", "");
			String packagename =  context.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packagename, 0);
			String myversion = "" + pi.versionCode;

			// For a link ending "TMC-45.apk" the first split leaves "45.apk" and the second leaves
			// "45". Only a strictly larger number than versionCode counts. An empty preference has
			// no "TMC-" part, so the index throws and false is returned.
			if (Integer.parseInt(newVersion.split("TMC-")[1].split(".apk")[0]) > Integer.parseInt(myversion)){
				hasStartedSYNC = true;
			}
		} catch (Exception e) {
			return hasStartedSYNC;
		}
		return hasStartedSYNC;
	}

	/**
	 * Null or empty gives false. Character.isDigit accepts any Unicode digit, not only ASCII 0 to
	 * 9.
	 */
	public static boolean containsOnlyNumbers(String str) {
		if (str == null || str.length() == 0)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Each rejection reason gets its own log line before false is returned, which is why the
	 * checks are separate. Only a non-empty all-digit string passes.
	 */
	public static boolean isSimidValid(String simid) {
		if (simid ==null) {
			addLog("isSimidValid", "Simid == null " + simid);
			return false;
		}
		simid = simid.toLowerCase(Locale.getDefault());
		if (simid.equals("")) {
			addLog("isSimidValid", "Simid == '' " + simid);
			return false;
		}
		if(simid.contains("null")) {
			addLog("isSimidValid", "Simid == 'null' " + simid);
			return false;
		}
		if(!Utils.containsOnlyNumbers(simid)){
			addLog("isSimidValid", "Simid is not only numbers " + simid);
			return false;
		}
		return true;
	}

	/**
	 * True when at least one activity can take the intent with the default-only match. The map
	 * dialog uses this to avoid starting an intent nothing can handle.
	 */
	public static boolean isCallable(Context context, Intent intent) {
		List<ResolveInfo> list = context.getApplicationContext().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Resolves the URL's host, packs its address with lookupHost and asks ConnectivityManager for
	 * a route on the active network type. With no active network, type 0 is passed. Any exception,
	 * such as a malformed URL or a failed lookup, leaves the result false.
	 */
	public static boolean isHostAvailable(Context context, String host) {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				int networkType = (info != null) ? info.getType() : 0;
				URL url = new URL(host);  
				int addr = Utils.lookupHost(InetAddress.getByName(url.getHost()).getHostAddress());
				available = cm.requestRouteToHost(networkType, addr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}	

	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				|(addrBytes[0] & 0xff);
		return addr;
	}

	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Matches by substring of the service class name across all running services, so a short name
	 * can match several classes. Prefixing "" turns a null name into the text "null".
	 */
	public static boolean isMyServiceRunning(Context context, String serviceName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ( service.service.getClassName().contains(""+serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the toast only when the "DebugToast" preference is true, so debug messages stay hidden
	 * unless that flag is set.
	 */
	public static void showDebugToast(final Context context, final String text) {
		final Context appcontext = context.getApplicationContext();
		final SharedPreferences prefs = appcontext.getSharedPreferences("TMC", Context.MODE_PRIVATE);
		if (prefs.getBoolean("DebugToast", false)){
			showToastToUser(appcontext, text);
		}
	}

	/**
	 * The application context is captured so the posted Runnable does not keep an activity alive
	 * after it closes.
	 */
	public static void showToastToUser(final Context context, final String text) {
		final Context appcontext = context.getApplicationContext();
		try{
			// The toast is posted to the main thread's looper, so a worker thread that gets here
			// goes on with its work.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(appcontext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}catch(Exception e1){
			try{
				Toast.makeText(appcontext, text, Toast.LENGTH_SHORT).show();
			}catch (Exception e2) {}
		}
	}
	
	/**
	 * Compares the SIM id stored in App with the one read from the device. On a match the same
	 * value is stored again and true is returned. On a mismatch the stored id is cleared, so later
	 * checks start without one.
	 */
	public static boolean checkSimid(Context context) {
		String realsimid = Utils.getSimidFromTelephonyManager(context);
		String lastsimid = App.getSimID();
		if (lastsimid.equals(realsimid)) {
			addLog("Startup", "Simidkontroll korrekt, " + realsimid);
			App.setSimID(lastsimid);
			return true;
		}else{
			addLog("Startup", "Simidkontroll fel NY: " + realsimid + " vs. GAMMAL:" + lastsimid + ".. Rensar inställningar");
			App.clearSimID();
			return false;
		}
	}
	
	/**
	 * Same comparison as checkSimid but without side effects. A null stored id gives false instead
	 * of being dereferenced.
	 */
	public static boolean checkSimidFriendly(Context context) {
		String realsimid = Utils.getSimidFromTelephonyManager(context);
		String lastsimid = App.getSimID();
		if (lastsimid != null && lastsimid.equals(realsimid)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. Bytes below 0x10 get a
	 * leading zero, so 0x0a becomes "0a" rather than "a", keeping every byte at two characters.
	 */
	public static String MD5_Hash(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(s.getBytes("UTF-8"));
		byte[] digest = m.digest();
		StringBuilder hexString = new StringBuilder(2 * digest.length);
		for (byte aDigest : digest) {
			int b = 0xff & aDigest;
			if (b < 0x10) {
				hexString.append('0');
			}
			hexString.append(Integer.toHexString((b)));
		}
		return hexString.toString();
	}

	public static void openGPSSettings(Context context) {
		context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	/**
	 * Reads whether "gps" is in the allowed providers list. The method sends the same broadcast
	 * whatever activate is, so the early return is what stops a call that already matches the
	 * current state from sending it.
	 */
	public static void toggleGPS(Context context, boolean activate)
	{

		boolean isActive = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");

		if(isActive==activate) {
			return;
		}

		Intent gpsIntent = new Intent();
		gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		gpsIntent.setData(Uri.parse("3"));
		context.sendBroadcast(gpsIntent); 
	}
	public static boolean isGPSActive(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			return true;
		}else{
			return false;
		}
	}
	public static void openTimeSettings(Context context) {
		context.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
	}

	/**
	 * Strips every dot and comma, then requires the rest to be digits, so "12.5" and "1,2.3" pass
	 * while "." alone becomes empty and fails. Any run of six dots is rejected first.
	 */
	public static boolean isNumeric(String str) {
		if (str.contains("......")){
			return false;
		}
		str= str.replace(".", "");
		str= str.replace(",", "");
		if (str == null || str.length() == 0)
			return false;
		int sz = str.length();
		for (int i = 0; i < sz; i++) {
			if (!Character.isDigit(str.codePointAt(i))) {
				return false;
			}
		}
		return true;
	}


	public static boolean hasStarted = false;
	private static boolean timeFoundOff = false;
	/**
	 * After a probe has found the clock in range, App.isAutoTimeActive is true and returns at
	 * once. Otherwise the first call starts one background probe and returns immediately, so it
	 * reports true until that probe finds a gap.
	 */
	public static boolean isAutotimeActive(Context context) {
		// True until the background probe has found the device time more than five minutes off.
		if (App.isAutoTimeActive) {
			return App.isAutoTimeActive;
		}
		if (hasStarted == false) {
			new Thread() {public void run() {
				SntpClient client = new SntpClient();
				if (client.requestTime("se.pool.ntp.org", 3000)) {

					// The NTP time is advanced by the elapsed real time since the reply, giving
					// network time now. It is then compared with the wall clock both ways: a
					// device clock 6 minutes ahead gives nowTime - now = 360000, above 300000, so
					// it counts as off.
					long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
					long nowTime = System.currentTimeMillis();
					if (now-nowTime > 300000 || nowTime-now > 300000){ //More than 5 min off
						Log.d("SNTP", "SNTP Autotime is not active");
						App.isAutoTimeActive = false;
						timeFoundOff = true;
					}else{
						Log.d("SNTP", "SNTP Autotime is active");
						App.isAutoTimeActive = true;
					}
				}
			}}.start();
			// The flag is set once and never reset, so a failed or unanswered request is not
			// retried in this process.
			hasStarted = true;
		}
		return !timeFoundOff;
	}



	/**
	 * Reaches the connectivity service object through its private "mService" field and invokes its
	 * setMobileDataEnabled by reflection. Every exception is swallowed, so the caller cannot tell
	 * whether the change took effect.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try{
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> connectivityManagerClass = Class.forName(mgr.getClass().getName());
			Field iConnectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField.get(mgr);
			Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		}catch (Exception e) {

		}	

	}
	/**
	 * Opens the data roaming settings screen, and if starting it throws, tries the wireless
	 * settings screen. Returns true as soon as one start succeeds and false if both throw.
	 */
	public static boolean setMobileDataEnabled2(Context context) {

		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
			context.startActivity(intent);
			return true;
		}catch (Exception e) {
			Utils.addLog("TMC", "Error "+ e);
		}

		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			context.startActivity(intent);
			return true;
		}catch (Exception e) {
			Utils.addLog("TMC", "Error "+ e);
		}
		return false;
	}	

	/**
	 * Checks if Mobile data is connected.
	 * @param context 
	 * returns True if it is connected, else false.
	 */
	public static boolean isMobileDataEnabled2(Context context) {
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null mobile NetworkInfo, as on a device without mobile radio, throws inside this
			// condition and is caught, leaving the result false.
			if (cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
				mobileDataEnabled = true;
			}
		} catch (Exception e) {
		}
		return mobileDataEnabled;
	}

	/**
	 * Only the DATA_CONNECTED state counts. Connecting, suspended or disconnected all give false.
	 */
	public static boolean isMobileDataEnabled(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm.getDataState() == TelephonyManager.DATA_CONNECTED)
			return true;
		else 
			return false;
	}

	public static void setWifiEnabled(Context context, boolean enable) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enable);
	}

	public static boolean isWifiActive(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Resolves which activity answers the HOME intent. The "android" package is treated as no
	 * chosen home. Only this app's package, ignoring case, gives true.
	 */
	public static boolean isStandardHome(Context context) {
		Intent myintent = new Intent(android.content.Intent.ACTION_MAIN);
		myintent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(myintent, 0);
		addLog("ActivityManager", " Standard home check PKGN: " + info.activityInfo.packageName + " N:" + info.activityInfo.name);

		if (info.activityInfo.packageName.equals("android")){
			addLog("ActivityManager", "we are not standard home");
			return false;
		}
		if (info.activityInfo.packageName.equalsIgnoreCase("com.dortafen.client")){
			addLog("ActivityManager", "we are standard home");
			return true;
		}else{
			addLog("ActivityManager", "we are not standard home");
			return false;
		}
	}

	/**
	 * Starts an activity matching the resolved home. If it is this app, the main client activity
	 * is opened as a new task and true is returned. If another app holds home, the app management
	 * settings are opened instead, and the system-package case starts the plain HOME intent.
	 */
	public static boolean StartStandardHome(Context context) {
		Intent myintent = new Intent(android.content.Intent.ACTION_MAIN);
		myintent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(myintent, 0);
		addLog("ActivityManager", "PKGN: " + info.activityInfo.packageName + " N:" + info.activityInfo.name);

		if (info.activityInfo == null) {
			context.startActivity(myintent);
			return false;
		}
		if (info.activityInfo.packageName.equals("android")){
			context.startActivity(myintent);
			return false;
		}
		if (info.activityInfo.packageName.equalsIgnoreCase("com.dortafen.client")){
			context.startActivity(new Intent(context, DortafenMobileClient.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}else{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			context.startActivity(intent);
			return false;
		}

	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static String checkProcesses(Context context) {
		ArrayList<String> illegalProcesses = new ArrayList<String>();
		illegalProcesses.add("com.android.browser");
		illegalProcesses.add("com.google.android.browser");
		illegalProcesses.add("com.google.android.googlequicksearchbox");
		illegalProcesses.add("com.google.android.camera");
		// The app store package is blocked only when the barcode scanner package is installed.
		if (App.isPackageInstalled("com.google.zxing.client.android", context)){
			illegalProcesses.add("com.android.vending");
		}
		illegalProcesses.add("com.google.android.youtube");


		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses == null) {
			return null;
		}


		for (int i = 0; i < appProcesses.size(); i++){
			if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				if (illegalProcesses.contains(appProcesses.get(i).processName)){
					Utils.addLog("ActivityManager", "Körde olagliga processen " + appProcesses.get(i).processName);
					return appProcesses.get(i).processName;
				}
			}
		}
		return null;
	}

	/**
	 * isShowingMapDialog stays true while the dialog is up, so repeated calls do nothing. It is
	 * cleared on an item choice, on "Tillbaka" and on cancel.
	 */
	public static void showMapDialog(final Context context, final String where) {
		if (isShowingMapDialog){
			return;
		}else{
			isShowingMapDialog = true;
		}
		CharSequence[] options = {"Visa på karta", "Starta navigation"};
		// The entries line up with options by index: item 0 opens a map query at zoom 12 and item
		// 1 starts navigation. where is inserted into both URIs unchanged.
		final String[] elements = {"geo:0,0?q=" + where + "&z=12", "google.navigation:q=" + where };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Kartfunktioner");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(elements[item]));
				if (Utils.isCallable(context, i)) {
					context.startActivity(i);
				}else{
					Toast.makeText(context, "Kunde inte starta vald funktion.", Toast.LENGTH_SHORT).show();
				}
				isShowingMapDialog = false;
			}
		})
		.setPositiveButton("Tillbaka", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				isShowingMapDialog = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isShowingMapDialog = false;
			}
		});
		builder.create().show();

	}
	public static boolean isShowingMapDialog = false;

	/**
	 * A null input, or one without the opening tag, throws and returns null. A missing closing tag
	 * returns everything after the opening tag.
	 */
	public static String tryForUnitID(String in) {
		try{
			// Value of the first <destinationunitid> tag
			String parametersplit = in.split("<destinationunitid>")[1];
			parametersplit = parametersplit.split("</destinationunitid>")[0];
			return parametersplit;
		} catch (Exception e) {
			return null;
		}
	} 

	/**
	 * Maps epoch milliseconds, parsed in the default time zone, to the original text inside each
	 * <time> tag. The part before the first tag and any unparsable text are skipped. Equal times
	 * collapse into one entry.
	 */
	public static HashMap<Long, String> tryForTimeTags(String in) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		String[] parts = in.split("<time>");
		for (int j = 0 ; j < parts.length ; j++) {
			String timepart = parts[j].split("</time>")[0];
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.getDefault());
			try{
				long startDate = df.parse(timepart).getTime();
				map.put(startDate, timepart);
			} catch (Exception e) {

			}
		}
		return map;
	} 

	/**
	 * Stores the destination latitude and longitude in preferences as strings, with "0","0"
	 * meaning none. The first pass picks the destination that follows the latest HH:MM stamp. When
	 * that fails, the second pass takes the last <navigateto> in the text.
	 */
	public static void tryForDestination(String in, Context context) {
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences("TMC", Context.MODE_PRIVATE);
		if (in.contains("<navigateto>") == false) {
			settings.edit().putString("destLongitude", "0").putString("destLatitude", "0").commit();
			Utils.addLog("DEST","Contains no Destination");
			return;
		}

		try{
			String[] arr;
			// The regex also accepts minutes 60 to 69, and it can match the hour and minute part
			// inside longer time strings.
			arr = in.split("([0-2][0-9]):([0-6][0-9])"); //Split on HH:MM time stamps
			String[] splitforsort = new String[arr.length-1];
			String remaining = in;

			// For "08:15 <navigateto>59.3,18.0</navigateto> 09:30
			// <navigateto>57.7,11.9</navigateto>" the entries become "08:15;1;59.3,18.0" and
			// "09:30;2;57.7,11.9". remaining is walked past each earlier segment to recover the
			// 5-character stamp that split removed.
			for(int j = 1; j < arr.length; j++){
				try {
					remaining = remaining.substring(arr[j-1].length());
					String timepart= remaining.substring(0, 5);
					remaining = remaining.substring(5);
					String destinationpart = arr[j].split("<navigateto>")[1];
					destinationpart = destinationpart.split("</navigateto>")[0];
					splitforsort[j-1] = timepart+";"+j+";"+destinationpart;
				} catch (Exception e2) {
					// A segment without a destination gets a placeholder entry that sorts at
					// 00:01. It wins only when no segment yields a real destination, and then
					// zeros are stored.
					splitforsort[j-1] = "00:01" +";"+0+";"+ "0" +","+"0";
				}
			}
			// Entries are sorted as strings, so the latest HH:MM sorts last. Equal stamps are
			// ordered by the segment number as text.
			Arrays.sort(splitforsort);
			// With no time stamps, splitforsort is empty and the -1 index throws, which sends
			// control to the fallback below.
			String[] finaldestination = splitforsort[splitforsort.length-1].split(";")[2].split(","); //Always take last after sort..
			// The first coordinate is stored as latitude and the second as longitude.
			settings.edit().putString("destLongitude", "" + finaldestination[1]).putString("destLatitude", "" + finaldestination[0]).commit();
			Utils.addLog("Main", "Found Destination: " + finaldestination[0] + "," + finaldestination[1]);
			return;
		}catch (Exception e) {
			Utils.addLog("ERROR", "Main: Destinationexception " + e.toString());
		}

		try {
			String[] dest = in.split("<navigateto>"); // take the last destination
			String lastdestination = dest[dest.length-1];
			lastdestination = lastdestination.split("</navigateto>")[0];
			String[] finaldestination = lastdestination.split(",");
			settings.edit().putString("destLongitude", "" + finaldestination[1]).putString("destLatitude", "" + finaldestination[0]).commit();
			Utils.addLog("DEST", "Found dest without clock: " + finaldestination[0] + finaldestination[1]);
		} catch (Exception e) {
			Utils.addLog("ERROR", "Main: Destinationexception2 " + e.toString());
			settings.edit().putString("destLongitude", "0").putString("destLatitude", "0").commit();
		}
	}

	/**
	 * Formats in GMT, not the device zone, with the locale's default symbols.
	 */
	public static String formatTime (long time) {
		Date date = new Date(time); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String output = sdf.format(date);
		return output;
	}
	public static String formatTime (long time, String format) {
		Date date = new Date(time); 
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String output = sdf.format(date);
		return output;
	}

	@SuppressLint("DefaultLocale")
	public static String getSimidFromTelephonyManager(Context context) {

		String simid = null;
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("TMC", Context.MODE_PRIVATE);
		if (prefs.getBoolean("isSimidPassword", false)) {
			return prefs.getString("SimidPassword", "00000000000000000000000000000000".substring(18, 32));
		}

		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String rawsimid = manager.getSimSerialNumber();
				int simidlen = 14; //Standard length
				int rawsimidstart = rawsimid.length()-simidlen;
				simid = rawsimid.substring(rawsimidstart, rawsimid.length());
			}

		} catch (Exception e) {
			Utils.addLog("ERROR", "CheckSimid: Error:" + e.toString());
			simid = "NoSimcardInserted";
		}
		// Builds whose fingerprint starts with "generic" always get this fixed id, replacing any
		// value read above except the password path.
		if (Build.FINGERPRINT.startsWith("generic")) {
			simid = "44210017591032";
		}
		return simid;
	}

	/**
	 * True for "generic" fingerprint builds, for a numeric unit id above 990, or when the joined
	 * account string contains one of the listed markers. A non-numeric unit id is ignored.
	 */
	public static boolean isUserElasticMobile(Context context){
		if (Build.FINGERPRINT.startsWith("generic")) {
			return true;
		}
		if (App.getUnitID() != null) {
			try{
				if (Integer.parseInt(App.getUnitID()) > 990) {
					return true;
				}
			}catch (Exception e) {
			}
		}
		String deviceAccount = Utils.getDeviceAccount(context);
		if (deviceAccount == null) {
		}else if (deviceAccount.contains("vendorunits") ) {
			return true;
		}else if (deviceAccount.contains("vendor.example") ) {
			return true;
		}
		if (Utils.getDeviceAccount(context).contains("first.last_vendor.example") ) {
			return true;
		}
		return false;
	}
	public static boolean isFlightModeEnabled( Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;   
	}

	@SuppressWarnings("deprecation")
	public static void toggleFlightMode( Context context) {

		// Treats any stored value other than 1 as off. XOR with 1 flips it, so 1 becomes 0 and 0
		// becomes 1. The broadcast then carries the new state as a boolean.
		int state = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) ? 1 : 0; // 0 or 1
		state = state ^ 1;
		Settings.System.putInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, state);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", (state!= 0));
		context.sendBroadcast(intent);
	}

	/**
	 * Joins tag-wrapped values in a fixed order with no enclosing root element. Calling
	 * isAutotimeActive here can start the clock probe, and the two data usage calls also write log
	 * lines.
	 */
	public static String generateSystemInfo(Context context) {
		SharedPreferences prefs = App.getPrefs();

		String result = "";
		result +="<versioncode>" +getVersionCode(context)+"</versioncode>";
		result +="<availiblememory>" +getAvailibleMemory(context)+"</availiblememory>";
		result +="<runningprocesses>" +getNbrProcessesRunning(context)+"</runningprocesses>";

		result +="<androidversionsdk>" +  Build.VERSION.SDK_INT +"</androidversionsdk>" ;
		result +="<androidversion>" +  Build.VERSION.RELEASE +"</androidversion>" ;
		result +="<model>" +  Build.MODEL +"</model>" ;
		result +="<account>" +getDeviceAccount(context)+"</account>";
		result +="<imei>" +getIMEI(context)+"</imei>";
		result +="<simnbr>" +getFullSimNbr(context)+"</simnbr>";
		result +="<battery>" +prefs.getString("BatteryStatus", "")+"</battery>";
		result +="<gsm>" +prefs.getString("SignalStrenght", "")+"</gsm>";
		result +="<gpsactive>" +isGPSActive(context)+"</gpsactive>";
		result +="<networkactive>" +LocationSettings.positioningNETWORK+"</networkactive>";
		result +="<autotimeactive>" +isAutotimeActive(context)+"</autotimeactive>";
		result +="<lastboot>" +getUptime()+"</lastboot>";		
		result +="<lastboottime>" +getUptimeAsDate()+"</lastboottime>";		
		result +="<laststart>" +Utils.formatTime(App.lastStart)+"</laststart>";	
		result +="<errorsinceboot>" +prefs.getInt("ErrorSinceBoot", 0)+"</errorsinceboot>";
		result +="<mobiledataapp>" +getMyDataUsageSinceBoot(true)+"</mobiledataapp>";		
		result +="<mobiledataunit>" +getTotalDataUsageSinceBoot(true)+"</mobiledataunit>";		


		return result;
	}

	/**
	 * Returns the versionCode as text, or an empty string if the package lookup fails.
	 */
	private static String getVersionCode(Context context){
		String version = "";
		try {
			String packagename =  context.getPackageName();
			version = "" + context.getPackageManager().getPackageInfo(packagename, 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.v("ERROR","CheckServices: Sendprocesses: " + e.toString());
			e.printStackTrace();
		}
		return version;					
	}
	/**
	 * Counts the running services reported by ActivityManager, not the app processes.
	 */
	private static String getNbrProcessesRunning(Context context) {
		String nbr = "";
		ActivityManager localActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> l = localActivityManager.getRunningServices(Integer.MAX_VALUE);
		nbr = ""+l.size();
		return nbr;

	}
	/**
	 * availMem is in bytes, as reported by ActivityManager.MemoryInfo.
	 */
	private static String getAvailibleMemory(Context context) {
		String availmem = "";
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		availmem = ""+mi.availMem;

		return availmem;
	}
	public static String getIMEI(Context context) {
		TelephonyManager tMgr =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tMgr.getDeviceId();
		return imei;
	}
	@SuppressLint("DefaultLocale")
	public static String getFullSimNbr(Context context){
		String simid = null;
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String rawsimid = manager.getSimSerialNumber();
				int simidlen = 14; //Standard length
				int rawsimidstart = rawsimid.length()-simidlen;
				simid = rawsimid.substring(rawsimidstart, rawsimid.length());
			}

		} catch (Exception e) {
			Utils.addLog("ERROR", "CheckSimid: Error:" + e.toString());
			simid = "NoSimcardInserted";
		}
		return simid;
	}

	public static String getMyDataUsageSinceBoot(boolean trytoprint) {
		int uid = android.os.Process.myUid();
		// Bytes are divided by 1000 with integer division, so 123456 bytes shows as 123kB.
		String back = "tx:" + TrafficStats.getUidTxBytes(uid)/1000 + "kB rx:" + TrafficStats.getUidRxBytes(uid)/1000 + "kB";
		if (trytoprint) {
			Log.i("TMC","getMyDataUsageSinceBoot "+back+" since " +getUptime()+ " (" +getUptimeAsDate()+ ")");
		}
		return back;
	}

	public static String getTotalDataUsageSinceBoot(boolean trytoprint) {
		String back = "tx:" + TrafficStats.getTotalTxBytes()/1000 + "kB rx:" + TrafficStats.getTotalRxBytes()/1000 + "kB";
		if (trytoprint) {
			Log.i("TMC","getTotalDataUsageSinceBoot "+back+" since " +getUptime()+ " (" +getUptimeAsDate()+ ")");
		}
		return back;
	}

	/**
	 * Collects every account whose name matches the email pattern, with "@" replaced by "_" and
	 * each name followed by ":". For example "name@host" becomes "name_host:". Returns "noaccount"
	 * when nothing matched or the lookup failed, so the result is never null or empty.
	 */
	public static String getDeviceAccount(Context context){
		String account = "";
		try {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			for (Account account2 : accounts) {
				if (emailPattern.matcher(account2.name).matches()) {
					String possibleEmail = account2.name.replace("@", "_");
					account += possibleEmail+":";
				}
			}
			Log.i("TMC","Found account: "+ account);
		} catch (Exception e) {
			Log.i("TMC","Could not get accounts.. " + account + " " + e.toString());
		}
		if (account.equals("")) {
			account = "noaccount";
		}
		return account;
	}

	/**
	 * Splits time since boot into hours, minutes and seconds. For example 3725000 ms gives 1h2m5s,
	 * and hours are not wrapped into days.
	 */
	public static String getUptime() {
		int passedsec =  ((int) (SystemClock.elapsedRealtime()/1000)) % 60;
		int passedmin =  (int) (SystemClock.elapsedRealtime()/60000)% 60;
		int passedhour =  (int) (SystemClock.elapsedRealtime()/3600000);
		String uptime = passedhour+"h"+passedmin+"m"+passedsec+"s";
		return uptime;
	}

	public static String getUptimeAsDate() {
		// The boot instant is the wall clock minus time since boot, so changing the device clock
		// changes this result.
		long boottime = System.currentTimeMillis()-SystemClock.elapsedRealtime();
		Date date = new Date(boottime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",  Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String output = sdf.format(date);
		return output;
	}



	public static boolean isUptimeBig(){
		return (SystemClock.elapsedRealtime() > 129600000);//Big time since longer than 36h
	}
	/**
	 * Treats the link as online during the first 10 minutes after boot and the first 5 minutes
	 * after App.lastStart. After that it stays online only while the last communication is under
	 * 10 minutes old, and a lastCom of 0 means none yet.
	 */
	public static boolean isComOnline() {
		if (SystemClock.elapsedRealtime() < 600000) { //10 min since from boot
			return true;
		}
		long nowtime = System.currentTimeMillis();
		if (nowtime-App.lastStart< 300000){ //5 min since from start of TM
			return true;
		}
		if (nowtime-App.lastCom >= 600000 || App.lastCom == 0){ //10min last com is big time since then is not online
			return false;
		}
		return true;
	}

	/**
	 * Blocks the calling thread while the ping of up to four packets runs. Exit code 0 from ping
	 * is taken as reachable.
	 */
	public static boolean hasInternetConnection() {
		Runtime runtime = Runtime.getRuntime();
		Process mIpAddrProcess = null;
		try {
			mIpAddrProcess = runtime.exec("/system/bin/ping -c 4 " + App.getContext().getString(R.string.ping_host));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		int mExitValue = 0;
		try {
			mExitValue = mIpAddrProcess.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The process is destroyed in all cases once waitFor returns or is interrupted.
			mIpAddrProcess.destroy();
		}
		if(mExitValue==0){
			return true;
		}else{
			return false; 
		}
	}

	/**
	 * Counts non-overlapping occurrences by restarting the search after each match. For example
	 * "aaaa" with "aa" gives 2, not 3.
	 */
	public static int stringHasSubstring(String container, String substring) {
		int found = 0;
		int index = 0;
		while (index != -1) {
			index = container.indexOf(substring, index);
			if (index != -1) {
				found++;
				index += substring.length();
			}
		}
		return found;
	}
}
