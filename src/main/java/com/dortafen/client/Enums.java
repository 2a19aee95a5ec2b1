/*
 * Holds integer codes: three Wi-Fi setting values, which are mutable statics, and two final
 * notification identifiers.
 */
package com.dortafen.client;

public class Enums {

	// REST_SET_WIFI
	public static int	REST_SET_WIFI_ENABLE		= 1;
	public static int	REST_SET_WIFI_DISABLE		= 0;
	public static int	REST_SET_WIFI_DONT_ALTER	= 2;

	public static final int NOTIFICATION_NEW_ORDER = 1;
	public static final int NOTIFICATION_NEW_CHAT = 2;

}
