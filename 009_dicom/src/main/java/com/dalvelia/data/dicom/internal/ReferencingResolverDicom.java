/*
 * Resolves references between loaded series for DICOM sources, using resolver stages inherited
 * from ReferencingResolver.
 */
package com.dalvelia.data.dicom.internal;

import com.dalvelia.data.ReferencingResolver;
import com.dalvelia.data.ResolveAETSelf;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedSet;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.reference.IResolveAETSource;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ReferencingResolverDicom extends ReferencingResolver
{
    public ReferencingResolverDicom(IRoot dataRoot, String hpHandlerDirective, String chan)
    { super(dataRoot, hpHandlerDirective, chan); }    
    
    /**
     * Handles each non-empty list in lwRes by looking up, in the set's series locations, the
     * entity that holds the first object's SeriesInstanceUID.
     */
    public void resolve(RequestedSet requestedSet, List<List<DicomObject>> lwRes)
    {
        for (int i = 0; i < lwRes.size(); i++)
        {
            List<DicomObject> series = lwRes.get(i);

            if (series.isEmpty()) continue;

            RequestedAppEntity
            r    = requestedSet.getSeriesLocations()
                    		   .get(series.get(0).getString(Tag.SeriesInstanceUID));

            resolve(r, series, lwRes);
        }
    }
    
    public List<DicomObject> resolve(RequestedAppEntity r, List<DicomObject> series, List<List<DicomObject>> lwRes)
    {
        IResolveAETSource 
		source = new ResolveAETSelf(r.getMode() + "://" + r.getAET() + "@"+ r.getHost() + ":" +r.getPort());
        // Each stage receives the previous stage's output, so the order kres, pres, then the SOP
        // class handlers with cres's resolvers decides what each next step sees.
        series = kres.resolveDcm(series, lwRes, source);
        series = pres.resolveDcm(series, lwRes, source);
    	series = SOPClassHandlerFactory.getInstance().resolveReferences(series, lwRes, source, cres.getResolvers());

        return series;
    }
};
