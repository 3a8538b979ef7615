/*
 * Forwards tagged info and error messages unchanged to the matching android.util.Log level.
 */
package com.dalrafen.generaldownload;

import android.util.Log;

/**
 * Logging through android.util.Log
 */
public class LogUtil {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
