/*
 * Scores a voxel by casting rays along every direction of a sampling sphere and returning the
 * share that end validly. The shortest valid ray length is kept as the radius. Stopping is
 * governed by an InsideBoneStop that initPass rebuilds, so initPass must run before evaluate. The
 * four-argument constructor calls it and also allocates per-direction result points.
 */
package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.VoxelCriteria;
import com.dalvelia.seg.tasks.vessels.SamplingSphere;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class InsideBoneCriteria extends VoxelCriteria {

    private IVolume vol;
    private double radiusUnit;
    private InsideBoneStop stop;
    int maxError;

	public InsideBoneCriteria(IVolume vol)
	{
		this.vol = vol;
	    // Sampling uses the finest spacing, and lut maps each stored value to itself.
	    double minSpacing = Math.min(vol.getXSpacing(), Math.min(vol.getYSpacing(), vol.getZSpacing()));
		ss = new SamplingSphere(vol,minSpacing);
		int range = vol.getValueTrafo().getStoredValueRange();
		lut = new int[range];
		for(int i = 0;i < lut.length;i++)
			lut[i] = i;
	}
    public InsideBoneCriteria(IVolume vol, int stopMinValHU, int stopMaxValHU, int stopGradHU)
    {
    	this(vol);
	    IValueTrafo vTra = vol.getValueTrafo();
		int stopMinValDat = (int)vTra.lo2da(stopMinValHU);
		int stopMaxValDat = (int)vTra.lo2da(stopMaxValHU);
		// The gradient is converted as a difference from the converted value of 0, so a linear
		// offset cancels and only the scale remains.
		int stopGradDat   = (int)(vTra.lo2da(stopGradHU) - vTra.lo2da(0));
		initPass(stopMinValDat,stopMaxValDat,stopGradDat, 50, 0.0);
		
		ptsSamUnit = new Point3d[(int) ss.getCount()];
		for (int i = 0; i < ptsSamUnit.length; i++)
		{
			ptsSamUnit[i] = new Point3d();
		}
		ptsType =new int[ptsSamUnit.length];
    }
    public void initPass(int stopMinValDat, int stopMaxValDat, int stopGradDat, int maxLen,double errThresh)
    {
		lin = vol.getLineIterator(1,stop = new InsideBoneStop(stopMinValDat, stopMaxValDat, stopGradDat, maxLen));
		// maxError is the number of invalid rays allowed: errThresh 0.75 with 100 directions
		// allows 25, while 0.0 allows all 100.
		maxError = (int)((1 - errThresh) * ss.getCount());
    }
    public double evaluate(double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int type) {
        return evaluate(0,(int) xPos, (int) yPos, (int) zPos, xDir, yDir, zDir, type);
    }
    
    private Point3d ori = new Point3d();
    
    public double evaluate(int value, int xPos, int yPos, int zPos, int xDir, int yDir, int zDir, int type) {
        ori.x = xPos;
        ori.y = yPos;
        ori.z = zPos;
        radiusUnit = Double.MAX_VALUE;
        int stopped = 0;
        int err = 0;
        for (int i = 0; i < ss.getCount(); i++) {
            Vector3d col = ss.getDirectionData(i);
            // For type 1, directions pointing up in z are mirrored downward.
            if (type == 1) {
                if (col.z > 0) {
                    col = new Vector3d(col.x, col.y, -col.z);
                } else if (type == 2 && col.z < 0) {
                    col = new Vector3d(col.x, col.y, -col.z);
                }
            }
            int radiSam = lin.distance(ori, col, lut);
            // A ray is valid only when the stop object reports a stop reason and the distance is
            // above 1. The stop object reflects the ray just traced, so it must be read right
            // after lin.distance.
            boolean valid = (!stop.getStopReason() || (radiSam <= 1)) ? false : true;
            if (valid) {
                stopped++;
                if (radiusUnit > radiSam) {
                    radiusUnit = radiSam;
                }
            } else {
            	err++;
            }
			// With sample points allocated, each ray records its type and end point and the early
			// exit is not taken; otherwise evaluation returns 0 once err exceeds maxError.
			if (ptsSamUnit != null)
			{
				if (valid)
					ptsType[i] = 0;
				else
					ptsType[i] = 1;
				Vector3d unit = ss.getDirectionsUnit(i);
				Point3d pt = ptsSamUnit[i];
				pt.x = unit.x * radiSam;
				pt.y = unit.y * radiSam;
				pt.z = unit.z * radiSam;
			}
			else
			{
				if (err > maxError)
					return 0;
			}
        }
        return (double) stopped / ss.getCount();
    }

    /**
     * Shortest valid ray of the last evaluation, or Double.MAX_VALUE if none was valid before it
     * ended.
     */
    public double lastRadiusUnit() {
        return radiusUnit;
    }

    public double lastEigenValue() {
        return 0;
    }

    public double lastDiameterMM() {
        return 0;
    }
}
