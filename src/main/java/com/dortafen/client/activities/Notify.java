/*
 * Shows a new order and lets the driver accept it, and holds the notification helpers that the
 * chat screen also uses. setContent builds the order view from the database through NativeLayout;
 * only the navigation callback does anything. Accepting uploads with code ACCEPT, calls
 * App.acceptOrders, removes the order notification and closes the screen. The static post picks a
 * notification channel that matches the sound setting and posts a notification that opens Main;
 * manager supplies the system NotificationManager for posting and cancelling.
 */
package com.dortafen.client.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dortafen.client.App;
import com.dortafen.client.Enums;
import com.dortafen.client.R;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.general.NativeLayout;
import com.dortafen.client.general.Utils;
import com.dortafen.client.objects.SuperActivity;

/**
 * The new order: shows the dispatch that waits in the database and accepts it.
 */
public class Notify extends SuperActivity {

	private static final int	ACCEPT				= 2;
	private static final String	CHANNEL_SOUND		= "dortafen_sound";
	private static final String	CHANNEL_SILENT		= "dortafen_silent";

	private LinearLayout		content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		setTitle("Ny körning");
		content = (LinearLayout) findViewById(R.id.content);
		// The scroll view for order text is hidden; the order is shown only as the layout built
		// into content.
		findViewById(R.id.sv_order).setVisibility(View.GONE);
		setContent(true);

		Button accept = (Button) findViewById(R.id.b_send);
		accept.setText("Acceptera körningen");
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Uploader(ACCEPT, Notify.this, null, 0, "", "").doProcess();
				App.acceptOrders();
				cancelNotification(Notify.this);
				App.sendEvent("Low", "Order accepted");
				finish();
			}
		});
	}

	/** Shows the waiting order; building it books its passengers. */
	@Override
	public void setContent(boolean forceRedraw) {
		// Clearing first keeps a repeated call from stacking a second copy of the order.
		content.removeAllViews();
		content.addView(NativeLayout.layoutFromDatabase(NativeLayout.MAIN, new NativeLayout.NativeListener() {
			public void onLongClickRow() {
			}

			public void onClickRow() {
			}

			public void onClickNavigation(String address) {
				Utils.showMapDialog(Notify.this, address);
			}
		}));
	}

	@Override
	public void onBackKeyPressed() {
		finish();
	}

	public static void displayNotification(Context context) {
		post(context, Enums.NOTIFICATION_NEW_ORDER, "Ny körning", "Tryck för att se den nya körningen.");
	}

	public static void cancelNotification(Context context) {
		manager(context).cancel(Enums.NOTIFICATION_NEW_ORDER);
	}

	/**
	 * Posts a notification that opens the app, with sound and vibration while "cb_soundvib" is
	 * on.
	 */
	static void post(Context context, int id, String title, String text) {
		boolean soundvib = App.getPrefs().getBoolean("cb_soundvib", true);
		// There are two channel ids, one per setting. Android keeps a channel's importance and
		// vibration once it is created, so changing the setting has to change the channel rather
		// than re-create it.
		String channel = soundvib ? CHANNEL_SOUND : CHANNEL_SILENT;
		NotificationManager manager = manager(context);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = new NotificationChannel(channel, soundvib ? "Med ljud" : "Tyst",
					soundvib ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
			nc.enableVibration(soundvib);
			manager.createNotificationChannel(nc);
			builder = new Notification.Builder(context, channel);
		} else {
			builder = new Notification.Builder(context);
			// Before Android O there are no channels, so sound and vibration are requested per
			// notification.
			if (soundvib) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		Intent open = new Intent(context, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}

	static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
