/*
 * Rates a voxel as a vessel by casting rays from it along every direction of a sampling sphere and
 * fitting a cylinder to where they stop. Each ray's stop distance scales a unit direction into an
 * endpoint. The longest third of the endpoints fixes the axis as the principal eigenvector of
 * their second-moment matrix, and the rest give a mean radius from their distance to that axis.
 * The score falls as those distances scatter around the mean. The diameter, axis and eigenvalue of
 * the last call can be read afterwards, and every call overwrites the shared scratch fields.
 */
package com.dalvelia.seg.tasks.vessels.criteria;

import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.VoxelCriteria;
import com.dalvelia.seg.tasks.vessels.SamplingSphere;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class VesselCriteria
extends VoxelCriteria
implements IVesselCriteria
{
	/**
	 * Read only by the position-only evaluate, to fetch the voxel value at the truncated position.
	 */
	private IBrickIterator bItr;
	/**
	 * Smallest voxel spacing in mm; every length suffixed Unit counts multiples of it.
	 */
	private double minSpacing;
	private int minValDat;
	private int maxValDat;
	private double minRadUnit;
	private double vesselnessTol;
	private double vesselnessRng;
	/**
	 * Stop distance of each sampling direction from the latest evaluate.
	 */
	private int[] ptsDstUnit;
	private Vector3d axisDirUnit = new Vector3d();
	/**
	 * Perpendicular distance of each non-axis endpoint from the fitted axis.
	 */
	private double[] ptsRadUnit;
	private double radiusUnit;

	public VesselCriteria (IVolume vol, int minValHU, int maxValHU, int maxGradHU, double minDiamMM, double vesselnessTol, double vesselnessRng)
	{
		this (vol, minValHU, maxValHU, maxGradHU, minDiamMM, vesselnessTol, vesselnessRng, 4);
	}

	public VesselCriteria (IVolume vol, int minValHU, int maxValHU, int maxGradHU, double minDiamMM, double vesselnessTol, double vesselnessRng, int precission)
	{
		minSpacing = Math.min (vol.getXSpacing (), Math.min (vol.getYSpacing (), vol.getZSpacing ()));
		ss = new SamplingSphere (vol, minSpacing, precission);
		ptsSamUnit = new Point3d [(int) ss.getCount ()];
		for (int i = 0; i < ptsSamUnit.length; i++)
			ptsSamUnit [i] = new Point3d ();
		ptsDstUnit = new int [(int) ss.getCount ()];
		ptsType = new int [(int) ss.getCount ()];
		ptsRadUnit = new double [(int) ss.getCount ()];

		// An identity table over the whole stored range, so the line iterator sees raw stored
		// values.
		int range = vol.getValueTrafo ().getStoredValueRange ();
		lut = new int [range];
		for (int i = 0; i < lut.length; i++)
			lut [i] = i;

		IValueTrafo vtra = vol.getValueTrafo ();
		minValDat = (int) vtra.lo2da (minValHU);
		maxValDat = (int) vtra.lo2da (maxValHU);
		// Subtracting the converted zero leaves only the slope of the value transform, so a
		// gradient stays a difference; with a pure offset transform, 200 HU stays 200.
		int maxGradDat = (int) (vtra.lo2da (maxGradHU) - vtra.lo2da (0));
		lin = vol.getLineIterator (0, new VesselStop (minValDat, maxValDat, maxGradDat, 100));
		bItr = vol.getBrickIterator ();

		// Radius threshold in spacing units; a 2 mm diameter at 0.5 mm spacing gives 2.
		minRadUnit = minDiamMM * 0.5 / minSpacing;
		this.vesselnessTol = vesselnessTol;
		this.vesselnessRng = vesselnessRng;
	}

	public double evaluate (double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward)
	{
		int value = bItr.getValue ((int) xPos, (int) yPos, (int) zPos);
		return evaluate (value, xPos, yPos, zPos, xDir, yDir, zDir, forward);
	}

	public double evaluate (int value, int xPos, int yPos, int zPos, int xDir, int yDir, int zDir, int forward)
	{
		return evaluate (value, (double) xPos, (double) yPos, (double) zPos, xDir, yDir, zDir, forward);
	}

	private Point3d ori = new Point3d ();
	public double evaluate (int value, double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward)
	{
		// Values outside the window score 0 before any ray is cast.
		if (value < minValDat || value > maxValDat)
			return 0;
		ori.x = xPos;
		ori.y = yPos;
		ori.z = zPos;

		for (int i = 0; i < ss.getCount (); i++)
		{
			Vector3d col = ss.getDirectionData (i);
			// Mode 1 keeps rays in the z <= 0 half and mode 2 in the z >= 0 half; any other value
			// uses the full sphere. A new vector is built, so the sphere's own direction data is
			// never written.
			if (forward == 1)
			{
				if (col.z > 0)
					col = new Vector3d (col.x, col.y, -col.z);
			}
			else if (forward == 2)
			{
				if (col.z < 0)
					col = new Vector3d (col.x, col.y, -col.z);
			}

			int radiSam = lin.distance (ori, col, lut);
			Vector3d unit = ss.getDirectionsUnit (i);
			Point3d pt = ptsSamUnit [i];
			pt.x = unit.x * radiSam;
			pt.y = unit.y * radiSam;
			// The endpoint's z sign follows the mirrored direction, so it lies on the half that
			// was actually traced.
			pt.z = Math.copySign (unit.z, col.z) * radiSam;
			ptsDstUnit [i] = radiSam;
		}

		// With 30 directions, the 10 longest rays define the axis and the other 20 give the
		// radius.
		int axisPts = ptsSamUnit.length / 3;
		resetType ();
		// Fails when fewer rays than needed have a positive stop distance.
		if (markLongest (axisPts))
			return 0;
		computeAxis (axisPts);
		if (axisDirUnit.x == 0 && axisDirUnit.y == 0 && axisDirUnit.z == 0)
			return 0;
		// After markLongest succeeds, exactly this many points remain type 0.
		computeRadius (ptsSamUnit.length - axisPts);
		if (radiusUnit < minRadUnit)
			return 0;
		return computeRating (ptsSamUnit.length - axisPts);
	}

	/**
	 * This and the other last getters report the most recent evaluate that reached that step; an
	 * early return leaves older values in place.
	 */
	public double lastDiameterUnit ()
	{
		return 2 * radiusUnit;
	}

	public double lastDiameterMM ()
	{
		return lastDiameterUnit () * minSpacing;
	}

	/**
	 * Returns the internal vector itself, which the next evaluate overwrites.
	 */
	public Vector3d lastAxisUnit ()
	{
		return axisDirUnit;
	}

	public double lastEigenValue ()
	{
		return eigenVal;
	}

	private void resetType ()
	{
		for (int i = 0; i < ptsType.length; i++)
			ptsType [i] = 0;
	}

	/**
	 * Picks the longest unmarked ray count times. A strict comparison makes ties go to the lowest
	 * index, and maxV starting at 0 means zero-length rays are never picked.
	 */
	private boolean markLongest (int count)
	{
		for (int c = 0; c < count; c++)
		{
			int maxV = 0;
			int maxI = -1;
			for (int i = 0; i < ptsType.length; i++)
			{
				if (ptsType [i] != 0)
					continue;
				int test = ptsDstUnit [i];
				if (test > maxV)
				{
					maxV = test;
					maxI = i;
				}
			}
			if (maxI == -1)
				return true;
			ptsType [maxI] = 1;
		}
		return false;
	}

	private Matrix4d cov = new Matrix4d ();
	private Vector3d eig = new Vector3d ();
	private double eigenVal = 0;
	/**
	 * Moments are taken about the ray origin rather than the points' mean, so the axis passes
	 * through the evaluated voxel.
	 */
	private void computeAxis (int count)
	{
		double Exx = 0, Eyy = 0, Ezz = 0;
		double Exy = 0, Exz = 0, Eyz = 0;
		for (int i = 0; i < ptsType.length; i++)
		{
			if (ptsType [i] != 1)
				continue;
			Point3d pt = ptsSamUnit [i];
			Exy += pt.x * pt.y;
			Exz += pt.x * pt.z;
			Eyz += pt.y * pt.z;
			Exx += pt.x * pt.x;
			Eyy += pt.y * pt.y;
			Ezz += pt.z * pt.z;
		}
		cov.m00 = Exx; cov.m10 = Exy; cov.m20 = Exz;
		cov.m01 = Exy; cov.m11 = Eyy; cov.m21 = Eyz;
		cov.m02 = Exz; cov.m12 = Eyz; cov.m22 = Ezz;

		eigenVal = VoxelCriteria.computeMaxEigenvector (cov, eig, 5);

		axisDirUnit.x = eig.x;
		axisDirUnit.y = eig.y;
		axisDirUnit.z = eig.z;
		axisDirUnit.normalize ();
	}


	/**
	 * @param ptsSamUnit Sample point locations
	 * @param ptsType Type of each sample point; only points whose type equals type are used
	 * @param type The point type to compute the axis from
	 * @param cov Dummy parameter necessary for optimization. Content shall be discarded
	 * @param eig Dummy parameter necessary for optimization. Content shall be discarded
	 * @param axisDirUnit The principal axis
	 */
	public static void computeAxis (Point3d [] ptsSamUnit, int [] ptsType, int type, Matrix4d cov, Vector3d eig, Vector3d axisDirUnit)
	{
		// Same moment sum as the instance version, but points are chosen by the given type,
		// results go into caller-supplied objects, and the eigenvalue is dropped.
		double Exx = 0, Eyy = 0, Ezz = 0;
		double Exy = 0, Exz = 0, Eyz = 0;
		for (int i = 0; i < ptsSamUnit.length; i++)
		{
			if (ptsType [i] != type)
				continue;
			Point3d pt = ptsSamUnit [i];
			Exy += pt.x * pt.y;
			Exz += pt.x * pt.z;
			Eyz += pt.y * pt.z;
			Exx += pt.x * pt.x;
			Eyy += pt.y * pt.y;
			Ezz += pt.z * pt.z;
		}
		cov.m00 = Exx; cov.m10 = Exy; cov.m20 = Exz;
		cov.m01 = Exy; cov.m11 = Eyy; cov.m21 = Eyz;
		cov.m02 = Exz; cov.m12 = Eyz; cov.m22 = Ezz;
		VoxelCriteria.computeMaxEigenvector (cov, eig, 5);
		axisDirUnit.x = eig.x;
		axisDirUnit.y = eig.y;
		axisDirUnit.z = eig.z;
		axisDirUnit.normalize ();
	}

	/**
	 * For a unit axis, the cross-product length is the perpendicular distance: point (3,0,4) with
	 * axis (0,0,1) gives (0,-3,0), so the distance is 3.
	 */
	private void computeRadius (int count)
	{
		double sum = 0;
		for (int i = 0; i < ptsSamUnit.length; i++)
		{
			if (ptsType [i] != 0)
				continue;
			Point3d pt = ptsSamUnit [i];

			// distance of the point from the axis via cross product
			double x = pt.y * axisDirUnit.z - pt.z * axisDirUnit.y;
			double y = pt.z * axisDirUnit.x - pt.x * axisDirUnit.z;
			double z = pt.x * axisDirUnit.y - pt.y * axisDirUnit.x;
			double e2 = x * x + y * y + z * z;
			double d = Math.sqrt (e2);

			sum += d;
			ptsRadUnit [i] = d;	
		}
		radiusUnit = sum / (double) count;
	}

	/**
	 * Mean absolute radius deviation minus the tolerance, scaled and clamped to [0,1] and then
	 * inverted. For example, radius 4, mean error 1.5, tolerance 0.5 and range 0.25 give 1.0 / 1.5
	 * = 0.667, so the rating is 0.333.
	 */
	private double computeRating (int count)
	{
		double sum = 0;
		for (int i = 0; i < ptsSamUnit.length; i++)
			if (ptsType [i] == 0)
				sum += Math.abs (ptsRadUnit [i] - radiusUnit);
		double avgError = sum / (double) count;
		avgError -= vesselnessTol;
		// The +2 keeps the divisor nonzero at tiny radii and widens it as the radius grows.
		avgError /= (vesselnessRng * (radiusUnit + 2));
		if (avgError < 0)
			avgError = 0;
		if (avgError > 1)
			avgError = 1;
		avgError = 1 - avgError;
		return avgError;
	}


}
