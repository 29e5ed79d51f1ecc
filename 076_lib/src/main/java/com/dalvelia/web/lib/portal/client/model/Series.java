package com.dalvelia.web.lib.portal.client.model;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Series of a query answer (DICOM JSON); date and time are shown as DD.MM.YYYY and HH:MM. The
 * instances are null until an instance query has been answered.
 */
public class Series {

	protected String uid;
	/** DICOM date and time, kept for sorting. */
	protected String date;
	protected String time;
	protected String descr;
	protected String modality;
	protected String nrInstances;
	protected String retrieveUrl;
	protected String retrieveLocationUid;

	protected List<Instance> instances;

	public Series(JSONObject dcm) {
		uid = TagFormat.getString(dcm, "0020000E");
		date = TagFormat.getDate(dcm, "00080021");
		time = TagFormat.getTime(dcm, "00080031");
		descr = TagFormat.getString(dcm, "0008103E");
		modality = TagFormat.getString(dcm, "00080060");
		nrInstances = TagFormat.getInt(dcm, "00201209");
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

	public String getModality() {
		return modality;
	}

	public String getNumberOfInstances() {
		return nrInstances;
	}

	public String getRetrieveUrl() {
		return retrieveUrl;
	}

	public String getRetrieveLocationUid() {
		return retrieveLocationUid;
	}

	public List<Instance> getInstances() {
		return instances;
	}

	public void setInstances(List<Instance> instances) {
		this.instances = instances;
	}

	/**
	 * One image per frame of each instance, in the order of the instances: frames 1..n of a
	 * multi-frame instance, frame -1 (the whole object) of any other. The instances must be set.
	 */
	public Iterator<TokenInfo> tokenInfoIterator(Study sty) {
		List<TokenInfo> toks = new ArrayList<TokenInfo>();
		for (int i = 0; i < instances.size(); i++) {
			Instance inst = instances.get(i);
			int frames = inst.getNumberOfFrames();
			if (frames > 0) {
				for (int f = 1; f <= frames; f++) {
					toks.add(new TokenInfo(sty.getUid(), uid, inst.getUid(), f, inst.getCls()));
				}
			} else {
				toks.add(new TokenInfo(sty.getUid(), uid, inst.getUid(), -1, inst.getCls()));
			}
		}
		return toks.iterator();
	}
}
