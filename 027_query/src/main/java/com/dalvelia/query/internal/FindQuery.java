/*
 * Turns a map of attribute names and values into C-FIND keys and runs them through FindMultiplexer
 * against the nodes chosen by the "aets" entry. resolveKeys seeds the return attributes for the
 * requested level, then copies each parameter into the keys, nesting a few of them inside sequence
 * items. A series-level request that carries CodeValue takes the two-step path in queryComplex,
 * and every other request is a single query. The "aets" and "limit" entries are removed from the
 * caller's map before the keys are built, so they never become query attributes.
 */
package com.dalvelia.query.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.data.VRMap;

public class FindQuery 
{
	public List<DicomObject> query(Map<String, String> params) throws Exception
	{
		String level = params.get("QueryRetrieveLevel");

		List<DicomObject> result;
		// At study or image level, CodeValue is not handled this way; resolveKeys simply nests it
		// as a key.
		if (params.containsKey("CodeValue") && "SERIES".equals(level))	
			result = queryComplex(params);
		else
			result = querySimple(params);
		
		return result;
	}
	

	/*
	 * Perform the full set query:
	 * 		Series Level searches for all series with given criteria
	 * 		Check if there are any instances in the series with given code value
	 * 		collect all matching series into a result set
	 */
	public List<DicomObject> queryComplex(Map<String, String> params) throws Exception
	{
		String aets = params.remove("aets");
		String limitValue = params.remove("limit");
		// Without a limit entry the query is bounded only by Integer.MAX_VALUE.
		int limit = (limitValue != null ? Integer.parseInt(limitValue) : Integer.MAX_VALUE);
		// CodeValue is removed so the series query does not filter on it. It is applied to each
		// series' instances instead.
		String codeValue = params.remove("CodeValue");
		
		DicomObject keys = resolveKeys(params);
		List<DataNode> nodes = DataNodes.getInstance().getNodes(aets);
		

		// find all series
		List<DicomObject> series = query(keys, nodes, limit);
		List<DicomObject> found = new ArrayList<DicomObject>();
		
		// One image-level query runs per series found, so N series cost N+1 multi-node queries,
		// and each sub-query gets the full limit.
		for (int i = 0; i < series.size(); ++i)
		{
			DicomObject serie = series.get(i);
			
			Map<String, String> sub = new HashMap<String, String>();
			sub.put("QueryRetrieveLevel", "IMAGE");
			sub.put("StudyInstanceUID", serie.getString(Tag.StudyInstanceUID));
			sub.put("SeriesInstanceUID", serie.getString(Tag.SeriesInstanceUID));
			sub.put("CodeValue", codeValue);
			DicomObject ks = resolveKeys(sub);
			
			// find matching instances of the series
			List<DicomObject> insts = query(ks, nodes, limit);
			// A series is kept when at least one instance matched, and found keeps the order of
			// the series query.
			if (insts.size() > 0)
				found.add(serie);
		}
		
		return found;
	}

	public List<DicomObject> querySimple(Map<String, String> params) throws Exception
	{
		String aets = params.remove("aets");
		String limitValue = params.remove("limit");
		int limit = (limitValue != null ? Integer.parseInt(limitValue) : Integer.MAX_VALUE);
		
		DicomObject keys = resolveKeys(params);
		List<DataNode> nodes = DataNodes.getInstance().getNodes(aets);
		
		return query(keys, nodes, limit);
	}

	
	public List<DicomObject> query(
			DicomObject keys, List<DataNode> nodes, int limit
	) throws Exception
	{
		return new FindMultiplexer().doFind(keys, nodes, limit);
	}
	
	/**
	 * The level template is applied first, so a parameter for the same tag overwrites the empty
	 * return slot. An unknown level gets no template. QueryRetrieveLevel stays in params and is
	 * written as a key by the loop.
	 */
	private static DicomObject resolveKeys(Map<String, String> params)
	{
		DicomObject keys = new BasicDicomObject();
		
		String level = params.get("QueryRetrieveLevel");
		if ("STUDY".equals(level))
			applyStyLvl(keys);
		else if ("SERIES".equals(level))
			applySerLvl(keys);
		else if ("IMAGE".equals(level))
			applyInsLvl(keys);
		
		
		Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry<String, String> e = itr.next();
			String tag = e.getKey();
			String val = e.getValue();
			
			int dTag = Tag.forName(tag);
			// These two tags go into the first item of RequestAttributesSequence, and the sequence
			// and item are created on first use. At series level the template has already added
			// the sequence, but with no item.
			if (dTag == Tag.RequestedProcedureID || dTag == Tag.ScheduledProcedureStepID)
			{
				DicomElement raSeq = keys.get(Tag.RequestAttributesSequence);
				if (raSeq == null)
					raSeq = keys.putSequence(Tag.RequestAttributesSequence);
				
				DicomObject raObj = raSeq.getDicomObject();
				if (raObj == null)
					raObj = raSeq.addDicomObject(new BasicDicomObject());
				
				raObj.putString(dTag, VRMap.getVRMap().vrOf(dTag), val);
				continue;
			}
			
			// CodeValue is matched inside the first ConceptNameCodeSequence item, which is created
			// in the same way.
			if (dTag == Tag.CodeValue)
			{
				DicomElement cnSeq = keys.get(Tag.ConceptNameCodeSequence);
				if (cnSeq == null)
					cnSeq = keys.putSequence(Tag.ConceptNameCodeSequence);
				
				DicomObject cnObj = cnSeq.getDicomObject();
				if (cnObj == null)
					cnObj = cnSeq.addDicomObject(new BasicDicomObject());
				
				cnObj.putString(dTag, VRMap.getVRMap().vrOf(dTag), val);
				continue;
			}
			
			// The value representation is looked up in the dictionary for the tag.
			keys.putString(dTag, VRMap.getVRMap().vrOf(dTag), val);
		}
		
