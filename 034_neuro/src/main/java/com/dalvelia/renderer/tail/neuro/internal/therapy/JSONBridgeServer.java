/*
 * Implements JSONBridge over org.json so that shared code can read and build JSON through untyped
 * Object handles. Every method casts its handle to JSONObject or JSONArray, so a handle of the
 * wrong kind throws ClassCastException. The getters use org.json's typed accessors, which throw
 * JSONException when a key or index is missing or cannot be converted. newArray and newObject
 * create empty containers that are then filled with put and putInArray.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.neuro.therapy.JSONBridge;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONBridgeServer implements JSONBridge {

	@Override
	public Object getArray(Object obj, String key) {
		return ((JSONObject)obj).getJSONArray(key);
	}

	@Override
	public int getArrayLength(Object obj) {
		return ((JSONArray)obj).length();
	}

	@Override
	public Object getObjectFromArray(Object obj, int index) {
		return ((JSONArray)obj).getJSONObject(index);
	}

	@Override
	public double getDoubleFromArray(Object obj, int index) {
		return ((JSONArray)obj).getDouble(index);
	}

	@Override
	public int getIntFromArray(Object obj, int index) {
		return ((JSONArray)obj).getInt(index);
	}

	@Override
	public String getStringFromArray(Object obj, int index) {
		return ((JSONArray)obj).getString(index);
	}

	@Override
	public double getDouble(Object obj, String key) {
		return ((JSONObject)obj).getDouble(key);
	}

	@Override
	public int getInt(Object obj, String key) {
		return ((JSONObject)obj).getInt(key);
	}

	@Override
	public String getString(Object obj, String key) {
		return ((JSONObject)obj).getString(key);
	}

	@Override
	public Object newArray() {
		return new JSONArray();
	}

	@Override
	public Object newObject() {
		return new JSONObject();
	}

	@Override
	public void put(Object obj, String key, int value) {
		((JSONObject)obj).put(key, value);
	}

	@Override
	public void put(Object obj, String key, double value) {
		((JSONObject)obj).put(key, value);
	}

	@Override
	public void put(Object obj, String key, String value) {
		((JSONObject)obj).put(key, value);
	}

	/**
	 * The value is cast to JSONObject, so only objects, not arrays, can be stored under a key
	 * through this method.
	 */
	@Override
	public void putObject(Object obj, String key, Object value) {
		((JSONObject)obj).put(key, (JSONObject)value);
	}

	@Override
	public void putInArray(Object arr, int value) {
		((JSONArray)arr).put(value);
	}

	@Override
	public void putInArray(Object arr, String value) {
		((JSONArray)arr).put(value);
	}

	@Override
	public void putInArray(Object arr, double value) {
		((JSONArray)arr).put(value);
	}

	/**
	 * Unlike putObject, this overload appends the value as given, with no cast.
	 */
	@Override
	public void putInArray(Object arr, Object value) {
		((JSONArray)arr).put(value);
	}

}
