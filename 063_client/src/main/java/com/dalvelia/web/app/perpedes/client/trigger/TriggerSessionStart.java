/*
 * Holds the selected patient and starts a session for it. selectPatient stores the id and Patient
 * and notifies every change handler. triggerRequest then builds the start command from that
 * selection before TriggerSession adds the session id. An id takes precedence over a new patient's
 * demographics; with neither, only "cmd=start" is sent.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.perpedes.sections.Patient;
import com.dalvelia.web.lib.shared.client.codec.Base64;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class TriggerSessionStart extends TriggerSession {

    protected static final TriggerSessionStart instance = new TriggerSessionStart();

    public static TriggerSessionStart getInstance()
    { return instance; }

    public TriggerSessionStart() {
        super();
    }

    /**
     * Selection state shared by all users of the static instance; it stays until the next
     * selectPatient call.
     */
    protected String                    selId;
    protected Patient                   selPat;
    
    protected List<IChangeHandler>      changeHandlers = new ArrayList<IChangeHandler>();

    public void addChangeHandler(IChangeHandler handler) {
        changeHandlers.add(handler);
    }
    
    /**
     * Handlers are notified on every call, even when the same patient is selected again or pat is
     * null.
     */
    public void selectPatient(String id, Patient pat) {
        selId = id;
        selPat = pat;

        for (int i = 0; i < changeHandlers.size(); i++) {
            changeHandlers.get(i).onChange(pat);
        }
    }

    public String getSelectedId() {
        return selId;
    }

    public Patient.Type getSelectedType() {
        return (selPat != null) ? selPat.getType() : null;
    }
    
    public void triggerRequest(String params) {
        String cmd = "cmd=start";
        // An empty id counts as no selection.
        String selId_ = (selId != null && !selId.isEmpty()) ? selId : null;
        // Demographics are sent only for patients of type NewPat.
        Patient selPat_ = (selPat != null && selPat.getType() == Patient.Type.NewPat) ? selPat : null;
        
        // an existing patient is sent by id, a new one with its demographics
        if (selId_ != null) {
            cmd = cmd + "&"
            + "patientID="+selId_;
        }
        else if (selPat_ != null) {
            // The demographics are sent Base64-encoded from their toString form.
            cmd = cmd + "&"
            + "patientDmgr="+Base64.encodeString(selPat_.getDmgr().toString());
        }
        
        // With id "P1", params null and session id "s", the final parameters are
        // "sId=s&cmd=start&patientID=P1".
        if (params != null)
            params = cmd+"&"+params;
        else
            params = cmd;
        super.triggerRequest(params);
    }

}
