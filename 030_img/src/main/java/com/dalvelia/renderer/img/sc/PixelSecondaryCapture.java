/*
 * Builds and fills the DICOM header of a pixel secondary capture for subclasses to call.
 * captureStandardDicomHeader sets a new SOP instance, 8-bit YBR JPEG-baseline image attributes and
 * dates. handleReferencedInstances and handleImageSetInstances list the source instances and their
 * frame numbers in reference sequences. handleTF writes a transfer function into private elements
 * under a caller-supplied group. FrameNumbers gathers all frames of one SOP instance so that they
 * end up in a single reference item.
 */
package com.dalvelia.renderer.img.sc;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.utils.arrays.Arr;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PixelSecondaryCapture extends AbstractSecondaryCapture {

	/**
	 * Holds one reference item and the frame numbers collected for it, in the order the instances
	 * were met; at the end they are written as one multi-valued ReferencedFrameNumber.
	 */
	protected static class FrameNumbers {
		
		public DicomObject target;
		public List<Integer> frames = new LinkedList<Integer>();
		
		public FrameNumbers(DicomObject target, int frameNr) {
			this.target = target;
			this.frames.add(frameNr);
		}
	}
	
	/**
	 * Patient, study and referenced series come from the first instance only. Every instance is
	 * listed under that one series item, whichever series it belongs to. Does nothing on an empty
	 * list.
	 */
	protected void handleReferencedInstances(DicomObject sc, List<IInstance> instances) {
		if (instances.isEmpty()) return;
		
		DicomObject sample = instances.get(0).getDicomObject();
		// inject the patient stuff
		sc.putString(Tag.PatientID, VR.LO, sample.getString(Tag.PatientID));
		sc.putString(Tag.PatientName, VR.PN, sample.getString(Tag.PatientName));
		
		sc.putString(Tag.StudyInstanceUID, VR.UI, sample.getString(Tag.StudyInstanceUID));		
		// The capture always gets a fresh series UID, so each call starts a series of its own.
		sc.putString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID());
		
		DicomElement refSerSeq = sc.get(Tag.ReferencedSeriesSequence);
		if (refSerSeq == null) {
			refSerSeq = sc.putSequence(Tag.ReferencedSeriesSequence);
		}
		DicomObject refSer = refSerSeq.addDicomObject(new BasicDicomObject());
		refSer.putString(Tag.SeriesInstanceUID, VR.UI, sample.getString(Tag.SeriesInstanceUID));
		DicomElement refInstSeq = refSer.get(Tag.ReferencedInstanceSequence);
		if (refInstSeq == null) {
			refInstSeq = refSer.putSequence(Tag.ReferencedInstanceSequence);
		}

		// if the instance is already referenced somewhere we should append the frame number!
		Map<String, FrameNumbers> frameNrs = new HashMap<String, FrameNumbers>();
		for (int i = 0; i < instances.size(); i++) {
			
			IInstance inst = instances.get(i);
			DicomObject instance = inst.getDicomObject();
			String insUid = instance.getString(Tag.SOPInstanceUID);
			FrameNumbers frameNr = frameNrs.get(insUid);
			// A repeated UID with a known entry only adds its frame, so instance X at frames 1 and
			// 3 gives one item with ReferencedFrameNumber [1,3].
			if (frameNr != null) {
				// register the frame nr as well
				frameNr.frames.add(inst.getFrameNr());
				
			} else {
				DicomObject target = refInstSeq.addDicomObject(new BasicDicomObject());
				target.putString(Tag.ReferencedSOPClassUID, VR.UI, instance.getString(Tag.SOPClassUID));
				target.putString(Tag.ReferencedSOPInstanceUID, VR.UI, insUid);
				// With frame number 0 no entry is made, so a later instance with the same UID adds
				// another item instead of a frame.
				if (inst.getFrameNr() > 0) {
					frameNrs.put(insUid, new FrameNumbers(target, inst.getFrameNr()));
				}
			}

			
		}
		Iterator<FrameNumbers> itr = frameNrs.values().iterator();
		while (itr.hasNext()) {
			FrameNumbers fnr = itr.next();
			// create ints for the frame nrs!
			fnr.target.putInts(Tag.ReferencedFrameNumber, VR.IS, Arr.toArray(fnr.frames));
		}
		
		// The series location of the first instance is copied in last, after all reference items
		// are built.
		DicomObject loc = instances.get(0).getSeries().getSeriesLocation().asDicomObject();
		loc.copyTo(sc);
		
	}

	/**
	 * With combine false, every instance gets its own item carrying its frame number, even 0. With
	 * combine true, items are merged per UID within one renderable list. For example, A/1, A/2,
	 * B/0 gives A with [1,2] and B with no frame number. The map is rebuilt for each list, so the
	 * same instance in two lists gets two items.
	 */
	protected void handleImageSetInstances(DicomObject sc, FilteredImageSet imgSet, boolean combine) {
		if (imgSet == null) return;
		
		// putSequence replaces any ReferencedImageSequence already present.
		DicomElement refImgs = sc.putSequence(Tag.ReferencedImageSequence);
		
		List<? extends List<IInstance>> renInsts = imgSet.getRenderableInstances().getImg();

		for (int r = 0; r < renInsts.size(); r++) {
			List<IInstance> insts = renInsts.get(r);
	
			// if the instance is already referenced somewhere we should append the frame number!
			Map<String, FrameNumbers> frameNrs = new HashMap<String, FrameNumbers>();
			int i = 0;
			for (; i < insts.size(); i++) {
				
				IInstance inst = insts.get(i);
				DicomObject instance = inst.getDicomObject();
				String insUid = instance.getString(Tag.SOPInstanceUID);
				FrameNumbers frameNr;
				// The assignment to frameNr only runs when combine is true, because of
				// short-circuit evaluation; the else branch is reached only in that case.
				if (! combine 
						|| (frameNr = frameNrs.get(insUid)) == null) {
					DicomObject refImg = refImgs.addDicomObject(new BasicDicomObject());

					refImg.putString(Tag.ReferencedSOPClassUID, VR.UI, instance.getString(Tag.SOPClassUID));
					refImg.putString(Tag.ReferencedSOPInstanceUID, VR.UI, insUid);
					if (combine) {
						if (inst.getFrameNr() > 0) {
							// there are multiple images refering to the same instance!!
							frameNrs.put(insUid, new FrameNumbers(refImg, inst.getFrameNr()));
						}
						
					} else {
						refImg.putInt(Tag.ReferencedFrameNumber, VR.IS, inst.getFrameNr());
					}
					
				} else {
					// register the frame nr as well
					frameNr.frames.add(inst.getFrameNr());
				}
				
			}
			
			if (combine) {
				Iterator<FrameNumbers> itr = frameNrs.values().iterator();
				while (itr.hasNext()) {
					FrameNumbers fnr = itr.next();
					// create ints for the frame nrs!
					fnr.target.putInts(Tag.ReferencedFrameNumber, VR.IS, Arr.toArray(fnr.frames));
				}				
			}
			
		}
	}
	
	/**
	 * pGroup supplies the high tag bits and each low offset picks one field. getTF in
	 * PixelSecondaryReCapture reads the same offsets back. Alpha points are [position, value]
	 * pairs and color points are [position, [r,g,b]].
	 */
	protected void handleTF(DicomObject sc, int pGroup, JSONObject tf) {
		JSONArray alphas = TF.getAlphas(tf);
		JSONArray colors = TF.getColors(tf);
		
		double[] aPos = new double[alphas.length()];
		double[] aVal = new double[alphas.length()];
		for (int i = 0; i < alphas.length(); i++) {
			JSONArray alpha = alphas.getJSONArray(i);
			aPos[i] = alpha.getDouble(0);
			aVal[i] = alpha.getDouble(1);
		}
		
		double[] cPos = new double[colors.length()];
		int[] cRed = new int[colors.length()];
		int[] cGreen = new int[colors.length()];
		int[] cBlue = new int[colors.length()];
		for (int i = 0; i < colors.length(); i++) {
			JSONArray color = colors.getJSONArray(i);
			cPos[i] = color.getDouble(0);
			cRed[i] = color.getJSONArray(1).getInt(0);
			cGreen[i] = color.getJSONArray(1).getInt(1);
			cBlue[i] = color.getJSONArray(1).getInt(2);
		}
		
		String aInt = TF.getAlphaInterpolation(tf);
		String cInt = TF.getColorInterpolation(tf);
		
		sc.putDoubles(pGroup | 0x0012, VR.FD, aPos);
		sc.putDoubles(pGroup | 0x0013, VR.FD, aVal);
		sc.putString(pGroup | 0x0061, VR.SH, aInt);
		sc.putDoubles(pGroup | 0x0014, VR.FD, cPos);
		sc.putInts(pGroup | 0x0015, VR.US, cRed);
		sc.putInts(pGroup | 0x0016, VR.US, cGreen);
		sc.putInts(pGroup | 0x0017, VR.US, cBlue);
		sc.putString(pGroup | 0x0062, VR.SH, cInt);
		sc.putInt(pGroup | 0x0018, VR.UL, TF.getRange(tf));
		// The intercept is truncated to an int before it is stored as UL.
		sc.putInt(pGroup | 0x0019, VR.UL, (int) TF.getIntercept(tf));
		sc.putDouble(pGroup | 0x0020, VR.FD, TF.getSlope(tf));
		
		// copy additional items into the tf
		JSONObject addons = new JSONObject();
		Iterator<String> itr = tf.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			if (! "TF".equals(key)
				&& ! "RenderingMode".equals(key)
				&& ! "Scope".equals(key)) {
				addons.put(key, tf.get(key));
			}
		}
		
		if (addons.length() > 0) {
			sc.putString(pGroup | 0x0050, VR.LT, addons.toString());
		}
	}

	protected void handleHans(DicomObject sc, int pGroup, ImageSetHandlers hans, Map<String, Object> params) {
		if (hans != null) {
			hans.secondaryCapture(sc, params);
		}
	}
	
	/**
	 * Needs params "instances" to be a non-empty List whose first element is an IInstance; its
	 * study date and time are copied. Creation date and time share one timestamp.
	 */
	protected DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm) {
		String insUid = VaUIDUtils.createUID();
		// prepare the secondary header!
		Date now = new Date();
		
		IInstance inst = (IInstance) ((List) params.get("instances")).get(0);
		DicomObject ref = inst.getDicomObject();
		
		// The JPEG baseline transfer syntax matches the 8-bit, 3-sample YBR_FULL_422 pixel
		// attributes set below.
		DcmConstr.putFileMetaInformation(dcm, UID.SecondaryCaptureImageStorage, UID.JPEGBaseline1);
		
		dcm.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, insUid);
		dcm.putString(Tag.Modality, VR.CS, "OT");
		dcm.putString(Tag.ConversionType, VR.CS, "SI");
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "YBR_FULL_422");
		dcm.putInt(Tag.PlanarConfiguration, VR.US, 0);
		dcm.putInt(Tag.BitsAllocated, VR.US, 8);
		dcm.putInt(Tag.BitsStored, VR.US, 8);
		dcm.putInt(Tag.HighBit, VR.US, 7);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 3);
		
		dcm.putDate(Tag.StudyDate, VR.DA, ref.getDate(Tag.StudyDate));
		dcm.putDate(Tag.StudyTime, VR.TM, ref.getDate(Tag.StudyTime));
		dcm.putDate(Tag.InstanceCreationDate, VR.DA, now);
		dcm.putDate(Tag.InstanceCreationTime, VR.TM, now);
		
		return dcm;
	}
	
}
