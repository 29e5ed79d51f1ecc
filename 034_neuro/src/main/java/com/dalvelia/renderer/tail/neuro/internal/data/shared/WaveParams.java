/*
 * Holds the settings for one waveform view: a montage name, low and high filter limits, notch and
 * artifact removal flags, and a time window in milliseconds. It also keeps a derived text key that
 * joins every field with '|'. Both set overloads and setTimeRange call updateKey after assigning,
 * so the key matches the current values once any of them has run. Two instances with equal field
 * values produce equal keys.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.shared;

public class WaveParams
{
	private String montage;
	private double filterLo;
	private double filterHi;
	private boolean filterNotch;
	private boolean removeArtifacts;
	private boolean removeEyeArtifacts;
	private long firstSampleMillis;
	private long lastSampleMillis;
	private String key;
	
	/**
	 * Leaves every field at its default and key null until a set method is called.
	 */
	public WaveParams() {}
	
	public WaveParams(String montage, double filterLo, double filterHi, boolean filterNotch, boolean removeArtifacts, boolean removeEyeArtifacts,
			long firstSampleMillis, long lastSampleMillis)
	{
		set(montage, filterLo, filterHi, filterNotch, removeArtifacts, removeEyeArtifacts, firstSampleMillis, lastSampleMillis);
	}
	
	/**
	 * Copies field by field through set, so other must not be null; the key is rebuilt rather than
	 * shared.
	 */
	public WaveParams(WaveParams other)
	{
		set(other);
	}
	
	public void set(WaveParams other)
	{
		this.montage = other.montage;
		this.filterLo = other.filterLo;
		this.filterHi = other.filterHi;
		this.filterNotch = other.filterNotch;
		this.removeArtifacts = other.removeArtifacts;
		this.removeEyeArtifacts = other.removeEyeArtifacts;
		this.firstSampleMillis = other.firstSampleMillis;
		this.lastSampleMillis = other.lastSampleMillis;
		updateKey();
	}
	
	public void set(String montage, double filterLo, double filterHi, boolean filterNotch, boolean removeArtifacts, boolean removeEyeArtifacts,
			long firstSampleMillis, long lastSampleMillis)
	{
		this.montage = montage;
		this.filterLo = filterLo;
		this.filterHi = filterHi;
		this.filterNotch = filterNotch;
		this.removeArtifacts = removeArtifacts;
		this.removeEyeArtifacts = removeEyeArtifacts;
		this.firstSampleMillis = firstSampleMillis;
		this.lastSampleMillis = lastSampleMillis;
		updateKey();
	}
	
	/**
	 * Changes only the window and keeps montage and filter settings, but the key still changes
	 * because it includes both times.
	 */
	public void setTimeRange(long firstSampleMillis, long lastSampleMillis)
	{
		this.firstSampleMillis = firstSampleMillis;
		this.lastSampleMillis = lastSampleMillis;
		updateKey();
	}
	
	private void updateKey()
	{
		// Example: montage "A", 0.5, 70.0, true, false, false, 0, 1000 gives
		// "A|0.5|70.0|true|false|false|0|1000"; a null montage appears as "null".
		key = montage + '|' + filterLo + '|' + filterHi + '|' + filterNotch + '|' + removeArtifacts + '|' + removeEyeArtifacts + '|' + firstSampleMillis + '|' + lastSampleMillis;
	}

	/**
	 * Returns null for an instance built with the no-argument constructor that has not been set
	 * yet.
	 */
	public String getKey() {
		return key;
	}

	public String getMontage() {
		return montage;
	}

	public double getFilterLo() {
		return filterLo;
	}

	public double getFilterHi() {
		return filterHi;
	}

	public boolean getFilterNotch() {
		return filterNotch;
	}

	public boolean getRemoveArtifacts() {
		return removeArtifacts;
	}

	public boolean getRemoveEyeArtifacts() {
		return removeEyeArtifacts;
	}

	public long getFirstSampleMillis() {
		return firstSampleMillis;
	}
	
	public long getLastSampleMillis() {
		return lastSampleMillis;
	}
}
