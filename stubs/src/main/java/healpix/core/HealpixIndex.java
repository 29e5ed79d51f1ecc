// Stand-in for the HEALPix Java class healpix.core.HealpixIndex, written for this project: the
// 12 * nside^2 pixels of equal area on the sphere in the RING scheme (Gorski et al. 2005, ApJ 622,
// 759, section 4), pixel centres as angles or unit vectors.
package healpix.core;

import healpix.essentials.Pointing;
import healpix.essentials.Vec3;

public class HealpixIndex {

	private final long nside;
	private final long npix;
	/** Pixels in the north polar cap, 2 nside (nside - 1). */
	private final long ncap;

	public HealpixIndex(int nside) {
		this.nside = nside;
		this.npix = 12L * nside * nside;
		this.ncap = 2L * nside * (nside - 1);
	}

	public long getNpix() {
		return npix;
	}

	public Pointing pix2ang(long pix) {
		double[] zphi = pix2zphi(pix);
		return new Pointing(Math.acos(zphi[0]), zphi[1]);
	}

	public Vec3 pix2vec(long pix) {
		double[] zphi = pix2zphi(pix);
		double sth = Math.sqrt((1 - zphi[0]) * (1 + zphi[0]));
		return new Vec3(sth * Math.cos(zphi[1]), sth * Math.sin(zphi[1]), zphi[0]);
	}

	/** z = cos(theta) and phi of the centre of pixel pix. */
	private double[] pix2zphi(long pix) {
		double z, phi;
		if (pix < ncap) { // north polar cap
			long iring = (1 + isqrt(1 + 2 * pix)) >> 1;
			long iphi = pix + 1 - 2 * iring * (iring - 1);
			z = 1 - iring * iring * 4.0 / npix;
			phi = (iphi - 0.5) * Math.PI / 2 / iring;
		} else if (pix < npix - ncap) { // equatorial belt
			long ip = pix - ncap;
			long iring = ip / (4 * nside) + nside;
			long iphi = ip % (4 * nside) + 1;
			double fodd = ((iring + nside) & 1) != 0 ? 1 : 0.5;
			z = (2 * nside - iring) * 2.0 / (3 * nside);
			phi = (iphi - fodd) * Math.PI / (2 * nside);
		} else { // south polar cap
			long ip = npix - pix;
			long iring = (1 + isqrt(2 * ip - 1)) >> 1;
			long iphi = 4 * iring + 1 - (ip - 2 * iring * (iring - 1));
			z = iring * iring * 4.0 / npix - 1;
			phi = (iphi - 0.5) * Math.PI / 2 / iring;
		}
		return new double[] { z, phi };
	}

	private static long isqrt(long v) {
		long r = (long) Math.sqrt(v);
		while (r * r > v)
			r--;
		while ((r + 1) * (r + 1) <= v)
			r++;
		return r;
	}
}
