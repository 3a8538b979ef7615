/*
 * Opens the SQLite database task.db and, on first open, creates one taskDownloading table whose
 * rows hold a queued URL, its status and an autoincrementing id.
 */
package com.dalrafen.generaldownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Task queue: URLs waiting for the current list to end (taskStatus 0 waiting)
 */
public class TaskDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "task.db";
	/**
	 * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade, which leaves the table as it is.
	 */
	private static final int DB_VERSION = 1;

	public TaskDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE taskDownloading(_id INTEGER PRIMARY KEY AUTOINCREMENT, taskUrl TEXT, taskStatus INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
