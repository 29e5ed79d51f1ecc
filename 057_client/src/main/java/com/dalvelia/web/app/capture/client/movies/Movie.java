/*
 * Holds one movie's index, name, dimensions, declared frame count and frame rate, plus a set of
 * frame ids added and removed one at a time. getFrameCount counts that set and is independent of
 * nrOfFrames.
 */
package com.dalvelia.web.app.capture.client.movies;

import java.util.HashSet;
import java.util.Set;

public class Movie {

	protected int idx;
	protected String name;
	protected int hDim;
	protected int vDim;
	protected int nrOfFrames;
	protected int fps;
	/**
	 * As a set, a duplicate add is ignored: adding 5 twice and then removing 5 once leaves a count
	 * of 0.
	 */
	protected Set<Integer> fraIds = new HashSet<Integer>();

	public Movie(int idx, String name, int hDim, int vDim, int nrOfFrames,
			int fps) {
		set(idx, name, hDim, vDim, nrOfFrames, fps);
	}

	/**
	 * Overwrites every scalar field but leaves fraIds untouched.
	 */
	public void set(int idx, String name, int hDim, int vDim, int nrOfFrames,
			int fps) {
		this.idx = idx;
		this.name = name;
		this.hDim = hDim;
		this.vDim = vDim;
		this.nrOfFrames = nrOfFrames;
		this.fps = fps;
	}

	public int getIdx() {
		return idx;
	}

	public String getName() {
		return name;
	}

	public int getHori() {
		return hDim;
	}

	public int getVert() {
		return vDim;
	}

	public int getNrOfFrames() {
		return nrOfFrames;
	}

	public int getFps() {
		return fps;
	}

	public void addFrame(int fraId) {
		fraIds.add(fraId);
	}

	public void removeFrame(int fraId) {
		fraIds.remove(fraId);
	}

	public int getFrameCount() {
		return fraIds.size();
	}
}
