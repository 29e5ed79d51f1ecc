package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;


/**
 * Provides common operations on geometric primitives.
 */
public class GeoUtil {
    /**
     * Tolerance for various errors.
     */
    public static final double Tolerance = 1.0e-10;
    
    /**
     * Gets one perpendicular vector from a given vector.
     * @param v The given vector, should not be of zero length.
     * @return The perpendicular vector.
     * @throws RuntimeException If the given vector is of zero length.
     */
    public static Vector3d orthogonal(Vector3d v) 
            throws RuntimeException {
        // Not all three components can exceed 0.6 of the length, since 3 × 0.36 > 1, so one branch
        // below always applies. The pair that branch keeps holds at least 64% of the squared
        // length, so c is always finite.
        double vlen = 0.6 * v.length();
        
        // Only an exact zero length is rejected. Tiny nonzero vectors still get a unit result.
        if(vlen == 0) throw new RuntimeException("Vector is of zero length.");
        
        double c;
        if(Math.abs(v.x) <= vlen) {
            // orthogonal in (y,z)
            c = 1 / Math.sqrt(v.y * v.y + v.z * v.z);
            // Swapping the pair and negating one term gives a zero dot product with v, and c
            // scales the result to unit length.
            return new Vector3d(0, c * v.z, -c * v.y);
        }
        else if(Math.abs(v.y) <= vlen) {
            // orthogonal in (x,z)
            c = 1 / Math.sqrt(v.x * v.x + v.z * v.z);
            return new Vector3d(-c * v.z, 0, c * v.x);
        }
        else {
            // orthogonal in (x,y)
            c = 1 / Math.sqrt(v.x * v.x + v.y * v.y);
            return new Vector3d(c * v.y, -c * v.x, 0);
        }
    }

    /**
     * Composites two tuples, alpha * u1 + beta * u2.
     * @param alpha Alpha
     * @param u1 Tuple 1
     * @param beta Beta
     * @param u2 Tuple 2
     * @return The composite tuple.
     */
    public static Vector3d composite(double alpha, Tuple3d u1, double beta, Tuple3d u2) {
        // Each coordinate uses the compensated combination. Taking Tuple3d lets points and vectors
        // be mixed, and the result is always a new Vector3d.
        double x = GeoUtil.linearCombination(alpha, u1.x, beta, u2.x);
        double y = GeoUtil.linearCombination(alpha, u1.y, beta, u2.y);
        double z = GeoUtil.linearCombination(alpha, u1.z, beta, u2.z);
        return new Vector3d(x, y, z);
    }

    /**
     * Computes alpha * u1 + beta * u2 with compensated precision. If the
     * compensated result is NaN, uses straight floating point arithmetic.
     * @param alpha A real number
     * @param u1 A real number
     * @param beta Another real number
     * @param u2 Another real number
     * @return alpha * u1 + beta * u2
     */
    public static double linearCombination(double alpha, double u1, double beta, double u2) {
	// Split each operand into a high part (low 27 mantissa bits cleared)
	// and a low part, so the partial products can be formed exactly.
	double alphaHigh = Double.longBitsToDouble(Double.
		doubleToRawLongBits(alpha) & ~0x07ffffffL);
	// Both halves of the split are exact, and the product of two 26-bit high parts fits a double
	// without rounding.
	double alphaLow = alpha - alphaHigh;
	double u1High = Double.longBitsToDouble(Double.
		doubleToRawLongBits(u1) & ~0x07ffffffL);
	double u1Low = u1 - u1High;

	// alpha * u1 and its rounding error
	double prod1High = alpha * u1;
	// Exact rounding error of alpha * u1, found by taking the partial products away from the
	// rounded product.
	double prod1Low = alphaLow * u1Low - (prod1High - alphaHigh * u1High
		- alphaLow * u1High - alphaHigh * u1Low);

	double betaHigh = Double.longBitsToDouble(Double.
		doubleToRawLongBits(beta) & ~0x07ffffffL);
	double betaLow = beta - betaHigh;
	double u2High = Double.longBitsToDouble(Double.
		doubleToRawLongBits(u2) & ~0x07ffffffL);
	double u2Low = u2 - u2High;

	// beta * u2 and its rounding error
	double prod2High = beta * u2;
	double prod2Low = betaLow * u2Low - (prod2High - betaHigh * u2High
		- betaLow * u2High - betaHigh * u2Low);

	// sum of the high parts and its rounding error
	double s12High = prod1High + prod2High;
	double s12Prime = s12High - prod2High;
	// Exact rounding error of adding the two high products.
	double s12Low = prod2High - (s12High - s12Prime) + (prod1High - s12Prime);

	double x = s12High + (prod1Low + prod2Low + s12Low);

	// An infinite intermediate, such as an overflowing product, turns the correction terms into
	// NaN. Plain arithmetic then returns the infinity instead.
	if(Double.isNaN(x)) x = alpha*u1 + beta * u2;

	return x;
    }
}
