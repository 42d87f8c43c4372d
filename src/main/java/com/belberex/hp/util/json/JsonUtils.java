package com.belberex.hp.util.json;

import com.belberex.hp.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON与Map之间的转换工具
 * Nested objects become maps and nested arrays become lists; JSON null becomes null.
 */
public class JsonUtils {

	private static final String TAG = "JsonUtils";

	/**
	 * Returns null, never throws, when the text is empty or not a JSON object.
	 */
	public static JSONObject parseJsonObject(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Logger.logThrowable(TAG, e);
			return null;
		}
	}

	/**
	 * Returns null, never throws, when the text is not a JSON object.
	 */
	public static Map<String, Object> parserJsonToMap(String json) {
		JSONObject jobj = parseJsonObject(json);
		return jobj == null ? null : toMap(jobj);
	}

	/**
	 * The text must be a JSON array of objects, e.g. [{"id":1},{"id":2}]; anything else throws.
	 */
	public static List<Map<String, Object>> parserJsonArrToMapList(String json) throws JSONException {
		JSONArray jarr = new JSONArray(json);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jarr.length(); i++) {
			list.add(toMap(jarr.getJSONObject(i)));
		}
		return list;
	}

	public static String map2JsonString(Map<String, Object> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * A new object holding every key of both; where both hold a key, the second one's value wins.
	 * Either argument may be null.
	 */
	public static JSONObject mergeJson(JSONObject first, JSONObject second) {
		JSONObject merged = new JSONObject();
		try {
			for (JSONObject src : new JSONObject[] { first, second }) {
				if (src == null) {
					continue;
				}
				Iterator<String> keys = src.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					merged.put(key, src.get(key));
				}
			}
		} catch (JSONException e) {
			Logger.logThrowable(TAG, e);
		}
		return merged;
	}

	/**
	 * Flat string map of the object's members: each value as its JSON text, JSON null as null.
	 */
	public static HashMap<String, String> json2Map(JSONObject json) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			map.put(key, value == JSONObject.NULL ? null : value.toString());
		}
		return map;
	}

	private static Map<String, Object> toMap(JSONObject jobj) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(jobj.opt(key)));
		}
		return map;
	}

	private static Object toValue(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray jarr = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < jarr.length(); i++) {
				list.add(toValue(jarr.opt(i)));
			}
			return list;
		}
		return value;
	}
}
