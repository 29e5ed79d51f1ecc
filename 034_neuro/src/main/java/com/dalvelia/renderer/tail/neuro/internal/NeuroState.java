package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCache;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegBase;

import org.json.JSONArray;

/**
 * View and filter state of the EEG renderer. Every setter reports whether a value actually
 * changed, so callers can skip work when nothing did.
 */
public class NeuroState {

	
	
	/* ====================================================================
	 * DATA
	 * ==================================================================== */ 

	protected long totalTimeMillis;

	/** Init with the montage description the recording indicates as default.
	 * @param base
	 */
	public void init(EegBase base) {
		// The total time is set before anything else, so later range clamping in setSampleRange
		// has the recording length to work with.
		this.setTotalTimeMillis(base.getTotalTimeMillis());
		this.setMontage(base.getMontageDefault());

		JSONArray comms;

		comms = base.getFiltersLoComm();
		// Takes the last entry of the low filter list; an empty array makes getDouble throw.
		this.filterLo = comms.getDouble(comms.length()-1);
		
		comms = base.getFiltersHiComm();
		// With three or more entries the third one is used, otherwise the first; an empty array
		// throws here as well.
		this.filterHi =
			(comms.length() >= 3)
			? comms.getDouble(2)
			: comms.getDouble(0);
		
	}


	public void handleStreamingEnd(EegBase base) {
		this.setTotalTimeMillis(base.getTotalTimeMillis());
		boolean[] changed = new boolean[2];
		// Re-clamps the current range to the new total time while keeping the left border; the
		// change flags are not passed on to the caller.
		this.updateSampleRangeToViewSize(this.firstSampleMillis,changed);
	}
	
	
	public long getTotalTimeMillis() {
		return this.totalTimeMillis;
	}

	public void setTotalTimeMillis(long totalTimeMillis) {
		this.totalTimeMillis = totalTimeMillis;
	}

	
	
	/* ====================================================================
	 * DATA
	 * ==================================================================== */ 
	
	
	protected String montage; 
	
	protected long firstSampleMillis = 0;
	protected long lastSampleMillis = 0;
	
	protected int firstSampleChunkIndex = 0;
	protected int lastSampleChunkIndex = 0;
	
	/**
	 * A width of -1 means no width has been set yet; until setViewWidth or setViewScaleX runs,
	 * viewWidthMillis stays -1 as well.
	 */
	protected double viewWidthMm = -1;
	protected long viewWidthMillis = -1;
	protected double viewScaleMsPerMm = 24.5;
	protected double viewScaleYEegUvPerMm = 7.0;
	protected double viewScaleYEkgUvPerMm = 7.0;

	protected double filterLo = 70.0;
	protected double filterHi = 0.5;
	protected boolean filterNotch = false; 

	protected boolean removeArtifacts = true;
	protected boolean removeEyeArtifacts = false;

	
	protected boolean isFollow = true;	
	// this property is needed here to identify the 
	// context of changes in the traces
	
	
	/** [Renderer] Return the montage ID to render.
	 * @return The montage ID. 
	 */
	public String getMontage() {
		return this.montage;
	}
	
	
	/** Set the montage ID to render.
	 * @param montage 
	 * @return True if the montage ID was changed, False if not.
	 */
	public boolean setMontage(String montage) {
		if(this.equals(this.montage, montage)) 
			return false;
		this.montage = montage;
		return true;
	}
	
	
	/* ====================================================================
	 * VIEW
	 * ==================================================================== */ 

	
	/** [Renderer] Get the time of the first sample to render, given in milliseconds*/
	public long getFirstSampleMillis() {
		return this.firstSampleMillis;
	}

	public long getLastSampleMillis() {
		return this.lastSampleMillis;
	}
	
	public int getFirstSampleChunk() {
		return this.firstSampleChunkIndex;
	}

	public int getLastSampleChunk() {
		return this.lastSampleChunkIndex;
	}
	
	public double getViewWidth() {
		return this.viewWidthMm;
	}

	public double getViewScaleX() {
		return this.viewScaleMsPerMm;
	}
	
