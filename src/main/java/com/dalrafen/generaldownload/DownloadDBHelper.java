package com.dalrafen.generaldownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Download records: where each URL is saved, the bytes written so far and downloadStatus (0
 * unfinished, 1 complete)
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

	/**
	 * A version number of 1 with an empty onUpgrade: changing the table below needs this raised
	 * and onUpgrade filled in, or existing installs keep the old table.
	 */
	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;

	public DownloadDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so nothing here stops two rows having the same
		// downloadUrl.
		db.execSQL("CREATE TABLE fileDownloading(name TEXT, musicId TEXT, downloadUrl TEXT, savePath TEXT, fileName TEXT, downloadBytes INTEGER, totalBytes INTEGER, downloadStatus INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
