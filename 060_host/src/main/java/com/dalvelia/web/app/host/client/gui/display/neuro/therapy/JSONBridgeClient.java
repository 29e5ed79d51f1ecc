/*
 * Implements the shared JSONBridge interface on GWT's client JSON classes, so code holding plain
 * Object handles can read and build JSON in the browser. Every method casts its handle to
 * JSONObject or JSONArray and unwraps values with the is... accessors. A handle must therefore be
 * one of those types, and the value under a name or index must have the expected JSON type.
 * Numbers are stored as doubles and read back as ints by truncation. Arrays grow only by appending
 * at their current size.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.shared.neuro.therapy.JSONBridge;

public class JSONBridgeClient implements JSONBridge {

    @Override
    public Object getArray(Object obj, String name) {
        // isArray returns null when the value is not an array, and get returns null for a missing
        // name, so an absent name throws here.
        return ((JSONObject) obj).get(name).isArray();
    }

    @Override
    public int getArrayLength(Object obj) {
        return ((JSONArray) obj).size();
    }

    @Override
    public Object getObjectFromArray(Object obj, int index) {
        return ((JSONArray) obj).get(index).isObject();
    }

    @Override
    public double getDoubleFromArray(Object obj, int index) {
        return ((JSONArray) obj).get(index).isNumber().doubleValue();
    }

    @Override
    public int getIntFromArray(Object obj, int index) {
        // The cast truncates toward zero; for example, 2.9 gives 2 and -2.9 gives -2.
        return (int) ((JSONArray) obj).get(index).isNumber().doubleValue();
    }

    @Override
    public String getStringFromArray(Object obj, int index) {
        return ((JSONArray) obj).get(index).isString().stringValue();
    }

    @Override
    public double getDouble(Object obj, String name) {
        return ((JSONObject) obj).get(name).isNumber().doubleValue();
    }

    @Override
    public int getInt(Object obj, String name) {
        // Reuses getDouble, so the same truncation applies.
        return (int) getDouble(obj, name);
    }

    @Override
    public String getString(Object obj, String name) {
        return ((JSONObject) obj).get(name).isString().stringValue();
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
    public void put(Object obj, String name, int value) {
        ((JSONObject) obj).put(name, new JSONNumber(value));
    }

    @Override
    public void put(Object obj, String name, double value) {
        ((JSONObject) obj).put(name, new JSONNumber(value));
    }

    @Override
    public void put(Object obj, String name, String value) {
        ((JSONObject) obj).put(name, new JSONString(value));
    }

    /**
     * value must be a JSONObject; a JSONArray handle fails the cast.
     */
    @Override
    public void putObject(Object obj, String name, Object value) {
        ((JSONObject) obj).put(name, (JSONObject) value);
    }

    /**
     * Using the current size as the index appends; for example, a two-element array gets the value
     * at index 2.
     */
    @Override
    public void putInArray(Object arr, int value) {
        ((JSONArray) arr).set(getArrayLength(arr), new JSONNumber(value));
    }

    @Override
    public void putInArray(Object arr, String value) {
        ((JSONArray) arr).set(getArrayLength(arr), new JSONString(value));
    }

    @Override
    public void putInArray(Object arr, double value) {
        ((JSONArray) arr).set(getArrayLength(arr), new JSONNumber(value));
    }

    /**
     * Like putObject, only JSONObject values pass the cast.
     */
    @Override
    public void putInArray(Object arr, Object value) {
        ((JSONArray) arr).set(getArrayLength(arr), (JSONObject) value);
    }

}
