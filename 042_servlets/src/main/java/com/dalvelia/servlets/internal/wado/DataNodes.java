/*
 * Loads the list of data nodes from the configuration handler once, at construction, and indexes
 * it both by key (the map itself) and by AET. Each configuration row gives key, aet, host, port,
 * load and toks in that order. The first row's key becomes the default key.
 */
package com.dalvelia.servlets.internal.wado;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataNodes extends HashMap<String, DataNodes.DataNode> {

	public static class DataNode {

		public String key;
		public String aet;
		public String host;
		public int port;
		public String load;

		public String toks;

		public DataNode(String key, String aet, String host, String port, String load, String toks) {
			this.key = key;
			this.aet = aet;
			this.host = host;
			// Throws NumberFormatException if the configured port is not a decimal integer.
			this.port = Integer.parseInt(port);
			this.load = load;

			this.toks = toks;
		}
	}

	protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");

	protected String defKey;

	protected Map<String, DataNodes.DataNode> aet2node = new HashMap<String, DataNodes.DataNode>();

	public DataNodes(EventManager man) {
		IEvent checkPlgExists = man.createEvent(queryConfigEvent);
		checkPlgExists.setPayload("dicom.datanodes.[KEY,aet,host,port,load,toks]");

		// Send to config handler.
		checkPlgExists.setDestination(null, "cfg.handler");
		// The query runs synchronously inside the constructor, so building a DataNodes blocks
		// until the configuration handler answers.
		IResultInfo res = checkPlgExists.sendSync();
		List<String[]> vals = (List<String[]>) res.get("dicom.datanodes.[KEY,aet,host,port,load,toks]");

		for (int i = 0; i < vals.size(); i++) {
			String[] val = vals.get(i);
			DataNode node = new DataNode(val[0], val[1], val[2], val[3], val[4], val[5]);
			put(node.key, node);

			// A later row with the same key replaces the earlier one in the key map, while
			// aet2node keeps the first node seen for each AET.
			if (!aet2node.containsKey(node.aet)) {
				aet2node.put(node.aet, node);
			}
		}

		// With no rows, defKey stays null.
		if (vals.size() > 0) {
			defKey = vals.get(0)[0];
		}
	}

	public String getDefaultKey() {
		return defKey;
	}

	public DataNode getNodeByAET(String aet) {
		return aet2node.get(aet);
	}
}
