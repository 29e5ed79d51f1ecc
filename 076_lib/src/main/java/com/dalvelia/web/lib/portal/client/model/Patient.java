package com.dalvelia.web.lib.portal.client.model;

import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient demographics as edited and shown: names split from the DICOM person name, birth date in
 * display form (DD.MM.YYYY), sex as DICOM code (F, M, O). A patient with an id is one that exists
 * in the archive. Filled from the DICOM JSON of a query answer; studies are added by the caller.
 */
public class Patient {

	/**
	 * True when the values differ; null and a text are different, two nulls are equal.
	 */
	public static boolean isChange(String oldVal, String newVal) {
		if (oldVal == null) {
			return newVal != null;
		}
		return !oldVal.equals(newVal);
	}

	protected String id;
	protected String familyName;
	protected String firstName;
	protected String birthDate;
	protected String sex;

	protected List<Study> studies;

	/**
	 * A new patient, as an empty form: empty texts, no id.
	 */
	public Patient() {
		familyName = "";
		firstName = "";
		birthDate = "";
		sex = "";
	}

	/**
	 * Absent attributes stay null.
	 */
	public Patient(JSONObject dcm) {
		id = TagFormat.getString(dcm, "00100020");
		String name = TagFormat.getString(dcm, "00100010");
		if (name != null) {
			familyName = TagFormat.getFamilyNamePN(name);
			firstName = TagFormat.getFirstNamePN(name);
		}
		birthDate = TagFormat.fromDcmDate(TagFormat.getDate(dcm, "00100030"));
		sex = TagFormat.getString(dcm, "00100040");
	}

	public String getId() {
		return id;
	}

	public boolean setId(String id) {
		boolean change = isChange(this.id, id);
		this.id = id;
		return change;
	}

	/**
	 * Detaches the patient from the archive entry it was picked from.
	 */
	public void clearId() {
		id = null;
	}

	public String getFamilyName() {
		return familyName;
	}

	public boolean setFamilyName(String familyName) {
		boolean change = isChange(this.familyName, familyName);
		this.familyName = familyName;
		return change;
	}

	public String getFirstName() {
		return firstName;
	}

	public boolean setFirstName(String firstName) {
		boolean change = isChange(this.firstName, firstName);
		this.firstName = firstName;
		return change;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public boolean setBirthDate(String birthDate) {
		boolean change = isChange(this.birthDate, birthDate);
		this.birthDate = birthDate;
		return change;
	}

	/**
	 * The birth date as DICOM date, null while it does not parse.
	 */
	public String getBirthDateDcm() {
		return DateUtils.toDcmDate(DateUtils.parseDate(birthDate));
	}

	public String getSex() {
		return sex;
	}

	public boolean setSex(String sex) {
		boolean change = isChange(this.sex, sex);
		this.sex = sex;
		return change;
	}

	public List<Study> getStudies() {
		return studies;
	}

	public void addStudy(Study sty) {
		if (studies == null) {
			studies = new ArrayList<Study>();
		}
		studies.add(sty);
	}

	/**
	 * DICOM person name "Family^First"; the separator is left out without a first name.
	 */
	public String getNameDcm() {
		String fa = familyName != null ? familyName : "";
		return isValidFirstName() ? fa + "^" + firstName : fa;
	}

	/**
	 * Person name for a query: each name given is matched as a prefix, e.g. "Doe*^J*" or "*^J*".
	 */
	public String getNameQuery() {
		String fa = isValidFamilyName() ? familyName + "*" : "*";
		return isValidFirstName() ? fa + "^" + firstName + "*" : fa;
	}

	public boolean isValidFamilyName() {
		return familyName != null && !familyName.isEmpty();
	}

	public boolean isValidFirstName() {
		return firstName != null && !firstName.isEmpty();
	}

	public boolean isValidAnyName() {
		return isValidFamilyName() || isValidFirstName();
	}

	public boolean isValidBirthDate() {
		return DateUtils.parseDate(birthDate) != null;
	}

	public boolean isValidSex() {
		return "F".equals(sex) || "M".equals(sex) || "O".equals(sex);
	}

	public boolean isValidId() {
		return id != null && !id.isEmpty();
	}

	/**
	 * Complete demographics, as needed to create or change a patient: both names, sex and birth
	 * date.
	 */
	public boolean isValid() {
		return isValidFamilyName() && isValidFirstName() && isValidSex() && isValidBirthDate();
	}

	/**
	 * Enough for a search: a name, the birth date or the id. Sex alone is not.
	 */
	public boolean isQueryable() {
		return isValidAnyName() || isValidBirthDate() || isValidId();
	}

	/**
	 * Picked from the archive, i.e. it has an id.
	 */
	public boolean isExistingPatient() {
		return isValidId();
	}

	public boolean isEqual(Patient o) {
		return !isChange(id, o.id) && !isChange(familyName, o.familyName) && !isChange(firstName, o.firstName)
				&& !isChange(birthDate, o.birthDate) && !isChange(sex, o.sex);
	}

	/**
	 * Appends the valid criteria as query parameters, each as "&amp;Name=value", values encoded.
	 */
	public void fillQuery(StringBuilder buf) {
		if (isValidAnyName()) {
			buf.append("&PatientName=").append(URL.encodeQueryString(getNameQuery()));
		}
		if (isValidBirthDate()) {
			buf.append("&PatientBirthDate=").append(getBirthDateDcm());
		}
		if (isValidSex()) {
			buf.append("&PatientSex=").append(sex);
		}
		if (isValidId()) {
			buf.append("&PatientID=").append(URL.encodeQueryString(id));
		}
	}

	/**
	 * Writes name, id, birth date and sex as DICOM JSON attributes.
	 */
	public void fillDcm(JSONObject dcm) {
		dcm.put("00100010", TagFormat.createEntry("PN", getNameDcm()));
		dcm.put("00100020", TagFormat.createEntry("LO", id));
		dcm.put("00100030", TagFormat.createEntry("DA", getBirthDateDcm()));
		dcm.put("00100040", TagFormat.createEntry("CS", isValidSex() ? sex : null));
	}
}
