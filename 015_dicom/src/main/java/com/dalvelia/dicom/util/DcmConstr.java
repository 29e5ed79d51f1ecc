package com.dalvelia.dicom.util;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Implementation;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * for specific DICOM object constructions
 */
public class DcmConstr
{
	/**
	 * Overload that generates a fresh SOP instance UID, so each call yields a new instance
	 * identity.
	 */
	public static void putFileMetaInformation(
		DicomObject dcm, String sopClassUid, String transferSyntax)
	{
		String soped= VaUIDUtils.createUID();
		putFileMetaInformation(dcm, sopClassUid, soped, transferSyntax);
	}

	/**
	 * puts a valid file meta information block to a dicom object
	 * 
	 * @param dcm dicom object to put file meta information into
	 * @param sopClassUid class UID of the instance
	 * @param insUid unique SOP instance UID
	 * @param tsuid transfer syntax UID
	 */
	public static void putFileMetaInformation(
		DicomObject dcm, String sopClassUid, String insUid, String tsuid)
	{
		// Group 0002 file meta elements; version bytes {0,1} form the file meta information
		// version, then class, instance, transfer syntax and implementation identifiers.
		dcm.putBytes(0x00020001, VR.OB, new byte[]{0, 1});
		dcm.putString(Tag.MediaStorageSOPClassUID, VR.UI, sopClassUid);
		dcm.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, insUid);
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		// Implementation UID and version name come from the dcm4che2 library, not from the caller.
		dcm.putString(0x00020012, VR.UI, Implementation.classUID());
		dcm.putString(Tag.ImplementationVersionName, VR.SH, Implementation.versionName());
	}

	/**
	 * copies string from one dataset to another
	 * 
	 * @param dst destination dataset, string attribute will be put here
	 * @param tag tag of the attribute to copy
	 * @param vr VR of the source attribute value
	 * @param src source dataset, string attribute will be read here
	 */
	public static void cpyString(
		DicomObject dst, int tag, VR vr, DicomObject src)
	{
		// Absent or empty source attributes are skipped, so an existing destination value is left
		// untouched rather than cleared.
		if(!src.containsValue(tag))
			return;
		dst.putString(tag, vr, src.getString(tag));
	}

	/**
	 * copies date from one dataset to another
	 * 
	 * @param dst destination dataset, date attribute will be put here
	 * @param tag tag of the attribute to copy
	 * @param vr VR of the source attribute value
	 * @param src source dataset, date attribute will be read here
	 */
	public static void cpyDate(
		DicomObject dst, int tag, VR vr, DicomObject src)
	{
		if(!src.containsValue(tag))
			return;
		dst.putDate(tag, vr, src.getDate(tag));
	}

	/**
	 * copies double from one dataset to another
	 * 
	 * @param dst destination dataset, double attribute will be put here
	 * @param tag tag of the attribute to copy
	 * @param vr VR of the source attribute value
	 * @param src source dataset, double attribute will be read here
	 */
	public static void cpyDouble(
		DicomObject dst, int tag, VR vr, DicomObject src)
	{
		if(!src.containsValue(tag))
			return;
		dst.putDouble(tag, vr, src.getDouble(tag));
	}

	/**
	 * groups instances by study to nested lists
	 * 
	 * @param insts instance list to put into tree
	 * @return hierarchically organized list
	 */
	public static List<List<DicomObject>> asDcmTree(
		List<? extends IInstance> insts)
	{
		// group by study
		Map<String, List<DicomObject>> split= new HashMap<String, List<DicomObject>>();
		// Instances lacking a study UID all group under a null key, which HashMap accepts as one
		// group.
		for(int i= 0; i < insts.size(); i++)
		{
			DicomObject dcm= insts.get(i).getDicomObject();
			String styUid= dcm.getString(Tag.StudyInstanceUID);
			List<DicomObject> series= split.get(styUid);
			if(series == null)
				split.put(styUid, series= new ArrayList<DicomObject>());
			series.add(dcm);
		}
		// combine to lists
		List<List<DicomObject>> tree= new ArrayList<List<DicomObject>>(split.size());
		// Study order in the result follows HashMap iteration, so it is not the input order and
		// may vary.
		for(Iterator<List<DicomObject>> itr= split.values().iterator(); itr.hasNext(); )
			tree.add(itr.next());
		return tree;
	}

	/**
	 * puts a current requested procedure evidence sequence (0040,A375) for 
	 * the list of instances in a tree form to a DICOM object
	 * 
	 * @param dcm DICOM object to put the sequence in
	 * @param refs instances based on study and series
	 * @param retrAET retrieve AE-Title
	 * @param retrLocUID retrieve location UID
	 * @param retrURL retrieve url (WADO)
	 */
	public static void putCurrReqProcEvidenceSeq(
		DicomObject dcm, List<List<DicomObject>> refs, String retrAET,
		String retrLocUID, String retrURL)
	{
		// Replaces any existing evidence sequence on dcm; each refs entry becomes one study item.
		DicomElement refStySeq= dcm.putSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		for(int i= 0; i < refs.size(); i++)
		{
			List<DicomObject> lwSer= refs.get(i);
			// Each inner list must be non-empty; its first element supplies study and patient
			// values.
			DicomObject sty= lwSer.get(0);
			// constants of study
			dcm.putString(Tag.StudyInstanceUID, VR.UI, sty.getString(Tag.StudyInstanceUID));
			dcm.putString(Tag.PatientID, VR.LO, sty.getString(Tag.PatientID));
			dcm.putString(Tag.PatientName, VR.PN, sty.getString(Tag.PatientName));
			// study sequence item
			DicomObject refStyObj= refStySeq.addDicomObject(new BasicDicomObject());
			refStyObj.putString(Tag.StudyInstanceUID, VR.UI, sty.getString(Tag.StudyInstanceUID));
			// the series sequence
			DicomElement refSerSeq= refStyObj.putSequence(Tag.ReferencedSeriesSequence);
			// one series item per series of the list, in the order of their first instance
			Map<String, DicomElement> insSeqs= new HashMap<String, DicomElement>();
			// instances
			for(int j= 0; j < lwSer.size(); j++)
			{
				DicomObject ins= lwSer.get(j);
				String serUid= ins.getString(Tag.SeriesInstanceUID);
				DicomElement refInsSeq= insSeqs.get(serUid);
				if(refInsSeq == null)
				{
					// series sequence item
					DicomObject refSerObj= refSerSeq.addDicomObject(new BasicDicomObject());
					refSerObj.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
					// the instance sequence
					refInsSeq= refSerObj.putSequence(Tag.ReferencedSOPSequence);
					insSeqs.put(serUid, refInsSeq);
					// constants of series - locator
					// common part
					if(retrAET != null)
						refSerObj.putString(Tag.RetrieveAETitle, VR.AE, retrAET);
					// dicom part
					if(retrLocUID != null)
						refSerObj.putString(Tag.RetrieveLocationUID, VR.UI, retrLocUID);
					// wado part
					if(retrURL != null)
						refSerObj.putString(Tag.RetrieveURL, VR.ST, retrURL);
				}
				// instance sequence item
				DicomObject refInsObj= refInsSeq.addDicomObject(new BasicDicomObject());
				refInsObj.putString(Tag.ReferencedSOPClassUID, VR.UI, ins.getString(Tag.SOPClassUID));
				refInsObj.putString(Tag.ReferencedSOPInstanceUID, VR.UI, ins.getString(Tag.SOPInstanceUID));
			}
		}
	}
}
