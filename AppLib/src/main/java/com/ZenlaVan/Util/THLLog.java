package com.ZenlaVan.Util;

import android.util.Log;

import com.ZenlaVan.USBeacon.App.Lib.BuildConfig;

public class THLLog {
	// debug log, only while BuildConfig.DEBUG is set
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
