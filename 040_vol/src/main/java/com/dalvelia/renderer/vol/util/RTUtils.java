/*
 * Navigates DICOM RT references between plan, structure set, dose and image instances of a
 * patient, and derives a reference dose. Forward lookups read the first item of a referencing
 * sequence, then search the study's series by a key of SOP Instance UID, '#' and frame number.
 * Reverse lookups scan series of a given modality for one that names the starting instance. Dose
 * results are whole series copied by collectInstances, and absent references or matches yield
 * null.
 */
package com.dalvelia.renderer.vol.util;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * RTUtils provides utility functions on RT instances.
 * "plan" stands for dicom plan instance. Convenience method getReferencedPlan
 * implicitly assumes that plan is only referenced by one instance per struct/dose.
 */
public class RTUtils {

	/**
	 * Converts Gy to cGy; it is also the starting maximum in referenceDoseCGy, i.e. 1 Gy.
	 */
	public static final double cGy = 100.0; // N cGy per Gy
	/**
	 * Fallback in cGy, returned when no plan or no DoseReferenceSequence is found.
	 */
	public static final double defaultRx = 5000.0;
	
	/**
	 * Take RTDOSE: the plan referenced by the dose instance.
	 */
	public static IInstance getPlan(IInstance dose){
		return getReferencedPlan(dose);
	}

	/**
	 * Take RTDOSE, RTPLAN: the directly referenced structure set, or the one
	 * referenced by the referenced plan.
	 */
	public static IInstance getStruct(IInstance other){
		// A direct reference wins; otherwise the struct is taken from the referenced plan, so a
		// dose reaches its struct through its plan.
		IInstance struct = getReferencedStruct(other);
		if (struct != null) return struct;
		IInstance plan = getReferencedPlan(other);
		if (plan == null) return null;
		return getReferencedStruct(plan);
	}
	
	/**
	 * Take RTSTRUCT: dose instance(s) of the plan referencing it.
	 */
	public static List<IInstance> getDose(IInstance other){
		// From a structure set: find the plan referencing it, then try the plan's
		// ReferencedDoseSequence, then a dose series whose ReferencedRTPlanSequence names that
		// plan.
		IInstance plan = getIndirectRTPlan(other);
		if (plan == null) return null;
		List<IInstance> dose = getReferencedDose(plan);
		if (dose != null) return dose;
		return getIndirectRTDose(plan);
	}

	/**
	 * Look up the plan named in the ReferencedRTPlanSequence within the same study.
	 */
	protected static IInstance getReferencedPlan(IInstance other){
		DicomObject dcm = other.getDicomObject();
		DicomElement refPlanSeq = dcm.get(Tag.ReferencedRTPlanSequence);
		if (refPlanSeq == null || refPlanSeq.isEmpty()) return null;
		DicomObject refPlanObj = refPlanSeq.getDicomObject();
		// Only the first sequence item is used; the key carries frame 0, and the first series
		// holding a match wins.
		String hashPlan = refPlanObj.getString(Tag.ReferencedSOPInstanceUID)+'#'+0;
		Iterator<ISeries> serItr = other.getSeries().getStudy().getSeries();
	    while(serItr.hasNext()){
	    	ISeries ser = serItr.next();
	    	IInstance plan = ser.getInstance(hashPlan);
	    	if (plan != null) return plan;
	    }
	    return null;
	}
	
	protected static IInstance getReferencedStruct(IInstance other){
		DicomObject dcm = other.getDicomObject();
		DicomElement refStrSeq = dcm.get(Tag.ReferencedStructureSetSequence);
		if (refStrSeq == null || refStrSeq.isEmpty()) return null;
		DicomObject refStrObj = refStrSeq.getDicomObject();
		String hashStruct = refStrObj.getString(Tag.ReferencedSOPInstanceUID)+'#'+0;
		Iterator<ISeries> serItr = other.getSeries().getStudy().getSeries();
	    while(serItr.hasNext()){
	    	ISeries ser = serItr.next();
	    	IInstance struct = ser.getInstance(hashStruct);
	    	if (struct != null) return struct;
	    }
	    return null;
	}
	
