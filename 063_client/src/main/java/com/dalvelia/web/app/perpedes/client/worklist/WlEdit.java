/*
 * A form panel for entering a patient's demographics and one scheduled procedure (date, time,
 * description), committed through the caller's commit handler. Key-up and change events copy
 * widget text into the shared Patient and Scheduled models, and validate() then marks invalid
 * fields, picks the OK button's action and enables it. When the name, birth date or gender change
 * and the patient is queryable, a demographics query runs. Only one runs at a time: edits made
 * meanwhile set queryCancel, so the stale answer is dropped and a fresh query is sent. Picking a
 * result replaces the patient, checks for existing worklist entries and shows the latest study.
 * The constructor registers with the shared demographics trigger, so cleanUp() must be called when
 * the form is discarded.
 */
package com.dalvelia.web.app.perpedes.client.worklist;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.IServerConfigHandler;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;
import com.dalvelia.web.app.perpedes.client.common.AutoSelectUtils;
import com.dalvelia.web.app.perpedes.client.common.InfoLabel;
import com.dalvelia.web.app.perpedes.client.common.SuggestUtils;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.model.Scheduled;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerDemographicsQuery;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerLatestStudyQuery;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistQuery;
import com.dalvelia.web.lib.portal.client.model.DateUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;
import com.dalvelia.web.lib.shared.client.gui.date.DateBox;
import com.dalvelia.web.lib.shared.client.gui.date.TimeBox;

/**
 * GUI for creating a new worklist entry.
 * 
 */
public class WlEdit extends FlowPanel implements IResponseHandler, KeyUpHandler, ChangeHandler, SelectionHandler<SuggestOracle.Suggestion> {

    /**
     * Style added to any input whose model value fails validation and removed once it passes.
     */
    protected static final String Inval = "wl-edit-edt-invalid";

    /**
     * Patient being edited; a click on a query result replaces the whole object rather than
     * copying into it.
     */
    protected Patient pat;
    protected Scheduled sch;

    protected ListBox gender = new ListBox();
    protected TextBox firstName = new TextBox();
    protected TextBox familyName = new TextBox();
    protected DateBox birthDate = new DateBox(PerpedesApp.Msg.PatternDate());
    /**
     * The patient id is display-only; it is set only from pat, by fillPat and validate.
     */
    protected Label patientId = new Label();

    /**
     * Holds the latest-study busy icon and label; cleared whenever a new demographics query
     * starts.
     */
    protected FlowPanel lastStudy = new FlowPanel();

    /**
     * Holds the demographics busy icon and one WlQueryRes row per match.
     */
    protected FlowPanel queryResult = new FlowPanel();

    protected DateBox schedDate = new DateBox(PerpedesApp.Msg.PatternDate());
    protected TimeBox schedTime = new TimeBox(PerpedesApp.Msg.PatternTime());
    protected SuggestBox schedDesc = new SuggestBox(SuggestUtils.createSchedDesc());

    protected InfoLabel info = new InfoLabel();
    protected FlexButton btnCancel;
    protected FlexButton btnOk;

    /**
     * Action keys of btnOk: PatAndEntry while the patient is new, Entry once
     * pat.isExistingPatient(); both actions call the same commitHandler.
     */
    protected static final String OkPatAndEntry = "PatAndEntry";

    protected static final String OkEntry = "Entry";

    /**
     * Adds a spinner only if it fires; it is scheduled for 250 ms, and responses cancel it first,
     * so fast answers never show a spinner.
     */
    protected class BusyDisplayWl extends Timer {
        @Override
        public void run() {
            Image busy = new Image("icons/busyGrey.gif");
            busy.setStylePrimaryName("wl-edit-busy");
            queryResult.add(busy);
        }
    }

    protected class BusyDisplaySty extends Timer {
        @Override
        public void run() {
            Image busy = new Image("icons/busyWhiteSmall.gif");
            busy.setStylePrimaryName("wl-edit-sty-busy");
            lastStudy.add(busy);
        }
    }

    /**
     * Non-null exactly while a demographics query is outstanding; handleResponse and handleError
     * reset it, and StudyChecker reads it to drop stale study results.
     */
    protected BusyDisplayWl queryInProgress = null;

    /**
     * Set when demographics change during an outstanding query; tells handleResponse to discard
     * that answer and query again with current data.
     */
    protected boolean queryCancel = false;

    protected BusyDisplaySty studyInProgress = null;

