package com.galrania.core;

import android.os.Build;

/**
 * API level checks
 */
public class VersionSelecter {
	public static boolean hasAPI10() {
		return Build.VERSION.SDK_INT >= 10;
	}

	public static boolean hasAPI11() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static boolean hasAPI14() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean hasAPI16() {
		return Build.VERSION.SDK_INT >= 16;
	}
}
