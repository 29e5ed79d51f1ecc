/*
 * Lets the user type patient demographics and searches the archive while they type. Each relevant
 * key release builds a query from name and sex and fires the demographics-query trigger.
 * handleResponse then fills a list of ArchivePat entries, shows an Error entry on failure, or
 * selects a NewPat built from the typed fields when nothing matches. When the selected patient
 * changes, onChange copies its data into the fields and, if the latest study is unknown, asks for
 * it; LatestStudyResponseHandler writes that answer into its read-only field.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.trigger.IChangeHandler;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerDemographicsQuery;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerLatestStudyQuery;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

/**
 * The SectionDemographics allows enter/modify the patient demographics in order
 * to query the PACS to find a patient. If the demographics does not fit with
 * any patient in the PACS, then a new patient is selected.
 */

public class SectionDemographics extends Section implements KeyUpHandler, IResponseHandler, IChangeHandler {
	protected TextBox  familyName;
	protected TextBox  firstName;
	protected TextBox  patientSex;
	protected TextBox  birthDate;
	/**
	 * ID and latest study are created disabled; only onChange and the latest-study reply fill
	 * them.
	 */
	protected TextBox  patientId;
	protected TextBox  latestSty;
	
	/**
	 * Holds the Patient entries of the last query; its primary style switches between
	 * dmgr-query-hidden and dmgr-query-visible.
	 */
	protected FlowPanel queryResult;
	
	public SectionDemographics(String style) {
		super(style);
		
		addStyleName("demographics");
		
		
		FlowPanel list = new FlowPanel();
		add(list);
		
		familyName = addField(list, "dmgr-entry", PerpedesApp.Msg.FamilyName(), true);
		firstName  = addField(list, "dmgr-entry", PerpedesApp.Msg.FirstName(), true);
		patientSex = addField(list, "dmgr-entry", PerpedesApp.Msg.PatientSex(), true);
		birthDate  = addField(list, "dmgr-entry", PerpedesApp.Msg.Birthdate(), true);
		patientId  = addField(list, "dmgr-entry", PerpedesApp.Msg.PatientId(), false);
		latestSty  = addField(list, "dmgr-studies", PerpedesApp.Msg.LatestStudy(), false);
		
		queryResult = new FlowPanel();
		queryResult.setStylePrimaryName("dmgr-query-hidden");
		list.add(queryResult);
		
		// Latest-study replies go to a separate inner handler, because this class already answers
		// the demographics query through handleResponse.
		TriggerDemographicsQuery.getInstance().addHandler(this);
		TriggerLatestStudyQuery.getInstance().addHandler(new LatestStudyResponseHandler());
		TriggerSessionStart.getInstance().addChangeHandler(this);
	}
	
	/**
	 * Adding editable fields to the demographics display
	 * @param cont The FlowPanel to put the field
	 * @param style The style of tha field (i.e. the css style class)
	 * @param lblText Label for the field
	 * @param editable true: the field is editable by the user
	 * @return the created TextBox
	 */
	protected TextBox addField(FlowPanel cont, String style, String lblText, boolean editable) {
		FlowPanel pan = new FlowPanel();
		pan.setStylePrimaryName(style);
		
		Label lblWig = new Label(lblText);
		lblWig.setStylePrimaryName("dmgr-lbl");
		pan.add(lblWig);
		
		TextBox boxWig = new TextBox();
		boxWig.setStylePrimaryName("dmgr-edit");
		boxWig.addKeyUpHandler(this);
		boxWig.setEnabled(editable);
		pan.add(boxWig);
		
		cont.add(pan);
		
		return boxWig;
	}
	
	@Override
	public void onKeyUp(KeyUpEvent event) {
		int key = event.getNativeKeyCode();
		// Modifier and arrow keys don't change the text, so they start no query.
		if ((key == KeyCodes.KEY_SHIFT) ||
			(key == KeyCodes.KEY_CTRL)  ||
			(key == KeyCodes.KEY_UP)    ||
			(key == KeyCodes.KEY_DOWN)  ||
			(key == KeyCodes.KEY_LEFT)  ||
			(key == KeyCodes.KEY_RIGHT))
			return;
		
		// A query needs at least three characters in family or first name; "ab" alone sends
		// nothing, "abc" does.
		boolean possible = validateString(familyName) || validateString(firstName);
		if (! possible)
			return;
		
		StringBuilder buf = new StringBuilder("limit=3");
		
		String pn = resolvePatName();
		if (! pn.isEmpty())
			buf.append("&PatientName=" + pn);
		
		String ps = patientSex.getText();
		if (! ps.isEmpty())
			buf.append("&PatientSex=" + ps);
		
		// Patient data changed, so we have to forget the selected patient
		if (TriggerSessionStart.getInstance().getSelectedType() != Patient.Type.NewPat)
			TriggerSessionStart.getInstance().selectPatient(null, null);
		
		// Fires on every qualifying key release, and each reply clears and rebuilds queryResult.
		TriggerDemographicsQuery.getInstance().triggerRequest(buf.toString());
	}
	
