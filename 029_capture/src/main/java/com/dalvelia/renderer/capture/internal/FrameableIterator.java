package com.dalvelia.renderer.capture.internal;

import com.dalvelia.renderer.IFrameable;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks an interpolation parameter from "from" to "to" and yields one rendered frame per step.
 */
public class FrameableIterator implements Iterator<byte[]>{

    protected double curr;
    protected double to;
	protected double step;
	protected IFrameable fraRen;

	public FrameableIterator(double from, double to, int nrOfFrames, IFrameable fraRen){
		curr = from;
		this.to = to;
		// The step is 1/nrOfFrames per unit of the range, so a range of 0 to 2 with 60 frames
		// yields 121 frames, not 60.
		step = 1./nrOfFrames;
		this.fraRen = fraRen;
	}
	
	public boolean hasNext() {
		// Half a step of slack keeps the last frame at "to" despite rounding error in the repeated
		// additions.
		if (curr < to + step/2.) return true;
		return false;
	}

	public byte[] next() {
		try{
			
			// If capture throws, null is returned for that position and the iteration still moves
			// on to the next one.
			double pos = curr;
			curr += step;
			Map<String, Object> ret = fraRen.captureFrame(pos);
			return (byte[])ret.get("rendition");
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
