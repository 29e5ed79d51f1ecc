/*
 * Pairs a dense-object mask brick with its volume brick data and a histogram built at
 * construction. computeC summarises the vesselness and diameter of the brick's voxels under a
 * VesselCriteria.
 */
package com.dalvelia.seg.tasks.bones.bricked;

import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IMaskBrick;
import com.dalvelia.seg.tasks.bones.BoneCriteria;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

// mask brick of dense objects, light-weight storage of histogram
public class HistoBrick implements Comparable<HistoBrick>
{
	public IBitMaskBrick obj;
	public BrickContent cont;
	public BoneCriteria.Histo histo;
	public double sorting;

	public HistoBrick(IBitMaskBrick obj,BrickContent cont)
	{
		this.obj = obj;
		this.cont = cont;
		histo = new BoneCriteria.Histo();
		BoneCriteria.computeHisto(obj,cont.data,histo);
	}
	@Override
	public int compareTo(HistoBrick o)
	{
		// Orders by descending sorting, scaled by 1000 and truncated, so values closer than 0.001
		// compare equal: 0.5 against 0.5004 gives 0.
		return (int)(1000 * (o.sorting - sorting));
	}
    // classification with criteria
	public static class Classify
	{
		public int cnt;
		public double avgVesselness;
		public double maxVesselness;
		public double avgDiam;
		public double devDiam;
		public double sigDiam;
		@Override
		public String toString()
		{
			return "val=" + cnt + " avgVes=" + avgVesselness + " maxVes=" + maxVesselness + " avgDia=" + avgDiam + " sigDia=" + sigDiam;
		}
	}
	public static Classify computeC(IBitMaskBrick mask,short[] data,int xSize,int ySize,int volIdx,VesselCriteria crit)
	{
		// volIdx is the volume index of the brick's first voxel, with x varying fastest:
		// xSize=ySize=512 and 262656 give x=0, y=1, z=1.
		int xPos = volIdx % xSize;
		volIdx /= xSize;
		int yPos = volIdx % ySize;
		volIdx /= ySize;
		int zPos = volIdx;
		Classify cla = new Classify();
		double sumVes = 0, sumDia = 0, ssqDia = 0;
		int[] m = mask.getMask();
		for(int z = 0;z < IMaskBrick.BrickSize;z++)
		{
			for(int y = 0;y < IMaskBrick.BrickSize;y++)
			{
				int off = y + z * IMaskBrick.BrickSize;
				// Rows whose mask word is zero are skipped without testing their bits.
				if (m[off] != 0)
				{
					int offIdx = off * IMaskBrick.BrickSize;
					for(int x = 0;x < IMaskBrick.BrickSize;x++)
					{
						int idx = x + offIdx;
						if (mask.get(idx))
						{
							int v = data[idx];
							double vesselness = crit.evaluate(v,xPos + x,yPos + y,zPos + z,0,0,0,0);
							if (vesselness > 0)
							{
								cla.cnt++;
								sumVes += vesselness;
								// lastDiameterMM is read after evaluate, so it reports the voxel
								// just scored.
								sumDia += crit.lastDiameterMM();
								ssqDia += crit.lastDiameterMM() * crit.lastDiameterMM();
								if (cla.maxVesselness < vesselness)
									cla.maxVesselness = vesselness;
							}
						}
					}
				}
			}
		}
		if (cla.cnt > 0)
		{
			cla.avgVesselness = sumVes / (double)cla.cnt;
			cla.avgDiam = sumDia / (double)cla.cnt;
			// devDiam is the sum of squared deviations and sigDiam the sample deviation. Diameters
			// 2 and 4 give 20-36/2=2 and sqrt(2/1)≈1.41. With no scoring voxel, every field stays
			// 0.
			cla.devDiam = ssqDia - sumDia * sumDia / (double)cla.cnt;
			cla.sigDiam = (cla.cnt > 1) ? Math.sqrt(cla.devDiam / (cla.cnt - 1)) : 0;
		}
		return cla;
	}
}
