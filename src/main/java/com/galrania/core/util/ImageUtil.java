/*
 * Converts between dp and px using the display density. Adding 0.5 before the int cast rounds
 * positive values, e.g. 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
 */
package com.galrania.core.util;

import android.content.Context;

public class ImageUtil {
	/**
	 * dp to px, rounded
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px to dp, rounded
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
