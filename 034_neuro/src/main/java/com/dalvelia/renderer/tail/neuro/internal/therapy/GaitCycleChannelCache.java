/*
 * Caches one pressure plate channel per gait cycle bin from its raw samples; the static helpers
 * let other caches, such as the body cache, read and interpolate any channel by id.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.neuro.therapy.IChannelId;
import com.dalvelia.shared.neuro.therapy.PPChannelId;

/**
 * Caches the values of a single pressure plate channel.
 */
public class GaitCycleChannelCache extends GaitCycleCache {
	private PPChannelId channelId;
	
	protected static double getChannelData(IChannelId c, int dataIdx, PressurePlateDataServer pp) {
		return pp.getChannel(c).get(dataIdx);  
	}

	/**
	 * Uses the channel's own interpolation at ratio r, not the calling cache's.
	 */
	protected static double getChannelDataInterpolated(IChannelId c, int dataIdx1, int dataIdx2, double r, PressurePlateDataServer pp) {
		double v1 = getChannelData(c, dataIdx1, pp);
		double v2 = getChannelData(c, dataIdx2, pp);
		return c.getInterpolation().interpol(v1, v2, r);
	}

	public GaitCycleChannelCache(PPChannelId cid) {
		super(cid.getName(), cid.getInterpolation());
		this.channelId = cid;
	}
	
	@Override
	protected double getData(int dataIdx, PressurePlateDataServer pp) {
		return pp.getChannel(channelId).get(dataIdx);
	}
}