	public boolean isEndOfDataVisible() {
		// True only when the end lies inside the visible range, in the interval
		// (firstSampleMillis, lastSampleMillis].
		return (
			this.totalTimeMillis > this.firstSampleMillis &&
			this.totalTimeMillis <= this.lastSampleMillis 
		);
	}
	
	
	/** [Renderer] Set the view's with. Adjusts the view range (i.e. the sample 
	 * range) to the changed view size, using the view scale (i.e. ms per mm).
	 * Intended to keep the view scale constant when the screen is actually 
	 * resized, and to show more/leass data when the window is enlarged/made
	 * smaller.
	 * @param widthMm Number of "millimeters" the view is wide.
	 * @return True if the sample range changed, False if not.
	 */
	public boolean setViewWidth(double widthMm, boolean[] changed) {
		
		// Adjust view range to new view width, scale fixed,
		// keep left border fixed and adjust right one.
		long newfirstSampleMillis = this.firstSampleMillis; 
		this.viewWidthMm = widthMm;

		// Keeps the left border and the scale; only the right border follows the new width. For
		// example, 100 mm at 24.5 ms/mm gives 2450 ms.
		return this.updateSampleRangeToViewSize(newfirstSampleMillis, changed);
	}


	/** [Rendering] Set the view scale on the x axis. Adjust the view range 
	 * (i.e. the visible sample range) to the changed view scale.
	 * @param widthMm View width in number of millimeters.
	 * @param scaleMsPerMm new view scale, i.e. milliseconds per millimeter.
	 * @param scaleCenterMillis time value (absolute) to use as center of the 
	 *  scaling operation (i.e. the position that shall not change through the 
	 *  change of the scaling). Disregarded if equals Long.MIN_VALUE.
	 * @param scaleCenterOffsetMillis offset from the view's left border to the 
	 *  scaleCenterMillis time. NOW IN MILLIMETERS!
	 * @return True if the view width or scale changed, False if not.
	 */
	public boolean setViewScaleX( 
		double widthMm, 
		double scaleMsPerMm,
		long scaleCenterMillis,
		double scaleCenterOffsetMillis, 
		boolean[] changed
	) {
		
		// Exact double comparison, so a width or scale that is equal but computed differently
		// still counts as a change.
		if(
			(this.viewWidthMm == widthMm) &&
			(this.viewScaleMsPerMm == scaleMsPerMm)
		) return false;
		
		long newfirstSampleMillis = this.firstSampleMillis; 
		// Keeps the time under the pointer at the same screen position. The offset is given in
		// millimeters and becomes milliseconds through the new scale: center 10000 ms, offset 20
		// mm and scale 25 ms/mm give 10000 - 500 = 9500.
		if(scaleCenterMillis != Long.MIN_VALUE)
			newfirstSampleMillis = 
				(long)(
					(double)scaleCenterMillis
					- (scaleCenterOffsetMillis * scaleMsPerMm)
					+ 0.5f
				);

		// Adjust view range to new view scale
		this.viewWidthMm = widthMm;
		this.viewScaleMsPerMm = scaleMsPerMm;

		this.updateSampleRangeToViewSize(newfirstSampleMillis,changed);
		
		// Forces the range flag on whatever the clamping gave, because the scale changed even when
		// the sample range did not.
		changed[0] = true;
		return true;
	}
	
	
	/** [Renderer] Update the sample range (i.e. firstSampleMillis, lastSampleMillis)
	 * to a new firstSampleMillis and the current view width. 
	 * Implicitly leaves the view scale (i.e. milliseconds per millimeter)
	 * fixed.
	 * @param newfirstSampleMillis
	 * @return True if the sample range was changed, False if not.
	 */
	private boolean updateSampleRangeToViewSize(
		long newfirstSampleMillis, 
		boolean[] changed
	) {

		// Rounds to the nearest millisecond: 100.2 mm × 24.5 = 2454.9, which becomes 2455.
		this.viewWidthMillis = 
			(long)(this.viewWidthMm * this.viewScaleMsPerMm + 0.5f); 
		
		long laslastSampleMillis = newfirstSampleMillis + this.viewWidthMillis;

		return this.setSampleRange(
			newfirstSampleMillis, 
			laslastSampleMillis, 
			changed
		);
	}
	
	
	/** [Renderer] Move the view by a certain amount of milliseconds (actually his
	 * is a change in the visible sample range, i.e. firstSampleMillis, lastSampleMillis)
	 * @param delta Amount of milliseconds to move the view. Negative values move the view to
	 *  the left. 
	 * @return True if the sample range was changed, False if not.
	 */
	public boolean moveViewPos(long delta, boolean[] changed) {

		long newfirstSampleMillis = this.firstSampleMillis + delta;
		long newlastSampleMillis = this.lastSampleMillis + delta;

		return this.setSampleRange(
			newfirstSampleMillis, 
			newlastSampleMillis, 
			changed
		);
		
	}

	
	/** [Renderer] Set the view to display the end of the signal data.
	 * After running the end of data should be visible (see also isEndOfDataVisible()).
	 *  
	 * @return True if the sample range was changed, False if not.
	 */
	public boolean moveViewPosToEnd(boolean[] changed) {

		// When the view is wider than the recording this goes negative; setSampleRange then clamps
		// it to 0.
		long newfirstSampleMillis = this.totalTimeMillis - this.viewWidthMillis;
		long newlastSampleMillis = newfirstSampleMillis + this.viewWidthMillis;

		return this.setSampleRange(
			newfirstSampleMillis, 
			newlastSampleMillis, 
			changed
		);
	}

	
	/** [Renderer] Expand/Adjust the sample range to fit the whole view, keeping
	 * the first sample and recomputing the last one from the current view width.
	 * Does not change the window scale.
	 * @return True if any change occoured
	 */
	public boolean expandViewRange(boolean[] changed) {
		
		// Relies on viewWidthMillis having been set by an earlier width or scale update; before
		// that it is -1.
		long newlastSampleMillis = this.firstSampleMillis + viewWidthMillis;
		return this.setSampleRange(
			this.firstSampleMillis, 
			newlastSampleMillis, 
			changed
		);
	}

	
	/** [Renderer] Set the view to a expected start position.
	 * The end position moves together with the start position, 
	 * keeping the view witdh constant. 
	 * @param newfirstSampleMillis New start position in milliseconds.
	 * @return True if the view range was changed, False if not.
	 */
	public boolean setViewPos(long newfirstSampleMillis, boolean[] changed) {
		
		// Uses the current, already clamped width, so a view that was cut at the recording end
		// keeps the shorter width.
		long viewDelta = this.lastSampleMillis - this.firstSampleMillis;

		long newlastSampleMillis = newfirstSampleMillis + viewDelta; 
	
		return this.setSampleRange(
			newfirstSampleMillis, 
			newlastSampleMillis, 
			changed
		);
	}
	
	
	/** Set time range of the samples to be displayed. Makes sure the range is respected
	 * (i.e. that it is not wide than the whole record, and that it remains within it's 
	 * borders). Calculates the new chunk of data covering the sample size (i.e. the range
	 * in data chunks).
	 * @param firstSampleMillis
	 * @param lastSampleMillis
	 * @param changed Array of 2 booleans to be filled with what changed. Element[0] indicates
	 * whether the sample range (in milliseconds) was changed, and Element[1] indicates whether
	 * the corresponding chunks (in cache coordinates) were changed.
	 * @return True if any changes occoured, False if not.
	 */
	private boolean setSampleRange(
		long firstSampleMillis, 
		long lastSampleMillis, 
		boolean[] changed
	) {
		// Clamping keeps this width. It first shifts the range left to the end, then right to 0,
		// and only cuts the width when it exceeds the whole recording. For example, with a total
		// of 1000 and a range of -200..1500, the range becomes 0..1000.
		long viewWidthMillis = lastSampleMillis - firstSampleMillis;

		// move inside totalDuration - right bound
		if(lastSampleMillis > this.totalTimeMillis) {
			lastSampleMillis = this.totalTimeMillis;
			firstSampleMillis = lastSampleMillis - viewWidthMillis;
		}
		// move inside totalDuration - left bound
		if(firstSampleMillis < 0) {
			firstSampleMillis = 0;
			lastSampleMillis = firstSampleMillis + viewWidthMillis;
		}
		// if the view range is bigger than the sample size
		// the previous correction has to be refixed again...
		if(lastSampleMillis > this.totalTimeMillis) 
			lastSampleMillis = this.totalTimeMillis;

		// Both setters must run, with no short-circuit, so the millisecond range and the chunk
		// indices are always stored together.
		boolean changedWidthMillis = this.setSampleRangeMillis(
			firstSampleMillis,
			lastSampleMillis
		);
		boolean changedWidthChunk = this.setSampleRangeChunks(
			firstSampleMillis,
			lastSampleMillis
		);
		
		// Callers need to pass a boolean array of length at least 2.
		changed[0] = changedWidthMillis;
		changed[1] = changedWidthChunk;

		if(!changedWidthMillis && !changedWidthChunk)
			return false;
		
		return true;
	}
	
	
	/** Set time range of the samples to be displayed.
	 * @param firstSampleMillis
	 * @param lastSampleMillis
	 * @return True if the range was changed, False if not.
	 */
	private boolean setSampleRangeMillis(
		long firstSampleMillis, 
		long lastSampleMillis
	) {
		if(
			this.firstSampleMillis == firstSampleMillis &&
			this.lastSampleMillis == lastSampleMillis
		) {
			return false;
		} else {
			this.firstSampleMillis = firstSampleMillis;
			this.lastSampleMillis = lastSampleMillis;
			return true;
		}
	}	