    public WlEdit(ClickHandler cancelHandler, ClickHandler commitHandler) {
        pat = new Patient();
        sch = new Scheduled();

        setStylePrimaryName("wl-edit");

        // List indexes must stay in step with fillPat and onChange: 0 blank, 1 F, 2 M, 3 O.
        gender = new ListBox();
        gender.addItem("");
        gender.addItem(PerpedesApp.Msg.Mrs());
        gender.addItem(PerpedesApp.Msg.Mr());
        gender.addItem(PerpedesApp.Msg.Div());
        gender.addChangeHandler(this);
        addLabeled(gender, PerpedesApp.Msg.NameTitle(), "wl-edit-gd");
        addLabeled(firstName, PerpedesApp.Msg.FirstName(), "wl-edit-edt");
        addLabeled(familyName, PerpedesApp.Msg.FamilyName(), "wl-edit-edt");
        addLabeled(birthDate, PerpedesApp.Msg.Birthdate(), "wl-edit-bd");
        addLabeled(patientId, PerpedesApp.Msg.PatientId(), "wl-edit-id");
        lastStudy.setStylePrimaryName("wl-edit-sty");
        add(lastStudy);
        queryResult.setStylePrimaryName("wl-edit-qr");
        add(queryResult);

        Label sepDemogr1 = new Label();
        sepDemogr1.setStylePrimaryName("entry-wl-dm2");
        add(sepDemogr1);

        addLabeled(schedDate, PerpedesApp.Msg.ScheduledDate(), "wl-edit-bd");
        addLabeled(schedTime, PerpedesApp.Msg.ScheduledTime(), "wl-edit-bd");
        addLabeled(schedDesc, PerpedesApp.Msg.ScheduledDesc(), "wl-edit-edt");
        // Start date and time default to now and are copied into sch at once, so the model matches
        // the widgets before any key event.
        schedDate.setText(DateUtils.createCurrentDate());
        sch.setStartDate(schedDate.getText());
        AutoSelectUtils.applyAutoSelect(schedDate);
        schedTime.setText(DateUtils.createCurrentTimmeHHMM());
        sch.setStartTime(schedTime.getText());
        AutoSelectUtils.applyAutoSelect(schedTime);

        // Until the server configuration has supplied a default description, ConfigHandler is
        // registered to apply it on arrival; meanwhile the box takes the current default.
        if (SuggestUtils.getDefault() == null) {
            ServerConfig.getInstance().registerHandler(new ConfigHandler());
        }
        schedDesc.setText(SuggestUtils.getDefault());
        sch.setDescription(schedDesc.getText());
        schedDesc.addSelectionHandler(this);
        AutoSelectUtils.applyAutoSelect(schedDesc.getValueBox());

        Label sepDemogr2 = new Label();
        sepDemogr2.setStylePrimaryName("entry-wl-dm2");
        add(sepDemogr2);

        FlowPanel btnGroup = new FlowPanel();
        btnGroup.setStylePrimaryName("wl-btn-grp");
        info.setStylePrimaryName("wl-info");
        btnGroup.add(info);
        // Starts as create-patient-and-entry; validate() later switches the action and sets the
        // enabled state.
        btnOk = new FlexButton(FlexButton.Type.Commit, false);
        btnOk.registerAction(OkPatAndEntry, PerpedesApp.Msg.CreatePatAndWlEntry(), commitHandler);
        btnOk.registerAction(OkEntry, PerpedesApp.Msg.CreateWlEntry(), commitHandler);
        btnOk.selectAction(OkPatAndEntry);
        btnOk.setStylePrimaryName("wl-btn-ne");
        btnGroup.add(btnOk);
        btnCancel = new FlexButton(FlexButton.Type.Cancel, true, PerpedesApp.Msg.CancelWlEntry(), cancelHandler);
        btnCancel.setStylePrimaryName("wl-btn-ne");
        btnGroup.add(btnCancel);
        add(btnGroup);

        // Syncs the widgets with the still-empty models and sets the initial invalid styles and
        // button state before any input.
        fillPat();
        validate();
        // The trigger is a shared singleton, so this registration outlives the panel unless
        // cleanUp() removes it.
        TriggerDemographicsQuery.getInstance().addHandler(this);
    }

    public void cleanUp() {
        TriggerDemographicsQuery.getInstance().removeHandler(this);
    }

    /**
     * Writes the current patient and then the scheduled values into dcm.
     */
    public void fillDcm(JSONObject dcm) {
        pat.fillDcm(dcm);
        sch.fillDcm(dcm);
    }

