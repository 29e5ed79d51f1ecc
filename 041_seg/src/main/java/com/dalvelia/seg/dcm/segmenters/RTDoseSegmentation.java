/*
 * Builds iso-dose bit masks and dose-volume histograms on an image volume from RT Dose instances.
 * The list overload gets the dose volume from a volume handler through a synchronous event and
 * composes one matrix from image voxels to dose voxels. It then walks the image slice by slice:
 * resample writes the dose sampled on the image grid into a shared buffer, masking sets iso-dose
 * mask bits from that buffer, and histo counts it per smooth mask. These three calls must run in
 * that order for each z, because the next slice overwrites the buffer. The finished masks are
 * stored and their ids reported, and the histograms go to the volume's "computedDVHs" add-on.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafoFactory;
import com.dalvelia.renderer.vol.ISectionIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeChecker;
import com.dalvelia.seg.DefaultMaskVisualProperty;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrickIterator;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.MaskVisualProperties.Style;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.dcm.IDcmSegmentation;
import com.dalvelia.seg.tasks.mask.StoreBitMask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.Tag;

/**
 * Creates iso dose BitMasks and DVHs for RT Dose instances.
 * 
 */
public class RTDoseSegmentation implements IDcmSegmentation {

	/**
	 * The event id is looked up once by name and reused for every request to build a dose volume.
	 */
	protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");
	
	/**
	 * The single-instance entry point does no work and reports no change; dose segmentation runs
	 * only through the list overload.
	 */
	@Override
	public boolean perform(IVolume vol, IInstance inst, PatientSpaceTrafo patientTrafo, Set<String> availableMasks, 
			DefaultMaskVisualProperty visualProperty) {
		return false;
	}
	
	/**
	 * Returns false when the handler puts no volume under "vol", and true once masks and
	 * histograms are built; availableMasks gains one id per iso-dose mask.
	 */
	public boolean perform(IVolume vol, List<IInstance> insts, PatientSpaceTrafo patientTrafo, Set<String> availableMasks,
			DefaultMaskVisualProperty visualProperty) {
		
		long timing = System.nanoTime();
		
		EventManager eventManager = EventManager.getInstance();
		
		IEvent createVolume = eventManager.createEvent(eventCreateBrickedVolume);
		createVolume.setPayload(insts);
		createVolume.setDestination(null, "vol.handler");
		IResultInfo result = createVolume.sendSync();
		IVolume volDose = (IVolume) result.get("vol");
		if (volDose == null)
			return false;
		
		// Both volumes are loaded and filled, and the dose volume is awaited, before any voxel is
		// sampled.
		vol.fetchVolume(eventManager);
		vol.fillVolume(eventManager);
		volDose.fetchVolume(eventManager);
		volDose.fillVolume(eventManager);
		VolumeChecker volChk = new VolumeChecker(volDose);
		volChk.waitForReady();
		
		RegistrationTrafoFactory regTrafo = RegistrationTrafoFactory.getInstance();
		// voxel of the images -> patient space of the images -> that of the dose -> voxel of the dose
		Matrix4d reg = volDose.getPatientSpaceTrafo().getPatientToData();
		reg.mul(regTrafo.createRegistrationTrafo(vol.getPatientSpaceTrafo(), volDose.getPatientSpaceTrafo()));
		reg.mul(vol.getPatientSpaceTrafo().getDataToPatient());
		
		// Holds one image slice of resampled dose values, which later serve as indexes into
		// histograms of 0x10000 bins.
		int[] buf = new int[vol.getXSize() * vol.getYSize()];
		// This is an identity table, where lut[i] == i, handed to the section iterator with each
		// slice.
		int[] lut = new int[0x10000];
		for (int i=0; i<lut.length;i++)
			lut[i] = i;	
		
		IsoDose[] isoDoses = IsoDose.createIsoDoses(volDose);
		String insUid = volDose.getDicomObject().getString(Tag.SOPInstanceUID);
				
		// There is one mask per iso dose except the last. Each id is the dose SOP Instance UID, an
		// underscore and the iso-dose id, so SegUtils.exists finds it by the UID prefix.
		IBitMask[] masks = new IBitMask[isoDoses.length-1];
		for (int i=0;i<isoDoses.length-1;i++) {
			masks[i] = BitMaskFactory.getInstance().createBitMask(insUid + "_" + isoDoses[i].getId(), isoDoses[i].getLabel(), vol);
			masks[i].setProperties(new MaskVisualProperties(0.2F, isoDoses[i].getColor(), Style.Outline, false));
		}
		
		@SuppressWarnings("unchecked")
		List<ISmoothMask> smoothMasks = (List<ISmoothMask>) vol.getAddOn("smoothmasks");
		// There is one 65536-bin histogram per smooth mask from the "smoothmasks" add-on, in the
		// same order, so entry i of computedDVHs pairs smooth mask i with histos[i].
		MaskHisto[] histos = new MaskHisto[smoothMasks.size()];
		for (int i=0;i<smoothMasks.size();i++)
			histos[i] = new MaskHisto(smoothMasks.get(i), new int[0x10000]);
		
		IBitMaskBrickIterator[] masksItr = new IBitMaskBrickIterator[masks.length];
		for (int i=0;i<masks.length;i++)
			masksItr[i] = masks[i].getBrickIterator();
		
		for (int z=0;z<vol.getZSize();z++) {
			resample(buf, vol.getXSize(), vol.getYSize(), lut, reg, volDose, z);
			masking(buf, vol.getXSize(), vol.getYSize(), isoDoses, masksItr, z);
			histo(buf, vol.getXSize(), histos, z);
		}

		for (int i=0;i<masks.length;i++) {
			new StoreBitMask().perform(vol, masks[i]);
			availableMasks.add(masks[i].getId());
		}
		
		List<Object[]> computedDVHs = new ArrayList<Object[]>();
		for (int i=0;i<histos.length;i++)
			computedDVHs.add(new Object[] {smoothMasks.get(i), histos[i].histo});
		vol.putAddOn("computedDVHs",computedDVHs);
		
		System.out.println(" RT Dose iso created in " + (System.nanoTime()-timing)/1000000 + " ms");
		return true;
	}

	
	protected void resample(int[] buf, int bufWidth, int bufHeight, int[] lut, Matrix4d reg, IVolume vol, int z) {
		
        // These are the slice origin and the unit column and row steps, in image voxel
        // coordinates.
        Point3d ori = new Point3d(0,0,z);
        Vector3d col = new Vector3d(1,0,0);
        Vector3d row = new Vector3d(0,1,0);
		
        // The point gets the full transform, but the vectors get only the 3x3 part, as
        // javax.vecmath does for Vector3d, so they become per-pixel and per-row steps in dose
        // voxels.
        reg.transform(ori);
        reg.transform(col);
        reg.transform(row);
        
		ISectionIterator sectionItr = vol.getSectionIterator();
		sectionItr.section(buf, 0, bufWidth, bufHeight, ori, col, row, lut, 0);
	}
	

