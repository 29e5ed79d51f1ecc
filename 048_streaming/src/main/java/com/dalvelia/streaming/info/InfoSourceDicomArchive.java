/*
 * Looks up patient, study and series attributes in one DICOM archive and runs scoped searches
 * against it. Every request is a synchronous query event to the "query.handler" destination,
 * carrying a map of key strings; the handler's status and result list are then read. The
 * constructor fixes the archive address and the key it is sent under, and each query map gets that
 * pair. resolve chains up to three single-result lookups and merges them into one object. The
 * public query picks a patient, study or instance search from a scope value and appends matches to
 * a shared hit list.
 */
package com.dalvelia.streaming.info;

import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Msg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

public class InfoSourceDicomArchive extends InfoSource {
    protected final static int eventQuery = EventManager.getEventId("query");
    protected String dest;
    /**
     * Map key under which dest is sent: "url" when dest has an '@' after its first character,
     * otherwise "aets". With the example above this is "url"; an '@' at index 0 still yields
     * "aets".
     */
    protected String var;
    /**
     * SpecificCharacterSet put into every scoped search whose caller has not supplied one.
     */
    protected String defCharset="ISO_IR 192";

    public InfoSourceDicomArchive(String cfg) {
        super(cfg);
        dest = cfg.substring(cfg.indexOf("://")+"://".length());
        var = dest.indexOf('@')>0 ? "url" : "aets";
    }

    @Override
    public DicomObject resolve(DicomObject base) throws Exception {
        // Any of these may be null; each lookup below runs only when the keys it needs are
        // present.
        String patId = base.getString(Tag.PatientID);
        String styUid = base.getString(Tag.StudyInstanceUID);
        String accNr = base.getString(Tag.AccessionNumber);
        String serUid = base.getString(Tag.SeriesInstanceUID);
        EventManager man = EventManager.getInstance();
        DicomObject dcm = new BasicDicomObject();
        if(patId != null) {
            // Study-level request keyed only by PatientID; from its first match only the patient
            // demographics below are copied.
            DicomObject pat = query(man, "STUDY", patId, null, null, null);
            if(pat != null) {
                DcmConstr.cpyString(dcm,Tag.PatientName,VR.PN,pat);
                DcmConstr.cpyString(dcm,Tag.IssuerOfPatientID,VR.LO,pat);
                DcmConstr.cpyDate(dcm,Tag.PatientBirthDate,VR.DA,pat);
                DcmConstr.cpyDate(dcm,Tag.PatientBirthTime,VR.TM,pat);
                DcmConstr.cpyString(dcm,Tag.PatientSex,VR.CS,pat);
            }
        }
        if(styUid != null || accNr != null) {
            // The whole first match is copied, so its values overwrite the patient fields set
            // above wherever both exist; patId may be null here.
            DicomObject sty = query(man, "STUDY", patId, styUid, accNr, null);
            if(sty != null) {
                sty.copyTo(dcm);
            }
        }
        if(styUid != null && serUid != null) {
            // Needs both UIDs; copied last, so series values win over study and patient values.
            DicomObject ser = query(man, "SERIES", patId, styUid, null, serUid);
            if(ser != null) {
                ser.copyTo(dcm);
            }
        }
        return dcm;
    }

    /**
     * Null arguments leave their key out of the map. Returns the first match, or null when there
     * is none. Throws when the handler gives no status ("Query handler not available") or reports
     * a failure.
     */
    protected DicomObject query(EventManager man, String level, String patId, String styUid, String accNr, String serUid) throws Exception {
        Map<String,String> qryKeys = new HashMap<String,String>();
        qryKeys.put(var, this.dest);
        qryKeys.put("QueryRetrieveLevel", level);
        if(patId != null) qryKeys.put("PatientID",patId);
        if(styUid != null) qryKeys.put("StudyInstanceUID",styUid);
        if(accNr != null) qryKeys.put("AccessionNumber",accNr);
        if(serUid != null) qryKeys.put("SeriesInstanceUID",serUid);
        IEvent qryEvent = man.createEvent(eventQuery);
        qryEvent.setPayload(qryKeys);
        qryEvent.setDestination(null, "query.handler");
        IResultInfo qryResp = qryEvent.sendSync();
        JSONObject status = (JSONObject) qryResp.get("queryhandler");
        if(status == null) throw new Exception("Query handler not available");
        if(!Msg.isSuccess(status)) {
            throw new Exception(Msg.getFailedReason(status));
        }
        List<DicomObject> qryInfo = (List<DicomObject>)qryResp.get("queryhandler.res");
        if(qryInfo == null || qryInfo.isEmpty()) return null;
        else return qryInfo.get(0);
    }