    /**
     * Runs once server configuration is available, sets the default description in box and model,
     * and revalidates so the OK button reflects it.
     */
    protected class ConfigHandler implements IServerConfigHandler {
        @Override
        public void serverConfigAvailable() {
            schedDesc.setText(SuggestUtils.getDefault());
            sch.setDescription(schedDesc.getText());
            validate();
        }
    }

    /**
     * Wraps a widget and its caption in a container, styles the widget, and hooks key-up to
     * onKeyUp for any widget that supports it, which is how typing updates the models.
     */
    protected void addLabeled(Widget edit, String text, String style) {
        FlowPanel cont = new FlowPanel();
        cont.setStylePrimaryName("wl-edit-cnt");
        edit.setStylePrimaryName(style);
        if (edit instanceof HasKeyUpHandlers) {
            ((HasKeyUpHandlers) edit).addKeyUpHandler(this);
        }
        cont.add(edit);
        Label lbl = new Label(text);
        lbl.setStylePrimaryName("wl-edit-lbl");
        cont.add(lbl);
        add(cont);
    }

    /**
     * Maps pat's sex code to a list index (F 1, M 2, O 3); null or any other code selects the
     * blank entry 0.
     */
    protected void fillPat() {
        switch (pat.getSex() == null ? "" : pat.getSex()) {
        case "F":
            gender.setSelectedIndex(1);
            break;
        case "M":
            gender.setSelectedIndex(2);
            break;
        case "O":
            gender.setSelectedIndex(3);
            break;
        default:
            gender.setSelectedIndex(0);
        }
        firstName.setText(pat.getFirstName());
        familyName.setText(pat.getFamilyName());
        birthDate.setText(pat.getBirthDate());
        patientId.setText(pat.getId());
    }

    /**
     * Restyles every field from the model validity checks, then sets the OK action and enables OK
     * only if both pat and sch are valid.
     */
    protected void validate() {
        if (pat.isValidFirstName()) {
            firstName.removeStyleName(Inval);
        } else {
            firstName.addStyleName(Inval);
        }
        if (pat.isValidFamilyName()) {
            familyName.removeStyleName(Inval);
        } else {
            familyName.addStyleName(Inval);
        }
        if (pat.isValidSex()) {
            gender.removeStyleName(Inval);
        } else {
            gender.addStyleName(Inval);
        }
        if (pat.isValidBirthDate()) {
            birthDate.removeStyleName(Inval);
        } else {
            birthDate.addStyleName(Inval);
        }
        // Clears the displayed id once the model has none, such as after demographics were edited.
        if (pat.getId() == null) {
            patientId.setText(null);
        }

        if (sch.isValidStartDate()) {
            schedDate.removeStyleName(Inval);
        } else {
            schedDate.addStyleName(Inval);
        }
        if (sch.isValidStartTime()) {
            schedTime.removeStyleName(Inval);
        } else {
            schedTime.addStyleName(Inval);
        }
        if (sch.isValidDescription()) {
            schedDesc.removeStyleName(Inval);
        } else {
            schedDesc.addStyleName(Inval);
        }

        if (pat.isExistingPatient()) {
            btnOk.selectAction(OkEntry);
        } else {
            btnOk.selectAction(OkPatAndEntry);
        }

        if (pat.isValid() && sch.isValid()) {
            btnOk.setEnabled(true);
        } else {
            btnOk.setEnabled(false);
        }
    }

    @Override
    public void onKeyUp(KeyUpEvent event) {
        // Pure modifier and arrow keys change no text, so they return before anything revalidates
        // or requeries.
        final int key = event.getNativeKeyCode();
        switch (key) {
        case KeyCodes.KEY_SHIFT:
        case KeyCodes.KEY_CTRL:
        case KeyCodes.KEY_LEFT:
        case KeyCodes.KEY_RIGHT:
        case KeyCodes.KEY_UP:
        case KeyCodes.KEY_DOWN:
            return;
        }

        // |= does not short-circuit, so all three setters run even after one reports a change.
        boolean change = false;
        change |= pat.setFirstName(firstName.getText());
        change |= pat.setFamilyName(familyName.getText());
        change |= pat.setBirthDate(birthDate.getText());
        // Edited demographics no longer match a picked patient, so its id is dropped; schedule
        // edits below only revalidate and never trigger a query.
        if (change) {
            pat.clearId();
        }
        sch.setStartDate(schedDate.getText());
        sch.setStartTime(schedTime.getText());
        sch.setDescription(schedDesc.getText());
        validate();
        if (change) {
            checkQueryStart();
        }
    }

