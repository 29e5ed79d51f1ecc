package com.dalvelia.web.app.host.client.vec;

import com.google.gwt.json.client.JSONArray;

/**
 * A direction in space.
 */
public class Vector3 {

	public double x;
	public double y;
	public double z;

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Reads x, y and z from the first three numbers.
	 */
	public Vector3(JSONArray ar) {
		this(ar.get(0).isNumber().doubleValue(), ar.get(1).isNumber().doubleValue(), ar.get(2).isNumber().doubleValue());
	}

	public Vector3 clone_() {
		return new Vector3(x, y, z);
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}
}