	protected static List<IInstance> getReferencedDose(IInstance other){
		DicomElement refDoseSeq = other.getDicomObject().get(Tag.ReferencedDoseSequence);
		if (refDoseSeq == null || refDoseSeq.isEmpty()) return null;
		DicomObject refDoseObj = refDoseSeq.getDicomObject();
		String hashDose = refDoseObj.getString(Tag.ReferencedSOPInstanceUID);
		if(hashDose == null){
			return null;
		}
		// Dose keys carry frame 1 rather than 0; the whole series containing the match is
		// returned, not the single instance.
		hashDose += "#1";
		Iterator<ISeries> serItr = other.getSeries().getStudy().getSeries();
	    while(serItr.hasNext()){
	    	ISeries ser = serItr.next();
	    	IInstance dose = ser.getInstance(hashDose);
	    	if (dose != null) return collectInstances(ser);
	    }
	    return null;
	}

	protected static IInstance getIndirectRTPlan(IInstance other){
		String insUid = other.getDicomObject().getString(Tag.SOPInstanceUID);
		Iterator<ISeries> serItr = other.getSeries().getStudy().getSeries();
		while(serItr.hasNext()){
			ISeries ser = serItr.next();
			// Only RTPLAN series are searched, and each plan's first
			// ReferencedStructureSetSequence item is compared with this instance's SOP Instance
			// UID.
			if (!"RTPLAN".equals(ser.getDicomObject().getString(Tag.Modality))) continue;
			Iterator<IInstance> insItr = ser.getInstances();
			while(insItr.hasNext()){
				IInstance ins = insItr.next();
				DicomObject dcm = ins.getDicomObject();
				DicomElement refStrSeq = dcm.get(Tag.ReferencedStructureSetSequence);
				if (refStrSeq == null || refStrSeq.isEmpty()) continue;
				DicomObject refStrObj = refStrSeq.getDicomObject();
				if (insUid.equals(refStrObj.getString(Tag.ReferencedSOPInstanceUID))) return ins;
			}
		}
		return null;
	}
	
	protected static List<IInstance> getIndirectRTDose(IInstance other){
		String insUid = other.getDicomObject().getString(Tag.SOPInstanceUID);
		Iterator<ISeries> serItr = other.getSeries().getStudy().getSeries();
		while(serItr.hasNext()){
			ISeries ser = serItr.next();
			DicomObject dcm = ser.getDicomObject();
			// Modality and plan reference are read from the series-level object, not from each
			// instance; the first matching RTDOSE series is returned.
			if (!"RTDOSE".equals(dcm.getString(Tag.Modality))) continue;
			DicomElement refPlanSeq = dcm.get(Tag.ReferencedRTPlanSequence);
			if (refPlanSeq == null || refPlanSeq.isEmpty()) continue;
 			DicomObject refPlanObj = refPlanSeq.getDicomObject();
			if (refPlanObj == null || !insUid.equals(refPlanObj.getString(Tag.ReferencedSOPInstanceUID)))
				continue;
			return collectInstances(ser);
		}
		return null;
	}

	/**
	 * Presizes the list to the series size and copies instances in iteration order.
	 */
	protected static List<IInstance> collectInstances(ISeries ser){
		List<IInstance> insts = new ArrayList<IInstance>(ser.size());
		Iterator<IInstance> insItr = ser.getInstances();
		while(insItr.hasNext())
			insts.add(insItr.next());
		return insts;
	}
	