    /**
     * Gender changed: index 1–3 maps to F/M/O and anything else to null; the id is always cleared
     * and a query attempted, even if the sex value is unchanged.
     */
    @Override
    public void onChange(ChangeEvent event) {
        // Re-shows the result area, which a pick or an empty result may have hidden.
        queryResult.setVisible(true);
        int gendIdx = gender.getSelectedIndex();
        switch (gendIdx) {
        case 1:
            pat.setSex("F");
            break;
        case 2:
            pat.setSex("M");
            break;
        case 3:
            pat.setSex("O");
            break;
        default:
            pat.setSex(null);
        }

        pat.clearId();
        validate();
        checkQueryStart();
    }

    @Override
    public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
        sch.setDescription(schedDesc.getText());
        validate();
    }

    /**
     * Does nothing unless the patient is queryable. If a query is outstanding, it only sets
     * queryCancel and handleResponse calls back here afterwards. Otherwise it arms the busy timer,
     * clears results, the warning and the last study, and sends "limit=5" plus whatever
     * pat.fillQuery appends, so at most five matches come back.
     */
    protected void checkQueryStart() {
        if (!pat.isQueryable()) {
            return;
        }

        if (queryInProgress != null) {
            queryCancel = true;
            return;
        }

        queryInProgress = new BusyDisplayWl();
        queryInProgress.schedule(250);
        queryResult.clear();
        queryResult.setVisible(true);
        info.clear();
        lastStudy.clear();

        StringBuilder buf = new StringBuilder("limit=5");
        pat.fillQuery(buf);
        TriggerDemographicsQuery.getInstance().triggerRequest(buf.toString());
    }

    /**
     * Expects an outstanding query from checkQueryStart, so queryInProgress is non-null here. The
     * busy timer is stopped and the results cleared before the queryCancel check, so a discarded
     * answer never shows.
     */
    @Override
    public void handleResponse(JSONObject resp) {
        queryInProgress.cancel();
        queryInProgress = null;
        queryResult.clear();

        if (queryCancel) {
            queryCancel = false;
            checkQueryStart();
            return;
        }

        // Responses carry a status string under "s" and the matches under "c"; anything but
        // "success" goes to the shared error handling.
        String status = resp.get("s").isString().stringValue();
        if (!"success".equals(status)) {
            ErrorHandling.getInstance().handleFailed("Demographics query", resp);
            return;
        }

        JSONArray result = resp.get("c").isArray();
        if (result.size() == 0) {
            queryResult.setVisible(false);
            return;
        }

        // With exactly one match, its study goes to the pick handler, so picking shows it without
        // another request; with two to five matches, null makes the pick fetch the latest study.
        boolean onlyOne = (result.size() == 1);
        for (int i = 0; i < result.size(); i++) {
            JSONObject res = result.get(i).isObject();
            Patient p = new Patient(res);
            Study s = new Study(res);
            queryResult.add(new WlQueryRes(p, s, new PickPatientHandler(p, (onlyOne) ? s : null)));
        }
    }

    /**
     * Resets the in-progress state like a response would, so the next edit can start a query.
     */
    @Override
    public void handleError(int status, String reason, RequestInfo reqInfo) {
        queryInProgress.cancel();
        queryInProgress = null;
        queryResult.clear();
        ErrorHandling.getInstance().handleNetworkError("Demographics query", status, reason, reqInfo);
    }

    /**
     * Holds one result row's patient and, when it was the only match, its study. A click makes
     * that patient current, refreshes widgets and validation (which selects the entry-only action
     * for an existing patient) and hides the results. It then asks the worklist for entries with
     * the same id and DICOM name, and shows the study directly or fetches the latest one behind a
     * 250 ms busy timer.
     */
    protected class PickPatientHandler implements ClickHandler {
        protected Patient p;
        protected Study s;

        public PickPatientHandler(Patient p, Study s) {
            this.p = p;
            this.s = s;
        }

        @Override
        public void onClick(ClickEvent event) {
            pat = p;
            fillPat();
            validate();
            queryResult.setVisible(false);

            TriggerWorklistQuery qryWorklist = new TriggerWorklistQuery();
            qryWorklist.addHandler(new WorklistChecker());
            qryWorklist.triggerRequest(new StringBuilder("PatientID=").append(pat.getId()).append("&PatientName=")
                    .append(pat.getNameDcm()).toString());

            if (s != null) {
                showStudyInfo(s, (String) null);
            } else {
                TriggerLatestStudyQuery qryStudy = new TriggerLatestStudyQuery();
                qryStudy.addHandler(new StudyChecker());
                qryStudy.triggerRequest(new StringBuilder("PatientID=").append(pat.getId()).toString());
                studyInProgress = new BusyDisplaySty();
                studyInProgress.schedule(250);
            }
        }
    }

    /**
     * Warns, using the first returned entry, that the patient is already scheduled and gives the
     * date and time read from the first item of its sequence; an empty result leaves the info
     * label as it is.
     */
    protected class WorklistChecker implements IResponseHandler {
        @Override
        public void handleResponse(JSONObject resp) {
            String status = resp.get("s").isString().stringValue();
            if (!"success".equals(status)) {
                ErrorHandling.getInstance().handleFailed("Worklist check query", resp);
                return;
            }

            JSONArray result = resp.get("c").isArray();
            if (result.size() == 0) {
                return;
            }

            JSONObject obj = result.get(0).isObject();
            JSONObject seq = TagFormat.getSeq(obj, "00400100").get(0).isObject();
            String date = TagFormat.fromDcmDate(TagFormat.getDate(seq, "00400002"));
            String time = TagFormat.fromDcmTimeHHMM(TagFormat.getDate(seq, "00400003"));

            info.setInfo(InfoLabel.Type.Warning, false, PerpedesApp.Msg.WarnAlreadyScheduled0() + " " + date + " "
                    + PerpedesApp.Msg.WarnAlreadyScheduled1() + " " + time + " " + PerpedesApp.Msg.WarnAlreadyScheduled2());
        }

        @Override
        public void handleError(int status, String reason, RequestInfo reqInfo) {
            ErrorHandling.getInstance().handleNetworkError("Worklist check query", status, reason, reqInfo);
        }
    }

    /**
     * Stops the study busy icon first. It drops the answer if a new demographics query has started
     * since, because checkQueryStart cleared lastStudy for that search.
     */
    protected class StudyChecker implements IResponseHandler {
        @Override
        public void handleResponse(JSONObject resp) {
            stopStudyBusy();
            if (queryInProgress != null) {
                return;
            }

            String status = resp.get("s").isString().stringValue();
            if (!"success".equals(status)) {
                ErrorHandling.getInstance().handleFailed("Latest study query", resp);
                return;
            }

            JSONArray result = resp.get("c").isArray();
            showStudyInfo(result);
        }

        @Override
        public void handleError(int status, String reason, RequestInfo reqInfo) {
            stopStudyBusy();
            ErrorHandling.getInstance().handleNetworkError("Latest study query", status, reason, reqInfo);
        }
    }

    /** Stops the pending busy indicator of the latest study query, if any. */
    protected void stopStudyBusy() {
        if (studyInProgress != null) {
            studyInProgress.cancel();
            studyInProgress = null;
        }
    }

    /**
     * Zero results show NoStudyFound, more than one shows a fixed error text, and exactly one is
     * wrapped as the latest Study.
     */
    protected void showStudyInfo(JSONArray result) {
        if (result.size() == 0) {
            showStudyInfo(null, PerpedesApp.Msg.NoStudyFound());
            return;
        }
        if (result.size() > 1) {
            showStudyInfo(null, "ERROR: Multiple studies returned. Must not happen.");
            return;
        }

        Study latest = new Study(result.get(0).isObject());
        showStudyInfo(latest, (String) null);
    }

    /**
     * Replaces lastStudy with one label. It shows errorMsg when latest is null, NoStudyFound when
     * the study has no uid, and otherwise "LatestStudy: date, description".
     */
    protected void showStudyInfo(Study latest, String errorMsg) {
        lastStudy.clear();
        Label lbl = new Label();
        lbl.setStylePrimaryName("wl-edit-sty-lbl");
        lastStudy.add(lbl);

        if (latest == null) {
            lbl.setText(errorMsg);
            return;
        }

        if (latest.getUid() == null) {
            lbl.setText(PerpedesApp.Msg.NoStudyFound());
        } else {
            lbl.setText(PerpedesApp.Msg.LatestStudy() + ": " + latest.getDate() + ", " + latest.getDescription());
        }
    }
}
