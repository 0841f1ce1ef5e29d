package com.brivovex.mobile.android.gameday.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specialize JSONObject to support data paths (.delimitted strings)
 */
public class EZJSONObject extends JSONObject {

	public EZJSONObject() {
		super();
	}

	public EZJSONObject(String str) throws JSONException {
		super(str);
	}

	public JSONObject pathObject(String str) {
		// The cast throws ClassCastException when the value exists but is not a JSONObject. A
		// missing path yields null.
		return (JSONObject) getFromPath(str);
	}

	public JSONArray pathArray(String str) {
		Object obj = getFromPath(str);
		// This never returns null. A missing value gives an empty array, and any single non-array
		// value becomes an array of length 1.
		if (!(obj instanceof JSONArray)) {
			JSONArray arry = new JSONArray();
			// #getFromPath(str) may return null
			if (obj != null) {
				arry.put(obj);
			}
			obj = arry;
		} else {
			obj = (JSONArray) obj;
		}
		return (JSONArray) obj;

	}

	public String pathString(String str) {
		return (String) getFromPath(str);
	}

	/**
	 * split the string on . and retrieve the object from the tree or null if it
	 * isn't there.
	 */
	public Object getFromPath(String str) {
		// "a.b.c" looks up objects "a" then "b" and returns opt("c"). A path with no dot reads
		// this object directly.
		String[] elements = str.split("\\.");
		JSONObject curr = this;
		for (int i = 0; i < elements.length - 1; i++) {
			try {
				// A missing or non-object segment makes curr null. The next pass then throws
				// NullPointerException, the break leaves curr null, and null is returned.
				curr = curr.optJSONObject(elements[i]);
			} catch (Exception ex) {
				break;
			}
		}

		return curr != null ? curr.opt(elements[elements.length - 1]) : null;
	}

	/**
	 * Overide to translate a single JSONObject to a JSONArray of Length 1
	 * containing the object
	 */
	@Override
	public JSONArray optJSONArray(String name) {
		JSONArray result = super.optJSONArray(name);
		if (result == null) {
			// Returns null only when the value is neither an array nor an object.
			JSONObject obj = optJSONObject(name);
			if (obj != null) {
				result = new JSONArray();
				result.put(obj);
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Override to translate a single JSONObject to a JSONArray of Length 1
	 * containing the object Return a JSONArray containing the single object if
	 * the original object was a JSONObject, a JSONArray otherwise
	 */
	@Override
	public JSONArray getJSONArray(String key) throws JSONException {
		JSONArray result = null;
		try {
			result = super.getJSONArray(key);
		} catch (JSONException e) {
		}
		if (result == null) {
			// Still throws JSONException when the key is missing or holds neither an array nor an
			// object.
			JSONObject obj = getJSONObject(key);
			result = new JSONArray();
			result.put(obj);
		}

		return result;

	}
}
