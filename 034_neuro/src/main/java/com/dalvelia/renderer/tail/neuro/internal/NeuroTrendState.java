package com.dalvelia.renderer.tail.neuro.internal;

import java.util.HashMap;

/**
 * View state of the trend window. The view width is a time span per screen and is not tied to
 * pixels.
 */
public class NeuroTrendState {

	/* ====================================================================
	 * DATA
	 * ==================================================================== */ 

	protected long totalTimeMillis;
	protected long firstSampleMillis = 0;
	/**
	 * The default is 30 minutes for one screen, which is 1,800,000 ms.
	 */
	protected long viewScaleMsPerScreen = (1000l * 60l * 30l); //=30min for one full screen
	
	protected boolean isVisible = false;
    protected boolean isFollow = true;
    
    
    /* ====================================================================
	 * CONTENT
	 * ==================================================================== */ 

	public NeuroTrendState() {
		// Every content key starts out visible. setTrendVisible depends on these entries existing.
		this.visibilityMap = new HashMap<String,Boolean>();
        visibilityMap.put("seizures",  	true);
        visibilityMap.put("patterns",   true);
        visibilityMap.put("patterns.0", true);
        visibilityMap.put("patterns.1", true);
        visibilityMap.put("patterns.2", true);
        visibilityMap.put("patterns.3", true);
        visibilityMap.put("patterns.4", true);
        visibilityMap.put("bursts",  	true);
        
        visibilityMap.put("freqs",  	true);
        visibilityMap.put("aeegs",  	true);
        
        visibilityMap.put("bpms",  		true);
        visibilityMap.put("sleeps",  	true);
	}
	
	
	public long getTotalTimeMillis() {
		return this.totalTimeMillis;
	}

	
	public void setTotalTimeMillis(long totalTimeMillis) {
		this.totalTimeMillis = totalTimeMillis;
	}

	
	public void setTotalTimeMillisMax(long totalTimeMillis) {
		// The total time only grows, so a smaller value reported later cannot shrink the range.
		this.totalTimeMillis = Math.max(
			this.totalTimeMillis, 
			totalTimeMillis
		);
	}
	
	
	/* ====================================================================
	 * VIEW
	 * ==================================================================== */ 

	
	/** [Renderer] Get the time of the first sample to render, given in milliseconds
	 * within the recording.
	 */
	public long getFirstSampleMillis() {
		return this.firstSampleMillis;
	}
	
	
	/** [Renderer] Get the time of the last sample to render, given in milliseconds
	 * within the recording.
	 */
	public long getLastSampleMillis() {
		// The end is cut at the recording length, so near the end the visible span can be shorter
		// than one screen.
		return Math.min(
			this.firstSampleMillis + this.viewScaleMsPerScreen, 
			this.totalTimeMillis
		);
	}
	
	
	/** [Rendering] Get the view scale on the x axis.
	 * @return The view scale in milliseconds per screen.
	 */
	public long getViewScaleX() {
		return this.viewScaleMsPerScreen;
	}
	
	
	/** [Rendering] Set the time scale (in milliseconds per visible screen/trend).
	 * This value translates directly into a zooming level... potentially taking
	 * a center point (where both axis coincide) into consideration. Having said 
	 * that, the resulting zooming/scaling is done towards the top left corner
	 * of the current visible range with scaleCenterOffsetMillis used to specify
	 * the center. More formally, the zooming/scaling mechanism as it ends up to 
	 * be respecting scaleCenterMillis and scaleCenterOffsetMillis is a relative 
	 * one (starting from what is scaleStartViewMillisPerScreen). 
	 * 
	 * <b>REWORK SLIDING WINDOW -> PUT INTO FE AND FORGET IT BACK HERE?</b>
	 * 
	 * @param viewScaleMsPerScreen new view scale (milliseconds per screen).
	 * @param scaleCenterMillis absolute time value (center of visible range))
	 *  to use as center of the scaling operation (i.e. the position that 
	 *  shall not change through the change of the scaling). Disregarded if 
	 *  if equals Long.MIN_VALUE (to detect scaleCenterMillis to be missing).
	 * @param scaleCenterOffsetMillis offset from the view's left border to the
	 *  <code>scaleCenterMillis</code> value. In milliseconds.
	 * @param scaleStartViewMillisPerScreen initial value for the view scale
	 *  (necessary to make the zooming behave linear and not exponentially).
	 * @return True if values are changed, False if not. 
	 */
	public boolean setViewScaleX(
		long viewScaleMsPerScreen,
		long scaleCenterMillis,
		long scaleCenterOffsetMillis, 
		long scaleStartViewMillisPerScreen
	) {
		
		if(this.viewScaleMsPerScreen == viewScaleMsPerScreen) 
			return false; 
		
		if(scaleCenterMillis != Long.MIN_VALUE) {
			// Zooming is measured against the scale at the start of the gesture, which keeps it
			// linear rather than compounding. For example, a start of 60000, a new value of 30000,
			// center 100000 and offset 40000 give 100000 - 20000 = 80000.
			double newRelScale = 
				(double)viewScaleMsPerScreen / scaleStartViewMillisPerScreen; 
			this.firstSampleMillis = (long)(
				(double)scaleCenterMillis
				- (scaleCenterOffsetMillis * newRelScale)
				+ 0.5f
			);
		}

		// Adjust view range to new view scale
		this.viewScaleMsPerScreen = viewScaleMsPerScreen;
		
		// The right bound is clamped first and the left bound second, so a screen longer than the
		// recording starts at 0.
		if(
			this.firstSampleMillis > this.totalTimeMillis - this.viewScaleMsPerScreen
		) this.firstSampleMillis = this.totalTimeMillis - this.viewScaleMsPerScreen;
		
		if(this.firstSampleMillis < 0) this.firstSampleMillis = 0;
		
		return true;
	}
	
	
	/** [Renderer] Move the view by a certain amount of milliseconds (actually his
	 * is a change in the visible sample range, i.e. firstSampleMillis, lastSampleMillis)
	 * @param delta Amount of milliseconds to move the view. Negative values move the view to
	 *  the left. 
	 * @return True if the view position was changed, False if not.
	 */
	public boolean moveViewPos(long delta) {

		long newfirstSampleMillis = 
			this.firstSampleMillis 
			+ delta;

		return this.setViewPos(newfirstSampleMillis);
		
	}

	
	/** [Renderer] Set the view to display the end of the signal data, i.e. its
	 * right border at <code>totalTimeMillis</code>.
	 * @return True if the value was changed, False if not.
	 */
	public boolean moveViewPosToEnd() {

		long newfirstSampleMillis = 
			this.totalTimeMillis 
			- this.viewScaleMsPerScreen;

		return this.setViewPos(newfirstSampleMillis);
	}


