package com.dalvelia.renderer.img.trafo.orientation;

import javax.vecmath.Vector3d;

public class OrientationVolTrafo
	extends OrientationTrafo
{

	public OrientationVolTrafo(String id) {	
		super(id);
	}

	@Override
	protected void project(Vector3d wX, Vector3d wY, Vector3d wZ, Vector3d vZ) {		
			
		// wX and wY are kept as they are; wZ completes the axes.
		wZ.cross(wX, wY);
	}
}
