package com.dortafen.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The unit's current dispatch, one row: Simid, Message (the order), Status (0 received, 1 new,
 * 2 accepted) and Date.
 */
public class DataLayer {

	private static final String	DATABASE	= "dortafen.db";
	private static final String	TABLE		= "dispatch";

	/** One helper, so one connection, for the whole process; SQLiteDatabase is thread-safe. */
	private static SQLiteOpenHelper	sharedHelper;
	private static Context			sharedContext;

	private final SQLiteOpenHelper	helper;

	public DataLayer(Context context) {
		Context app = context.getApplicationContext();
		synchronized (DataLayer.class) {
			if (sharedHelper == null || sharedContext != app) {
				sharedHelper = createHelper(app);
				sharedContext = app;
			}
			helper = sharedHelper;
		}
	}

	private static SQLiteOpenHelper createHelper(Context app) {
		return new SQLiteOpenHelper(app, DATABASE, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (Simid TEXT, Message TEXT, Status TEXT, Date TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The row's Status, Message and Simid; an empty map when there is no dispatch. */
	public HashMap<String, String> selectAll() {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor c = helper.getWritableDatabase().query(TABLE, new String[] { "Status", "Message", "Simid" }, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				map.put("Status", c.getString(0));
				map.put("Message", c.getString(1));
				map.put("Simid", c.getString(2));
			}
		} finally {
			c.close();
		}
		return map;
	}

	/** One column of the row; "" when there is no dispatch. */
	public String selectString(String column) {
		String value = selectAll().get(column);
		return value == null ? "" : value;
	}

	public void setStatus(String status) {
		ContentValues values = new ContentValues();
		values.put("Status", status);
		helper.getWritableDatabase().update(TABLE, values, null, null);
	}

	/** Replaces the dispatch with a new one. */
	public void updateString(String simid, String message, String status, String date) {
		ContentValues values = new ContentValues();
		values.put("Simid", simid);
		values.put("Message", message);
		values.put("Status", status);
		values.put("Date", date);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			db.insert(TABLE, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
