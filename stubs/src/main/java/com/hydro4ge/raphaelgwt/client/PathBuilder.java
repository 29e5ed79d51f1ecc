// Stand-in for the GWT wrapper class com.hydro4ge.raphaelgwt.client.PathBuilder, written for this
// project: builds an SVG path string (SVG 1.1, section 8.3) command by command.
package com.hydro4ge.raphaelgwt.client;

public class PathBuilder {

	private final StringBuilder path = new StringBuilder();

	/** moveto, absolute. */
	public PathBuilder M(double[] xy) {
		return append("M", xy);
	}

	/** curveto (cubic Bezier), relative. */
	public PathBuilder c(double[] xy) {
		return append("c", xy);
	}

	/** closepath. */
	public PathBuilder z() {
		path.append('z');
		return this;
	}

	private PathBuilder append(String command, double[] values) {
		path.append(command);
		for (int i = 0; i < values.length; i++)
			path.append(i == 0 ? "" : " ").append(values[i]);
		return this;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