		return keys;
	}
	
	
	/**
	 * Empty attributes and empty sequences ask the remote node to return those values for each
	 * study.
	 */
	private static void applyStyLvl(DicomObject keys)
	{
		keys.putNull(Tag.StudyDate, VR.DA); // time range
		keys.putNull(Tag.StudyTime, VR.TM); // time range
		keys.putNull(Tag.AccessionNumber, VR.SH);
		keys.putNull(Tag.PatientName, VR.PN);
		keys.putNull(Tag.PatientID, VR.LO);
		keys.putNull(Tag.StudyID, VR.SH);
		keys.putNull(Tag.StudyInstanceUID, VR.UI);
		keys.putNull(Tag.ModalitiesInStudy, VR.CS);
		keys.putNull(Tag.SOPClassesInStudy, VR.UI);

		keys.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
		keys.putNull(Tag.ReferringPhysicianName, VR.PN);
		
		keys.putNull(Tag.StudyDescription, VR.LO);
		keys.putSequence(Tag.ProcedureCodeSequence);
		keys.putSequence(Tag.ReferencedStudySequence);
		keys.putSequence(Tag.ReferencedPatientSequence);
		
		keys.putNull(Tag.IssuerOfPatientID, VR.LO);
		keys.putNull(Tag.PatientBirthDate, VR.DA);
		keys.putNull(Tag.PatientBirthTime, VR.TM);
		keys.putNull(Tag.PatientSex, VR.CS);
	}
	
	/**
	 * Series-level return keys. Study and patient identifiers reach the keys only through the
	 * caller's parameters.
	 */
	private static void applySerLvl(DicomObject keys)
	{
		keys.putNull(Tag.Modality, VR.CS);
		keys.putNull(Tag.SeriesDescription, VR.LO);
		keys.putNull(Tag.SeriesInstanceUID, VR.UI);
		keys.putNull(Tag.SeriesNumber, VR.IS);
		keys.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);
		keys.putNull(Tag.PerformedProcedureStepStartDate, VR.DA);
		keys.putNull(Tag.PerformedProcedureStepStartTime, VR.TM);
		keys.putNull(Tag.SeriesDate, VR.DA);

		keys.putSequence(Tag.RequestAttributesSequence);
		keys.putSequence(Tag.ReferencedRequestSequence);
	}
	
	/**
	 * StudyInstanceUID and SeriesInstanceUID start out empty and are overwritten by parameters
	 * when given, as they are in queryComplex.
	 */
	private static void applyInsLvl(DicomObject keys)
	{
		keys.putNull(Tag.StudyInstanceUID, VR.UI);
		keys.putNull(Tag.SeriesInstanceUID, VR.UI);
		keys.putNull(Tag.SOPInstanceUID, VR.UI);
		keys.putNull(Tag.SOPClassUID, VR.UI);
		keys.putNull(Tag.InstanceAvailability, VR.CS);
		keys.putNull(Tag.InstanceNumber, VR.IS);
		
		keys.putNull(Tag.Rows, VR.US);
		keys.putNull(Tag.Columns, VR.US);
		keys.putNull(Tag.BitsAllocated, VR.US);
		keys.putNull(Tag.NumberOfFrames, VR.IS);
		keys.putNull(Tag.ContentDate, VR.DA);
		keys.putNull(Tag.ContentTime, VR.DA);
		
		keys.putNull(Tag.CompletionFlag, VR.CS);
		keys.putNull(Tag.VerificationFlag, VR.CS);
		keys.putNull(Tag.ContentLabel, VR.CS);
		keys.putNull(Tag.PresentationCreationDate, VR.DA);
		keys.putNull(Tag.PresentationCreationTime, VR.TM);
		keys.putNull(Tag.ContentCreatorName, VR.PN);
		
		keys.putSequence(Tag.ReferencedRequestSequence);
		keys.putSequence(Tag.ContentTemplateSequence);
		keys.putSequence(Tag.ConceptNameCodeSequence);
		keys.putSequence(Tag.VerifyingObserverSequence);
		keys.putSequence(Tag.VerifyingObserverIdentificationCodeSequence);
	}
	
}
