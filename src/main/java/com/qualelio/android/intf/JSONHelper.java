/*
 * Converts between org.json objects and plain Java maps. toJSON copies a string table into a JSON
 * object. toMap walks an object recursively through toValue and builds nested Hashtables,
 * ArrayLists and strings.
 */
package com.qualelio.android.intf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	public static JSONObject toJSON(Hashtable<String, String> table) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : table.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}

	/**
	 * JSON对象转Map：嵌套对象为Hashtable，数组为ArrayList，其余值为字符串，null跳过
	 */
	public static Map<String, Object> toMap(JSONObject json) throws JSONException {
		// A Hashtable keeps no key order and refuses null values, so the nulls that toValue
		// returns are skipped.
		Map<String, Object> map = new Hashtable<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = toValue(json.get(key));
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			// Null items are dropped and later items shift down: [1,null,2] becomes ["1","2"].
			for (int i = 0; i < array.length(); i++) {
				Object item = toValue(array.get(i));
				if (item != null) {
					list.add(item);
				}
			}
			return list;
		}
		// Numbers and booleans become their text, so 1.5 becomes "1.5".
		return value.toString();
	}
}
