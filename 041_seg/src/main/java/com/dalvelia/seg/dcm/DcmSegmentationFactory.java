/*
 * Maps an instance's SOP Class UID to the segmenter that builds its masks. RT Structure Set, RT
 * Dose and Segmentation storage each get one segmenter, created once when the shared factory
 * instance is built.
 */
package com.dalvelia.seg.dcm;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.seg.dcm.segmenters.BinarySegmentation;
import com.dalvelia.seg.dcm.segmenters.RTDoseSegmentation;
import com.dalvelia.seg.dcm.segmenters.RTStructSegmentation;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;

/**
 * This singleton class provides for each IInstance an appropriate IDcmSegmentation.
 * 
 *
 */
public class DcmSegmentationFactory {
	
	// --------------------------------------------------------------------------------------------
	protected static DcmSegmentationFactory instance = new DcmSegmentationFactory();
	public static DcmSegmentationFactory getInstance() {
		return instance;
	}
	// --------------------------------------------------------------------------------------------

	protected Map<String, IDcmSegmentation> segmenters = new HashMap<String, IDcmSegmentation>();

	protected DcmSegmentationFactory() {
		segmenters.put(UID.RTStructureSetStorage, new RTStructSegmentation());
		segmenters.put(UID.RTDoseStorage, new RTDoseSegmentation());
		segmenters.put(UID.SegmentationStorage, new BinarySegmentation());
	}
	
	public IDcmSegmentation getSegmentation(IInstance instance) {
		DicomObject dcm = instance.getDicomObject();
		// Any other SOP class, or a missing UID, yields null. DcmSegmentationHandler skips such
		// instances.
		return segmenters.get(dcm.getString(Tag.SOPClassUID));
	}
}