	protected void masking(int[] buf, int bufWidth, int bufHeight, IsoDose[] isoDoses, IBitMaskBrickIterator[] masks, int z) {
		
		// Voxels below both the first and the last threshold skip the per-mask tests.
		int min = Math.min(isoDoses[0].datDose, isoDoses[masks.length-1].datDose);
		
		for (int y=0;y<bufHeight;y++)
			for (int x=0;x<bufWidth;x++) {
				int val = buf[x+y*bufWidth];
				
				// Masks nest, because every threshold a value meets sets its mask: with thresholds
				// 100, 50 and 20, a value of 60 sets masks 1 and 2 but not mask 0.
				if (val >= min)
					for (int i=0;i<masks.length;i++)
						if (val >= isoDoses[i].datDose)
							masks[i].setValue(x, y, z, true);
			}
	}
	

	protected void histo(int[] buf, int bufWidth, MaskHisto[] masks, int z) {
		
		for (int m=0;m<masks.length;m++) {
			
			MaskHisto mask = masks[m];
			// The mask is skipped on slices outside the z range of its bounding box.
			if (mask.bBox.getMinInData().z > z || mask.bBox.getMaxInData().z < z)
				continue;
			
			int fX = mask.bBox.getMinInData().x;
			int tX = mask.bBox.getMaxInData().x;
			int fY = mask.bBox.getMinInData().y;
			int tY = mask.bBox.getMaxInData().y;
			
			ISmoothMaskBrickIterator bItr = mask.bItr;
			int [] histo = mask.histo;
			
			for (int y=fY;y<tY;y++)
				for (int x=fX;x<tX;x++) {
					
					// Each voxel inside the smooth mask adds one to the bin of its resampled dose
					// value.
					if (bItr.getValue(x, y, z))
						histo[buf[x+y*bufWidth]]++;
				}
		}
	}
}