    @Override
    public void query(List<DicomObject> hits, Map<String,String> qryKeys) {
        // Removes "query" from the caller's map, so the scope itself is not sent to the handler.
        // The other entries, such as "limit", stay and go out with the request.
        String scope = qryKeys.remove("query");
        if(scope == null) throw new RuntimeException("Scope not specified in query parameter");
        if(scope.equals("patient")) {
            queryPatAndStudy(hits, qryKeys);
        } else if(scope.equals("patsty")) {
            queryStudy(hits, qryKeys, true);
        } else if(scope.equals("study")) {
            queryStudy(hits, qryKeys, false);
        } else if(scope.equals("inst")) {
            queryInstance(hits, qryKeys);
        } else {
            throw new RuntimeException("Unknown scope specified: "+scope);
        }
    }

    protected void queryPatAndStudy(List<DicomObject> hits, Map<String,String> qryKeys) {
        String limi = qryKeys.get("limit");
        // A missing limit means no cap; a non-numeric value throws NumberFormatException.
        int limit = limi != null ? Integer.parseInt(limi) : Integer.MAX_VALUE;
        qryKeys.put(this.var, this.dest);
        qryKeys.put("QueryRetrieveLevel","PATIENT");
        amend(qryKeys, "SpecificCharacterSet",defCharset);
        amend(qryKeys, "PatientName",null);
        amend(qryKeys, "PatientSex",null);
        amend(qryKeys, "PatientBirthDate",null);
        amend(qryKeys, "PatientID",null);
        List<DicomObject> patInfo = sendQueryEvent(qryKeys);
        // Example: limit 5 with 8 patients keeps the first 5. A limit of 0 or below keeps none, so
        // nothing is added to hits.
        if(patInfo.size() > limit) {
            List<DicomObject> cpy = new ArrayList<DicomObject>();
            for(int i=0;i<limit;i++) {
                cpy.add(patInfo.get(i));
            }
            patInfo = cpy;
        }
        // Zero or several patients are returned as they are; only a single patient leads on to its
        // studies. For example, with limit=1 any match reaches the study step.
        if(patInfo.size() != 1) {
            hits.addAll(patInfo);
            return;
        }
        Map<String,String> qrySty = new HashMap<String,String>();
        qrySty.put(this.var, this.dest);
        qrySty.put("QueryRetrieveLevel","STUDY");
        amend(qrySty, "SpecificCharacterSet",defCharset);
        amend(qrySty, "PatientName",null);
        amend(qrySty, "PatientSex",null);
        amend(qrySty, "PatientBirthDate",null);
        // The study request carries the found patient's ID but none of the caller's other filters.
        amend(qrySty, "PatientID",patInfo.get(0).getString(Tag.PatientID));
        amend(qrySty, "StudyDate",null);
        amend(qrySty, "StudyTime",null);
        amend(qrySty, "StudyDescription",null);
        List<DicomObject> styInfo = sendQueryEvent(qrySty);
        // A patient without studies is still reported, as the patient record.
        if(styInfo.isEmpty()) {
            hits.addAll(patInfo);
            return;
        }
        hits.add(findLatestStudy(styInfo));
    }