	/** Set chunk range of the samples to be displayed (just the index). Indices
	 * are calculated using WaveCache functions.
	 * @param firstSampleMillis
	 * @param lastSampleMillis
	 * @return True if the range was changed, False if not.
	 */
	private boolean setSampleRangeChunks(
		long firstSampleMillis, 
		long lastSampleMillis
	) {
		// Chunk indices are derived from the clamped times, so they always match the stored
		// millisecond range.
		int firstSampleChunkIndex = 
			WaveCache.firstSampleMillis2chunkIndex(firstSampleMillis);
		int lastSampleChunkIndex = 
			WaveCache.lastSampleMillis2chunkIndex(lastSampleMillis);
		
		if(
			this.firstSampleChunkIndex == firstSampleChunkIndex &&
			this.lastSampleChunkIndex == lastSampleChunkIndex
		) {
			return false;
		} else {
			this.firstSampleChunkIndex = firstSampleChunkIndex;
			this.lastSampleChunkIndex = lastSampleChunkIndex;
			return true;
		}
	}
	

	/** [Renderer] Get EEG view scale on the y axis. This is the equivalence in amplitude 
	 * (microVolts) for 1 millimeter on the screen (and paper)
	 * @return The view scale on the y axis, given in microVolts per millimeter, µV/mm
	 */
	public double getViewScaleYEeg() {
		return this.viewScaleYEegUvPerMm;
	}

	
	/** [Renderer] Set EEG view scale on the y axis, given in microVolts per millimeter, µV/mm
	 * @param scaleUvPerMm The new view scale on the y axis, in µV/mm.
	 * @return True if the view scale was changed, False if not. 
	 */
	public boolean setViewScaleYEeg(double scaleUvPerMm) {

		if(this.viewScaleYEegUvPerMm == scaleUvPerMm) 
			return false;
		
		this.viewScaleYEegUvPerMm = scaleUvPerMm;
		return true;
	}


