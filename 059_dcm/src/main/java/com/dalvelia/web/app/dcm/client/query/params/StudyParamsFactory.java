/*
 * Eagerly created singleton listing the study-level query parameters and restoring their state
 * from three sources, tried in order: values in the URL hash, a JSON cookie, then built-in
 * defaults. persist writes visible or non-empty parameters back to that cookie, and
 * filterQueryParam reduces a hash map to the known tags. Presets are JSON objects keyed by tag,
 * each holding val and vis, plus loc for URL values only.
 */
package com.dalvelia.web.app.dcm.client.query.params;

import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.IReqParam;
import com.dalvelia.web.app.dcm.client.query.params.Param.Type;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyParamsFactory {

	protected static StudyParamsFactory instance = new StudyParamsFactory();

	/**
	 * 
	 * @return
	 */
	public static StudyParamsFactory getInstance() {
		return instance;
	}

	protected List<Param> availables = new ArrayList<Param>();

	private StudyParamsFactory() {
		availables.add(new Param("AccessionNumber", "Accession Number", Type.String));
		availables.add(new Param("PatientID", "Patient ID", Type.String));
		availables.add(new Param("PatientName", "Patient's Name", Type.String));
		availables.add(new Param("PatientBirthDate", "Patient's Birthdate", Type.String));
		availables.add(new Param("StudyDate", "Study Date", Type.Date));
		availables.add(new Param("ModalitiesInStudy", "Modalities in study", Type.String));
		availables.add(new Param("StudyTime", "Study Time", Type.Date));
		availables.add(new Param("StudyID", "Study id", Type.String));
		availables.add(new Param("ReferringPhysicianName", "Referring Physician Name", Type.String));

		availables.add(new Param("PerformedProcedureStepStartDate", "PPS Start Date", Type.Date));
		availables.add(new Param("PerformedProcedureStepStartTime", "PPS Start Time", Type.Date));
		availables.add(new Param("RequestedProcedureID", "RequestedProcedureID", Type.String));
		availables.add(new Param("ScheduledProcedureStepID", "ScheduledProcedureStepID", Type.String));
		availables.add(new Param("StudyInstanceUID", "Study Instance UID", Type.String));
		availables.add(new Param("IssuerOfPatientID", "Issuer Of Patient ID", Type.String));
	}

	/**
	 * 
	 * @return
	 */
	private JSONObject defaultParams() {
		// Reached only when neither the hash nor the cookie gives presets: Patient's Name shows
		// with an empty value and every other parameter starts hidden.
		JSONObject pn = new JSONObject();
		pn.put("vis", JSONBoolean.getInstance(true));
		pn.put("val", new JSONString(""));

		JSONObject def = new JSONObject();
		def.put("PatientName", pn);
		return def;
	}

	/**
	 * 
	 * @return
	 */
	private JSONObject urlParams() {
		String urlHash = Window.Location.getHash();
		Map<String, String> hashVals = ServletUtils.parseHash(urlHash);

		if (hashVals == null) { return null; }

		// A single lock state, taken from the restricted-context check, applies to all
		// URL-supplied values; when it is true they cannot be edited or hidden.
		boolean locked = HashParams.isRestrictedContext();

		JSONObject urlParams = new JSONObject();

		for (int i = 0; i < availables.size(); ++i) {
			Param avail = availables.get(i);
			String val = hashVals.get(avail.tag);

			// Tags absent from the hash are skipped, and hash keys not in availables are never
			// read. For example, a parsed hash holding PatientID 123 plus an unknown key yields
			// only {PatientID: {vis:true, val:"123", loc:...}}.
			if (val == null) { continue; }

			JSONObject urlParam = new JSONObject();
			urlParam.put("vis", JSONBoolean.getInstance(true));
			urlParam.put("val", new JSONString(val));
			urlParam.put("loc", JSONBoolean.getInstance(locked));

			urlParams.put(avail.tag, urlParam);
		}

		// Returning null when nothing matched lets rePersist fall back to the cookie, so an
		// unrelated hash does not discard saved state.
		if (urlParams.size() == 0) { return null; }

		return urlParams;
	}

	public List<IReqParam> rePersist() {
		JSONObject presets;

		// Use window URL hash as a source of preset.
		presets = urlParams();

		// Then use browser cookie.
		if (presets == null) {
			String storedParams = Cookies.getCookie("dalvelia.query.params");
			// A stored cookie takes precedence over the defaults even when it is an empty object,
			// which leaves every parameter hidden.
			presets = storedParams != null
				? JSONParser.parseStrict(storedParams).isObject()
				: defaultParams();
		}

		List<IReqParam> params = new ArrayList<IReqParam>();

		for (int i = 0; i < availables.size(); ++i) {
			Param available = availables.get(i);

			// Parameters without a preset start empty, hidden and unlocked.
			if (presets.containsKey(available.tag) == false) {
				params.add(new RuntimeParam(available, "", false, false));
				continue;
			}

			JSONObject preset = presets.get(available.tag).isObject();
			params.add(new RuntimeParam(available, resolveStr(preset, "val"), resolveBool(preset, "vis"), resolveBool(
				preset,	"loc")));
		}

		return params;
	}

	/**
	 * 
	 * @param obj
	 * @param tag
	 * @return
	 */
	private String resolveStr(JSONObject obj, String tag) {
		// A missing key or a value of the wrong JSON type falls back to the empty string, so a
		// partial preset still builds a parameter.
		JSONValue val = obj.get(tag);
		if (val == null) { return ""; }

		JSONString str = val.isString();
		if (str == null) { return ""; }

		return str.stringValue();
	}

	/**
	 * 
	 * @param obj
	 * @param tag
	 * @return
	 */
	private boolean resolveBool(JSONObject obj, String tag) {
		// Missing or non-boolean values read as false; since persist never stores loc, cookie
		// presets always come back unlocked.
		JSONValue val = obj.get(tag);
		if (val == null) { return false; }

		JSONBoolean bol = val.isBoolean();
		if (bol == null) { return false; }

		return bol.booleanValue();
	}

	/**
	 * 
	 * @param params
	 */
	public void persist(List<IReqParam> params) {
		JSONObject presets = new JSONObject();

		for (int i = 0; i < params.size(); ++i) {
			IReqParam param = params.get(i);

			// Hidden parameters with no value are dropped and come back hidden through the
			// no-preset branch of rePersist. Lock state is not written.
			if (param.isVisible() == false
					&& param.getValue().isEmpty()) {
				continue;
			}

			JSONObject prop = new JSONObject();
			prop.put("vis", JSONBoolean.getInstance(param.isVisible()));
			prop.put("val", new JSONString(param.getValue()));

			presets.put(param.getTag(), prop);
		}

		// Example: PatientName visible with value ABC and everything else hidden and empty stores
		// {"PatientName":{"vis":true,"val":"ABC"}}.
		Cookies.setCookie("dalvelia.query.params", presets.toString());
	}

	/**
	 * Only retain valid params tag from input hash values.
	 * 
	 * @param hashVals
	 * @return
	 */
	public Map<String, String> filterQueryParam(Map<String, String> hashVals) {
		if (hashVals == null) { return null; }

		Map<String, String> filtered = new HashMap<String, String>();
		for (int i = 0; i < availables.size(); ++i) {
			Param avail = availables.get(i);
			String val = hashVals.get(avail.tag);
			if (val == null) { continue; }

			filtered.put(avail.tag, val);
		}

		// Null rather than an empty map signals that no known tag was present.
		if (filtered.isEmpty()) { return null; }

		return filtered;
	}
}
