// Stand-in for the HEALPix Java class healpix.essentials.Vec3, written for this project: a vector in
// three dimensions.
package healpix.essentials;

public class Vec3 {

	public double x, y, z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
