package com.dortafen.client.location;

import android.location.Location;

/**
 * Location state shared by the location service, the uploaders and the screens.
 */
public class LocationSettings {

	public static Location	lastSentPositionLocation		= null;
	public static String	lastSentPositionLocationString	= "";
	public static Location	lastSentStreamLocation			= null;
	public static String	lastSentStreamLocationString	= "";
	public static long		lastStreamLocationTime			= 0;
	/** Whether network positioning is enabled; LocationReporterService keeps it current. */
	public static boolean	positioningNETWORK				= false;
	/** Seconds between two stream packets; UDPUploader takes 90 % of it in milliseconds. */
	public static int		mUDPSendLimit					= 15;

	static int				lastSatellitesInFix				= 0;
	static int				lastSatellites					= 0;
	static long				lastLocationTime				= 0;

	public static int getLastSatellitesInFix() {
		return lastSatellitesInFix;
	}

	public static int getLastSatellites() {
		return lastSatellites;
	}

	public static long getLastLocationTime() {
		return lastLocationTime;
	}
}
