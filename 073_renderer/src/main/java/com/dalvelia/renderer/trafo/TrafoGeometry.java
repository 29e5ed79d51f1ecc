package com.dalvelia.renderer.trafo;

/**
 * What a trafo stack shows of the patient space.
 */
public enum TrafoGeometry {
	/** a plane fixed in the data, e.g. an image */
	Planar,
	/** the plane of the data itself, without position in patient space */
	InPlane,
	/** a plane moving through a volume, e.g. MPR */
	Sectional,
	/** a projection of a volume */
	Volumetric
}
