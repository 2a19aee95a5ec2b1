package com.dortafen.client.exceptionhandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortafen.client.App;

/**
 * Writes a report of every uncaught exception and counts it, then hands it on to the handler
 * that was installed before the first of these.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context							context;
	private final Thread.UncaughtExceptionHandler	defaultHandler;

	public CustomExceptionHandler(Context context) {
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Every screen installs one; chaining them would write each report once per screen.
		if (current instanceof CustomExceptionHandler) {
			current = ((CustomExceptionHandler) current).defaultHandler;
		}
		this.defaultHandler = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		ExceptionUtils.writeExceptionToFile(context, e);
		App.setErrorCount(App.getErrorCount() + 1);
		SharedPreferences prefs = App.getPrefs();
		prefs.edit().putInt("ErrorSinceBoot", prefs.getInt("ErrorSinceBoot", 0) + 1).commit();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		}
	}
}
