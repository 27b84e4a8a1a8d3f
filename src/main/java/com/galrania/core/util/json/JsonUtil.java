/*
 * Static wrappers over one shared Gson instance that is reused by every call.
 */
package com.galrania.core.util.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON mapping through Gson. Bad JSON throws Gson's JsonSyntaxException; empty input gives null.
 */
public class JsonUtil {
	private static final Gson gson = new Gson();

	@SuppressWarnings("unchecked")
	public static <T> List<T> jsonToList(String json, Class<T> clazz) {
		// getParameterized builds List<clazz> at runtime, because List<T>.class cannot be written;
		// without it Gson would fill the list with maps instead of T objects.
		return (List<T>) gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
	}

	public static <T> T jsonToObject(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	public static String objectToJsonStr(Object object) {
		return gson.toJson(object);
	}
}