	// referenced images for rtstruct
	public static List<IInstance> getReferencedImages(IInstance other){
		// Walks the first item at each nesting level (frame of reference, study, series, contour
		// images); any absent or empty level yields null.
		DicomElement refFoRSeq = other.getDicomObject().get(Tag.ReferencedFrameOfReferenceSequence);
		if (refFoRSeq == null || refFoRSeq.isEmpty()) return null;
		DicomElement refStySeq = refFoRSeq.getDicomObject().get(Tag.RTReferencedStudySequence);
		if (refStySeq == null || refStySeq.isEmpty()) return null;
		DicomElement refSerSeq = refStySeq.getDicomObject().get(Tag.RTReferencedSeriesSequence);
		if (refSerSeq == null || refSerSeq.isEmpty()) return null;
		DicomElement refInsSeq = refSerSeq.getDicomObject().get(Tag.ContourImageSequence);
		if (refInsSeq == null || refInsSeq.isEmpty()) return null;
		// The study is looked up among all the patient's studies, so the images may lie outside
		// the struct's own study.
		IStudy sty = other.getSeries().getStudy().getPatient().getStudy(refStySeq.getDicomObject().getString(Tag.ReferencedSOPInstanceUID));
		if (sty == null) return null;
		ISeries ser = sty.getSeries(refSerSeq.getDicomObject().getString(Tag.SeriesInstanceUID));
		if (ser == null) return null;
		List<IInstance> refImgs = new ArrayList<IInstance>(refInsSeq.countItems());
		for (int i = 0; i < refInsSeq.countItems(); i++) {
			DicomObject refIns = refInsSeq.getDicomObject(i);
			// A missing frame number defaults to 0, matching the '#0' keys; images not found in
			// the series are skipped.
			String insHash = refIns.getString(Tag.ReferencedSOPInstanceUID)+'#'+refIns.getInt(Tag.ReferencedFrameNumber, 0);
			IInstance img = ser.getInstance(insHash);
			if (img != null) refImgs.add(img);
		}
		// An empty result is reported as null, like the other lookups.
		if (refImgs.isEmpty()) return null;
		return refImgs;
	}
	
	// analysis model

	/**
	 * Compute upper security (i.e. normalization) bound of dose in cGy from global or local reference dose.
	 * Requires vol to extend over "point of reference" of corresponding plan.
	 */
	public static double referenceDoseCGy(IInstance dose, IVolume vol){
		IInstance plan = getPlan(dose);
		if( plan == null ) return defaultRx;
		DicomElement doseRefSeq = plan.getDicomObject().get(Tag.DoseReferenceSequence);
		if( doseRefSeq == null || doseRefSeq.isEmpty() ) return defaultRx;
		boolean pixRequested = false;
		// The maximum starts at 100 cGy, so once a DoseReferenceSequence exists the result is at
		// least 1 Gy.
		double maxDose = cGy;
		for( int i = 0; i < doseRefSeq.countItems(); i++ ){
			DicomObject doseRefObj = doseRefSeq.getDicomObject(i);
			// local reference with specific pt.
		    double[] doseRefPt = doseRefObj.getDoubles(Tag.DoseReferencePointCoordinates);
		    if( doseRefPt != null && doseRefPt.length >= 3 ){
		    	// The volume is fetched, filled and awaited at most once, and only when some item
		    	// has a usable reference point.
		    	if( !pixRequested ){
		    		vol.fetchVolume(EventManager.getInstance());
		    		vol.fillVolume(EventManager.getInstance());
		    		new VolumeChecker(vol).waitForReady();
		    		pixRequested = true;
		    	}
				Matrix4d pa2da = vol.getPatientSpaceTrafo().getPatientToData();
				Point3d refPt = new Point3d(doseRefPt[0], doseRefPt[1], doseRefPt[2]); pa2da.transform(refPt);
				// Example: a point mapped into data space as (12.7, 40.2, 3.9) is truncated to
				// voxel (12, 40, 3); the low 16 bits of its value go through da2lo and are scaled
				// by 100.
				int val = (vol.getBrickIterator().getValue((int)refPt.x, (int)refPt.y, (int)refPt.z))&0x0000ffff;
				double d = vol.getValueTrafo().da2lo(val);
				if( d*cGy > maxDose ) maxDose = d*cGy;
		    }
		    else{
		    	// global reference to dose in Gy
				double d = doseRefObj.getDouble(Tag.TargetPrescriptionDose);
				if( d*cGy > maxDose ) maxDose = d*cGy;
		    }
		}
		return maxDose;
	}
		
}
