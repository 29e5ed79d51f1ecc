package com.dalvelia.shared.neuro.therapy;

/**
 * A type for a sequence of data inside a gait cycle. This data can be visualized in a meaningful way inside the cycle 
 * and doesn't have to be used for the bin calculation
 *
 */
public class PPGaitCycleData extends ExpandableData {
	
	public final IChannelId id;
	
	public PPGaitCycleData(IChannelId id, double [] data) {
		this(id, data, data.length);
	}

	/**
	 * dataCount may be smaller than data.length; only that many elements are used.
	 */
	public PPGaitCycleData(IChannelId id, double [] data, int dataCount) {
		this.id=id;
		this.data=data;
		this.length = dataCount;
	}


	/**
	 * Returns the backing array itself, including unused trailing elements.
	 */
	public double [] getData() {
		return data;
	}
	


}