	protected boolean validateString(TextBox source) {
		String txt = source.getText();
		if ((txt == null) || (txt.isEmpty()))
			return false;

		if (txt.length() > 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Builds a wildcard pattern family*^first*; family "Smi" and an empty first name give
	 * "Smi*^*". The empty result for two empty boxes makes onKeyUp leave out PatientName.
	 */
	protected String resolvePatName() {
		String fam = familyName.getText();
		String fir = firstName.getText();
		if (fam.isEmpty() && fir.isEmpty())
			return "";
		
		return (fam + "*^" + fir + "*");
	}
	
	@Override
	public void handleResponse(JSONObject resp) {
		queryResult.clear();
		String status = resp.get("s").isString().stringValue();
		if (! "success".equals(status)) {
			// A failed query shows one Error entry in the list and passes the reply to the shared
			// error handling.
			queryResult.setStylePrimaryName("dmgr-query-visible");
			queryResult.add(new Patient(Patient.Type.Error, "Error"));
			ErrorHandling.getInstance().handleFailed("Patient query", resp);
			return;
		}
		
		JSONArray result = resp.get("c").isArray();
		int cnt = result.size();
		// No match means the typed data describe a new patient: the list is hidden and a NewPat
		// with an empty ID and the typed name, sex and birth date is selected at once.
		if (cnt == 0) {
			queryResult.setStylePrimaryName("dmgr-query-hidden");
			
			String id      = "";
			String name    = familyName.getText() + "^" + firstName.getText();
			String bDate   = birthDate.getText();
			String sex     = patientSex.getText();
			String desc    = "";
			Patient pat    = null;
			
			// The empty JSONObject gives getDmgr a base to write name, sex and birth date into.
			pat = new Patient(Patient.Type.NewPat, new JSONObject(), id, name, sex, bDate, desc, null);
			TriggerSessionStart.getInstance().selectPatient(id, pat);
		} else {
			queryResult.setStylePrimaryName("dmgr-query-visible");
			
			for (int i = 0; i < result.size(); i++) {
				JSONObject  pat      = result.get(i).isObject();
				
				String name    = TagFormat.getString(pat, "00100010");
				String id      = TagFormat.getString(pat, "00100020");
				String bDate   = TagFormat.getDate(pat,   "00100030");
				String sex     = TagFormat.getString(pat, "00100040");
				String desc    = TagFormat.getString(pat, "00400007");
				String styDt   = TagFormat.getDate(pat,   "00080020");
				String styTi   = TagFormat.getTime(pat,   "00080030");
				String styDe   = TagFormat.getString(pat, "00081030");
				
				// Dates are converted with fromDcmDate for display; getDmgr converts the birth
				// date back with toDcmDate.
				bDate = TagFormat.fromDcmDate(bDate);
				styDt = TagFormat.fromDcmDate(styDt);
				String sty = formatLastStudy(styDt, styTi, styDe);
				// The raw match object becomes the ArchivePat base, so getDmgr later overwrites
				// name, sex and birth date in that same object.
				queryResult.add(new Patient(Patient.Type.ArchivePat, pat, id, name, sex, bDate, desc, sty));
			}
		}
	}
	
	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
		ErrorHandling.getInstance().handleNetworkError("Patient query", status, reason, reqInfo);
	}
	
	/**
	 * Gives "date time    description" with one space and four spaces, skipping missing parts; a
	 * null date gives null even if time or description exist. E.g. "D", "T", "X" gives "D T    X".
	 */
	protected static String formatLastStudy(String styDt, String styTi, String styDe) {
		String sty = null;
		if (styDt != null) {
			sty = styDt + ((styTi != null) ? (" " + styTi) : "") + ((styDe != null) ? ("    " + styDe) : "");
		}
		
		return sty;
	}
	
	/**
	 * On change of the patient, e.g. selecting a patient from the list in the other section
	 */
	@Override
	public void onChange(Patient pat) {
		// A null patient leaves the fields and the list unchanged.
		if (pat == null)
			return;
		
		familyName.setText(TagFormat.getFamilyNamePN(pat.getName()));
		firstName.setText(TagFormat.getFirstNamePN(pat.getName()));
		patientSex.setText(pat.getSex());
		birthDate.setText(pat.getBirthDate());
		patientId.setText(pat.getId());
		latestSty.setText((pat.getLatestStudy() != null) ? (pat.getLatestStudy()) : null);
		
		queryResult.clear();
		queryResult.setStylePrimaryName("dmgr-query-hidden");
		
		// Asks only when the latest study is unknown and an ID exists; a NewPat, with its empty
		// ID, never asks.
		if ((pat.getLatestStudy() == null) && (pat.getId() != null) && !pat.getId().isEmpty())
			TriggerLatestStudyQuery.getInstance().triggerRequest("limit=3&PatientID=" + pat.getId());
	}
	
	protected class LatestStudyResponseHandler implements IResponseHandler {
		@Override
		public void handleResponse(JSONObject resp) {
			String status = resp.get("s").isString().stringValue();
			if (! "success".equals(status)) {
				ErrorHandling.getInstance().handleFailed("Study query", resp);
				return;
			}
			
			JSONArray result = resp.get("c").isArray();
			int cnt = result.size();
			// Only an answer with exactly one entry is used; zero or several leave the field as it
			// is.
			if (cnt != 1)
				return;
			
			JSONObject  pat  = result.get(0).isObject();
			String id = TagFormat.getString(pat, "00100020");
			// Drops answers for a patient no longer selected, e.g. after another pick while the
			// request was running.
			if ((id == null) || !id.equals(TriggerSessionStart.getInstance().getSelectedId()))
				return;
			
			String styDt = TagFormat.getDate(pat, "00080020");
			String styTi = TagFormat.getTime(pat, "00080030");
			String styDe = TagFormat.getString(pat, "00081030");
			
			styDt = TagFormat.fromDcmDate(styDt);
			String sty = formatLastStudy(styDt, styTi, styDe);
			// An entry without a study date clears the field instead of keeping old text.
			sty = (sty != null) ? sty : "";
			latestSty.setText(sty);
		}
		
		@Override
		public void handleError(int status, String reason, RequestInfo reqInfo) {
			ErrorHandling.getInstance().handleNetworkError("Studay query", status, reason, reqInfo);
		}
	}
}
