/*
 * Expands a key object request into the instances it references. The key object documents are
 * retrieved with a C-GET or C-MOVE loader, as doCGet selects. Each document is stored on the
 * entity keyed by its series. The entity is then cleared and refilled with the referenced
 * instances. For each referenced study it builds a study query result holding the instance count
 * and the SOP classes in the study. That result is appended to queryRes and attached to the
 * entity's study.
 */
package com.dalvelia.data.dicom.internal.requesthandler;

import com.dalvelia.data.dicom.internal.loader.InstGetLoader;
import com.dalvelia.data.dicom.internal.loader.InstLoader;
import com.dalvelia.data.dicom.internal.loader.InstMoveLoader;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.thirdparty.dcm4che2.SOPClassCorr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class KeyObjectRequestHandler implements IQueryRequestHandler {

    protected boolean doCGet;

    public KeyObjectRequestHandler(boolean doCGet) {
        this.doCGet = doCGet;
    }

    @Override
    public void querySOPClasses(RequestedAppEntity ae, List<DicomObject> queryRes) {

        String styInstUid, serInstUid, sopClass, sopInst;
        DicomObject kin, queryResult;
        DicomElement refStySeq, refSerSeq, refInsSeq;
        DicomObject refStyObj, refSerObj, refInsObj;
        int count;
        Set<String> classUids;
        List<DicomObject> kins = new ArrayList<DicomObject>();

        String[] sopC = ae.getRequestSOPClass();
        // Only implicit VR little endian is offered for retrieving the documents.
        String[] traS = new String[] { UID.ImplicitVRLittleEndian };

        InstLoader cget = doCGet ? new InstGetLoader(sopC, kins, traS) : new InstMoveLoader(sopC, kins, traS);

        // kins is filled during this call and then read by both loops below.
        cget.loadData(ae);

        for (int k = 0; k < kins.size(); k++) {
            kin = kins.get(k);
            Map<String, List<DicomObject>> kinSer = new HashMap<String, List<DicomObject>>();
            List<DicomObject> kinList = new ArrayList<DicomObject>();
            kinList.add(kin);
            // Series Instance UID
            kinSer.put(kin.getString(0x0020000E), kinList);
            // Each document gets its own one-entry map keyed by its series UID, so every
            // setLWResult call carries a single document.
            ae.setLWResult(kinSer);
        }

        // Clearing after the documents are stored and before the loop below replaces the key
        // object request with requests for the referenced instances only.
        ae.clear();

        for (int ki = 0; ki < kins.size(); ki++) {
            kin = kins.get(ki);
            // Current Requested Procedure Evidence Sequence
            if ((refStySeq = kin.get(0x0040A375)) != null) {
                for (int sy = 0; sy < refStySeq.countItems(); sy++) {
                    refStyObj = refStySeq.getDicomObject(sy);
                    // Study Instance UID
                    styInstUid = refStyObj.getString(0x0020000D);
                    classUids = new HashSet<String>();
                    // Count and classes restart for each referenced study. Two referenced series
                    // with 3 and 2 instances give a count of 5; duplicate references are counted
                    // again.
                    count = 0;
                    // Referenced Series Sequence
                    refSerSeq = refStyObj.get(0x00081115);
                    for (int se = 0; se < refSerSeq.countItems(); se++) {
                        refSerObj = refSerSeq.getDicomObject(se);
                        serInstUid = refSerObj.getString(0x0020000E);
                        // Referenced SOP Sequence
                        refInsSeq = refSerObj.get(0x00081199);
                        for (int in = 0; in < refInsSeq.countItems(); in++) {
                            refInsObj = refInsSeq.getDicomObject(in);
                            // Referenced SOP Class UID / Referenced SOP Instance UID
                            sopClass = refInsObj.getString(0x00081150);
                            sopInst = refInsObj.getString(0x00081155);
                            // The class is normalized before it is collected for the query result.
                            sopClass = SOPClassCorr.corr(sopClass);
                            // Passing null classes means the added study collects no SOP classes
                            // from here; its classes come only from the query result built below.
                            ae.add(styInstUid, serInstUid, sopInst, null);
                            count++;
                            classUids.add(sopClass);
                        }
                    }
                    queryResult = new BasicDicomObject();
                    // Number of Study Related Instances / SOP Classes in Study
                    queryResult.putInt(0x00201208, VR.IS, count);
                    queryResult.putStrings(0x00080062, VR.UI, classUids.toArray(new String[0]));
                    queryRes.add(queryResult);
                    // The study fetched here was created by the add calls above for this study
                    // UID.
                    ae.studyToLoad(styInstUid).setStyQueryResult(queryResult);
                }
            }
        }
    }
}
