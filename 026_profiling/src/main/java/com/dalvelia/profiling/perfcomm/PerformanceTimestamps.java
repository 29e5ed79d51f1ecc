/*
 * Mutable holder for one Java-side start time passed from the event handler to paint.
 */
package com.dalvelia.profiling.perfcomm;

public class PerformanceTimestamps {
	
	public long 	stJava;
	
}
