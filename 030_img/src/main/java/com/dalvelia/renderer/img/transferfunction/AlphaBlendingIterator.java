/*
 * Turns [position, value] alpha handles into a stream of sample points, sixteen per segment
 * between neighbouring handles, with positions spaced evenly and values on a smoothstep curve;
 * getVal evaluates that same curve at a single position. hasNext and next both advance through
 * moveToNext, which steps only after next has taken the current point.
 */
package com.dalvelia.renderer.img.transferfunction;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;

public class AlphaBlendingIterator implements Iterator<AlphaBlendingIterator.Pt> {
	public static class Pt {
		public double pos;
		public double val;
	}
	private static final double incSam = 1.0 / 16;
	/**
	 * Smoothstep 3p²−2p³ maps 0 to 0 and 1 to 1 with flat ends; 0.25 gives 0.15625.
	 */
	public static double smooth(double p) {
		return p*p*(3-2*p);		
	}
	protected boolean picked = true;
	protected int currIdx = 0;
	/**
	 * Starts one step below zero so the first advance lands on sample 0.
	 */
	protected double currSam = -incSam;
	protected JSONArray alphas;
	public AlphaBlendingIterator(JSONArray alphas) {
		this.alphas = alphas;
	}

	@Override
	public boolean hasNext() {
		moveToNext();
		if (currIdx == -1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public Pt next() {
		moveToNext();
		if (currIdx == -1) {
			throw new NoSuchElementException();
		} 
		picked  = true;
		JSONArray curr = alphas.getJSONArray(currIdx);
		JSONArray next = (currIdx+1<alphas.length())?alphas.getJSONArray(currIdx+1):curr;
		double currPos = curr.getDouble(0);
		double currVal = curr.getDouble(1);
		double nextPos = next.getDouble(0);
		double nextVal = next.getDouble(1);
		if (currPos < 0) currPos = 0;
		if (nextPos < 0) nextPos   = 0;
		if (currPos > 1) currPos = 1;
		if (nextPos > 1) nextPos   = 1;
		Pt pt = new Pt();
		double len = nextPos-currPos;
		double del = nextVal-currVal;
		pt.pos = currPos+len*currSam;
		pt.val = currVal+del*smooth(currSam);
		return pt;
	}
	protected void moveToNext() {
		if (currIdx == -1 || !picked) {
			return;
		}
		picked = false;
		// Leaving the last handle ends iteration, so that handle is yielded once at sample 0 and a
		// one-handle list yields nothing.
		if (currIdx == alphas.length()-1) {
			currIdx = -1;
		}
		currSam += incSam;
		if (currSam < 1.0 ) {
			return;
		}
		currSam = 0;
		currIdx++;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	public double getVal(double pos) {
		int i;
		for (i = 0; i < alphas.length(); i++) {
			if (alphas.getJSONArray(i).getDouble(0) >= pos) {
				break;
			}
		}
		// A position past the last handle, or at or before the first, takes that end's value
		// without blending.
		if (i == alphas.length()) {
			return alphas.getJSONArray(alphas.length()-1).getDouble(1);
		}
		if (i == 0) {
			return alphas.getJSONArray(0).getDouble(1);
		}
		JSONArray f = alphas.getJSONArray(i-1);
		JSONArray t = alphas.getJSONArray(i);
		double fPos = f.getDouble(0);
		double tPos = t.getDouble(0);
		double fac = (pos-fPos)/(tPos-fPos);
		double fVal = f.getDouble(1);
		double tVal = t.getDouble(1);
		return fVal+(tVal-fVal)*smooth(fac);
	}
		
}
