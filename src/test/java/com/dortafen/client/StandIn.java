package com.dortafen.client;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Test helper: the dispatch stand-in of stubs/, started once per test run, and its dispatcher
 * side.
 */
public class StandIn {

	static final String	BASE	= "http://127.0.0.1:47102";

	public static synchronized void start() throws Exception {
		if (answers()) return;
		File dir = new File(System.getProperty("user.dir"));
		final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DispatchStandIn.java")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "target/stand-in.log")).start();
		// Kills the child when the test JVM exits, so its ports are free for the next run.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				p.destroy();
			}
		});
		// Polls up to 300 times, 100 ms apart, giving the child about 30 seconds to open its
		// ports.
		for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
		if (!answers()) fail("the dispatch stand-in did not start");
	}

	/**
	 * Any exception, from a refused connection or an error status, counts as not answering.
	 */
	private static boolean answers() {
		try {
			request("GET", "/dispatch/log", null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void register(String simid) throws Exception {
		post("/dispatch/register", "simid", simid);
	}

	public static void order(String simid, String order) throws Exception {
		post("/dispatch/order", "simid", simid, "order", order);
	}

	public static void message(String simid, String text) throws Exception {
		post("/dispatch/message", "simid", simid, "text", text);
	}

	public static void version(String version, File apk) throws Exception {
		post("/dispatch/version", "version", version, "file", apk.getAbsolutePath());
	}

	public static String log() throws Exception {
		return request("GET", "/dispatch/log", null);
	}

	/** Waits up to ten seconds for a line of the log that contains the text, and returns it. */
	public static String await(String text) throws Exception {
		// The full log is read again each round, so a matching line written before the call also
		// counts.
		for (int i = 0; i < 100; i++) {
			for (String line : log().split("\n")) {
				if (line.contains(text)) return line;
			}
			Thread.sleep(100);
		}
		fail("the stand-in never logged: " + text + "\n" + log());
		return null;
	}

	/**
	 * fields holds name and value pairs in turn; only the values are URL-encoded. For example,
	 * ("simid", "1", "order", "<a>") gives simid=1&order=%3Ca%3E.
	 */
	static void post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		request("POST", path, body.toString());
	}

	static String request(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(2000);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		in.transferTo(result);
		in.close();
		return result.toString("UTF-8");
	}
}
