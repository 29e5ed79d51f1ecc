/*
 * Dispatches worklist events to one backend chosen from configuration and records each outcome in
 * the result under the key "worklisthandler". The first handleEvent call runs init. Init reads
 * worklist.type, picks the extension whose type attribute equals it, and initialises that
 * extension with the matching worklist.<type> section. Every event first passes isAvailable, which
 * answers "unavailable" while no backend is loaded. The handle methods then call the backend and
 * write either {"s":"success","c":...} or {"s":"failed","r":...}. Undo events are ignored.
 */
package com.dalvelia.worklist;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISelector;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorklistHandler implements IEventHandler
{
	/**
	 * Ids are looked up by event name once, when the class loads; handleEvent compares each
	 * incoming id against them and does nothing for any other id.
	 */
	static protected final int eventQuery = EventManager.getEventId("query");
	static protected final int eventAdd = EventManager.getEventId("add");
	static protected final int eventModify = EventManager.getEventId("modify");
	static protected final int eventProgress = EventManager.getEventId("progress");
	static protected final int eventComplete = EventManager.getEventId("complete");
	static protected final int eventRemove = EventManager.getEventId("remove");

	/**
	 * Static, so across all instances only the first init that gets a backend through its own init
	 * logs it; skipped or failed inits leave it true.
	 */
	static protected boolean firstStart = true;

	protected boolean initDone;

	protected IWorklistQuery query;

	private void init()
	{
		if (initDone) {
			return;
		}
		// Set before anything can fail, so a missing type or a failed load is never retried; query
		// then stays null and every later event is answered as unavailable.
		initDone = true;

		final IConfig cfg = ConfigAccess.getConfig();

		try {
			final String queryType = cfg.getString("worklist.type");
			if (queryType == null || queryType.isEmpty()) {
				return;
			}
			// For example worklist.type = dcm passes the section worklist.dcm to the backend's
			// init.
			final IConfig queryCfg = cfg.getConfig("worklist." + queryType);

			OSGISelector selector = new OSGISelector() {
				@Override
				public boolean match(OSGIAccess access)
				{
					// A missing "type" attribute on an extension would throw here; the catch
					// logs it and query stays null.
					return access.getAttribute("type").equals(queryType);
				}
			};
			query = (IWorklistQuery) OSGIFactory.createSingleExtension(IWorklistQuery.ExtPt, selector);
			query.init(queryCfg);
			if (firstStart) {
				log("DEBUG: WorklistQuery: " + query);
			}
			firstStart = false;
		}
		catch (Exception ex) {
			// Drops a backend whose init threw, so isAvailable never hands events to a
			// half-initialised instance.
			query = null;
			log("ERROR: WorklistQuery init failed: " + ex);
		}
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		init();
		if (event.getEventId() == eventQuery) {
			// query without result is ignored
			if (result == null) {
				return;
			}
			if (!isAvailable(result)) {
				return;
			}
			// The payload type is fixed per event: a Map for query, a JSONObject for add, modify
			// and remove, and a DicomObject for progress and complete. Any other type throws
			// ClassCastException here, before handleQuery's try.
			handleQuery((Map<String, String>) event.getPayload(), result);
		}
		else if (event.getEventId() == eventAdd) {
			if (!isAvailable(result)) {
				return;
			}
			handleAdd((JSONObject) event.getPayload(), result);
		}
		else if (event.getEventId() == eventModify) {
			if (!isAvailable(result)) {
				return;
			}
			handleModify((JSONObject) event.getPayload(), result);
		}
		else if (event.getEventId() == eventProgress) {
			if (!isAvailable(result)) {
				return;
			}
			handleProgress((DicomObject) event.getPayload(), result);
		}
		else if (event.getEventId() == eventComplete) {
			if (!isAvailable(result)) {
				return;
			}
			handleComplete((DicomObject) event.getPayload(), result);
		}
		else if (event.getEventId() == eventRemove) {
			if (!isAvailable(result)) {
				return;
			}
			handleRemove((JSONObject) event.getPayload(), result);
		}
	}

	/**
	 * Returns true once a backend is loaded; otherwise it records {"s":"unavailable"} when a
	 * result exists and returns false either way.
	 */
	protected boolean isAvailable(IResultInfo result)
	{
		if (query != null) {
			return true;
		}
		if (result == null) {
			return false;
		}
		JSONObject jo = new JSONObject();
		jo.put("s", "unavailable");
		result.put("worklisthandler", jo);
		return false;
	}

	protected void handleQuery(Map<String, String> pl, IResultInfo result)
	{
		try {
			List<DicomObject> ret = query.doQuery(pl);
			JSONArray res = DcmUtils.toJSON(ret);

			JSONObject jo = new JSONObject();
			jo.put("s", "success");
			jo.put("c", res);
			result.put("worklisthandler", jo);
			// The raw DicomObject list is stored next to its JSON form, so readers of the result
			// can use either.
			result.put("worklisthandler.res", ret);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleAdd(JSONObject pl, IResultInfo result)
	{
		try {
			boolean added = query.doAdd(pl);
			// c carries the backend's boolean, so "success" only means no exception; for example
			// DCMWorklistQuery.doAdd returning false on a rejected HL7 reply is reported as
			// success with c false.
			handleSuccess(result, added);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleModify(JSONObject pl, IResultInfo result)
	{
		try {
			boolean added = query.doModify(pl);
			handleSuccess(result, added);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleProgress(DicomObject dcm, IResultInfo result)
	{
		try {
			boolean completed = query.doProgress(dcm);
			handleSuccess(result, completed);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleComplete(DicomObject dcm, IResultInfo result)
	{
		try {
			boolean completed = query.doComplete(dcm);
			handleSuccess(result, completed);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleRemove(JSONObject pl, IResultInfo result)
	{
		try {
			boolean removed = query.doRemove(pl);
			handleSuccess(result, removed);
		}
		catch (Throwable th) {
			handleFailed(result, th);
		}
	}

	protected void handleSuccess(IResultInfo result, boolean ret)
	{
		JSONObject jo = new JSONObject();
		jo.put("s", "success");
		jo.put("c", ret);
		result.put("worklisthandler", jo);
	}

	/**
	 * The stack trace goes to stderr. A RuntimeException is reported by its message alone,
	 * anything else by toString with its class name. For example, the RuntimeException that
	 * DCMWorklistQuery.doQuery wraps around an IOException shows just "Communication failed with
	 * DICOM Server (...)".
	 */
	protected void handleFailed(IResultInfo result, Throwable th)
	{
		th.printStackTrace();
		String r = th instanceof RuntimeException ? th.getMessage() : th.toString();
		JSONObject jo = new JSONObject();
		jo.put("s", "failed");
		jo.put("r", r);
		if (result != null) {
			result.put("worklisthandler", jo);
		}
	}

	// do not care on rollback
	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{}

	@Override
	public IDiscardControl provideAccessControl()
	{
		return null;
	}

	// internal helper functions

	protected void log(Object o)
	{
		System.out.println(getClass().getSimpleName() + ": " + o);
	}
}
