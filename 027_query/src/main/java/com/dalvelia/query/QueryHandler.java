/*
 * Handles the query, aets and meta events, and answers each by putting a JSON object under the key
 * queryhandler in the result: s is success with the content in c, or s is failed with the error
 * text in r. A query is forwarded to QIDO when DataNodes reports the selected nodes as a single
 * node with a QIDO URL. Otherwise a find query runs and its DICOM objects are turned into JSON.
 * The aets event lists the configured node names, and meta builds a metadata URL for one node and
 * reads the JSON array served there.
 */
package com.dalvelia.query;

import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.dicom.util.WrongDcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.query.internal.DataNode;
import com.dalvelia.query.internal.DataNodes;
import com.dalvelia.query.internal.FindQuery;
import com.dalvelia.query.internal.QidoQuery;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHandler implements IEventHandler {

	private final static Logger Log = LoggerFactory.getLogger(QueryHandler.class);

	protected final static int eventQuery = EventManager.getEventId("query");
	protected final static int eventAETs = EventManager.getEventId("aets");
	protected final static int eventMeta = EventManager.getEventId("meta");

	/**
	 * Read once at class load; only the exact text true switches find results to WrongDcmUtils
	 * instead of DcmUtils.
	 */
	protected final static boolean patchMaerz = "true".equals(System.getProperty("dalvelia.PatchQidoMaerz"));

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

		if (event.getEventId() == eventQuery) {

			// Without a result holder there is nowhere to put an answer, so the query is not run
			// at all.
			if (result == null) {
				return;
			}

			try {

				@SuppressWarnings("unchecked")
				Map<String, String> params = (Map<String, String>) event
						.getPayload();

				final String aets = params.get("aets");
				// The aets value may be null, *, NONE, a single name or a comma list;
				// DataNodes.getNodes decides what each one selects.
				final List<DataNode> nodes = DataNodes.getInstance().getNodes(
						aets);

				JSONArray res = null;
				List<DicomObject> ret = null;

				if (DataNodes.getInstance().isQidoForward(nodes)) {
					
					// The QIDO path yields JSON directly, so the raw object list stored under
					// queryhandler.res is empty.
					ret = Collections.emptyList();
					
					res = new QidoQuery().query(params, nodes);

				} else {

					// The origQidoReq entry is removed from the payload map itself before the find
					// query receives it, so the caller's map changes too.
					params.remove("origQidoReq");

					ret = new FindQuery().query(params);

					// A null find result is treated as no matches, so the JSON conversion and
					// queryhandler.res always get a list.
					if (ret == null) {
						ret = Collections.emptyList();
					}

					res = patchMaerz ? WrongDcmUtils.toJSON(ret) : DcmUtils.toJSON(ret);
				}

				JSONObject jo = new JSONObject();

				jo.put("s", "success");
				jo.put("c", res);

				result.put("queryhandler", jo);
				// The raw DicomObject list is stored next to the JSON, but only on success; a
				// failure stores just the queryhandler entry.
				result.put("queryhandler.res", ret);

			} catch (Throwable th) {

				Log.error("General exception", th);

				JSONObject jo = new JSONObject();
				jo.put("s", "failed");
				jo.put("r", th.toString());

				result.put("queryhandler", jo);
			}

		} else if (event.getEventId() == eventAETs) {

			// Unlike the other two events, the name list is built even when result is null and is
			// then dropped.
			final List<DataNode> nodes = DataNodes.getInstance().getNodes();

			JSONArray all = new JSONArray();

			for (int i = 0; i < nodes.size(); i++) {
				DataNode node = nodes.get(i);

				JSONObject n = new JSONObject();
				n.put("name", node.getName());

				all.put(n);
			}

			JSONObject jo = new JSONObject();
			jo.put("s", "success");
			jo.put("c", all);

			if (result != null) {
				result.put("queryhandler", jo);
			}

		} else if (event.getEventId() == eventMeta) {

			if (result == null) {
				return;
			}

			try {
				@SuppressWarnings("unchecked")
				Map<String, String> cmds = (Map<String, String>) event
						.getPayload();

				if (Log.isDebugEnabled()) {
					Log.debug("Query Handler: " + cmds);
				}

				final List<DataNode> nodes = DataNodes.getInstance().getNodes(
						cmds.get("node"));

				// Metadata needs exactly one node, so * with two configured nodes (size 2) or NONE
				// (size 0) fails here.
				if (nodes.size() != 1) {
					throw new RuntimeException("Node is not unique: "
							+ nodes.size());
				}

				String metaUrl = nodes.get(0).getMetaUrl();

				if (metaUrl == null) {
					throw new RuntimeException(
							"Meta url not configured: <cfg key=\"meta\" type=\"String\"></cfg>");
				}

				// The slash keeps the appended studies part a separate path segment, e.g. a base
				// ending in wado becomes wado/studies.
				if (!metaUrl.endsWith("/")) {
					metaUrl += "/";
				}

				// Each UID is encoded as one segment, giving
				// base/studies/S/series/R/instances/I/metadata.
				final String url = metaUrl + "studies/" + pathSegment(cmds.get("sty"))
						+ "/series/" + pathSegment(cmds.get("ser")) + "/instances/"
						+ pathSegment(cmds.get("ins")) + "/metadata";

				final JSONArray metaData = resolveMetadata(url);

				JSONObject jo = new JSONObject();
				jo.put("s", "success");
				jo.put("c", metaData);

				result.put("queryhandler", jo);

			} catch (Throwable th) {

				Log.warn("Error query for MetaData", th);

				JSONObject jo = new JSONObject();
				jo.put("s", "failed");
				jo.put("r",  th.toString());

				result.put("queryhandler", jo);
			}
		}

	}

	/**
	 * Uses URLEncoder form encoding, which also escapes slashes, then replaces + with %20, because
	 * + stands for a space only in query strings. A null value becomes the text null. The results
	 * . and .. are rejected because they would act as path navigation rather than naming an item.
	 */
	private static String pathSegment(String value) throws UnsupportedEncodingException {
		final String enc = URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		if (".".equals(enc) || "..".equals(enc)) {
			throw new IllegalArgumentException("Invalid path segment: " + value);
		}
		return enc;
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

	/**
	 * Opens the URL with the default URLConnection settings, reads the whole body and parses it as
	 * a UTF-8 JSON array. On a parse failure, the body is printed to standard output and the stack
	 * trace to standard error. The exception is then rethrown, and the meta branch turns it into a
	 * failed response.
	 */
	protected JSONArray resolveMetadata(String address) throws Exception {

		if (Log.isDebugEnabled()) {
			Log.debug("Lookup url: " + address);
		}

		URL url = new URL(address);
		URLConnection conn = url.openConnection();

		final byte[] content = FileUtils.readFile(conn.getInputStream());

		try {
			return new JSONArray(new String(content, ChS.UTF8));
		} catch (Exception th) {

			System.out.println(new String(content, ChS.UTF8));

			th.printStackTrace();

			throw th;
		}
	}
}
