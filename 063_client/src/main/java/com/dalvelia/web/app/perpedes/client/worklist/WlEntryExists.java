/*
 * A list row showing one existing worklist entry: status icon, start date and time, description
 * and a remove button, added after the patient content of the inherited cont panel. update()
 * rebuilds sch and sty from the server JSON and refreshes the labels. Remove posts patient,
 * schedule and study as one JSON object and, on success, asks for a worklist refresh. Keys add the
 * scheduled id so entries of the same patient stay distinct.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.common.EntryPat;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.model.Scheduled;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRemove;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

/**
 * Display for existing worklist entries.
 * 
 */
public class WlEntryExists extends EntryPat<WlEdit> {

    /**
     * Builds a key from raw JSON: tag 00100020, an underscore, and tag 00400009 from the first
     * item of sequence 00400100; values "P1" and "S7" give "P1_S7".
     */
    public static String createKey(JSONObject dcm) {
        JSONObject seq = TagFormat.getSeq(dcm, "00400100").get(0).isObject();
        String scheduledId = TagFormat.getString(seq, "00400009");
        return TagFormat.getString(dcm, "00100020") + "_" + scheduledId;
    }

    /**
     * Starts empty so getKey has a model before the first update(); sty is set only by update().
     */
    protected Scheduled sch = new Scheduled();
    protected Study sty;

    protected Label sepDemogr = new Label();
    protected Image status = new Image();
    protected Label startDate = new Label();
    protected Label startTime = new Label();
    protected Label sepDescr = new Label();
    protected Label descr = new Label();
    protected FlexButton cancel;

    public WlEntryExists() {
        sepDemogr.setStylePrimaryName("entry-wl-dm");
        cont.add(sepDemogr);
        status.setStylePrimaryName("entry-wl-sa");
        cont.add(status);
        startDate.setStylePrimaryName("entry-wl-sd");
        cont.add(startDate);
        startTime.setStylePrimaryName("entry-wl-st");
        cont.add(startTime);
        sepDescr.setStylePrimaryName("entry-wl-nl");
        cont.add(sepDescr);
        descr.setStylePrimaryName("entry-wl-de");
        cont.add(descr);
        cancel = new FlexButton(FlexButton.Type.Cancel, true, PerpedesApp.Msg.RemoveWorklistEntry(), new RemoveHandler(),
                PerpedesApp.Msg.RemoveWorklistEntryCheck());
        cancel.setStylePrimaryName("entry-wl-cncl");
        cont.add(cancel);
    }

    /**
     * Merges pat, sch and sty into one JSON object in that order and submits it for removal;
     * success triggers the shared worklist refresh, and failures go to ErrorHandling.
     */
    protected class RemoveHandler implements ClickHandler, IResponseHandler {
        @Override
        public void onClick(ClickEvent event) {
            JSONObject dcm = new JSONObject();
            pat.fillDcm(dcm);
            sch.fillDcm(dcm);
            sty.fillDcm(dcm);
            TriggerWorklistRemove trigger = new TriggerWorklistRemove();
            trigger.addHandler(this);
            trigger.triggerSubmit(dcm.toString());
        }

        @Override
        public void handleResponse(JSONObject resp) {
            String status = resp.get("s").isString().stringValue();
            if ("success".equals(status)) {
                TriggerWorklistRefresh.getInstance().triggerRequest();
            } else {
                ErrorHandling.getInstance().handleFailed("Worklist cancel", resp);
            }
        }

        @Override
        public void handleError(int status, String reason, RequestInfo reqInfo) {
            ErrorHandling.getInstance().handleNetworkError("Worklist cancel", status, reason, reqInfo);
        }
    }

    /**
     * Adds the scheduled id to the inherited key so one patient's entries get different keys.
     */
    @Override
    public String getKey() {
        return super.getKey() + "_" + sch.getId();
    }

    /**
     * Status SCHEDULED and STARTED get their own icons; any other status, including null, shows
     * the unknown icon.
     */
    @Override
    public void update(JSONObject info) {
        super.update(info);
        sch = new Scheduled(info);
        sty = new Study(info);

        if ("SCHEDULED".equals(sch.getStatus())) {
            status.setUrl("icons/statusScheduled.svg");
        } else if ("STARTED".equals(sch.getStatus())) {
            status.setUrl("icons/statusInProgress.svg");
        } else {
            status.setUrl("icons/genderUnknown.svg");
        }

        startDate.setText(sch.getStartDate());
        startTime.setText(sch.getStartTime());
        descr.setText(sch.getDescription());
    }
}