	/** [Renderer] Get EKG view scale on the y axis. This is the equivalence in amplitude 
	 * (microVolts) for 1 millimeter on the screen (and paper)
	 * @return The view scale on the y axis, given in microVolts per millimeter, µV/mm
	 */
	public double getViewScaleYEkg() {
		return this.viewScaleYEkgUvPerMm;
	}

	
	/** [Renderer] Set EKG view scale on the y axis, given in microVolts per millimeter, µV/mm
	 * @param scaleUvPerMm The new view scale on the y axis, in µV/mm.
	 * @return True if the view scale was changed, False if not. 
	 */
	public boolean setViewScaleYEkg(double scaleUvPerMm) {

		if(this.viewScaleYEkgUvPerMm == scaleUvPerMm) 
			return false;
		
		this.viewScaleYEkgUvPerMm = scaleUvPerMm;
		return true;
	}

	

	/* ====================================================================
	 * FILTERS
	 * ==================================================================== */ 
	
	/** [Renderer] Get the value of the low-pass filter.
	 * @return Low-pass filter value (in Hertz).
	 */
	public double getFilterLo() {
		return this.filterLo;
	}

	
	/** [Renderer] Set the value of the low-pass filter.
	 * @param filterLo New low-pass filter value (in Hertz)
	 * @return True if the filter was changed, false in case it kept it's previous value
	 */
	public boolean setFilterLo(double filterLo) {
		
		if(this.filterLo == filterLo)
			return false;
		
		this.filterLo = filterLo;
		return true;
	}


