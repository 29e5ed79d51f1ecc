/*
 * Answers study, series and instance queries against one remote archive through a single
 * CFindAssociation held in a field. Each public method connects it to the entity's AET, host and
 * port first and disconnects it at the end, so calls on one handler must not overlap.
 * querySeriesPreview and querySOPClasses walk the studies of a RequestedAppEntity, remove those
 * the archive does not return, append each study result to the caller's list and store it on the
 * RequestedStudy. When SOP classes or instance counts are missing, the resolveSCFallback overloads
 * query at series and IMAGE level to collect them.
 */
package com.dalvelia.data.dicom.internal;

import com.dalvelia.data.dicom.internal.association.CFindAssociation;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;
import com.dalvelia.data.dicom.internal.requesthandler.IQueryRequestHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class CFindHandler implements IQueryRequestHandler
{
	protected CFindAssociation				ass = new CFindAssociation();

	public void querySeriesPreview( RequestedAppEntity ae, List<DicomObject> studies )
	{
		String aet  = ae.getAET();
		String hst  = ae.getHost();
		int    port = ae.getPort();
		ass.connect(aet, hst, port);
	
		for ( Iterator<RequestedStudy> styItr = ae.studiesToLoad(); styItr.hasNext(); )
		{
			RequestedStudy s     = styItr.next();
			String         styUid = s.getStudyInstanceUid();
			DicomObject    styObj = ass.cfind(styUid);
			// A study the archive does not know is dropped from the request.
			if (styObj == null) {
				styItr.remove();
				continue;
			}
			
			styObj.putString(2048, VR.CS, "QUERY");
			
			// SOP classes already known to the request overwrite whatever the archive returned for
			// the study.
			if (s.getSopClasses() != null)
				styObj.putStrings(Tag.SOPClassesInStudy, VR.UI, s.getSopClasses());
			
			studies.add(styObj);
			
			s.setStyQueryResult(styObj);
			
			// SOP classes are only collected from the instances if the archive did not deliver them
			Set<String> 	sopClasses = 
					styObj.getStrings(Tag.SOPClassesInStudy) == null ? new HashSet<String>() : null;
			int             nrOfInsts = 0;

			DicomObject     serKeys = new BasicDicomObject();
			
			serKeys.putNull(Tag.SeriesNumber,                    VR.IS);
			serKeys.putNull(Tag.Modality,                        VR.CS);
			serKeys.putNull(Tag.SeriesDate,                      VR.DT);
			serKeys.putNull(Tag.SeriesDescription,               VR.LO);
			serKeys.putNull(Tag.NumberOfSeriesRelatedInstances,  VR.IS);
			
			boolean         loadAll = s.isLoadAll();

			List<DicomObject>
			serRes = ass.cfind("SERIES", styUid, null, null, serKeys);

			for (int i = 0; i < serRes.size(); i++)
			{
				DicomObject serObj = serRes.get(i);

				// Each series result receives the study attributes, so later consumers find study
				// and series data in one object.
				styObj.copyTo(serObj);

				String serUid = serObj.getString(Tag.SeriesInstanceUID);

				if (loadAll || s.containsRequest(serUid, null))
				{
					s.expand(serUid, serObj);

					int nrInsts = serObj.getInt(Tag.NumberOfSeriesRelatedInstances, 0);
					
					// Instances are queried when SOP classes still have to be collected (the set
					// is non-null only if the study result lacked them) or when the archive
					// reported no count; the size of the instance list then replaces the count.
					if (sopClasses != null || nrInsts == 0)
					{
						List<DicomObject>
						insRes= resolveSCFallback(styUid, serUid, sopClasses);
						nrInsts = insRes.size();
					}
					serObj.putInt(Tag.NumberOfSeriesRelatedInstances, VR.IS, nrInsts);
					nrOfInsts += nrInsts;
				}
			}
			s.setSerQueryResult(serRes);

			if (sopClasses != null)
				styObj.putStrings(Tag.SOPClassesInStudy, VR.UI, sopClasses.toArray(new String[sopClasses.size()]));
			
			// The summed count is written only if the archive gave no positive study count. For
			// example, requested series reporting 3 and 0 instances, where the second resolves to
			// 5 through the IMAGE query, give 8.
			if (styObj.getInt(Tag.NumberOfStudyRelatedInstances) <= 0)
				styObj.putInt(Tag.NumberOfStudyRelatedInstances, VR.IS, nrOfInsts);
		}
		
		ass.disconnect();
	}

	@Override
	public void querySOPClasses( RequestedAppEntity ae, List<DicomObject> studies )
	{
		String  aet  = ae.getAET();
		String  hst  = ae.getHost();
		int     port = ae.getPort();

		boolean conn = false;
		for ( Iterator<RequestedStudy> styItr = ae.studiesToLoad(); styItr.hasNext(); )
		{
			RequestedStudy s = styItr.next();

			// A study whose SOP classes are already known gets a minimal result built from the
			// request alone, with no archive query.
			if (s.getSopClasses() != null)
			{
				DicomObject sty = new BasicDicomObject();
				
				sty.putString(Tag.StudyInstanceUID, VR.UI, s.getStudyInstanceUid());
				sty.putStrings(Tag.SOPClassesInStudy, VR.UI, s.getSopClasses());
				
				studies.add(sty);
				
				s.setStyQueryResult(sty);
				
				continue;
			}

			// The association opens on the first study that needs the archive, so a request whose
			// classes are all known makes no connection.
			if (!conn)
			{
				ass.connect(aet, hst, port);
				conn = true;
			}

			DicomObject queryResult = ass.cfind(s.getStudyInstanceUid());
			// A study the archive does not know is dropped from the request.
			if (queryResult == null) {
				styItr.remove();
				continue;
			}
            String[]    sopClasses  = queryResult != null ?
            		queryResult.getStrings(Tag.SOPClassesInStudy) : null;
            
            // An empty or missing SOP class list from the archive is replaced by the classes found
            // on all instances of the study.
            if (sopClasses == null || sopClasses.length == 0)
            	queryResult.putStrings(Tag.SOPClassesInStudy, 
                        VR.UI, resolveSCFallback(s.getStudyInstanceUid()));

			s.setStyQueryResult(queryResult);
            studies.add(queryResult);
		}

		if (conn) ass.disconnect();
	}
	
	/**
	 * Collects the distinct SOP class UIDs of a study by querying its series and then each series
	 * at IMAGE level; the association must already be connected.
	 */
	protected String[] resolveSCFallback(String styUid)
	{
		Set<String>
		uids = new HashSet<String>();

		List<DicomObject>
		series = ass.cfind("SERIES", styUid, null, null);
		
		for (int s = 0; s < series.size(); s++)
		{
			DicomObject 
			serie  = series.get(s);
			String 
			serUid = serie.getString(Tag.SeriesInstanceUID);
			
			resolveSCFallback(styUid, serUid, uids);
		}
		
		return uids.toArray(new String[uids.size()]);
	}
	
	public List<DicomObject> querySOPClasses( RequestedAppEntity ae, 
											  String styUid, String serUid, Set<String> uids )
	{
		String  aet  = ae.getAET();
		String  hst  = ae.getHost();
		int     port = ae.getPort();
		
		ass.connect(aet, hst, port);

		List<DicomObject> insts = resolveSCFallback(styUid, serUid, uids);
		
		ass.disconnect();
		
		return insts;
	}
	
	protected List<DicomObject> resolveSCFallback(String styUid, String serUid, Set<String> uids)
	{
		List<DicomObject>
		instances = ass.cfind("IMAGE",  styUid, serUid, null);

		// With a null set the instances are only returned; querySeriesPreview relies on this to
		// count instances once SOP classes are known.
		if (uids == null) return instances;
		
		for (int i = 0; i < instances.size(); i++)
		{
			DicomObject inst  = instances.get(i);
			String      insUid = inst.getString(Tag.SOPClassUID);
			uids.add(insUid);
		}
		
		return instances;
	}

	/**
	 * The same keys filter both the series query and each per-series IMAGE query; the instances of
	 * all series are flattened into one list in series order.
	 */
	public List<DicomObject> queryInstances( RequestedAppEntity ae, String styUid, DicomObject keys )
	{
		String  aet  = ae.getAET();
		String  hst  = ae.getHost();
		int     port = ae.getPort();
		
		ass.connect(aet, hst, port);
		
		List<DicomObject> 
		result = new ArrayList<DicomObject>();
	
		List<DicomObject>
		series = ass.cfind("SERIES", styUid, null, null, keys);
		
		for (int s = 0; s < series.size(); s++)
		{
			DicomObject 
			serie  = series.get(s);
			String 
			serUid = serie.getString(Tag.SeriesInstanceUID);
	
			List<DicomObject>
			instances= ass.cfind("IMAGE",  styUid, serUid, null, keys);
			
			for (int i = 0; i < instances.size(); i++)
				result.add(instances.get(i));
		}
		
		ass.disconnect();
		
		return result;
	}
};
