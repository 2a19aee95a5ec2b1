/*
 * Talks to the dispatch server over HTTP with form-encoded requests. Every public call ends in get
 * or post, which add the unit's simid (as a query parameter or as the first body field) and hand
 * over to request. request gets the host through the HostFailsafe, throws on any answer but 200,
 * counts unknown-host errors there, and records each successful exchange in App.callRestLastCom.
 * Fire-and-forget calls and sendMessage share one background thread, so they reach the server in
 * the order they were queued; the other methods block the calling thread.
 */
package com.dortafen.client.com;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.general.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dispatch server's REST side: events, trip statuses, messages, the newest version and error
 * reports. Requests are form-encoded; every call names the unit by its simid.
 */
public class RestHandler {

	private static final String				TAG			= "RestHandler";
	/**
	 * A single thread runs queued requests one at a time, in order, and never on the caller's
	 * thread.
	 */
	private static final ExecutorService	background	= Executors.newSingleThreadExecutor();

	public interface OnPostListener {
		void onFinish(String result);

		void onError(Exception e, String message);
	}

	public static void sendLogMessage(final String level, final String message) {
		background.execute(new Runnable() {
			public void run() {
				sendLogMessageSync(level, message);
			}
		});
	}

	/**
	 * Failures are only logged, so callers never see an exception and a lost log message is not
	 * retried.
	 */
	public static void sendLogMessageSync(String level, String message) {
		try {
			post("/rest/log", "level", level, "message", message);
		} catch (Exception e) {
			Utils.addLog(TAG, "sendLogMessage failed: " + e.toString());
		}
	}

	public static void sendTripStatusUpdate(final String lon, final String lat, final String orderNo, final String name,
			final String status, final boolean forced) {
		background.execute(new Runnable() {
			public void run() {
				try {
					post("/rest/tripstatus", "longitude", lon, "latitude", lat, "orderno", orderNo, "name", name,
							"status", status, "forced", "" + forced);
				} catch (Exception e) {
					Utils.addLog(TAG, "sendTripStatusUpdate failed: " + e.toString());
				}
			}
		});
	}

	/** Sends a message to dispatch; the listener hears the answer on the UI thread. */
	public static void sendMessage(final String text, final OnPostListener listener) {
		// The Handler is bound to the main looper rather than the caller's, so the listener always
		// runs on the UI thread, whichever thread calls this.
		final Handler ui = new Handler(Looper.getMainLooper());
		background.execute(new Runnable() {
			public void run() {
				try {
					final String result = post("/rest/message", "text", text);
					ui.post(new Runnable() {
						public void run() {
							listener.onFinish(result);
						}
					});
				} catch (final Exception e) {
					ui.post(new Runnable() {
						public void run() {
							listener.onError(e, "Meddelandet kunde inte skickas");
						}
					});
				}
			}
		});
	}

	/** The conversation with dispatch, oldest first; each entry has from, text and time. */
	public static JSONArray getConversation() throws Exception {
		return new JSONArray(get("/rest/messages"));
	}

	/** The number of unread messages from dispatch, -1 when the server could not be asked. */
	public static int getUnreadCount() {
		try {
			// The body is trimmed before parsing, so a trailing newline is accepted; any parse or
			// network failure gives -1.
			return Integer.parseInt(get("/rest/unread").trim());
		} catch (Exception e) {
			Utils.addLog(TAG, "getUnreadCount failed: " + e.toString());
			return -1;
		}
	}

	public static void sendReceivedAllMessages() {
		try {
			post("/rest/received");
		} catch (Exception e) {
			Utils.addLog(TAG, "sendReceivedAllMessages failed: " + e.toString());
		}
	}

	/** Sends one error report on the calling thread; true when the server took it. */
	public static boolean sendCrashReport(String report) {
		try {
			post("/rest/crashreport", "report", report);
			return true;
		} catch (Exception e) {
			Utils.addLog(TAG, "sendCrashReport failed: " + e.toString());
			return false;
		}
	}

	/**
	 * Asks the server for the newest version and stores it as "newVersionREST" ("TMC-84") and
	 * "newVersionLink" (the APK's address), which the update checks read.
	 */
	public static void updateNewestVersion() {
		try {
			JSONObject version = new JSONObject(get("/rest/version"));
			// commit writes synchronously, so both values are stored when this returns; a field
			// missing from the answer is stored as "".
			App.getPrefs().edit().putString("newVersionREST", version.optString("version"))
					.putString("newVersionLink", version.optString("link")).commit();
		} catch (Exception e) {
			Utils.addLog(TAG, "updateNewestVersion failed: " + e.toString());
		}
	}

	private static String get(String path) throws IOException {
		return request("GET", path + "?simid=" + URLEncoder.encode("" + App.getSimID(), "UTF-8"), null);
	}

	private static String post(String path, String... fields) throws IOException {
		StringBuilder body = new StringBuilder("simid=" + URLEncoder.encode("" + App.getSimID(), "UTF-8"));
		// Fields come as name and value pairs. An odd last entry has no partner and is dropped:
		// ("a","1","b") sends simid=…&a=1.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode("" + fields[i + 1], "UTF-8"));
		}
		return request("POST", path, body.toString());
	}

	private static String request(String method, String path, String body) throws IOException {
		Context context = App.getContext();
		String host = App.getHostFailsafe().getHost();
		// The host may be the stored address instead of the name once HostFailsafe has counted
		// enough unknown-host errors. The port comes from resources.
		URL url = new URL("http://" + host + ":" + context.getString(R.string.host_rest_port) + path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// Any answer other than 200 becomes an IOException, so callers treat it like a network
			// failure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + " " + path + " answered " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				result.write(buffer, 0, n);
			}
			in.close();
			// Set only after a full 200 answer has been read, so it marks the last successful
			// exchange.
			App.callRestLastCom = System.currentTimeMillis();
			return result.toString("UTF-8");
		} catch (UnknownHostException e) {
			// Each failed lookup counts toward HostFailsafe's switch to the stored address. The
			// exception is rethrown so the caller still fails.
			App.getHostFailsafe().addUnknownHostCount(TAG);
			throw e;
		} finally {
			// Runs on success and on every failure path, so no connection is left open.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
