/*
 * Static numeric helpers over double arrays. Element-wise arithmetic writes into a caller-supplied
 * result array, or into a new one when result is null. Range statistics work over half-open index
 * ranges [from, to), and the whole-array overloads delegate to them. Decimal rounding and
 * interpolation strategies map a position between two x values to a value between two samples.
 */
package com.dalvelia.shared.math;

public class MathUtils {
	
	public static double [] addArrays(double [] result, double [] c1, double [] c2, int from, int to) {
		if (result==null) result = new double[to-from];
		for (int i=from;i<to;i++) result[i]=c1[i]+c2[i];
		return result;
	}
	
	public static double [] addArrays(double [] result, double [] c1, double [] c2) {
		// The length comes from c1, so c2 and any result that is passed in must be at least as
		// long.
		return addArrays(result, c1, c2, 0, c1.length);
	}
	
	public static double [] addArrays(double [] c1, double [] c2) {
		return addArrays(null, c1, c2);
	}
	
	public static double [] subArrays(double [] result, double [] c1, double [] c2) {
		if (result==null) result = new double[c1.length];
		for (int i=0;i<c1.length;i++) result[i]=c1[i]-c2[i];
		return result;
	}
	
	public static double [] subArrays(double [] c1, double [] c2) {
		return subArrays(null, c1, c2);
	}	
	
	public static double [] mulArrays(double [] result, double [] c1, double [] c2) {
		if (result==null) result = new double[c1.length];
		for (int i=0;i<c1.length;i++) result[i]=c1[i]*c2[i];
		return result;
	}

	
	public static double [] divArrays(double [] result, double [] c1, double [] c2, double clampValue) {
		if (result==null) result = new double[c1.length];
		for (int i=0;i<c1.length;i++) {
			// Any divisor below 1E-4 yields clampValue instead of the quotient, including zero and
			// every negative value. For example, 5/0.00005 gives clampValue and 5/0.5 gives 10.
			if (c2[i]<1E-4) result[i]=clampValue;
			else result[i]=c1[i]/c2[i];
		}
		return result;
	}
	

	public static double min(double [] c, int from, int to) {
		// An empty range returns Double.MAX_VALUE unchanged.
		double result = Double.MAX_VALUE;
		for (int i=from;i<to;i++) result=Math.min(result, c[i]);
		return result;
	}
	
	public static double max(double [] c, int from, int to) {
		// An empty range returns -Double.MAX_VALUE unchanged.
		double result = -Double.MAX_VALUE;
		for (int i=from;i<to;i++) result=Math.max(result, c[i]);
		return result;
	}
	
	
	/**
	 * Berechnet Mittelwert aus c zwischen Index from (einschliesslich) und to (ausschliesslich)
	 * Achtung: 0 Elemente machen keinen Sinn!
	 */
	public static double mean(double [] c, int from, int to) {
		double result = 0d;
		for (int i=from;i<to;i++) result+=c[i];		
		int count = to-from;
		// With one element the sum is already the mean, and an empty range returns 0.
		if (count>1) result/=count;
		return result;
	}
	
	/**
	 * Berechnet Standardabweichung aus c zwischen Index from (einschliesslich) und to (ausschliesslich)
	 * Achtung: < 3 Elemente machen keinen Sinn!
	 */
	public static double std(double [] c, int from, int to) {
		double mu = mean(c, from, to);
		double result = 0;
		for (int i=from;i<to;i++) result+=(c[i]-mu)*(c[i]-mu);
		int count = to-from;
		// The summed squares are divided by n-1 only for three or more elements. With two elements
		// they stay undivided, and one or zero elements give 0.
		if (count>2) result/=(count-1);
		result=Math.sqrt(result);
		return result;
	}
	

	public static double sum(double [] c, int from, int to) {
		double result = 0;
		for (int i=from;i<to;i++) result+=c[i];
		return result;
	}
	
	public static double min(double [] c) {
		return min(c, 0, c.length);
	}
	
	public static double max(double [] c) {
		return max(c, 0, c.length);
	}
	

	public static double mean(double [] c) {
		return mean(c, 0, c.length);
	}

	public static double std(double [] c) {
		return std(c, 0, c.length);
	}

	
	public static double sum(double [] c) {
		return sum(c, 0, c.length);
	}
	
	public static void mul(double [] c, double const_) {
		// Scales c in place and returns nothing.
		for (int i=0;i<c.length;i++) c[i]*=const_;
	}
	
	
	
	public static double round(double val, int decimals) {
		double factor = Math.pow(10, decimals);
		// Example: round(1.2345, 1) scales to 12.345, rounds to 12 and gives 1.2; round(1234, -2)
		// gives 12 then 1200.
		return Math.round(val*factor)/factor;
	}
	
	
	public static abstract class Interpolation {
		public abstract double interpol(double v1, double v2, double i );
		public double interpol(double x1, double x2, double v1, double v2, double x ) {
			// The fraction of the way from x1 to x2. For example, x1=0, x2=10, x=4 gives i=0.4,
			// and linear interpolation of 10 and 20 then yields 14.
			double i= (x-x1)/(x2-x1);
			// Nearly coincident x values force i to 0 and discard the unusable quotient.
			if (Math.abs(x2-x1)<1E-3) i = 0;
			return interpol(v1, v2, i);
		}
	}
	
	public static class LinearInterpolation extends Interpolation {
		public static LinearInterpolation INSTANCE = new LinearInterpolation();
		
		protected LinearInterpolation() {}
		
		
		public double interpol(double v1, double v2, double i) {
			return v1*(1-i)+v2*i;
		}
	}
	
	public static class NearestInterpolation extends Interpolation {
		public static NearestInterpolation INSTANCE = new NearestInterpolation();
		
		protected NearestInterpolation() {}
		
		
		public double interpol(double v1, double v2, double i ) {
			// A tie at exactly 0.5 picks v1.
			return (i<=0.5)?v1:v2;
		}
	}

	public static class LinearCircularInterpolation extends LinearInterpolation {
		private double from;
		private double to;
		private double range;
		
		public LinearCircularInterpolation(double from, double to) {
			this.from = from;
			this.to = to;
			this.range = this.to-this.from;
		}
		
		@Override
		public double interpol(double v1, double v2, double i) {
			// Moves v2 forward by one range so interpolation runs upward across the wrap point,
			// and the modulo brings the result back. With 0..360, v1=350, v2=10, i=0.5: v2 becomes
			// 370, the midpoint is 360, and 360%360 gives 0.
			if (v2<v1) v2+=range;
			return (super.interpol(v1, v2, i)-from)%range+from;
		}
		
		@Override
		public double interpol(double x1, double x2, double v1, double v2, double x ) {
			// The inherited method calls the overridden three-argument interpol, which does not
			// add the range again because v2 is no longer below v1.
			if (v2<v1) v2+=range;
			return (super.interpol(x1, x2, v1, v2, x)-from)%range+from;
		}
	}
}
