/*
 * Keeps an in-memory worklist that init fills with three fixed patients. Queries are run through
 * WorklistUtils.filter. Additions are converted from JSON and given a new PatientID. Completing or
 * removing an entry deletes every entry with the same PatientID. Modify and progress change
 * nothing and report success.
 */
package com.dalvelia.worklist.dummy;

import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.worklist.IWorklistQuery;
import com.dalvelia.worklist.WorklistUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

/**
 * Dummy worklist adaptor
 * 
 */
public class DummyWorklistQuery implements IWorklistQuery
{
    /**
     * Shared by every method; init appends without clearing, so calling init twice lists each
     * fixed patient twice.
     */
    List<DicomObject> ret = new ArrayList<>();

    @Override
    public void init(IConfig cfg) throws Exception
    {
        DicomObject p = new BasicDicomObject();
        p.putString(Tag.PatientName, VR.PN, "Mustermann^Max");
        // GregorianCalendar months count from zero, so (1980, 1, 11) is 11 February 1980.
        p.putDate(Tag.PatientBirthDate, VR.DA, new GregorianCalendar(1980, 1, 11).getTime());
        p.putString(Tag.PatientSex, VR.CS, "M");
        p.putString(Tag.PatientID, VR.LO, "MF-0000003");
        ret.add(p);

        DicomObject p1 = new BasicDicomObject();
        p1.putString(Tag.PatientName, VR.PN, "Beispiel^Jonas");
        // Month 8 is September, giving 4 September 1976.
        p1.putDate(Tag.PatientBirthDate, VR.DA, new GregorianCalendar(1976, 8, 4).getTime());
        p1.putString(Tag.PatientSex, VR.CS, "M");
        p1.putString(Tag.PatientID, VR.LO, "PATJONBE");
        ret.add(p1);

        DicomObject p2 = new BasicDicomObject();
        p2.putString(Tag.PatientName, VR.PN, "Probe^Lena");
        // Month 0 is January, giving 1 January 1980.
        p2.putDate(Tag.PatientBirthDate, VR.DA, new GregorianCalendar(1980, 0, 1).getTime());
        p2.putString(Tag.PatientSex, VR.CS, "F");
        p2.putString(Tag.PatientID, VR.LO, "PATLENPR");
        ret.add(p2);
    }

    @Override
    public List<DicomObject> doQuery(Map<String, String> keys) throws Exception
    {
        return WorklistUtils.filter(ret, keys);
    }

    @Override
    public boolean doAdd(JSONObject content) throws Exception
    {
        DicomObject p = DcmUtils.toDcm(content);
        // Any PatientID already in content is replaced by a generated one, so the caller cannot
        // choose the ID.
        p.putString(Tag.PatientID, VR.LO, VaUIDUtils.createPatientID());
        ret.add(p);
        return true;
    }

    @Override
    public boolean doModify(JSONObject content) throws Exception
    {
        return true;
    }

    @Override
    public boolean doProgress(DicomObject dcm) throws Exception
    {
        return true;
    }

    @Override
    public boolean doComplete(DicomObject dcm) throws Exception
    {
        // The entry counts as done when the step completes, so it is dropped from the list by its
        // PatientID.
        return remove(dcm);
    }

    @Override
    public boolean doRemove(JSONObject content) throws Exception
    {
        DicomObject dcm = DcmUtils.toDcm(content);
        return remove(dcm);
    }

    /**
     * Removes every entry whose PatientID equals that of dcm and returns true even when none
     * matched; a dcm without a PatientID makes patId null and the equals call throws.
     */
    protected boolean remove(DicomObject dcm)
    {
        String patId = dcm.getString(Tag.PatientID);
        for (int i = 0; i < ret.size(); i++) {
            DicomObject r = ret.get(i);
            if (patId.equals(r.getString(Tag.PatientID))) {
                ret.remove(i);
                // After a removal the next entry moves into slot i, so i is stepped back to check
                // that slot again; with matches at 0 and 1, both go.
                i--;
            }
        }
        return true;
    }
}
