/*
 * Builds the header of a new Comprehensive SR object for a study. It takes the study UID and,
 * through DcmConstr helpers, accession, patient and study date attributes from the study's DICOM
 * object. It then assigns new series and instance UIDs, stamps series and content date and time,
 * and records the referenced instances. The list overload reads the study from the first instance
 * and delegates.
 */
package com.dalvelia.sr;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.Date;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/** DCM constructor for SR (structured reports).
 */
public class DcmConstrSR {
	/**<pre>Create a default SR header object.</pre>*/
	public static DicomObject createDefaultHeader(List<? extends IInstance> insts, String seriesDescr, String completion, String verification) {
		// insts must hold at least one element, because get(0) throws IndexOutOfBoundsException on
		// an empty list; only the first instance's study is read.
		DicomObject styDcm = insts.get(0).getSeries().getStudy().getDicomObject();
		// Passing new Date() as acqDate sets the acquisition date and time to the call time.
		return DcmConstrSR.createDefaultHeader(styDcm, DcmConstr.asDcmTree(insts), seriesDescr, completion, verification, new Date());
	}
	public static DicomObject createDefaultHeader(DicomObject styDcm, List<List<DicomObject>> dcmTree, String seriesDescr, String completion, String verification, Date acqDate) {

		// Each call gets fresh UIDs from VaUIDUtils, and the same insUid goes into both the file
		// meta information and SOPInstanceUID.
		String serUid = VaUIDUtils.createUID();
		String insUid = VaUIDUtils.createUID();
		Date now = new Date();

		DicomObject sr = new BasicDicomObject();

		DcmConstr.putFileMetaInformation(sr, UID.ComprehensiveSRStorage, insUid, UID.ImplicitVRLittleEndian);
		sr.putString(Tag.SOPClassUID, VR.UI, UID.ComprehensiveSRStorage);
		sr.putString(Tag.StudyInstanceUID, VR.UI, styDcm.getString(Tag.StudyInstanceUID));
		sr.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
		sr.putString(Tag.SOPInstanceUID, VR.UI, insUid);
		DcmConstr.cpyString(sr, Tag.AccessionNumber, VR.SH, styDcm);
		sr.putInt(Tag.InstanceNumber, VR.IS, 1);
		// Patient information
		DcmConstr.cpyString(sr, Tag.PatientID, VR.LO, styDcm);
		DcmConstr.cpyString(sr, Tag.PatientName, VR.PN, styDcm);
		DcmConstr.cpyString(sr, Tag.PatientSex, VR.CS, styDcm);
		DcmConstr.cpyDate(sr, Tag.PatientBirthDate, VR.DA, styDcm);
		DcmConstr.cpyDate(sr, Tag.StudyDate, VR.DA, styDcm);
		DcmConstr.cpyDate(sr, Tag.StudyTime, VR.TM, styDcm);
		sr.putDate(Tag.SeriesDate, VR.DA, now);
		sr.putDate(Tag.SeriesTime, VR.TM, now);
		sr.putDate(Tag.ContentDate, VR.DA, now);
		sr.putDate(Tag.ContentTime, VR.TM, now);
		// Acquisition date and time come from acqDate, while the series and content fields all use
		// now, which is read once, so those four fields share one instant.
		sr.putDate(Tag.AcquisitionDate, VR.DA, acqDate);
		sr.putDate(Tag.AcquisitionTime, VR.TM, acqDate);
		sr.putString(Tag.Modality, VR.CS, "SR");
		sr.putString(Tag.SeriesDescription, VR.LO, seriesDescr);

		// SR-specific information
        sr.putString(Tag.CompletionFlag, VR.CS, completion);
        sr.putString(Tag.VerificationFlag, VR.CS, verification);

		// Referenced instances
		DcmConstr.putCurrReqProcEvidenceSeq(sr, dcmTree, null, null, null);

		return sr;
	}
}
