package com.dalvelia.renderer;

/**
 * Marks the renditions of one request that many renderers answer together; finished when all are
 * handed out.
 */
public class SharedContent {

	protected boolean finished;

	public synchronized void addFinished() {
		finished = true;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return finished;
	}
}
