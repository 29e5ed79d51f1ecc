package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The move of the studies, series or images with the given UIDs (comma separated) from the AE
 * calledAET to the AE moveAET. With feedback "true" it runs on its own and reports its progress to
 * a MoveFeedback, found in the registry under moveUid (or a new id when none is given).
 */
public class MoveTask
{
	protected final String calledAET;
	protected final String callingAET;
	protected final String moveAET;
	protected final String qrLevel;
	protected final String moveUid;
	protected final String useFetchToLocal;
	protected final List<String> uids;
	protected MoveFeedback feedback;

	public MoveTask(MoveFeedbackRegistry fbReg, String calledAET, String callingAET, String moveAET, String qrLevel,
			String moveUid, String useFetchToLocal, String feedback, String uids)
	{
		this.calledAET = calledAET;
		this.callingAET = callingAET;
		this.moveAET = moveAET;
		this.qrLevel = qrLevel;
		this.moveUid = moveUid;
		this.useFetchToLocal = useFetchToLocal;
		this.uids = Arrays.asList(uids.split(","));
		if ("true".equals(feedback))
		{
			this.feedback = new MoveFeedback(moveUid != null ? moveUid : UUID.randomUUID().toString(), this.uids.size());
			fbReg.add(this.feedback);
		}
	}

	public boolean isFeedback()
	{
		return feedback != null;
	}

	public MoveFeedback getFeedback()
	{
		return feedback;
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		if (feedback != null) json.put("fbId", feedback.getId());
		json.put("calledAet", calledAET);
		json.put("callingAet", callingAET);
		json.put("moveDst", moveAET);
		json.put("qrLevel", qrLevel);
		json.put("moveUid", moveUid);
		json.put("useFetchToLocal", useFetchToLocal);
		json.put("uids", uids);
		return json;
	}
}
