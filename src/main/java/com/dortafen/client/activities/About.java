/*
 * Activity that shows an information screen with version, position, SIM, communication timestamps
 * and data usage. The text is rebuilt every second by a Runnable that reposts itself from onResume
 * until onPause removes it. Pausing also finishes the activity, so each visit starts a fresh
 * instance. An update button appears when either update check returns true and opens
 * DownloadNewVersion. A long press on the logo opens the options menu, which gains a settings
 * entry when the Utils user check passes.
 */
package com.dortafen.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.com.CommunicationStats;
import com.dortafen.client.general.Utils;
import com.dortafen.client.location.LocationSettings;
import com.dortafen.client.objects.SuperActivity;

public class About extends SuperActivity {

	private LinearLayout		content;
	private TextView			tv;
	private ScrollView			sv;
	private Button				b_update;
	SharedPreferences			pref;

	String						inputXML				= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads position, destination and signal keys from the same "TMC" file that App.getPrefs
		// uses.
		pref = getSharedPreferences("TMC", MODE_PRIVATE);

		setContentView(R.layout.notification);
		handler = new Handler();

		// getAttributes returns WindowManager.LayoutParams, so the cast back is valid; the window
		// is widened to full width.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

		content = (LinearLayout) findViewById(R.id.content);
		final ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (Utils.isUserElasticMobile(About.this)) {
					openOptionsMenu();
				}
				return true;
			}
		});

		tv = (TextView) findViewById(R.id.tv_order);
		sv = (ScrollView) findViewById(R.id.sv_order);
		setTitle(getString(R.string.information));

		b_update = (Button) findViewById(R.id.b_d_update);
		b_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchUpdateDialog();
			}
		});

		logo.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);

		tv.setVisibility(View.VISIBLE);
		sv.setVisibility(View.VISIBLE);

		// Must follow the b_update lookup, since it sets that button's visibility.
		checkForNewUpdate();
		// The b_send button is reused as a back button that just finishes the activity.
		Button bDismiss = (Button) findViewById(R.id.b_send);
		bDismiss.setText(getString(R.string.back));

		bDismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void setContent(boolean hasGPS) {
	}

	private void printInfo() {

		String info = "Vagnfors Mobile Client är ett Fleet Management system.<br>Vid problem ring <b>0123 - 456 78</b><br><br><br>";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			info += "<b>Nuvarande version:</b>";
			info += "<br><b>Buildcode: </b>" + pinfo.versionCode;
			info += "<br><b>Buildname: </b>" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		info += "<br><br><b>Senaste Position: </b>" + pref.getString("MyLat", "0") + "," + pref.getString("MyLon", "0");
		info += "<br><b>Destination: </b>" + pref.getString("destLatitude", "0") + "," + pref.getString("destLongitude", "0");
		info += "<br><b>Signalstyrka: </b>" + pref.getString("SignalStrenght", "99") + "/32";
		info += "<br><b>Senaste uppstart: </b>" + Utils.formatTime(App.lastStart);

		info += "<br><b>Simkortsnummer: </b>" + App.getSimID();

		info += "<br><br><b>Positionsinformation</b><br>";
		info += LocationSettings.lastSentPositionLocationString.replace("\n", "<br>") + "<br>";
		info += "<b>GPS-Satelliter: </b>" + LocationSettings.getLastSatellitesInFix() + "/" + LocationSettings.getLastSatellites();

		info += "<br><br><b>Senaste: </b>" + Utils.formatTime(App.lastCom);
		info += "<br><b>Accept: </b>" + Utils.formatTime(App.UploaderAcceptLastCom);
		info += "<br><b>SystemRapport: </b>" + Utils.formatTime(App.UploaderCustomLastCom);
		info += "<br><b>PostionsRapport: </b>" + Utils.formatTime(App.UploaderPositionLastCom);
		info += "<br><b>Synkronisering: </b>" + Utils.formatTime(App.UploaderSyncLastCom);
		info += "<br><b>REST: </b>" + Utils.formatTime(App.callRestLastCom);

		info += "<br><br><b>DATA TOT: </b>" + Utils.getTotalDataUsageSinceBoot(false);
		info += "<br><b>DATA TRI: </b>" + Utils.getMyDataUsageSinceBoot(false);
		info += "<br><b>SINCE   : </b>" + Utils.getUptime() + " (" + Utils.getUptimeAsDate() + ")";

		info += "<br><br><br>";
		info += CommunicationStats.printDataManager(false).replace("\n", "<br>");
		info += "<br><br><br>";
		tv.setText(Html.fromHtml(info));
	}

	/**
	 * Created in onCreate, so it exists before onResume posts to it.
	 */
	Handler	handler;

	/**
	 * Reposts itself 1000 ms after each refresh, so the loop runs until removeCallbacks stops it.
	 */
	private Runnable	printInfoRunnable	= new Runnable() {

												public void run() {
													printInfo();
													handler.postDelayed(printInfoRunnable, 1000);
												}
											};

	@Override
	public void onPause() {
		super.onPause();
		App.activityPaused();
		// Stops the refresh loop before finish, so no update runs against a closing screen.
		this.handler.removeCallbacks(printInfoRunnable);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.activityResumed();
		// The first post runs on the next loop turn, so the text appears right away rather than
		// after a second.
		this.handler.post(printInfoRunnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		View rootView = findViewById(R.id.rootview);
		unbindDrawables(rootView);
	}

	public void launchUpdateDialog() {
		startActivity(new Intent(About.this, DownloadNewVersion.class));
	}

	public void checkForNewUpdate() {
		// The sync check is consulted only when the REST check returns false; the button is hidden
		// only if both fail.
		if (Utils.checkForNewUpdateREST(About.this)) {
			b_update.setVisibility(View.VISIBLE);
		} else
		if (Utils.checkForNewUpdateSYNC(About.this)) {
			b_update.setVisibility(View.VISIBLE);
		} else {
			b_update.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackKeyPressed() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = super.onCreateOptionsMenu(menu);
		if (Utils.isUserElasticMobile(About.this)) {
			// The item carries an Intent, so selecting it starts Preferences without extra
			// handling in this class.
			menu.add(0, 1, 0, "Inställningar").setIcon(android.R.drawable.ic_dialog_info).setIntent(new Intent(About.this, Preferences.class));
		}
		return retVal;
	}
}
