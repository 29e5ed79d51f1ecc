package com.dalvelia.web.app.host.client.vec;

/**
 * A direction in the plane.
 */
public class Vector2 {

	public double x;
	public double y;

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Scales the vector to length 1 and returns its former length; a zero vector gives NaN
	 * elements.
	 */
	public double normalize() {
		double len = Math.sqrt(x * x + y * y);
		x /= len;
		y /= len;
		return len;
	}

	public double dot(Vector2 v) {
		return x * v.x + y * v.y;
	}

	/**
	 * The signed angle in radians (-PI..PI) that turns this vector onto v, positive from the x
	 * towards the y axis.
	 */
	public double angle(Vector2 v) {
		return Math.atan2(x * v.y - y * v.x, dot(v));
	}
}
