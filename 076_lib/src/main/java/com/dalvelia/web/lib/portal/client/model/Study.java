package com.dalvelia.web.lib.portal.client.model;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.List;

/**
 * Study of a query answer (DICOM JSON); date and time are shown as DD.MM.YYYY and HH:MM. The
 * series are null until a series query has been answered.
 */
public class Study {

	protected String uid;
	/** DICOM date and time, kept for sorting. */
	protected String date;
	protected String time;
	protected String descr;
	protected String modalities;
	protected String sopClasses;
	protected String retrieveUrl;
	protected String retrieveLocationUid;

	protected List<Series> series;

	public Study(JSONObject dcm) {
		uid = TagFormat.getString(dcm, "0020000D");
		date = TagFormat.getDate(dcm, "00080020");
		time = TagFormat.getTime(dcm, "00080030");
		descr = TagFormat.getString(dcm, "00081030");
		modalities = TagFormat.getString(dcm, "00080061");
		sopClasses = TagFormat.getString(dcm, "00080062");
		retrieveUrl = TagFormat.getString(dcm, "00081190");
		retrieveLocationUid = TagFormat.getString(dcm, "0040E011");
	}

	public String getUid() {
		return uid;
	}

	public String getDate() {
		return TagFormat.fromDcmDate(date);
	}

	public String getTime() {
		return TagFormat.fromDcmTimeHHMM(time);
	}

	public String getDescription() {
		return descr;
	}

	public String getModalitesInStudy() {
		return modalities;
	}

	public String getSopClasses() {
		return sopClasses;
	}

	public String getRetrieveUrl() {
		return retrieveUrl;
	}

	/**
	 * The AE the study is retrieved from (Retrieve Location UID), passed on with its series and
	 * image requests.
	 */
	public String getRetrieveLocationUid() {
		return retrieveLocationUid;
	}

	public List<Series> getSeries() {
		return series;
	}

	public void setSeries(List<Series> series) {
		this.series = series;
	}

	/**
	 * Writes the Study Instance UID, which identifies the study to the servlet.
	 */
	public void fillDcm(JSONObject dcm) {
		dcm.put("0020000D", TagFormat.createEntry("UI", uid));
	}
}
