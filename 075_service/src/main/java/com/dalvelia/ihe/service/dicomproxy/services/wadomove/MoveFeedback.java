package com.dalvelia.ihe.service.dicomproxy.services.wadomove;

import org.json.JSONObject;

/**
 * The progress of a move task that runs on its own: how many of its UIDs are moved, and the
 * C-STORE sub-operations completed, failed and with warning so far.
 */
public class MoveFeedback
{
	protected final String id;
	protected final int total;
	protected String status = "pending";
	protected int done;
	protected int completed;
	protected int failed;
	protected int warning;
	protected String error;

	public MoveFeedback(String id, int total)
	{
		this.id = id;
		this.total = total;
	}

	public String getId()
	{
		return id;
	}

	public synchronized void running()
	{
		status = "running";
	}

	/**
	 * One UID moved, with the counts of its sub-operations.
	 */
	public synchronized void moved(int completed, int failed, int warning)
	{
		done++;
		this.completed += completed;
		this.failed += failed;
		this.warning += warning;
	}

	/**
	 * The task ended: "success", else "failed" with the reason.
	 */
	public synchronized void finished(boolean success, String error)
	{
		status = success ? "success" : "failed";
		this.error = error;
	}

	public synchronized JSONObject getJson()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("status", status);
		json.put("total", total);
		json.put("done", done);
		json.put("completed", completed);
		json.put("failed", failed);
		json.put("warning", warning);
		if (error != null) json.put("error", error);
		return json;
	}
}
