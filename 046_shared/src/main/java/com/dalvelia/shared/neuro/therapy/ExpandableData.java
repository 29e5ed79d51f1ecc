package com.dalvelia.shared.neuro.therapy;

/**
 * A Data type that contains a data array in which not every element must be occupied
 */
public class ExpandableData {
	/**
	 * Only the first length elements are meaningful; the array may be longer or null.
	 */
	double [] data;
	int length;


	/**
	 * The number of data elements
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Get the value at idx. The valid indexes depend on implementing sub-classes.
	 */
	public double get(int idx) {
		return data[idx];
	}
}
