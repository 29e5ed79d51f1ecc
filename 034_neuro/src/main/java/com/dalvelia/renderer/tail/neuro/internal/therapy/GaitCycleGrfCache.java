/*
 * Computes left or right ground reaction force as a percentage of body weight, either for whole
 * channels into an array or for one gait-cycle bin at a time. update interpolates the deload and
 * both foot-weight channels between two plate samples, reads the body weight estimate from the
 * cache manager and stores one value with setValue. getData is not supported, because values come
 * only from update.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;

public class GaitCycleGrfCache extends GaitCycleCache {

	private PPChannelId channelId;

	/**
	 * Each input channel is read at every index of out, so out's length sets how many samples are
	 * used; a body weight of zero or below fills every slot with 0.
	 */
	public static void calculate(PPChannelId c, double[] out, PPChannel deload,
			PPChannel leftW, PPChannel rightW, double bodyWeight) {
		for(int i = 0; i < out.length; i++) {
			out[i] = (bodyWeight > 0) ? calculate(c, deload.get(i), leftW.get(i), rightW.get(i), bodyWeight) : 0;
		}
	}

	/**
	 * Only GRF_L and GRF_R are handled, and any other id throws. For example, a left weight of 350
	 * with a body weight of 700 gives 350 * 100 / 700 = 50.
	 */
	private static double calculate(PPChannelId c, double deload, double leftW, double rightW, double bodyWeight) {
		switch(c) {
			case GRF_L:
				return leftW * 100 / bodyWeight;
			case GRF_R:
				return rightW * 100 / bodyWeight;
			default:
				throw new IllegalStateException("programming error");
		}
	}

	/**
	 * The id must be GRF_L or GRF_R, or every later update throws.
	 */
	public GaitCycleGrfCache(PPChannelId id) {
		super(id.getName(), id.getInterpolation());

		channelId = id;
	}

	@Override
	public void update(int index, int dataIdx1, int dataIdx2, double ratio, PressurePlateDataServer plateData) {
		double deload = GaitCycleChannelCache.getChannelDataInterpolated(
				PPChannelId.DELOAD, dataIdx1, dataIdx2, ratio, plateData);
		double wL = GaitCycleChannelCache.getChannelDataInterpolated(
				PPChannelId.FOOT_L_W, dataIdx1, dataIdx2, ratio, plateData);
		double wR = GaitCycleChannelCache.getChannelDataInterpolated(
				PPChannelId.FOOT_R_W, dataIdx1, dataIdx2, ratio, plateData);
		double bodyWeight = this.getCacheManager().getBodyWeightEstimate();
		// Estimates under 10 count as no estimate, and the result is then 0, which also avoids
		// dividing by a tiny weight.
		bodyWeight = (bodyWeight < 10d) ? 0 : bodyWeight;

		double value = (bodyWeight > 0) ? calculate(channelId, deload, wL, wR, bodyWeight) : 0;
		this.setValue(index, value);
	}

	@Override
	protected double getData(int dataIdx, PressurePlateDataServer plateData) {
		throw new UnsupportedOperationException();
	}

}
