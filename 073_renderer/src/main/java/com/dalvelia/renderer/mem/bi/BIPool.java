package com.dalvelia.renderer.mem.bi;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps image containers renderers do not use any more, for the next renderer of that size.
 */
public class BIPool {

	protected static final int MaxFree = 8;

	protected List<BIContainer> free = new ArrayList<BIContainer>();

	protected synchronized BIContainer get(int width, int height, int nr) {
		for (int i = 0; i < free.size(); i++) {
			if (free.get(i).fits(width, height, nr)) {
				return free.remove(i);
			}
		}
		return new BIContainer(width, height, nr);
	}

	public synchronized void release(BIContainer cont) {
		cont.freeAll();
		if (!free.contains(cont)) {
			free.add(cont);
		}
		if (free.size() > MaxFree) {
			free.remove(0);
		}
	}
}
