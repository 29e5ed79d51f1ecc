package com.dalvelia.renderer.vol.util;

import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.renderer.vol.VolTestData;

import java.io.File;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * RT objects of the sphere series (see {@link VolTestData}): a structure set with the sphere as
 * ROI (a circle on each slice it cuts), a plan prescribing 20 Gy that references it, and a dose
 * grid of 2 mm pixels from (2, -4) mm, unlike the CT grid, rising along x (0.5 Gy per mm) that
 * references the plan.
 */
public class RtTestData {

	public static final String Struct = VolTestData.Study + ".20.1";
	public static final String Plan = VolTestData.Study + ".30.1";
	public static final String Dose = VolTestData.Study + ".40.1";
	public static final String StructClass = "1.2.840.10008.5.1.4.1.1.481.3";
	public static final String PlanClass = "1.2.840.10008.5.1.4.1.1.481.5";
	public static final String DoseClass = "1.2.840.10008.5.1.4.1.1.481.2";

	/**
	 * Writes structure set, plan and dose into the folder of the CT series.
	 */
	public static void writeAll(File dir) throws Exception {
		com.dalvelia.data.DataTestSupport.write(new File(dir, "rtstruct.dcm"), struct());
		com.dalvelia.data.DataTestSupport.write(new File(dir, "rtplan.dcm"), plan());
		com.dalvelia.data.DataTestSupport.write(new File(dir, "rtdose.dcm"), dose());
	}

