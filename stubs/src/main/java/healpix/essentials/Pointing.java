// Stand-in for the HEALPix Java class healpix.essentials.Pointing, written for this project: a
// direction as colatitude theta (0 at the north pole) and longitude phi, in radians.
package healpix.essentials;

public class Pointing {

	public double theta, phi;

	public Pointing(double theta, double phi) {
		this.theta = theta;
		this.phi = phi;
	}
}
