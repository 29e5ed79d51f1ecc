/*
 * Represents a drug as a coded scheme, code and meaning, optionally with a coded unit and a
 * dosage, and converts it to and from JSON. hasDosage is true exactly when unit data is present,
 * and it decides whether toJson writes the unit and dosage.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class Drug {
	private String drugScheme, drugCode, drugMeaning;
	private String unitScheme, unitCode, unitMeaning;
	private double dosage;
	private boolean hasDosage;

	private Drug() {
	}

	public Drug(JSONObject json) {
		fromJson(json);
	}

	// supply null unit params to create drug without unit / dosage
	public Drug(String drugScheme, String drugCode, String drugMeaning,
				String unitScheme, String unitCode, String unitMeaning) {
		this();
		this.drugScheme = drugScheme;
		this.drugCode = drugCode;
		this.drugMeaning = drugMeaning;
		if( unitScheme != null ) {
			this.unitScheme = unitScheme;
			this.unitCode = unitCode;
			this.unitMeaning = unitMeaning;
		}
		hasDosage = (this.unitScheme != null);
	}

	/**
	 * unit must not be null here, because its getters are called.
	 */
	public Drug(CodedValue drug, CodedValue unit, double dosage) {
		this(drug.getScheme(), drug.getCode(), drug.getMeaning(),
				unit.getScheme(), unit.getCode(), unit.getMeaning());
		this.dosage = dosage;
	}

	/**
	 * Goes through the six-argument constructor, so hasDosage is recomputed from unitScheme.
	 */
	public Drug createClone() {
		Drug dst = new Drug(drugScheme, drugCode, drugMeaning, unitScheme, unitCode, unitMeaning);
		dst.dosage = dosage;
		return dst;
	}

	/**
	 * "dc" and "uc" each hold three caret-separated parts, such as "S^C^M". Fewer than three parts
	 * throws, and values containing a caret do not survive the round trip. "d" is read only when
	 * "uc" exists.
	 */
	public void fromJson(JSONObject json) {
		String[] dc = json.get("dc").isString().stringValue().split("\\^");
		drugScheme = dc[0];
		drugCode = dc[1];
		drugMeaning = dc[2];
		String unit = json.containsKey("uc") ? json.get("uc").isString().stringValue() : null;
		if( unit != null ) {
			hasDosage = true;
			String[] uc = unit.split("\\^");
			unitScheme = uc[0];
			unitCode = uc[1];
			unitMeaning = uc[2];
			dosage = json.get("d").isNumber().doubleValue();
		}
		else
			hasDosage = false;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("dc", new JSONString(drugScheme+"^"+drugCode+"^"+drugMeaning));
		if( hasDosage ) {
			json.put("uc", new JSONString(unitScheme+"^"+unitCode+"^"+unitMeaning));
			json.put("d", new JSONNumber(dosage));
		}
		return json;
	}

	public String getDrugScheme() {
		return drugScheme;
	}

	public String getDrugCode() {
		return drugCode;
	}

	public String getDrugMeaning() {
		return drugMeaning;
	}

	/**
	 * The name is the meaning text, while getUnit returns the unit code.
	 */
	public String getName() {
		return drugMeaning;
	}

	public String getUnitScheme() {
		return unitScheme;
	}

	public String getUnitCode() {
		return unitCode;
	}

	public String getUnitMeaning() {
		return unitMeaning;
	}

	public String getUnit() {
		return unitCode;
	}

	public double getDosage() {
		return dosage;
	}

	public void setDosage(double dosage) {
		this.dosage = dosage;
	}

	public boolean hasDosage() {
		return hasDosage;
	}

}
