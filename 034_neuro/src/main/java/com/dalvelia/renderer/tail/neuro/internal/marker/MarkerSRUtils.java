/*
 * Builds a DICOM SR document from EEG instances and markers, and reads markers back from such a
 * document. The writing path creates a header from the study and a root titled by the given
 * coding. It then adds, in order: a language entry; a library with one waveform reference per
 * instance, each carrying its acquisition date and time; context from Tid3102; optional drug
 * sections; a marker container filled by Markers.fillSR; and two summary entries. The reading path
 * finds the marker container by the same code 111017 and hands it to Markers.create.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.tail.neuro.internal.drug.Drugs;
import com.dalvelia.renderer.tail.neuro.internal.marker.tids.Tid3102;
import com.dalvelia.sr.DcmConstrSR;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Date;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Text;
import com.dalvelia.sr.tree.Time;
import com.dalvelia.sr.tree.Waveform;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * 
 * Converts markers to and from DICOM structured reports.
 * 
 */

public class MarkerSRUtils
{
	
	protected static final MeaningFactory fac = MeaningFactory.getInstance();
	

	public static DicomObject convert(List<IEegInstance> insts, Markers markers)
	{
		return convert(insts, markers, null, null);
	}
	
	public static DicomObject convert(List<IEegInstance> insts, Markers markers, Drugs drugsGiven, Drugs drugsSuggested)
	{
		// The study is taken from the first instance, so an empty list throws.
		DicomObject styDcm = insts.get(0).getSeries().getStudy().getDicomObject();
		
		// Uses a fixed title coding and description; the shorter overload passes null drugs, which
		// skips those sections.
		return convert(styDcm, 
				fac.getCoding("VA^100000"), 
				"Automated neuro trend detections.", 
				insts, markers, drugsGiven, drugsSuggested);
	}
	
	public static DicomObject convert(DicomObject styDcm, Coding title, String descr, List<IEegInstance> insts, Markers markers)
	{
		return convert(styDcm, title, descr, insts, markers, null, null);
	}
	
