/*
 * Reads and builds JSON through untyped Object handles, leaving the actual JSON types to the
 * implementing class. It covers creating objects and arrays, reading typed values by key or index,
 * and storing ints, doubles, strings and nested objects. Every handle passed in must come from the
 * same implementation.
 */
package com.dalvelia.shared.neuro.therapy;

public interface JSONBridge {
	
	public Object newArray();
	public Object newObject();
	public double getDouble(Object json, String key);
	public int getInt(Object json, String key);
	public String getString(Object json, String key);
	public Object getArray(Object json, String key);
	public int getArrayLength(Object array);
	public Object getObjectFromArray(Object array, int idx);
	public double getDoubleFromArray(Object array, int idx);
	public int getIntFromArray(Object array, int idx);
	public String getStringFromArray(Object array, int idx);
	public void put(Object json, String key, int val);
	public void put(Object json, String key, double val);
	public void put(Object json, String key, String val);
	public void putObject(Object json, String key, Object jsonMember);
	public void putInArray(Object array, int i);
	public void putInArray(Object array, String str);
	public void putInArray(Object array, double d);
	public void putInArray(Object array, Object json);
}
