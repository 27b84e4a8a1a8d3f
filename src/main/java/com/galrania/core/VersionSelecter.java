/*
 * Static checks that compare the running device's SDK_INT against named API levels. Each returns
 * true on that level and on every later one, so callers can guard calls to newer platform APIs.
 */
package com.galrania.core;

import android.os.Build;

/**
 * API level checks
 */
public class VersionSelecter {
	public static boolean hasAPI10() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	public static boolean hasAPI11() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasAPI14() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasAPI16() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
