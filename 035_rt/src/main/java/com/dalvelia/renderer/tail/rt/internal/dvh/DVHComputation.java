package com.dalvelia.renderer.tail.rt.internal.dvh;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeChecker;
import com.dalvelia.renderer.vol.util.RTUtils;
import com.dalvelia.seg.ISmoothMask;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Builds a DVH from the dose volume and the reference image volume when no stored DVH sequence is
 * available.
 */
public class DVHComputation {
	
	protected static final int eventSegDcm = EventManager.getEventId("action.seg.roi");
	
	protected IInstance struImg;
	protected IVolume doseVol;
	protected IVolume imgsVol;

	public DVHComputation(IInstance structImg, List<IInstance> doseImgs, List<IInstance> refImgs) {
		this.struImg = structImg;
		this.doseVol = VolumeChecker.accessVolume(doseImgs);
		this.imgsVol = VolumeChecker.accessVolume(refImgs);
		doseVol.fetchVolume(EventManager.getInstance());
		doseVol.fillVolume(EventManager.getInstance());
		// The constructor blocks until the dose volume has been fetched, filled and reported
		// ready, so createDVHData can read it directly.
		new VolumeChecker(doseVol).waitForReady();
	}

	public DVHData createDVHData(String chan) {
		//make sure that dvh computation has been done (triggers execution of DVH algorithm on image side)
		assureSeg(struImg, imgsVol, chan);
		//get the value transformation for the dose volume
		IValueTrafo valTra = doseVol.getValueTrafo();
		// The reference dose comes back in cGy; dividing by 100 gives Gy, which is the unit the
		// bins use.
		double presDose = RTUtils.referenceDoseCGy(doseVol.getInstances().get(0), doseVol) / 100.0;

		//compute scaling factor to normalize volumes to cm^3
		IPatientSpaceInfo sp = imgsVol.getPatientSpaceTrafo().getInfo();
		// Voxel volume in mm^3 times 0.001 gives cm^3, e.g. 1.0 x 1.0 x 2.5 mm gives 0.0025 cm^3
		// per voxel.
		double voluScaling = sp.getXSpacing() * sp.getYSpacing() * sp.getZSpacing() * 0.001;

		//access segmentation addons
		@SuppressWarnings("unchecked")
		List<Object[]> masks = (List<Object[]>)imgsVol.getAddOn("computedDVHs");
		
		DVHData data = new DVHData("Calculated", presDose);

		// Each entry of the addon holds the mask at index 0 and its integer dose histogram at
		// index 1.
		for(int i = 0; i < masks.size(); i++) {
			ISmoothMask mask = (ISmoothMask)masks.get(i)[0];
			int[] hist = (int[])masks.get(i)[1];
			int lastIdx = 0;
			long totalVol = 0;
			double meanDose = 0.0;
			
			//compute statistics from unscaled histogram (integer bins)
			for(int h = 0; h < hist.length; h++) {
				int val = hist[h];
				if(val > 0) {
					lastIdx = h;
					totalVol += val;
					meanDose += val * valTra.da2lo(h);
				}
			}
			
			//avoid div by zero and too small objects
			if(totalVol < 5)
				continue;
		
			List<Point2d> bins = new LinkedList<>();
			// The running count starts at the total, so the first non-empty bin gets a fraction of
			// 1.0 and each later bin gets what is left.
			long accu = totalVol;
			//create unscaled, cummulative histogram
			for(int h = 0; h <= lastIdx; h++) {
				int val = hist[h];
				if(val > 0) {
					bins.add(new Point2d(valTra.da2lo(h), (double)accu/totalVol));
					accu -= val;
				}				
			}
			
			//find min dose (first non-empty bin)
			int minIdx;
			// If the histogram were empty minIdx would equal hist.length, but structures with
			// fewer than 5 voxels are already skipped, so a non-empty bin always exists here.
			for(minIdx = 0; minIdx < hist.length; minIdx++) 
				if(hist[minIdx] != 0)
					break;

			double minGy = valTra.da2lo(minIdx);
			double meaGy = meanDose / totalVol;
			double maxGy = valTra.da2lo(lastIdx);
			
			//create DVH object of current structure
			data.add(new DVHData.DVHObj(totalVol * voluScaling, 
					valTra.da2lo(lastIdx), 
					bins.toArray(new Point2d[bins.size()]), 
					mask.getLabel(), 
					minGy, 
					meaGy, 
					maxGy, 
					mask.getProperties().createColor()));
		}
		return data;
	}
	
	/**
	 * Sends the ROI event synchronously to the channel's seg handler so the "computedDVHs" addon
	 * is filled before it is read; -1 is passed as the third payload value.
	 */
	protected void assureSeg(IInstance struct, IVolume vol, String chan) {
		IEvent eventRoi = EventManager.getInstance().createEvent(eventSegDcm);
		eventRoi.setPayload(new Object[]{vol, Collections.singletonList(struct), -1});
		eventRoi.setDestination(null, "ch." + chan + ".seg.handler");
		eventRoi.sendSync();
	}
}
