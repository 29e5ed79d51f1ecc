/*
 * Builds a background mask for CT volumes. The volume is thresholded at -500, converted through
 * its value transform, and the first labeled object is taken as the body. Components of the body's
 * inverse that don't touch the volume border are merged into the body. A new mask under the
 * caller's name is filled and has the body subtracted, so only voxels outside the body remain.
 * That mask is stored on the volume and returned.
 */
package com.dalvelia.seg.tasks.clearbgnd;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.checks.NotTouchingBorder;
import com.dalvelia.seg.tasks.fill.Filler;
import com.dalvelia.seg.tasks.invert.Inverter;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.objects.MinimumVoxels;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ClearBgnd
{

	public ClearBgnd()
	{
		
	}
	
	
	/**
	 * Only the first instance's Modality is read, so the volume needs at least one instance;
	 * comparing from the literal makes a missing tag give false.
	 */
	public boolean isPossible(IVolume vol)
	{
		List<IInstance> insts = vol.getInstances();
		DicomObject dcmObj = insts.get(0).getDicomObject();
		
		return "CT".equals(dcmObj.getString(Tag.Modality));
	}

	
	public IBitMask perform(IVolume vol, String name, Progressable progr)
	{
		// Non-CT input still gets a stored mask under the requested name, with no voxels set.
		if(!isPossible(vol))
		{
			IBitMask empty = new CreateBitMask().perform(vol, name);
			new StoreBitMask().perform(vol, empty);
			progr.progress(1.0);

			return empty;
		}
		
		progr.progress(0.1);
		IBitMask bgnd = new CreateBitMask().perform(vol, "background");
		
		progr.progress(0.2);
		long dbgTiming = System.currentTimeMillis();

		bgnd = new Threshold( (int)vol.getValueTrafo().lo2da(-500.0), true ).perform(vol, bgnd);
		progr.progress(0.4);

		List<IBitMask> lObj = new LabelObjects( 5, new MinimumVoxels(20) ).perform(bgnd);
		IBitMask body = lObj.get(0);
		progr.progress(0.5);

		// Cloning keeps body unchanged while the copy is inverted and split into gap components.
		IBitMask gaps = new CloneBitMask().perform(body, "gaps");
		progr.progress(0.6);

		new Inverter().perform(gaps);
		progr.progress(0.7);

		// The maximum count and zero minimum keep every gap component, even single voxels.
		List<IBitMask> gapsList = new LabelObjects( Integer.MAX_VALUE, new MinimumVoxels(0) ).perform(gaps);
		for(int i=0; i<gapsList.size(); i++ )
		{
			// gaps not touching the volume border are merged into the body
			if(	new NotTouchingBorder(vol).perform(body, gapsList.get(i)) )
			{
				new Merge().perform(body, gapsList.get(i));
			}
		}

		progr.progress(0.8);
		IBitMask cleanBgnd = new CreateBitMask().perform(vol, name);
		new Filler().perform(cleanBgnd);
		progr.progress(0.9);

		// Filling and then subtracting leaves exactly the voxels outside the merged body.
		new Subtract().perform(cleanBgnd, body);
		cleanBgnd.setProperties( new MaskVisualProperties(-1.0f, 0, 0, 0) );
		new StoreBitMask().perform(vol, cleanBgnd);
		progr.progress(1.0);


		dbgTiming = System.currentTimeMillis() - dbgTiming;
		System.out.println("Time for creating bit mask = "+ dbgTiming+ "ms");

		return cleanBgnd;
	}

}
