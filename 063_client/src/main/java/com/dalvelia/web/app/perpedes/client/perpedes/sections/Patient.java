package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

/**
 * The Patient class represents one patient object displayed in the list
 * of the select page.
 * Update the CSS for modification.
 */

public class Patient extends HTML implements ClickHandler {
	/*
	 * A Patient can be in the following five states:
	 * - NoPat:
	 *   - no patient selected
	 *   - created with a label only, showing a text displayed by the list
	 * - NewPat:
	 *   - patient query result is empty
	 *   - patient created from the demographics display
	 *   - requires all parameters for represent a patient based on the demographics
	 * - WorklistPat:
	 *   - patient taken from a worklist
	 *   - requires all demographics parameters of the patient for display in the list
	 * - ArchivePat:
	 *   - patient selected from the query result of the patient archive
	 *   - requires original JSONObject received from the archive
	 *   - requires all demographics parameters of the patient for display in the list
	 * - Error:
	 *   - needed by the section displaying the patient entry in terms of an error
	 *   - created with a label only, showing a text displayed by the list
	 */
	public static enum Type {
		NoPat,
		NewPat,
		WorklistPat,
		ArchivePat,
		Error
	}
	
	/**
	 * The enum Type defines the state of the Patient object
	 */
	protected Type type;
	/**
	 * Original JSONObject received from the query, or an empty one for a new
	 * patient. It is used as base for the demographics returned by getDmgr().
	 */
	protected JSONObject orig;
	/**
	 * Patient ID; used in requests for identification
	 */
	protected String id;
	/**
	 * Patient name in the format: family name + '^' + first name.
	 */
	protected String name;
	/**
	 * Patient sex: 'F' (female), 'M' (male) or 'O' (other)
	 */
	protected String sex;
	/**
	 * Date of birth in format DD.MM.YYYY
	 */
	protected String bDate;
	/**
	 * Additional description or patient context (e.g. emergency)
	 */
	protected String desc;
	/**
	 * Date/Time and description of the latest study<br>
	 * Pattern:
	 * <pre>Date' 'Time'    'Description</pre>
	 */
	protected String latestSty;
	
	/**
	 * Creates a Patient with the given fixed style "type" and a label
	 * @param type type and style must correspond together
	 * @param label Text displayed in the list
	 */
	public Patient(Type type, String label) {
		// The label is inserted as raw HTML without escaping, so it must be fixed text supplied by
		// the code, not user or backend data.
		this.type = type;
		// Only id is set here; orig, name, sex and dates stay null, so isValid() returns false for
		// label-only patients.
		this.id = "";
		setStylePrimaryName("patient");
		String html = "<div class=\"text\" style=\"width: 590px; text-align: center\">" + label + "</div>";
		setHTML(html);
		addClickHandler(this);
	}
	/**
	 * Creates a Patient with all needed parameters
	 * @param type type and style must correspond together
	 * @param orig empty json object (for consistent structure!) or the original object which was resolved from the backend.
	 * @param id Patient ID
	 * @param name Patient name in the format "LastName^FirstName"
	 * @param sex 'M' = Male, 'F' = Female, 'O' = Other (everything else is out of standard)
	 * @param bDate Date of birth in format dd.mm.yyyy [not sanitized]
	 * @param desc Additional description or patient context (e.g. emergency)
	 * @param latestSty Date/Time and description of the latest study [not sanitized]
	 */
	public Patient(Type type, JSONObject orig, String id, String name, String sex, String bDate, String desc, String latestSty) {
		this.type     = type;
		this.orig     = orig;
		this.id       = id;
		this.name     = name;
		this.sex      = sex;
		this.bDate    = bDate;
		this.desc     = desc;
		this.latestSty = latestSty;
		
		setStylePrimaryName("patient");
		
		// A name without '^' may yield a null first name; the list then shows the family name
		// alone instead of "Family, null".
		String pfa = TagFormat.getFamilyNamePN(name);
		String pfi = TagFormat.getFirstNamePN(name);
		String pn  = (pfi != null) ? (pfa + ", " + pfi) : pfa;
		
		// Each value is escaped and wrapped with String.valueOf, so a null field is rendered as
		// the text "null" rather than throwing.
		String html = (
			"<div class=\"text\" style=\"width: 350px\">" + SafeHtmlUtils.htmlEscape(String.valueOf(pn)) +
			"</div>" + "<div class=\"text\" style=\"width:  50px\">" + SafeHtmlUtils.htmlEscape(String.valueOf(sex)) +
			"</div>" + "<div class=\"text\" style=\"width: 150px\">" + SafeHtmlUtils.htmlEscape(String.valueOf(bDate)) +
			"</div>"
		);
		setHTML(html);
		addClickHandler(this);
	}
	
	public Type getType() {
		return type;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSex() {
		return sex;
	}
	
	/**
	 * Date of birth in the format DD.MM.YYYY
	 * @return date of birth
	 */
	public String getBirthDate() {
		return bDate;
	}
	
	public String getDescription() {
		return desc;
	}
	
	/**
	 * Date/Time and description of the latest study
	 * @return the latest study or null
	 */
	public String getLatestStudy() {
		return latestSty;
	}
	
	/**
	 * Validates that the patient contains sufficient information regarding
	 * name, sex and date of birth.
	 */
	public boolean isValid() {
		// The rules require at least three characters on each side of '^', e.g. "Doe^Ann" passes
		// and "Li^Ann" fails.
		if ((name == null) || (name.length() == 0))
			return false;
		int idxName = name.indexOf('^');
		if (idxName < 3)
			return false;
		if ((name.length() - idxName - 1) < 3)
			return false;
		
		if ((sex == null) || (sex.length() == 0))
			return false;
		if (!sex.equals("M") && !sex.equals("F") && !sex.equals("O"))
			return false;
		
		if ((bDate == null) || (bDate.length() == 0))
			return false;
		// Dates need the form D.M.YYYY with numeric parts; e.g. "1.2.1990" passes, while "1.2.90"
		// fails the four-digit year check.
		int idxDay = bDate.indexOf('.');
		if (idxDay < 1)
			return false;
		
		int idxMon = bDate.indexOf('.', idxDay + 1);
		// If no second dot exists, idxMon is -1 and the difference is negative, so the date is
		// rejected here.
		if ((idxMon - idxDay) < 1)
			return false;
		
		if ((bDate.length() - idxMon - 1) < 4)
			return false;
		
		String day = bDate.substring(0, idxDay);
		String mon = bDate.substring(idxDay + 1, idxMon);
		String yar = bDate.substring(idxMon + 1);
		// Only parseability is checked, not ranges, so "99.99.2000" is still accepted.
		try {
			Integer.parseInt(day);
			Integer.parseInt(mon);
			Integer.parseInt(yar);
		} catch (Throwable th) {
			return false;
		}
		
		return true;
	}
	
	public JSONObject getDmgr() {
		// The original object is modified in place, not copied, so repeated calls overwrite the
		// same name, sex and birth date entries.
		JSONObject dmgr = orig;
		
		String bd = TagFormat.toDcmDate(getBirthDate());
		
		dmgr.put("00100010", TagFormat.createEntry("PN", getName()));
		dmgr.put("00100040", TagFormat.createEntry("CS", getSex()));
		dmgr.put("00100030", TagFormat.createEntry("DA", bd));
		
		return dmgr;
	}
	
	@Override
	public void onClick(ClickEvent event) {
		// For label-only patients the id is "", and for new patients it is also "", so the type
		// tells them apart downstream.
		TriggerSessionStart.getInstance().selectPatient(id, this);
	}
}
