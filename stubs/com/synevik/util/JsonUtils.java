// Stand-in for the maker's JSON helper (com.synevik.util.JsonUtils), on gson: packet bodies are flat string maps.
package com.synevik.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class JsonUtils {

	private static final Gson GSON = new Gson();

	public static Object parse(String json) {
		return GSON.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
	}

	public static String toJson(Object o) {
		return GSON.toJson(o);
	}
}
