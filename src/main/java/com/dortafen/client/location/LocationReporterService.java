/*
 * A sticky service that listens to the GPS and network providers and keeps the newest location
 * from either. Each location gets the latest satellite counts from the GNSS callback added to its
 * extras and goes straight to the UDPUploader position stream. A "tryPosition" broadcast sends
 * that newest location through Uploader and records it in LocationSettings. A
 * "StopStartLocationService" broadcast removes and re-requests all updates. LocationSettings holds
 * state shared with other code: last fix arrival, network provider state, satellite counts and the
 * last sent position.
 */
package com.dortafen.client.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.dortafen.client.com.UDPUploader;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.general.Utils;
import com.dortafen.client.services.CheckServices;

/**
 * Follows the GPS and network providers: every location goes to the position stream, and on
 * "tryPosition" the newest one is reported to the server.
 */
public class LocationReporterService extends Service {

	private static final String	TAG			= "LocationReporterService";
	private static final int	POSITION	= 0;
	/** The position report's status: which provider gave the location. */
	static final int			MODE_OTHER	= 0;
	static final int			MODE_GPS	= 1;
	static final int			MODE_NETWORK= 2;

	private LocationManager		manager;
	private Location			newestLocation	= null;
	private BroadcastReceiver	receiver;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// This is the wall-clock time the location arrived, not the fix's own time.
			LocationSettings.lastLocationTime = System.currentTimeMillis();
			LocationSettings.positioningNETWORK = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// The counts come from the newest GnssStatus callback, which may be older than this
			// fix. Example: 7 of 11 satellites used gives currentSatellitesInFix 7 and
			// currentSatellites 11. A location without extras gets a new Bundle so the counts can
			// still be added.
			Bundle extras = location.getExtras() == null ? new Bundle() : location.getExtras();
			extras.putInt("currentSatellitesInFix", LocationSettings.lastSatellitesInFix);
			extras.putInt("currentSatellites", LocationSettings.lastSatellites);
			location.setExtras(extras);
			// Whichever provider answered last wins, so a network fix can replace a GPS one.
			newestLocation = location;
			UDPUploader.getInstance().sendPosition(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
			LocationSettings.positioningNETWORK = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		public void onProviderDisabled(String provider) {
			LocationSettings.positioningNETWORK = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
	};

	private final GnssStatus.Callback satellites = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			int inFix = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) inFix++;
			}
			LocationSettings.lastSatellites = status.getSatelliteCount();
			LocationSettings.lastSatellitesInFix = inFix;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocationSettings.positioningNETWORK = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		startUpdates();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter admits only two actions, so any other action reaching here is the
				// restart request.
				if ("tryPosition".equals(intent.getAction())) {
					reportPosition();
				} else {
					Utils.addLog(TAG, "Restarting location updates");
					stopUpdates();
					startUpdates();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("tryPosition");
		filter.addAction("StopStartLocationService");
		CheckServices.register(this, receiver, filter);
	}

	private void startUpdates() {
		try {
			// Updates are requested every 1000 ms with no minimum distance. With no looper given,
			// callbacks come on the calling thread's looper.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
			// new Handler() binds to the calling thread's looper, so satellite callbacks arrive on
			// the same thread as the location callbacks that read the counts.
			manager.registerGnssStatusCallback(satellites, new Handler());
		} catch (SecurityException e) {
			Utils.addLog(TAG, "No location permission: " + e.toString());
		}
	}

	private void stopUpdates() {
		manager.removeUpdates(listener);
		manager.unregisterGnssStatusCallback(satellites);
	}

	private void reportPosition() {
		Location location = newestLocation;
		if (location == null) {
			Utils.addLog(TAG, "tryPosition: no location yet");
			return;
		}
		// Example: a "gps" location gives MODE_GPS (1), a "network" one gives MODE_NETWORK (2),
		// and any other provider gives MODE_OTHER (0).
		int mode = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? MODE_GPS
				: LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ? MODE_NETWORK : MODE_OTHER;
		new Uploader(POSITION, this, location, mode, "", "").doProcess();
		LocationSettings.lastSentPositionLocation = location;
		LocationSettings.lastSentPositionLocationString = "Källa: " + location.getProvider()
				+ "\nPosition: " + location.getLatitude() + ", " + location.getLongitude()
				+ "\nNoggrannhet: " + location.getAccuracy() + "m"
				+ "\nTid: " + Utils.formatTime(location.getTime());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to re-create the service after killing it; onCreate then
		// registers everything again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Undoes what onCreate set up: location and satellite updates, the receiver, and the UDP
		// position stream.
		stopUpdates();
		unregisterReceiver(receiver);
		UDPUploader.getInstance().closeInstance();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
