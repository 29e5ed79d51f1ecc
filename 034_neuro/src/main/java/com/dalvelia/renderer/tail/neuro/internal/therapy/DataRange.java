package com.dalvelia.renderer.tail.neuro.internal.therapy;

/**
 * A range of gait cycle cache bins.
 */
public class DataRange {
	/** Index of the cycle containing the last bin of the range. */
	public final int cycleIndex;
	/** First bin index of the range. */
	public final int from;
	/** Last bin index of the range (inclusive). */
	public final int to;
	/** The position of the first bin within its cycle. */
	public final int indexInCycle;
	/** Number of cycles in the range. The last cycle may not be complete. */
	public final int cycleCount;

	/**
	 * The empty range has to = from - 1, so its count to - from + 1 is 0 and extraction copies
	 * nothing.
	 */
	public DataRange() {
		this(-1, -1, -2, 0, 0);
	}

	public DataRange(int cycleIndex, int from, int to, int indexInCycle,
			int cycleCount) {
		this.cycleIndex = cycleIndex;
		this.from = from;
		this.to = to;
		this.indexInCycle = indexInCycle;
		this.cycleCount = cycleCount;
	}
}
