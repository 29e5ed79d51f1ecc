/*
 * Names a data channel and the interpolation applied to its values.
 */
package com.dalvelia.shared.neuro.therapy;

import com.dalvelia.shared.math.MathUtils;

public interface IChannelId {
	public String getName();

	public MathUtils.Interpolation getInterpolation();
}
