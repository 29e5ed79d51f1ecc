package com.dalvelia.shared.vec;

/**
 * A point in the plane.
 */
public class Point2 {

	public double x;
	public double y;

	public Point2() {
	}

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Euclidean distance to the point (x, y).
	 */
	public double dist(double x, double y) {
		double dx = this.x - x;
		double dy = this.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
