/*
 * Computes a weighted center between the left and right foot positions and stores one of its three
 * parts per gait cycle bin: x, y, or x with each foot's plate x added. update interpolates nine
 * source channels between the same two sample indices, using each channel's own interpolation. It
 * then computes the center and keeps the part that matches the channel id given at construction.
 * The static array variant fills all three outputs per sample index instead. Values reach the bins
 * only through update, so the single-value getData hook is not used.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;

/**
 * Caches the body center computed from both feet for one of the body channels.
 */
public class GaitCycleCacheBody extends GaitCycleCache {
	private static final double supportInfluenceStartsAt = 100;
	private static final double minWeight = 0;

	public static class BodyCenter {
		public double y;
		public double xStatic;
		public double xDynamic;
	}
	
	private static final double bodyCenterX;

	private static final double bodyCenterY;

	static {
		bodyCenterX = -75;
		bodyCenterY = 0;
	}
	
	/**
	 * Fills indices 0 to bodyX_OUT.length - 1, so the other two output arrays and every channel
	 * must hold at least that many values; one BodyCenter is reused for every index.
	 */
	public static void calculateBodyCenter(double[] bodyX_OUT, 
			double[] bodyY_OUT,
			double[] bodyXplusPlate_OUT, PPChannel leftX, PPChannel leftY,
			PPChannel leftW, PPChannel rightX, PPChannel rightY,
			PPChannel rightW, PPChannel deload, PPChannel leftPlateX,
			PPChannel rightPlateX) {
		BodyCenter tmp = new BodyCenter();
		int count = bodyX_OUT.length;
		for (int i = 0; i < count; i++) {
			calculateBodyCenter(tmp, 
					leftX.get(i), 
					leftY.get(i), 
					leftW.get(i),
					rightX.get(i), 
					rightY.get(i), 
					rightW.get(i),
					deload.get(i),
					leftPlateX.get(i),
					rightPlateX.get(i));
			bodyX_OUT[i] = tmp.xStatic;
			bodyY_OUT[i] = tmp.y;
			bodyXplusPlate_OUT[i] = tmp.xDynamic;
		}
	} 

	private static void calculateBodyCenter(BodyCenter result,
			double leftX, 
			double leftY, 
			double leftW, 
			double rightX,
			double rightY, 
			double rightW,
			double deload,
			double leftPlateX, 
			double rightPlateX) {
		double bX;
		double bY;
		double bXplate;
		{
			// Since minWeight is zero, this only clamps negative weights to zero, so an unloaded
			// foot pulls the center nowhere.
			double wL = Math.max(0, leftW - minWeight);
			double wR = Math.max(0, rightW - minWeight);

			double total = wL + wR;

			if (total <= 0) {
				// no positive foot weight
				total = leftW + rightW;
				// With both weights exactly zero the center falls back to the plain midpoint,
				// which avoids dividing by zero.
				if (total == 0) {
					bX = 0.5 * leftX + 0.5 * rightX;
					bY = 0.5 * leftY + 0.5 * rightY;
					bXplate = 0.5 * (leftX + leftPlateX) + 0.5
							* (rightX + rightPlateX);
				} else {
					bX = (leftX * rightW + rightX * leftW) / total;
					bY = (leftY * rightW + rightY * leftW) / total;
					bXplate = ((leftX + leftPlateX) * rightW + (rightX + rightPlateX)
							* leftW)
							/ total;
				}
			} else {
				// Weighted mean: leftX 10 with weight 30 and rightX 40 with weight 10 gives (300 +
				// 400) / 40 = 17.5.
				bX = (leftX * wL + rightX * wR) / total;
				bY = (leftY * wL + rightY * wR) / total;
				bXplate = ((leftX + leftPlateX) * wL + (rightX + rightPlateX)
						* wR)
						/ total;
			}
		}
		result.y = bY;
		result.xStatic = bX;
		result.xDynamic = bXplate;
	}

	private PPChannelId channelId;
	private BodyCenter tmpResult = new BodyCenter();

	public GaitCycleCacheBody(PPChannelId channelId) {
		super(channelId.getName(), channelId.getInterpolation());
		this.channelId = channelId;
	}

	/**
	 * Overridden because the value depends on several channels rather than one getData source; all
	 * of them are read at the same indices and ratio, so the feet stay in step for this bin.
	 */
	@Override
	public void update(int index, int dataIdx1, int dataIdx2, double r,
			PressurePlateDataServer pp) {
		
		double leftX = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_L_X, dataIdx1, dataIdx2, r, pp);
		double leftY = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_L_Y, dataIdx1, dataIdx2, r, pp);
		double leftW = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_L_W, dataIdx1, dataIdx2, r, pp);
		double leftPlateX = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOTPLATE_L_X, dataIdx1, dataIdx2, r, pp);

		double rightX = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_R_X, dataIdx1, dataIdx2, r, pp);
		double rightY = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_R_Y, dataIdx1, dataIdx2, r, pp);
		double rightW = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOT_R_W, dataIdx1, dataIdx2, r, pp);
		double rightPlateX = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.FOOTPLATE_R_X, dataIdx1, dataIdx2, r, pp);
		
		double deload = GaitCycleChannelCache.getChannelDataInterpolated(PPChannelId.DELOAD, dataIdx1, dataIdx2, r, pp);
		
		calculateBodyCenter(tmpResult, leftX, leftY, leftW, rightX, rightY, rightW, deload, leftPlateX, rightPlateX);

		double value;
		// Only the three body ids are handled; a cache built with any other id is created without
		// error but throws on its first update.
		switch (channelId) {
		case BODY_X:
			value = tmpResult.xStatic;
			break;
		case BODY_Y:
			value = tmpResult.y;
			break;
		case BODY_X_PLUS_PLATE:
			value = tmpResult.xDynamic;
			break;
		default:
			throw new IllegalStateException("programming error");
		}

		setValue(index, value);
	}

	@Override
	protected double getData(int dataIdx, PressurePlateDataServer pp) {
		throw new UnsupportedOperationException();
	}

}
