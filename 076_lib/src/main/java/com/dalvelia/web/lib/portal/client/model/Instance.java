package com.dalvelia.web.lib.portal.client.model;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

/**
 * Instance of a query answer (DICOM JSON).
 */
public class Instance {

	protected String uid;
	protected String cls;
	protected String nr;
	protected int nrFrames;

	public Instance(JSONObject dcm) {
		uid = TagFormat.getString(dcm, "00080018");
		cls = TagFormat.getString(dcm, "00080016");
		nr = TagFormat.getInt(dcm, "00200013");
		String frames = TagFormat.getInt(dcm, "00280008");
		nrFrames = frames != null ? Integer.parseInt(frames) : 0;
	}

	public String getUid() {
		return uid;
	}

	/** SOP Class UID. */
	public String getCls() {
		return cls;
	}

	/** Instance Number, null if absent. */
	public String getNr() {
		return nr;
	}

	/** Number of Frames, 0 if absent. */
	public int getNumberOfFrames() {
		return nrFrames;
	}
}
