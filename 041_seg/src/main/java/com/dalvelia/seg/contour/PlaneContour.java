/*
 * Holds one planar contour: its id, point array, display properties, an optional plane normal and
 * a bounding box, all read and replaced through the IPlanarContour getters and setters.
 * ContourResampler reads these values to decide whether a contour is drawn on a display plane and
 * in which color.
 */
package com.dalvelia.seg.contour;

import com.dalvelia.seg.IPlanarContour;
import com.dalvelia.seg.MaskVisualProperties;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PlaneContour implements IPlanarContour {
	protected String id;
	protected Point3d[] contourPoints;
	protected MaskVisualProperties visualProperties;
	protected Vector3d normalVector;
	/**
	 * Starts as a two-slot array whose entries are null until setBoundingBox replaces the whole
	 * array.
	 */
	Point3d[] boundingBox;

	public PlaneContour(String id, Point3d contourPoints[], Vector3d normalVector) {
		this(id, contourPoints);
		this.normalVector = normalVector;
	}
	
	/**
	 * Leaves normalVector null, and ContourResampler prints a message and skips contours that have
	 * no normal.
	 */
	public PlaneContour(String id, Point3d contourPoints[]) {
		this.visualProperties = new MaskVisualProperties();
		this.id = id;
		this.contourPoints = contourPoints;
		this.boundingBox = new Point3d[2];
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public MaskVisualProperties getProperties() {
		return visualProperties;
	}

	@Override
	public void setProperties(MaskVisualProperties properties) {
		this.visualProperties = properties;
	}
		
	@Override
	public Point3d[] getContourPoints() {
		return contourPoints;
	}
	
	@Override
	public void setBoundingBox(Point3d[] boundingBox) {
		this.boundingBox = boundingBox;
	}
	
	@Override
	public Point3d[] getBoundingBox() {
		return boundingBox;
	}
	
	@Override
	public Vector3d getNormalVector() {
		return normalVector;
	}
}