	/** [Renderer] Get the value of the high-pass filter.
	 * @return High-pass filter value (in Hertz).
	 */
	public double getFilterHi() {
		return this.filterHi;
	}


	/** [Renderer] Set the value of the high-pass filter.
	 * @param filterHi New high-pass filter value (in Hertz)
	 * @return True if the filter was changed, false in case it kept it's previous value
	 */
	public boolean setFilterHi(double filterHi) {
		
		if(this.filterHi == filterHi) 
			return false;

		this.filterHi = filterHi;
		return true;
	}

	
	/** [Renderer] Get whether the notch filter for the refferal frequency is set
	 * on or not.
	 * @return True it it is, False if not.
	 */
	public boolean getFilterNotch() {
		return this.filterNotch;
	}

	
	/** [Renderer] Set whether the notch filter for the refferal frequency is set
	 * on or not.
	 * @return True if the state was changed, False in case it was
	 *  already set to that value. 
	 */
	public boolean setFilterNotch(boolean filterNotch) {

		if(this.filterNotch == filterNotch)
			return false;
		
		this.filterNotch = filterNotch;
		return true;
	}

	
	/* ====================================================================
	 * ARTIFACTS
	 * ==================================================================== */ 

	/** Return whether artifacts are rejected or not.
	 * @return True if the artifacts are rejected, 
	 *  False if not.
	 */
	public boolean getRemoveArtifacts() {
		return this.removeArtifacts;
	}
	
	
	/** Set if the artifacts are rejected or not.
	 * @param removeArtifacts True if the artifacts are rejected, 
	 * False if not.
	 * @return True if the rejection of artifacts was changed, False if not. 
	 */
	public boolean setRemoveArtifacts(
		boolean removeArtifacts, 
		boolean removeEyeArtifacts
	) {
		if(
			this.removeArtifacts == removeArtifacts &&
			this.removeEyeArtifacts == removeEyeArtifacts
		) return false;
		
		this.removeArtifacts = removeArtifacts;
		this.removeEyeArtifacts = removeEyeArtifacts;
		
		return true;
	}
	
	/** Return whether eye artifacts are rejected or not.
	 * @return True if the eye artifacts are rejected, False if not.
	 */
	public boolean getRemoveEyeArtifacts() {
		return this.removeEyeArtifacts;
	}
	
	
	/* ====================================================================
	 * DATA
	 * ==================================================================== */ 
	
	/** Return a data struct with the actual requested time range, filters 
	 * and artifact rejection settings.
	 * @return The wave parameters for the current state.
	 */
	public WaveParams toParams() {
		WaveParams params = new WaveParams(
			this.montage,  
			this.filterLo, this.filterHi, filterNotch, 
			this.removeArtifacts, this.removeEyeArtifacts,  
			this.firstSampleMillis, this.lastSampleMillis
		);
		return params;
	}

	/* ====================================================================
	 * isFOLLOW
	 * ==================================================================== */ 
	
	
	public boolean isFollow() {
		return this.isFollow;
	}
	

	public boolean setFollow(boolean isFollow) {
		
		if(this.isFollow == isFollow)
			return false;

		this.isFollow = isFollow;

		return true;
	}
	
	
	/* ====================================================================
	 * HELPERS
	 * ==================================================================== */ 

	private static final boolean equals(String a, String b) {
        // Equality that tolerates null: two nulls are equal, while one null against a non-null
        // value is not.
        if (a == b) return true;
		if (a == null || b == null) return false;
	    return a.equals(b);
	}
	
}
