package com.dalvelia.shared.neuro.therapy;

/**
 * Description of a position inside a gait cycle.
 *
 */
public class PPGaitCycleDataIndex {
	
	/**
	 * The Index of the cycle that contains this index / in following ticks
	 */
	public int startCycleIdx;
	
	/**
	 * The index in the gait cycle data, used for interpolation
	 */
	public final int indexInData;
	
	/**
	 * The Index in the gait cycle
	 */
	public final int indexInCycle;
	
	/**
	 * startCycleIdx stays mutable so the index can be moved to a later cycle; the other two are
	 * fixed.
	 */
	public PPGaitCycleDataIndex(int startCycleIdx, int indexInData, int indexInCycle) {
		this.startCycleIdx = startCycleIdx;
		this.indexInData = indexInData;
		this.indexInCycle = indexInCycle;
	}
}
