/*
 * Collects incoming DICOM objects in memory, grouped by study UID and then series UID, and answers
 * each addition with a JSON summary of its series. An archive event selects some or all of the
 * collected objects and fills in host and port from configuration when either is missing. It sends
 * the objects synchronously as a storeData event and clears the collection once a report comes
 * back. Separately, putTemp and getTemp keep byte chunks under a key until they are taken out
 * once. The static helpers derive dates, descriptions and a display patient name, with fallbacks.
 */
package com.dalvelia.query.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class CStoreContext implements IEventHandler {

	/**
	 * Event ids are resolved once at class load; handleEvent dispatches on four of them, while
	 * storeData is only sent from here.
	 */
	protected final static int eventAddData = EventManager.getEventId("addData");
	protected final static int eventArchive = EventManager.getEventId("archive");
	protected final static int eventPutTemp = EventManager.getEventId("putTemp");
	protected final static int eventGetTemp = EventManager.getEventId("getTemp");
	protected final static int eventStoreData = EventManager
			.getEventId("storeData");

	/**
	 * Falls back to the study date when there is no series date; the result is null only when both
	 * are missing.
	 */
	public static Date getSeriesDate(DicomObject dcmObj) {
		Date date = dcmObj.getDate(Tag.SeriesDate);

		if (date == null) {
			date = dcmObj.getDate(Tag.StudyDate);
		}

		return date;
	}

	public static String getSeriesDateFormatted(DicomObject dcmObj) {

		Date date = getSeriesDate(dcmObj);

		// Gives day, abbreviated month and four-digit year in the default locale; a missing date
		// reads unknown.
		return date == null ? "unknown" : new SimpleDateFormat("dd MMM yyyy")
				.format(date);
	}

	public static long getSeriesDateLong(DicomObject dcmObj) {

		Date date = getSeriesDate(dcmObj);

		// Epoch milliseconds, with 0 for a missing date, so undated entries compare as the
		// earliest.
		return date == null ? 0 : date.getTime();
	}

	/**
	 * Uses the series description, then the study description, then a fixed placeholder.
	 */
	public static String getSeriesDesc(DicomObject dcmObj) {
		String desc = dcmObj.getString(Tag.SeriesDescription);

		if (desc == null) {
			desc = dcmObj.getString(Tag.StudyDescription);
		}

		if (desc == null) {
			desc = "No description.";
		}

		return desc;
	}

	public static Date getStudyDate(DicomObject dcmObj) {
		return dcmObj.getDate(Tag.StudyDate);
	}

	public static String getStudyDateFormatted(DicomObject dcmObj) {
		
		Date date = getStudyDate(dcmObj);

		return date == null ? "unknown" : new SimpleDateFormat("dd MMM yyyy")
				.format(date);
	}
	
	public static long getStudyDateLong(DicomObject dcmObj) {
		
		Date date = getStudyDate(dcmObj);

		return date == null ? 0 : date.getTime();
	}

	public static String getStudyDesc(DicomObject dcmObj) {
		String desc = dcmObj.getString(Tag.StudyDescription);

		if (desc == null) {
			desc = "No description.";
		}

		return desc;
	}

	/**
	 * Reformats a caret-separated person name as family, given, e.g. A^B^C becomes A, B, so the
	 * third and later parts are dropped. Names without a caret are returned unchanged.
	 * StringTokenizer skips empty tokens, so ^B gives B, null.
	 */
	public static String getPatientName (DicomObject dcmObj) {
		
		String patName = dcmObj.getString(Tag.PatientName);
		
		if (patName != null) {
			if (patName.contains("^")) {
				
				StringTokenizer tok = new StringTokenizer(patName, "^");
				String family = null;
				String given = null;
				
				if (tok.hasMoreTokens()) {
					family = tok.nextToken();
				}
				if (tok.hasMoreTokens()) {
					given = tok.nextToken();
				}
				
				patName = family + ", " + given;
			}
			
		} else {
			patName = "No patient name";
		}
		
		return patName;
	}

	/**
	 * Maps study UID to series UID to objects in arrival order; addData fills it, archive
	 * selection reads it, and it is cleared once a storeData report is returned. Unlike chunked,
	 * it is used without synchronization.
	 */
	protected Map<String, Map<String, List<DicomObject>>> root = new HashMap<String, Map<String, List<DicomObject>>>();

	/**
	 * Byte chunks per key, guarded by synchronizing on this map itself.
	 */
	protected Map<String, List<byte[]>> chunked = new HashMap<String, List<byte[]>>();

	/**
	 * Loaded lazily by the first archive that has to look up a host or port.
	 */
	protected IConfig cfg;

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

		if (event.getEventId() == eventAddData) {

			handleAddData((DicomObject) event.getPayload(), result);

		} else if (event.getEventId() == eventArchive) {

			// The payload array holds AET, host, port and selection JSON in that order; host or
			// port may be null to use configuration.
			Object[] pl = (Object[]) event.getPayload();

			final String aet = (String) pl[0];
			final String host = (String) pl[1];
			final String port = (String) pl[2];
			final JSONObject sel = (JSONObject) pl[3];

			handleArchive(aet, host, port, sel, result);

		} else if (event.getEventId() == eventPutTemp) {

			Object[] pl = (Object[]) event.getPayload();

			handlePutTemp((String) pl[0], (byte[]) pl[1]);

		} else if (event.getEventId() == eventGetTemp) {

			handleGetTemp((String) event.getPayload(), result);
		}

	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

	protected void handleAddData(DicomObject dcmObj, IResultInfo result) {

		// A null study or series UID is still used as a HashMap key, so such objects group under a
		// null entry.
		final String styUid = dcmObj.getString(Tag.StudyInstanceUID);
		final String styDate = getStudyDateFormatted(dcmObj);
		final long styDateL = getStudyDateLong(dcmObj);
		final String styDesc = getStudyDesc(dcmObj);

		final String serUid = dcmObj.getString(Tag.SeriesInstanceUID);
		final String serDate = getSeriesDateFormatted(dcmObj);
		final long serDateL = getSeriesDateLong(dcmObj);
		final String serDesc = getSeriesDesc(dcmObj);
		final String serMod = dcmObj.getString(Tag.Modality);
		
		final String patName = getPatientName(dcmObj);

		Map<String, List<DicomObject>> sty = root.get(styUid);

		if (sty == null) {
			root.put(styUid, sty = new HashMap<String, List<DicomObject>>());
		}

		List<DicomObject> ser = sty.get(serUid);

		if (ser == null) {
			sty.put(serUid, ser = new ArrayList<DicomObject>());
		}

		// Duplicates are not detected; adding the same object twice counts it twice in cnt.
		ser.add(dcmObj);

		// cnt is the series size including this object, e.g. 3 for the third object of a series.
		int serCnt = ser.size();

		JSONObject series = new JSONObject();

		series.put("uid", serUid);
		series.put("date", serDate);
		series.put("dateL", serDateL);
		series.put("desc", serDesc);

		series.put("sty", styUid);
		series.put("sdate", styDate);
		series.put("sdateL", styDateL);
		series.put("sdesc", styDesc);
		series.put("mod", serMod);

		series.put("cnt", serCnt);
		series.put("pname", patName);

		if (result != null) {
			result.put("context", series);
		}
		
	}

	protected void handleArchive(String aet, String host, String port,
			JSONObject sel, IResultInfo result) {

		// If either part is missing, both host and port are replaced by the values under
		// dicom.datanodes plus the AET.
		if (host == null || port == null) {

			if (cfg == null) {
				cfg = ConfigAccess.getConfig();
			}

			IConfig node = cfg.getConfig("dicom.datanodes." + aet);

			if (node == null) {

				respond("FAILED", "AET not configured: " + aet, result);

				return;
			}

			host = node.getString("host");
			port = node.getString("port");
		}

		List<DicomObject> subset = selectSubset(sel);

		JSONObject inf = new JSONObject();
		inf.put("prot", "cstore");
		inf.put("aet", aet);
		inf.put("host", host);
		inf.put("port", port);

		// storeData payload: element 0 is the connection info and the selected objects follow,
		// e.g. two objects give an array of length 3.
		Object[] pl = new Object[subset.size() + 1];
		pl[0] = inf;

		for (int i = 0; i < subset.size(); i++) {
			pl[i + 1] = subset.get(i);
		}

		IEvent loadData = EventManager.getInstance().createEvent(eventStoreData);
		loadData.setPayload(pl);
		// The event is sent synchronously to a fixed channel destination, and its report is read
		// back under lrqh.
		loadData.setDestination(null, "ch.0.data.handler");

		IResultInfo res = loadData.sendSync();

		JSONObject ret = (JSONObject) res.get("lrqh");

		// Without an lrqh entry a failed report is returned and the collection is kept.
		if (ret == null) {
			respond("FAILED", "Not implemented", result);
			return;
		}

		result.put("report", ret);

		// Clears every collected study, including those left out of the selection.
		root.clear();
	}

	/**
	 * Builds a report with status and reason keys under report, the same key a successful archive
	 * uses.
	 */
	private void respond(String stat, String info, IResultInfo result) {
		JSONObject report = new JSONObject();
		report.put("status", stat);
		report.put("reason", info);
		result.put("report", report);
	}

	/**
	 * An empty or null selection takes everything. Otherwise keys are study UIDs mapping to an
	 * object of series UIDs, and an empty study object means all its series. Unknown UIDs are
	 * skipped.
	 */
	private List<DicomObject> selectSubset(JSONObject sel) {

		// Objects within a series keep arrival order, but studies and series follow HashMap or
		// JSON key order.
		List<DicomObject> sub = new LinkedList<DicomObject>();

		if (sel == null || sel.length() == 0) {

			for (Iterator<Map<String, List<DicomObject>>> styItr = root
					.values().iterator(); styItr.hasNext();) {
				Map<String, List<DicomObject>> sty = styItr.next();
				for (Iterator<List<DicomObject>> serItr = sty.values()
						.iterator(); serItr.hasNext();) {
					sub.addAll(serItr.next());
				}
			}

			return sub;
		}

		for (Iterator<String> styItr = sel.keys(); styItr.hasNext();) {

			String styUid = styItr.next();
			// Each selection value must be a JSON object; otherwise getJSONObject throws and the
			// exception leaves handleArchive.
			JSONObject styObj = sel.getJSONObject(styUid);
			Map<String, List<DicomObject>> sty = root.get(styUid);

			if (sty == null) {
				continue;
			}

			if (styObj.length() == 0) {

				for (Iterator<List<DicomObject>> serItr = sty.values()
						.iterator(); serItr.hasNext();) {
					sub.addAll(serItr.next());
				}

				continue;
			}

			for (Iterator<String> serItr = styObj.keys(); serItr.hasNext();) {

				String serUid = serItr.next();

				List<DicomObject> ser = sty.get(serUid);

				if (ser != null) {
					sub.addAll(ser);
				}
			}
		}

		return sub;
	}

	/**
	 * Appends to the key's list and creates the list on first use, so chunks come back in call
	 * order.
	 */
	protected void handlePutTemp(String tp, byte[] chunk) {

		synchronized (chunked) {

			List<byte[]> chunks = chunked.get(tp);

			if (chunks == null) {
				chunked.put(tp, chunks = new LinkedList<byte[]>());
			}

			chunks.add(chunk);
		}
	}

	protected void handleGetTemp(String tp, IResultInfo result) {

		synchronized (chunked) {

			// Removing hands the chunks over once; a second get, or a key never put, yields a null
			// list.
			List<byte[]> chunks = chunked.remove(tp);

			if (result != null) {
				result.put("chunks", chunks);
			}
		}
	}
	
}
