package com.dalvelia.renderer.img.trafo.orientation;

import javax.vecmath.Vector3d;

public class OrientationImgTrafo
	extends OrientationTrafo
{
	
	public OrientationImgTrafo(String id) {	
		super(id);
	}

	@Override
	protected void project(Vector3d wX, Vector3d wY, Vector3d wZ, Vector3d vZ) {
		
		// Remove the vZ component from wX and wY (unless they are parallel to vZ),
		// then complete the axes with wZ.

		Vector3d n = new Vector3d(vZ);					
		// n is the part of wX along vZ; if wX is already that part, it is parallel to vZ and is
		// only normalized.
		n.scale(wX.dot(vZ));
		if(!wX.epsilonEquals(n, 0.0001))
			wX.sub(n);
		wX.normalize();
						
		n = new Vector3d(vZ);					
		n.scale(wY.dot(vZ));
		if(!wY.epsilonEquals(n, 0.0001))
			wY.sub(n);
		wY.normalize();					
						
		// wZ is the cross product of the two work axes, giving a right handed set.
		wZ.cross(wX, wY);
	}
}
