/*
 * Shows one report row (the study date, time and description) with a download button and a show
 * button, filled from JSON by update. The download button works in two steps. DownloadHandler
 * sends an instance query for the study's SR objects, and InstanceHandler builds a WADO PDF URL
 * from the first result and starts the download. ShowHandler needs no query and opens the whole
 * study in the viewer. Both handlers read sty, so clicks assume update has already run for this
 * row.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.common.EntryPat;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerInstanceQuery;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.action.UrlAction;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

@SuppressWarnings("unused")
public class ReportEntry extends EntryPat<ReportInfo> {

    protected Label sepDemogr = new Label();
    /**
     * Study parsed from the JSON last passed to update; replaced on every update and read by both
     * button handlers.
     */
    protected Study sty;
    protected Label spacing = new Label();
    protected Label studyDate = new Label();
    protected Label studyTime = new Label();
    protected Label sepDescr = new Label();
    protected Label studyDescr = new Label();
    protected FlexButton show;
    protected FlexButton download;

    /**
     * Widgets are appended to cont in this order, so the order of these add calls is the display
     * order: the labels, then download, then show.
     */
    public ReportEntry() {
        super();
        sepDemogr.setStylePrimaryName("entry-wl-dm");
        cont.add(sepDemogr);
        spacing.setStylePrimaryName("entry-wl-sa");
        cont.add(spacing);
        studyDate.setStylePrimaryName("entry-wl-sd");
        cont.add(studyDate);
        studyTime.setStylePrimaryName("entry-wl-st");
        cont.add(studyTime);
        sepDescr.setStylePrimaryName("entry-wl-nl");
        cont.add(sepDescr);
        studyDescr.setStylePrimaryName("entry-wl-de");
        cont.add(studyDescr);
        download = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.DownloadReport(), new DownloadHandler());
        download.setStylePrimaryName("rep-btn");
        cont.add(download);
        show = new FlexButton(FlexButton.Type.Commit, true, PerpedesApp.Msg.ShowStudy(), new ShowHandler());
        show.setStylePrimaryName("rep-btn");
        cont.add(show);
    }

    /**
     * The base class handles the JSON first, then a Study is built from the same object; of its
     * fields only date, time and description are put on labels here.
     */
    public void update(JSONObject info) {
        super.update(info);
        sty = new Study(info);
        studyDate.setText(sty.getDate());
        studyTime.setText(sty.getTime());
        studyDescr.setText(sty.getDescription());
    }
    
    /**
     * Starts the first step of the report download; the second step runs in InstanceHandler when
     * the query answers.
     */
    protected class DownloadHandler implements ClickHandler {
        
        /**
         * The button stays disabled until the instance query answers, so repeated clicks do not
         * start parallel queries; it is enabled again on a response or a network error.
         */
        public void onClick(ClickEvent event) {
            download.setEnabled(false);
            // A fresh query object per click, so the InstanceHandler added here is the only
            // handler on it and handlers do not pile up across clicks.
            TriggerInstanceQuery iq = new TriggerInstanceQuery();
            iq.addHandler(new InstanceHandler());
            // TriggerInstanceQuery prepends its own prefix, so for study uid U the parameters
            // become "query=inst&StudyInstanceUID=U&Modality=SR".
            iq.triggerRequest("StudyInstanceUID="+sty.getUid()+"&Modality=SR");
        }
    }

    /**
     * Receives the instance query answer and turns the first SR instance into a PDF download URL.
     */
    protected class InstanceHandler implements IResponseHandler {

        public void handleResponse(JSONObject resp) {
            
            // Re-enabled before any check, so the button is released on failure and on an empty
            // result as well.
            download.setEnabled(true);
            
            // The "s" member carries the status string; any value other than "success" goes to the
            // shared error handling and stops here.
            JSONValue statVal = resp.get("s");
            
            String statStr = statVal.isString().stringValue();
            if (!"success".equals(statStr)) {
                ErrorHandling.getInstance().handleFailed("Instance query", resp);
                return;
            }
            
            // The "c" array lists matching instances; when it is empty nothing is downloaded and
            // no message is shown.
            JSONArray insts = resp.get("c").isArray();
            if (insts.size() == 0) {
                return;
            }
            // Only the first instance is used, even when the study holds several SR objects.
            JSONObject inst = insts.get(0).isObject();
            
            // The UIDs are read by their DICOM tags: study, series and SOP instance UID.
            String styUid = TagFormat.getString(inst, "0020000D");
            String serUid = TagFormat.getString(inst, "0020000E");
            String insUid = TagFormat.getString(inst, "00080018");
            String retr = sty.getRetrieveUrl();
            String sops = sty.getSopClasses();
            // Family name, first name and study date joined by underscores; names X and Y with
            // date D give "X_Y_D.pdf".
            String fname = pat.getFamilyName()+"_"+pat.getFirstName()+"_"+sty.getDate()+".pdf";
            // Asks the WADO service for this one object as application/pdf; cls and load come from
            // the Study and filename names the saved file.
            String wadoUrl = Host.getInstance().getWadoUrl()+"?requestType=WADO&contentType=application/pdf&studyUID="+styUid+"&seriesUID="+serUid+"&objectUID="+insUid+"&cls="+sops+"&load="+retr+"&filename="+fname;
            UrlAction.downloadFromUrl(wadoUrl);
        }

        /**
         * Network failures also re-enable the button before being reported.
         */
        public void handleError(int status, String reason, RequestInfo reqInfo) {
            download.setEnabled(true);
            ErrorHandling.getInstance().handleNetworkError("Instance query", status, reason, reqInfo);
        }
        
    }

    /**
     * Opens the whole study with contentType application/viewer; unlike download, it needs no
     * instance query because only the study UID is sent.
     */
    protected class ShowHandler implements ClickHandler {
        
        public void onClick(ClickEvent event) {
            String styUid = sty.getUid();
            String retr = sty.getRetrieveUrl();
            String sops = sty.getSopClasses();
            String style = "spirit.css";
            String wadoUrl = Host.getInstance().getWadoUrl()+"?requestType=WADO&contentType=application/viewer&load="+retr+"&studyUID="+styUid+"&cls="+sops+"&style="+style;
            UrlAction.downloadFromUrl(wadoUrl);
        }
    }

}
