/*
 * Resolves worklist data for a patient with a synchronous query event to "worklist.handler", keyed
 * only by PatientID. It takes part in attribute lookups but adds nothing to searches.
 */
package com.dalvelia.streaming.info;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class InfoSourceWorklist extends InfoSource {
    protected final static int eventQuery = EventManager.getEventId("query");

    public InfoSourceWorklist(String cfg) {
        super(cfg);
    }

    /**
     * Synchronized, so concurrent callers send their worklist requests one at a time on this
     * instance.
     */
    @Override
    public synchronized DicomObject resolve(DicomObject base) {
        String patId = base.getString(Tag.PatientID);
        if(patId == null) return null;
        Map<String,String> keys = new HashMap<String,String>();
        keys.put("PatientID",patId);
        EventManager eman = EventManager.getInstance();
        IEvent retrieve = eman.createEvent(eventQuery);
        retrieve.setPayload(keys);
        retrieve.setDestination(null, "worklist.handler");
        IResultInfo res = retrieve.sendSync();
        final JSONObject status = (JSONObject)res.get("worklisthandler");
        // An unavailable handler yields null, so the factory skips this source; a failed one
        // throws.
        if(Msg.isUnavailable(status)) return null;
        if(Msg.isFailed(status)) throw new RuntimeException(Msg.getFailedReason(status));
        List<DicomObject> dcms = (List<DicomObject>)res.get("worklisthandler.res");
        // Only a single match is used; zero or several matches give null.
        if(dcms.size() == 1) {
            return dcms.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void query(List<DicomObject> hits, Map<String,String> commands) {
    }
}
