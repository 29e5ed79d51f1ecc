package com.dalvelia.dicom.util;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * different attribute and object specific sorting routines
 */
public class DcmSorting
{
    /**
     * set containing the modalities referencing DICOM images
     */
	public static final Set<String> referencingModalities= new HashSet<String>();
    /**
     * set containing the modalities with prefetching functionality
     */
    public static final Set<String> prefetchingModalities= new HashSet<String>();

    static
    {
    	// Modalities whose series point at other images; they are skipped when picking the newest
    	// series.
    	referencingModalities.add("SEG");
    	referencingModalities.add("KO");
    	referencingModalities.add("PR");
    	referencingModalities.add("REG");

        prefetchingModalities.add("RTDOSE");
        prefetchingModalities.add("RTSTRUCT");
        prefetchingModalities.add("RTPLAN");
    }

    /**
     * returns wether a DICOM obect does reference a DICOM image
     * (including referencing SOP class handler)
     * 
     * @param dcm DICOM object to check reference attributes on
     * @return TRUE if the DICOM object references DICOM images, FALSE otherwise
     */
    public static boolean isReferencingModality(DicomObject dcm)
    {
        // A null modality is simply not contained, so the check falls through to the SOP class
        // handler.
        if(referencingModalities.contains(dcm.getString(Tag.Modality)))
            return true;
        if(SOPClassHandlerFactory.getInstance().isReferencing(dcm))
            return true;
        return false;
    }

    /**
     * returns whether a DICOM object is of registration modality
     * 
     * @param dcm DICOM object to check the modality on
     * @return TRUE if the modality is REG, FALSE otherwise
     */
    public static boolean isRegistrationModality(DicomObject dcm)
    {
        return "REG".equals(dcm.getString(Tag.Modality));
    }

    /**
     * returns whether a DICOM object is of a modality with prefetch functionality
     * 
     * @param dcm DICOM object to check the modality on
     * @return TRUE if the modality is a prefetching one, FALSE otherwise
     */
    public static boolean isPrefetchModality(DicomObject dcm)
    {
        return prefetchingModalities.contains(dcm.getString(Tag.Modality));
    }

	/**
	 * returns the newest series of all studies in the list. the root element should
	 * be the patient.<br>
	 * <b>note:</b> this method searches from all series in all
     * studies and returns the newest non referencing modality series. if such a series
     * does not exist but CT scouts or structured reports exist, one of them will be
     * returned. newest date is calculated by series date. on equal dates the series
     * description (or series instance UID) decides.<br>
	 * 
	 * @param root current patient to search for newest series
     * @param exclPrefetch if TRUE, prefetching modalities will be excluded
	 * @return newest series for this patient (null if none available)
	 */
	public static ISeries newestSeries(IRoot root, boolean exclPrefetch)
	{
        ISeries newestSer= null;
        long newestDate= -1;
        // in case there is no other modality
        ISeries scoutSer= null;
        long scoutDate= -1;
        ISeries reportSer= null;
        long reportDate= -1;
        for(Iterator<IStudy> styItr= root.getStudies(); styItr.hasNext(); )
        {
            for(Iterator<ISeries> serItr= styItr.next().getSeries(); serItr.hasNext(); )
            {
                ISeries series= serItr.next();
                DicomObject ref= series.getDicomObject();
                // A missing series date becomes -1, ranking below any dated series.
                Date currDate= DcmValue.getSeriesDate(ref);
                String mod= ref.getString(Tag.Modality);
                // exclude some modalities, except nothing else is available
                if(isReferencingModality(ref) ||
                    exclPrefetch && prefetchingModalities.contains(mod))
                {
                    continue;
                }
            	long lwDate= (currDate != null) ?
            		currDate.getTime() : -1;
                // check for scout
            	if("CT".equals(mod) &&
            		(series.getDicomObject().getInt(Tag.NumberOfSeriesRelatedInstances, 4) < 4)) // fewer than 4 instances in series
            	{
                    // Scouts and reports are tracked separately and used only if no other series
                    // qualifies.
                    if((scoutSer == null) || (scoutDate < lwDate))
                    {
                        scoutSer= series;
                        scoutDate= lwDate;
                    }
                    continue;
            	}
                // check for report
            	if("SR".equals(mod))
            	{
                    if((reportSer == null) || (reportDate < lwDate))
                    {
                        reportSer= series;
                        reportDate= lwDate;
                    }
                    continue;
            	}
            	// now check the others
                if((newestSer == null) || (newestDate < lwDate))
                {
                    newestSer= series;
                    newestDate= lwDate;
                }
                else
                {
                	// sort by series description in case of equality
                	// for reproducible results
                	if(newestDate == lwDate)
                	{
                        String smpNew= newestSer.getDicomObject()
                            .getString(Tag.SeriesDescription);
                        String smpCurr= series.getDicomObject()
                            .getString(Tag.SeriesDescription);
                        // Series without a description sort after described ones via the "ZZZ"
                        // prefix plus series UID; for example "ZZZ1.2.3" is greater than "Axial".
                        // This keeps the choice reproducible.
                        if(smpNew == null)
                        	smpNew= "ZZZ" + newestSer.getDicomObject()
                        		.getString(Tag.SeriesInstanceUID);
                        if(smpCurr == null)
                        	smpCurr= "ZZZ" + series.getDicomObject()
	                    		.getString(Tag.SeriesInstanceUID);
                        // On equal dates the lexically smaller key wins.
                        if(smpCurr.compareTo(smpNew) < 0)
                        {
                            newestSer= series;
                            newestDate= lwDate;
                        }
                	}
                }
            }
        }
        // Fallback order is regular series, then CT scout, then structured report; null if none.
        if(newestSer == null)
        	newestSer= scoutSer;
        if(newestSer == null)
        	newestSer= reportSer;
        return newestSer;
	}

	/**
	 * returns the newest series of all study collections in the list
	 * 
	 * @param series the list of all study collections to search throgh
	 * @return newest series entry from all the study collections
	 */
	public static List<IInstance> newestSeries(Collection<List<IInstance>> series)
	{
		List<IInstance> newest= null;
		long newDate= -1;
		for(Iterator<List<IInstance>> itr= series.iterator(); itr.hasNext(); )
        {
			List<IInstance> lwSer= itr.next();
			// Empty lists are skipped because only the first instance is inspected for its
			// creation time.
			if(lwSer.isEmpty())
				continue;
        	DicomObject dcmFirst= lwSer.get(0).getDicomObject();
            long lwDate= DcmValue.getCreation(dcmFirst);
        	// Strictly greater wins, so among equal creation times the first list met in iteration
        	// order is kept.
        	if((newest == null) || (newDate < lwDate))
        	{
        		newest= lwSer;
        		newDate= lwDate;
        	}
        }
		return newest;
	}
}