	public static DicomObject convert(DicomObject styDcm, Coding title, String descr, List<IEegInstance> insts, Markers markers, Drugs drugsGiven, Drugs drugsSuggested)
	{

		// Groups the instances into series; each inner list becomes waveform references in the
		// library below.
		List<List<DicomObject>> dcmTree = DcmConstr.asDcmTree(insts);

		DicomObject sr = DcmConstrSR.createDefaultHeader(styDcm, dcmTree, descr, "COMPLETE", "VERIFIED", DcmValue.getAcquisitionDateTime(styDcm));

		Root srRoot = new Root(sr, true);
		srRoot.setConceptName(title);
		
		// document language
		Code language = new Code(srRoot);
		srRoot.addChild(language);
		language.setRelationshipType("HAS CONCEPT MOD");
		language.setConceptName(fac.getCoding("DCM^121049"));
		language.setCode("ISO639_2", "eng", "English");
		
		// library
		Container library = new Container(srRoot);
		srRoot.addChild(library);
		library.setRelationshipType("CONTAINS");
		library.setConceptName(fac.getCoding("DCM^111028"));
		// Every instance gets a waveform entry with its SOP class and instance UIDs, plus a date
		// and a time both taken from its acquisition date-time.
		for (int s = 0; s < dcmTree.size(); s++)
		{
			List<DicomObject> series = dcmTree.get(s);
			for (int i = 0; i < series.size(); i++)
			{
				DicomObject dcmWav = series.get(i);
				Waveform wav = new Waveform(srRoot);
				
				library.addChild(wav);
				wav.setRelationshipType("CONTAINS");
				wav.setRefSopClassUid(dcmWav.getString(Tag.SOPClassUID));
				wav.setRefSopInstUid(dcmWav.getString(Tag.SOPInstanceUID));
				wav.setConceptName(fac.getCoding("DCM^126200"));
				
				Date contDate = new Date(srRoot);
				wav.addChild(contDate);
				contDate.setRelationshipType("HAS ACQ CONTEXT");
				contDate.setConceptName(fac.getCoding("DCM^111018"));
				contDate.setDate(DcmValue.getAcquisitionDateTime(dcmWav));
				
				Time contTime = new Time(srRoot);
				wav.addChild(contTime);
				contTime.setRelationshipType("HAS ACQ CONTEXT");
				contTime.setConceptName(fac.getCoding("DCM^111019"));
				contTime.setTime(DcmValue.getAcquisitionDateTime(dcmWav));
			}
		}
		
	    // Children are appended in call order, so moving these steps changes the order of sections
	    // in the document.
	    new Tid3102().update(srRoot, srRoot, insts);
	    
	    if (drugsGiven != null)
	    	drugsGiven.toSrAsDrugsGiven(srRoot);
	    
	    if (drugsSuggested != null)
	    	drugsSuggested.toSrAsDrugsSuggested(srRoot);
		
		// markers
		Container srMarkers = new Container(srRoot);
		srRoot.addChild(srMarkers);
		srMarkers.setRelationshipType("CONTAINS");
		// Code 111017 marks the marker container, and the reading convert looks it up by this
		// code, so the two must match.
		srMarkers.setConceptName(fac.getCoding("DCM^111017"));
		
		markers.fillSR(srRoot, srMarkers);
		
		// summary of detections
		
		Code sumOfDetects = new Code(srRoot);
		srRoot.addChild(sumOfDetects);
		sumOfDetects.setRelationshipType("CONTAINS");
		sumOfDetects.setConceptName("DCM", "111064", "Summary of Detections");
		sumOfDetects.setCode("DCM", "111222", "Succeeded");
		
		Container succDetects = new Container(srRoot);
		sumOfDetects.addChild(succDetects);
		succDetects.setRelationshipType("CONTAINS");
		succDetects.setConceptName("DCM", "111063", "Successful Detections");
		
		// Each applied algorithm yields one Detection Performed entry with a text child that holds
		// a fixed algorithm name.
		List<Coding> succs = markers.getAppliedAlgorithms();
		for (int i = 0; i < succs.size(); i++)
		{
			Code alg = new Code(srRoot);
			succDetects.addChild(alg);
			alg.setRelationshipType("CONTAINS");
			alg.setConceptName("DCM", "111022", "Detection Performed");
			alg.setCode(succs.get(i));
			Text txt = new Text(srRoot);
			alg.addChild(txt);
			txt.setRelationshipType("HAS PROPERTIES");
			txt.setConceptName("DCM", "111001", "Algorithm Name");
			txt.setText("encevis");
		}
		
		Code sumOfAnalysis = new Code(srRoot);
		srRoot.addChild(sumOfAnalysis);
		sumOfAnalysis.setRelationshipType("CONTAINS");
		sumOfAnalysis.setConceptName("DCM", "111065", "Summary of Analyses");
		// Analyses are always reported as not attempted.
		sumOfAnalysis.setCode("DCM", "111225", "Not Attempted");

		// The returned object is the same one passed to the Root constructor.
		return sr;
	}
	
	public static Markers convert(IEegInstance inst, DicomObject sr)
	{
		Root root = new Root(sr);
		Markers markers = new Markers();
		
		// Any failure in this block is only printed, and the markers built so far are returned,
		// possibly empty.
		try
		{
			// Total and progress time are both set to the instance's last sample time.
			markers.setTotalTimeMillis(inst.getLastSampleMillis());
			markers.setProgressTimeMillis(inst.getLastSampleMillis());
			markers.setAcquisitionTimeMillis(DcmValue.getAcquisitionDate(inst.getDicomObject()).getTime());
			// Throws ClassCastException if the child with code 111017 is not a Container.
			markers.create((Container)root.getChild("111017")); // Markers
		}
		catch (Throwable th)
		{
			System.out.println("Caught Exception at MarkerSRUtils: " + th.toString());
		}
		
		return markers;

	}
	
}
