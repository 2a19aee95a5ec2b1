/*
 * Keeps crash reports as files until the server has them. writeExceptionToFile turns a throwable
 * into a report with time, version code, simid and stack trace, and writes it to a new file in the
 * files folder. getExceptionFiles finds these files by their name prefix. sendExceptionFiles reads
 * each one and deletes it only after RestHandler.sendCrashReport reports that the server took it,
 * so failed uploads stay for the next call.
 */
package com.dortafen.client.exceptionhandler;

import android.content.Context;

import com.dortafen.client.App;
import com.dortafen.client.BuildConfig;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.general.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Error reports: each is a file in the app's files folder until the server has taken it.
 */
public class ExceptionUtils {

	private static final String	PREFIX	= "stacktrace-";

	public static File writeExceptionToFile(Context context, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		String report = "Time: " + Utils.formatTime(System.currentTimeMillis())
				+ "\nVersion: " + BuildConfig.VERSION_CODE
				+ "\nSimid: " + App.getSimID()
				+ "\n\n" + trace;
		// Adding nanoTime to the millis keeps two reports written in the same millisecond apart.
		File file = new File(context.getFilesDir(), PREFIX + System.currentTimeMillis() + "-" + System.nanoTime() + ".txt");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(report.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException io) {
			Utils.addLog("ERROR", "ExceptionUtils: could not write report " + io.toString());
		}
		// The file is returned even when writing failed, so it may be missing or partly written.
		return file;
	}

	public static List<File> getExceptionFiles(Context context) {
		List<File> files = new ArrayList<File>();
		File[] all = context.getFilesDir().listFiles();
		if (all != null) {
			// Sorting by name orders reports by the millis in their names, oldest first, as long
			// as those millis have the same number of digits.
			Arrays.sort(all);
			for (File f : all) {
				if (f.getName().startsWith(PREFIX)) {
					files.add(f);
				}
			}
		}
		return files;
	}

	/**
	 * Sends each report to the server on the calling thread and deletes those it took.
	 */
	public static void sendExceptionFiles(Context context) {
		for (File f : getExceptionFiles(context)) {
			try {
				byte[] data = new byte[(int) f.length()];
				FileInputStream in = new FileInputStream(f);
				try {
					int read = 0;
					// One read may return fewer bytes than asked for, so the loop repeats until
					// the array is full or the stream ends.
					while (read < data.length) {
						int n = in.read(data, read, data.length - read);
						if (n < 0) break;
						read += n;
					}
				} finally {
					in.close();
				}
				if (RestHandler.sendCrashReport(new String(data, "UTF-8"))) {
					f.delete();
				}
			} catch (IOException e) {
				Utils.addLog("ERROR", "ExceptionUtils: could not read report " + e.toString());
			}
		}
	}
}
