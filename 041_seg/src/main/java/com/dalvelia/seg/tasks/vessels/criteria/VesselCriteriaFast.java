/*
 * Scores a voxel as a tube cross-section by sampling two rings of 32 points around it, with the
 * rings oriented by one of 26 neighbour directions. The constructor precomputes the ring offsets
 * for each direction, and evaluation looks them up by a packed direction index. The inner ring
 * must stay inside the value window and close to the centre value, while the outer ring should
 * differ from it. The score is the product of these homogeneity and border terms.
 */
package com.dalvelia.seg.tasks.vessels.criteria;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

public class VesselCriteriaFast
implements IVesselCriteria
{
	private IBrickIterator bItr;
	/**
	 * Points per ring; it also scales both homogeneity thresholds and the border normaliser.
	 */
	private int ticks = 32;
	/**
	 * 64-slot tables indexed by lookup, holding integer voxel offsets per direction.
	 */
	private Point3i [][] inner;
	private Point3i [][] outer;
	/**
	 * Summed inner deviation tolerated at no cost (640 with 32 ticks); minHomogenity (6400) is the
	 * span beyond it at which a voxel is rejected.
	 */
	private int tolHomogenity;
	private double minHomogenity;
	private int minValDat;
	private int maxValDat;

	/**
	 * @param radiusMM Approximate radius of tubes
	 * @param minValDat pass a HU converted dataset value
	 * @param maxValDat pass a HU converted dataset value
	 */
	public VesselCriteriaFast (IVolume vol, double radiusMM, int minValDat, int maxValDat)
	{
		bItr = vol.getBrickIterator ();
		double zScale = vol.getZScale ();
		// Uses the x spacing only; the z difference is handled through zScale in prep.
		double radiusVox = radiusMM / vol.getXSpacing ();
		inner = preprocessOffsets (radiusVox * 0.75, zScale);
		// Outer ring radius: for a 4-voxel radius, max(5.4, 8) = 8, against 3 for the inner ring.
		outer = preprocessOffsets (Math.max (radiusVox * 1.35, radiusVox + 4), zScale);
		tolHomogenity = ticks * 20;
		minHomogenity = ticks * 200;
		this.minValDat = minValDat;
		this.maxValDat = maxValDat;
	}

	private Point3i [][] preprocessOffsets (double radius, double zScale)
	{
		// A circle in the xy plane, in 11.25 degree steps.
		Point3d [] template = new Point3d [ticks];
		for (int t = 0; t < ticks; t++)
		{
			double a = t * (360d / ticks) / 180d * Math.PI;
			template [t] = new Point3d (radius * Math.cos (a), radius * Math.sin (a), 0);
		}
		Point3i [][] offs = new Point3i [64][];
		// Opposite directions share one ring. Only the 26 nonzero direction triples get entries;
		// the other slots, including (0,0,0), stay null.
		offs [lookup (0, 0,  1)] = offs [lookup (0, 0, -1)] = prep (template, 0 * Math.PI, 0 * 0.5 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (0, 1,  0)] = offs [lookup (0,-1,  0)] = prep (template, 0.5 * Math.PI, 0 * 0.5 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1, 1,  0)] = offs [lookup (-1,-1,  0)] = prep (template, 0.5 * Math.PI, 0 * 0.5 * Math.PI, -0.25 * Math.PI, zScale);
		offs [lookup (1, 0,  0)] = offs [lookup (-1, 0,  0)] = prep (template, 0 * Math.PI, 0.5 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1,-1,  0)] = offs [lookup (-1, 1,  0)] = prep (template, 0.5 * Math.PI, 0   * Math.PI,  +0.25 * Math.PI, zScale);
		offs [lookup (0, 1,  1)] = offs [lookup (0,-1, -1)] = prep (template, -0.25 * Math.PI, 0 * 0.5 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1, 1,  1)] = offs [lookup (-1,-1, -1)] = prep (template, -0.25 * Math.PI, 0 * 0.5 * Math.PI, -0.25 * Math.PI, zScale);
		offs [lookup (1, 0,  1)] = offs [lookup (-1, 0, -1)] = prep (template, 0 * Math.PI, 0.25 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1,-1,  1)] = offs [lookup (-1, 1, -1)] = prep (template, 0.25 * Math.PI, 0   * Math.PI,  0.25 * Math.PI, zScale);
		offs [lookup (0, 1, -1)] = offs [lookup (0,-1,  1)] = prep (template,  0.25 * Math.PI, 0 * 0.5 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1, 1, -1)] = offs [lookup (-1,-1,  1)] = prep (template,  0.25 * Math.PI, 0 * 0.5 * Math.PI, -0.25 * Math.PI, zScale);
		offs [lookup (1, 0, -1)] = offs [lookup (-1, 0,  1)] = prep (template, 0 * Math.PI, -0.25 * Math.PI,  0 * 1.0 * Math.PI, zScale);
		offs [lookup (1,-1, -1)] = offs [lookup (-1, 1,  1)] = prep (template, -0.25 * Math.PI, 0   * Math.PI,  0.25 * Math.PI, zScale);
		return offs;
	}

	/**
	 * Rotates each template point about x, then y, then z, truncates toward zero, and divides z by
	 * zScale to express it in slices.
	 */
	private Point3i [] prep (Point3d [] template, double angX, double angY, double angZ, double zScale)
	{
		Point3i [] offs = new Point3i [template.length];
		Matrix4d rotX = new Matrix4d ();
		rotX.setIdentity ();
		rotX.rotX (angX);
		Matrix4d rotY = new Matrix4d ();
		rotY.setIdentity ();
		rotY.rotY (angY);
		Matrix4d rotZ = new Matrix4d ();
		rotZ.setIdentity ();
		rotZ.rotZ (angZ);

		Point3d trans = new Point3d ();
		for (int i = 0; i < template.length; i++)
		{
			trans.x = template [i].x;
			trans.y = template [i].y;
			trans.z = template [i].z;
			rotX.transform (trans);
			rotY.transform (trans);
			rotZ.transform (trans);
			offs [i] = new Point3i ((int) trans.x, (int) trans.y, (int) (trans.z / zScale));
		}
		return offs;
	}

	private int lookup (int xDir, int yDir, int zDir)
	{
		// Packs each component from -1..1 into two bits; (1,0,-1) gives 2 + 4 + 0 = 6.
		return (xDir + 1) + ((yDir + 1) << 2) + ((zDir + 1) << 4);
	}

	public double evaluate (double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward)
	{
		int x = (int) xPos;
		int y = (int) yPos;
		int z = (int) zPos;
		int value = bItr.getValue (x, y, z);
		return evaluate (value, x, y, z, xDir, yDir, zDir, forward);
	}

	public double evaluate (int value, double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward)
	{
		return evaluate (value, (int) xPos, (int) yPos, (int) zPos, xDir, yDir, zDir, forward);
	}

	/**
	 * The forward flag is ignored here, and any inner sample outside the window rejects the voxel
	 * at once.
	 */
	public double evaluate (int value, int xPos, int yPos, int zPos, int xDir, int yDir, int zDir, int forward)
	{
		int lookup = lookup (xDir, yDir, zDir);
		int innerErrSum = 0;
		int borderSum = 0;
		Point3i [] innerDir = inner [lookup];
		Point3i [] outerDir = outer [lookup];
		for (int i = 0; i < innerDir.length; i++)
		{
			Point3i ptInner = innerDir [i];
			Point3i ptOuter = outerDir [i];
			int innerVal = bItr.getValue (xPos + ptInner.x, yPos + ptInner.y, zPos + ptInner.z);
			int outerVal = bItr.getValue (xPos + ptOuter.x, yPos + ptOuter.y, zPos + ptOuter.z);

			if (innerVal < minValDat || innerVal > maxValDat)
				return 0;

			innerErrSum += Math.abs (innerVal - value);
			// Differences up to 10 count as no edge, and each tick contributes at most 40.
			int borderErr = Math.abs (outerVal - value) - 10;
			if (borderErr < 0) borderErr = 0;
			borderSum += Math.min (borderErr, 40);
		}

		// Example: an inner sum of 1920 gives (1920 - 640) / 6400 = 0.2; with a border sum of 640,
		// borderness is 0.5 and the score is 0.8 × 0.5 = 0.4.
		double homogenity = (innerErrSum - tolHomogenity) / minHomogenity;
		if (homogenity > 1)
			return 0;
		if (homogenity < 0)
			homogenity = 0;

		// borderSum cannot exceed 32 × 40, so this clamp only guards against a changed cap.
		double borderness = (borderSum / (ticks * 40d));
		if (borderness > 1)
			borderness = 1;

		return (1 - homogenity) * borderness;
	}

	/**
	 * Returns the table's own array, which callers share.
	 */
	public Point3i [] dbgGetInner (int xDir, int yDir, int zDir)
	{
		return inner [lookup (xDir, yDir, zDir)];
	}

	public Point3i [] dbgGetOuter (int xDir, int yDir, int zDir)
	{
		return outer [lookup (xDir, yDir, zDir)];
	}


}
