/*
 * Line stop criterion that allows any length, reports initial as true only for negative values and
 * never asks to stop.
 */
package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.ILineIterator;

public class DefaultLineStop implements ILineIterator.IStopCriteria {
	@Override
	public int getMaxLength() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public boolean initial(int pos, int value) {
		if (value < 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean stop(int value) {
		return false;
	}
};