	/** [Renderer] Set the view to a expected start position.
	 * The end position moves together with the start position, 
	 * keeping the view witdh constant. 
	 * @param newfirstSampleMillis New start position in milliseconds.
	 * @return True if the view range was changed, False if not.
	 */
	public boolean setViewPos(long newfirstSampleMillis) {
		
		// Only the left bound is enforced here. Moving past the end is not clamped;
		// getLastSampleMillis then caps the end at the total time.
		if(newfirstSampleMillis < 0) newfirstSampleMillis = 0;
		
		//TODO add cache checking/reloading here...
		
		if(this.firstSampleMillis == newfirstSampleMillis) return false;

		this.firstSampleMillis = newfirstSampleMillis;
		return true;
	}
	
	
	/* ====================================================================
	 * TREND SETTINGS
	 * ==================================================================== */ 

	protected HashMap<String,Boolean> visibilityMap;

	
	/** [Renderer] Determine whether the window follows the streaming.
	 * @return True if the window is doing Follow, False if not 
	 */
	public boolean isFollow() {
		return this.isFollow;
	}

	
	/** [Renderer] Set the window to follow the streaming.
	 * @param isFollow New Follow state 
	 * @return True if the Follow state was changed, False if not.
	 */
	public boolean setFollow(boolean isFollow) {
		
		if(this.isFollow == isFollow)
			return false;

		this.isFollow = isFollow;

		return true;
	}

	
	/** [Renderer] Determine whether the main trend window is visible.
	 * @return True if the window is visible, False if not 
	 */
	public boolean isVisible() {
		return this.isVisible;
	}

	
	/** [Renderer] Set New visibility state to the trend window.
	 * @param isVisible True for visible, False for hidden.
	 * @return True if the visibility was changed, False if not.
	 */
	public boolean setVisible(boolean isVisible) {

		if(this.isVisible == isVisible) 
			return false;

		this.isVisible = isVisible;

		return true;
	}
	
	
	/**
	 * Returns the live map, so changes made by the caller act directly on this state.
	 */
	public HashMap<String,Boolean> getTrendVisibilityMap() {
		return this.visibilityMap;
	}

	
	public boolean setTrendVisible(String contentKey, boolean isVisible) {
		// Unboxes the stored value. A key that is not in the map gives null and throws a
		// NullPointerException.
		if(this.visibilityMap.get(contentKey) == isVisible) {
			return false;
		} else {
			this.visibilityMap.put(contentKey, isVisible);
			return true;
		}
	}
	
}
