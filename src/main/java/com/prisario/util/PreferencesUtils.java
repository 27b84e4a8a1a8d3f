/*
 * Writes one string into the private "aiter" SharedPreferences file. commit() writes synchronously
 * and returns whether the write succeeded.
 */
package com.prisario.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

	public static final String PREFERENCE_NAME = "aiter";

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		return editor.commit();
	}
}
