/*
 * Builds a study query result for each requested study without querying any server. The count is
 * the number of leaves the study iterates, and the SOP classes are the entity's requested classes.
 * Each result is appended to queryRes and attached to its study.
 */
package com.dalvelia.data.dicom.internal.requesthandler;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedLeaf;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;

import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class SecondaryCaptureRequestHandler implements IQueryRequestHandler {

    @Override
    public void querySOPClasses(RequestedAppEntity ae, List<DicomObject> queryRes) {

        DicomObject queryResult;
        // set sty-query-result and count instances
        int count = 0;
        RequestedStudy sty;
        for (Iterator<RequestedStudy> styItr = ae.studiesToLoad(); styItr.hasNext();) {
            sty = styItr.next();
            count = 0;
            // A load-all study iterates one placeholder leaf, so its count is 1; a study with
            // three series leaves gets 3.
            for (Iterator<RequestedLeaf> leafItr = sty.leafs(); leafItr.hasNext(); count++) {
                leafItr.next();
            }
            queryResult = new BasicDicomObject();
            // Number of Study Related Instances / SOP Classes in Study
            queryResult.putInt(0x00201208, VR.IS, count);
            queryResult.putStrings(0x00080062, VR.UI, ae.getRequestSOPClass());
            queryRes.add(queryResult);
            sty.setStyQueryResult(queryResult);
        }
    }
}