	static DicomObject rt(String cls, String ins, String modality, String series) {
		DicomObject dcm = new BasicDicomObject();
		DcmConstr.putFileMetaInformation(dcm, cls, ins, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, cls);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, ins);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, VolTestData.Study);
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, series);
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, VolTestData.FoR);
		dcm.putString(Tag.PatientID, VR.LO, "SPHERE");
		dcm.putString(Tag.PatientName, VR.PN, "Sphere^Phantom");
		dcm.putString(Tag.Modality, VR.CS, modality);
		dcm.putInt(Tag.InstanceNumber, VR.IS, 1);
		return dcm;
	}

	public static DicomObject struct() {
		DicomObject dcm = rt(StructClass, Struct, "RTSTRUCT", VolTestData.Study + ".20");
		dcm.putString(0x30060002, VR.SH, "Sphere");
		DicomObject refFoR = dcm.putSequence(Tag.ReferencedFrameOfReferenceSequence).addDicomObject(new BasicDicomObject());
		refFoR.putString(Tag.FrameOfReferenceUID, VR.UI, VolTestData.FoR);
		DicomObject refSty = refFoR.putSequence(Tag.RTReferencedStudySequence).addDicomObject(new BasicDicomObject());
		refSty.putString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.3.1.2.3.1");
		refSty.putString(Tag.ReferencedSOPInstanceUID, VR.UI, VolTestData.Study);
		DicomObject refSer = refSty.putSequence(Tag.RTReferencedSeriesSequence).addDicomObject(new BasicDicomObject());
		refSer.putString(Tag.SeriesInstanceUID, VR.UI, VolTestData.Series);
		DicomElement imgs = refSer.putSequence(Tag.ContourImageSequence);
		for (int i = 0; i < VolTestData.Slices; i++) {
			DicomObject img = imgs.addDicomObject(new BasicDicomObject());
			img.putString(Tag.ReferencedSOPClassUID, VR.UI, VolTestData.CT);
			img.putString(Tag.ReferencedSOPInstanceUID, VR.UI, VolTestData.Series + "." + (i + 1));
		}
		DicomObject roi = dcm.putSequence(Tag.StructureSetROISequence).addDicomObject(new BasicDicomObject());
		roi.putInt(Tag.ROINumber, VR.IS, 1);
		roi.putString(0x30060024, VR.UI, VolTestData.FoR);
		roi.putString(Tag.ROIName, VR.LO, "Sphere");
		roi.putString(Tag.ROIGenerationAlgorithm, VR.CS, "MANUAL");
		DicomObject roiCon = dcm.putSequence(Tag.ROIContourSequence).addDicomObject(new BasicDicomObject());
		roiCon.putInt(Tag.ReferencedROINumber, VR.IS, 1);
		roiCon.putInts(Tag.ROIDisplayColor, VR.IS, new int[] { 255, 0, 0 });
		DicomElement contours = roiCon.putSequence(Tag.ContourSequence);
		for (int i = 0; i < VolTestData.Slices; i++) {
			double z = i * VolTestData.SliceSpacing, dz = z - VolTestData.Center[2];
			if (Math.abs(dz) >= VolTestData.Radius)
				continue;
			double r = Math.sqrt(VolTestData.Radius * VolTestData.Radius - dz * dz);
			int n = 36;
			double[] pts = new double[3 * n];
			for (int k = 0; k < n; k++) {
				pts[3 * k] = VolTestData.Center[0] + r * Math.cos(2 * Math.PI * k / n);
				pts[3 * k + 1] = VolTestData.Center[1] + r * Math.sin(2 * Math.PI * k / n);
				pts[3 * k + 2] = z;
			}
			DicomObject c = contours.addDicomObject(new BasicDicomObject());
			c.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
			c.putInt(Tag.NumberOfContourPoints, VR.IS, n);
			c.putDoubles(Tag.ContourData, VR.DS, pts);
		}
		return dcm;
	}

	public static DicomObject plan() {
		DicomObject dcm = rt(PlanClass, Plan, "RTPLAN", VolTestData.Study + ".30");
		dcm.putString(0x300A0002, VR.SH, "Sphere");
		DicomObject refStr = dcm.putSequence(Tag.ReferencedStructureSetSequence).addDicomObject(new BasicDicomObject());
		refStr.putString(Tag.ReferencedSOPClassUID, VR.UI, StructClass);
		refStr.putString(Tag.ReferencedSOPInstanceUID, VR.UI, Struct);
		DicomObject doseRef = dcm.putSequence(Tag.DoseReferenceSequence).addDicomObject(new BasicDicomObject());
		doseRef.putInt(0x300A0012, VR.IS, 1);
		doseRef.putString(0x300A0014, VR.CS, "SITE");
		doseRef.putString(0x300A0020, VR.CS, "TARGET");
		doseRef.putDouble(Tag.TargetPrescriptionDose, VR.DS, 20);
		return dcm;
	}

	public static DicomObject dose() {
		int size = VolTestData.Size / 2, frames = VolTestData.Slices;
		DicomObject dcm = rt(DoseClass, Dose, "RTDOSE", VolTestData.Study + ".40");
		DicomObject refPlan = dcm.putSequence(Tag.ReferencedRTPlanSequence).addDicomObject(new BasicDicomObject());
		refPlan.putString(Tag.ReferencedSOPClassUID, VR.UI, PlanClass);
		refPlan.putString(Tag.ReferencedSOPInstanceUID, VR.UI, Plan);
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { 2, -4, 0 });
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1, 0, 0, 0, 1, 0 });
		dcm.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 2, 2 });
		double[] offsets = new double[frames];
		for (int i = 0; i < frames; i++)
			offsets[i] = i * VolTestData.SliceSpacing;
		dcm.putDoubles(0x3004000C, VR.DS, offsets);
		dcm.putInt(Tag.FrameIncrementPointer, VR.AT, 0x3004000C);
		dcm.putInt(Tag.NumberOfFrames, VR.IS, frames);
		dcm.putString(Tag.DoseUnits, VR.CS, "GY");
		dcm.putString(0x30040004, VR.CS, "PHYSICAL");
		dcm.putString(0x3004000A, VR.CS, "PLAN");
		dcm.putString(Tag.DoseGridScaling, VR.DS, "0.001");
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.Rows, VR.US, size);
		dcm.putInt(Tag.Columns, VR.US, size);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, 16);
		dcm.putInt(Tag.HighBit, VR.US, 15);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		byte[] px = new byte[size * size * frames * 2];
		for (int f = 0; f < frames; f++)
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++) {
					int v = 500 * (2 + 2 * x), o = 2 * ((f * size + y) * size + x);
					px[o] = (byte) v;
					px[o + 1] = (byte) (v >> 8);
				}
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		return dcm;
	}
}
