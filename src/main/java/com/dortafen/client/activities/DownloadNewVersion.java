/*
 * Installs an update in two passes of the same activity. Started normally, it shows a progress
 * dialog and runs DownloadTask. That task streams the file at the stored "newVersionLink" into a
 * PackageInstaller session and commits it with a PendingIntent back to this activity. When the
 * installer starts the activity again, the intent carries EXTRA_STATUS and onCreate only forwards.
 * It launches the confirmation screen the installer asks for, or otherwise restarts the main
 * screen, and then finishes.
 */
package com.dortafen.client.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dortafen.client.App;
import com.dortafen.client.general.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK that "newVersionLink" names straight into a package installer session and
 * commits it, so that Android asks the user to install the update. The installer's answer comes
 * back here: a confirmation it asks for is started, any other answer starts the app again.
 */
public class DownloadNewVersion extends Activity {

	private ProgressDialog	progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(PackageInstaller.EXTRA_STATUS)) {
			// STATUS_PENDING_USER_ACTION means the installer needs the user to confirm; its
			// confirmation intent arrives in EXTRA_INTENT.
			if (getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				startActivity((Intent) getIntent().getParcelableExtra(Intent.EXTRA_INTENT));
			} else {
				startActivity(new Intent(this, DortafenMobileClient.class));
			}
			finish();
			return;
		}
		progress = new ProgressDialog(this);
		progress.setTitle("Uppdatering");
		progress.setMessage("Laddar ner den nya versionen..");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
		progress.setCancelable(false);
		progress.show();
		new DownloadTask().execute(App.getPrefs().getString("newVersionLink", ""));
	}

	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... links) {
			PackageInstaller installer = getPackageManager().getPackageInstaller();
			// -1 means no session exists yet, so the catch abandons a session only after one was
			// created.
			int sessionId = -1;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(links[0]).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("Server answered " + connection.getResponseCode());
				}
				// This is -1 when the server sends no length; then no progress is published and
				// the bar stays at 0.
				long length = connection.getContentLength();
				sessionId = installer.createSession(new PackageInstaller.SessionParams(
						PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				PackageInstaller.Session session = installer.openSession(sessionId);
				InputStream in = connection.getInputStream();
				OutputStream out = session.openWrite("update.apk", 0, length);
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// Percent of bytes written: 2,500,000 of 10,000,000 gives 25. The long
					// arithmetic keeps done*100 from overflowing.
					if (length > 0) publishProgress((int) (done * 100 / length));
				}
				session.fsync(out);
				out.close();
				in.close();
				connection.disconnect();
				Intent answer = new Intent(DownloadNewVersion.this, DownloadNewVersion.class);
				// Using the session id as request code gives each session its own PendingIntent.
				// FLAG_MUTABLE lets the installer add its status extras to the intent that reopens
				// this activity.
				PendingIntent status = PendingIntent.getActivity(DownloadNewVersion.this, sessionId, answer,
						PendingIntent.FLAG_MUTABLE);
				session.commit(status.getIntentSender());
				session.close();
				return true;
			} catch (Exception e) {
				Utils.addLog("DownloadNewVersion", "Download failed: " + e.toString());
				if (sessionId != -1) installer.abandonSession(sessionId);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean installed) {
			progress.dismiss();
			if (installed) {
				App.sendEvent("Low", "Downloaded update");
			} else {
				Toast.makeText(DownloadNewVersion.this, "Nedladdningen misslyckades.", Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