    /**
     * With latest set (scope "patsty") only the most recent study is added; otherwise every study
     * found is added.
     */
    protected void queryStudy(List<DicomObject> hits, Map<String,String> qrySty, boolean latest) {
        qrySty.put(this.var, this.dest);
        qrySty.put("QueryRetrieveLevel","STUDY");
        amend(qrySty, "SpecificCharacterSet",defCharset);
        amend(qrySty, "PatientName",null);
        amend(qrySty, "PatientSex",null);
        amend(qrySty, "PatientBirthDate",null);
        amend(qrySty, "PatientID",null);
        amend(qrySty, "StudyDate",null);
        amend(qrySty, "StudyTime",null);
        amend(qrySty, "StudyDescription",null);
        List<DicomObject> styInfo = sendQueryEvent(qrySty);
        if(styInfo.isEmpty()) return;
        if(latest) {
            hits.add(findLatestStudy(styInfo));
        } else {
            hits.addAll(styInfo);
        }
    }

    protected void queryInstance(List<DicomObject> hits, Map<String,String> qrySer) {
        qrySer.put(this.var, this.dest);
        qrySer.put("QueryRetrieveLevel","SERIES");
        amend(qrySer, "SpecificCharacterSet",defCharset);
        // A null SeriesInstanceUID is added only when the caller gave none, so a caller's UID
        // narrows the series search.
        amend(qrySer, "SeriesInstanceUID",null);
        List<DicomObject> serInfo = sendQueryEvent(qrySer);
        if(serInfo.isEmpty()) return;

        Map<String,String> qryIns = new HashMap<String,String>();
        qryIns.put(this.var, this.dest);
        qryIns.put("QueryRetrieveLevel","IMAGE");
        amend(qryIns, "SpecificCharacterSet",defCharset);
        // Only the first series found is used, and the image request carries none of the caller's
        // own keys.
        amend(qryIns, "StudyInstanceUID",serInfo.get(0).getString(Tag.StudyInstanceUID));
        amend(qryIns, "SeriesInstanceUID",serInfo.get(0).getString(Tag.SeriesInstanceUID));
        List<DicomObject> insInfo = sendQueryEvent(qryIns);
        hits.addAll(insInfo);
    }

    /**
     * Throws RuntimeException with the handler's reason "r" when its status "s" is not "success".
     * Otherwise it returns the handler's list as-is, which the callers then check with isEmpty.
     */
    protected static List<DicomObject> sendQueryEvent(Map<String,String> qryKeys) {
        IEvent qryStudies = EventManager.getInstance().createEvent(InfoSourceDicomArchive.eventQuery);
        qryStudies.setPayload(qryKeys);
        qryStudies.setDestination(null, "query.handler");
        IResultInfo styResp = qryStudies.sendSync();
        JSONObject res = (JSONObject)styResp.get("queryhandler");
        if(!"success".equals(res.getString("s"))) {
            throw new RuntimeException(res.getString("r"));
        }
        return (List<DicomObject>)styResp.get("queryhandler.res");
    }

    /**
     * Keeps the first study on equal dates, since only a strictly later date replaces it. A study
     * without StudyDate counts as older than any study that has one.
     */
    protected static DicomObject findLatestStudy(List<DicomObject> styInfo) {
        // Requires a non-empty list; each caller checks isEmpty before calling.
        DicomObject latestDcm = styInfo.get(0);
        Date latestDat = latestDcm.getDate(Tag.StudyDate);
        for(int i=1;i<styInfo.size();i++) {
            final Date currDat;
            final DicomObject currDcm = styInfo.get(i);
            // Example: dates [none, 2020-03-01, 2019-07-15] pick the second entry.
            if((currDat = currDcm.getDate(Tag.StudyDate)) != null && (latestDat == null || currDat.after(latestDat))) {
                latestDcm = currDcm;
                latestDat = currDat;
            }
        }
        return latestDcm;
    }

    /**
     * Keeps any value the caller already set, even a null one. An absent key is added with the
     * given value, which may be null.
     */
    protected void amend(Map<String,String> qryKeys, String key, String value) {
        if(!qryKeys.containsKey(key)) {
            qryKeys.put(key,value);
        }
    }

}
