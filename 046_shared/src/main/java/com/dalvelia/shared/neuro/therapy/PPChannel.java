package com.dalvelia.shared.neuro.therapy;

/**
 * Generic data type for pathokineticplate channels. 
 * @see PPChannelId
 */
public class PPChannel extends ExpandableData {
	
	public final String id;
	public final double sampleRate;
	public final double sampleScale;
	
	/**
	 * Sub-classes: Use controlled mane
	 * @param data The data array - CAN be null in subclasses
	 * @param actualLength actual used elements in data
	 */
	PPChannel(String id, double[] data, double sampleRate, double sampleScale, int actualLength) {
		this.id = id;
		this.data = data;
		this.sampleRate = sampleRate;
		this.sampleScale = sampleScale;
		this.length = actualLength;
	}
	
	public PPChannel(String id, double[] data, double sampleRate, double sampleScale) {
		this(id, data, sampleRate, sampleScale, data.length);
	}
	
	/**
	 * Limited by the used length, not the array size.
	 */
	public void set(int idx, double d) {
		if (idx>=0&&idx<getLength()) data[idx]=d;
		else throw new IndexOutOfBoundsException("Invalid index");
	}
	
	/**
	 * Both bounds are inclusive and clipped to 0..length-1; a range wholly outside the data gives
	 * an empty array.
	 */
	public double [] get(int from, int to) {
		if (to<from) throw new IndexOutOfBoundsException("invalid indices");
		if (getLength()==0) return new double[0];
		from=Math.max(0, from);
		to=Math.min(getLength()-1, to);
		if (to<from) return new double[0];
		double [] r = new double[to-from+1];
		for (int i=from;i<=to;i++) r[i-from]=data[i];
		return r;
	}
	
	/**
	 * A channel that always has only 0 values.
	 *
	 */
	public static class ZeroChannel extends PPChannel {
		/**
		 * Length 0 with null data; only get(int) is overridden, so get(from, to) returns an empty
		 * array.
		 */
		public ZeroChannel(PPChannel template) {
			super("zero", null, template.sampleRate, template.sampleScale, 0);
		}
		
		@Override
		public void set(int idx, double d) {
			//do nothing
		}
		
		@Override
		public double get(int idx) {
			return 0d;
		}
	}	

}
