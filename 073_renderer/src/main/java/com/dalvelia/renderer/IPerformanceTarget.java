package com.dalvelia.renderer;

/**
 * Collects time stamps of a rendering.
 */
public interface IPerformanceTarget {

	/**
	 * @param millis time [ms]
	 */
	public void addTimestamp(String tag, long millis);

	/**
	 * @param time time [s] after the time stamp base
	 */
	public void addTimestamp(String tag, double time, String base);

	/**
	 * @return the time stamp of the tag [ms]
	 */
	public long getValue(String tag);
}
