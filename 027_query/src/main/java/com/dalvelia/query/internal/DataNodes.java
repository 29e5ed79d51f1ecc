/*
 * Builds a process-wide singleton from the dicom.datanodes configuration once, keeping the nodes
 * in configuration order plus lookups by node name and by AET. getNodes turns a selection string
 * into a node list, and isQidoForward decides whether such a list goes to QIDO.
 */
package com.dalvelia.query.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DataNodes {

	/**
	 * Created eagerly when the class loads, so the configuration is read at that moment and only
	 * then.
	 */
	private final static DataNodes instance = new DataNodes();

	public static DataNodes getInstance() {
		return instance;
	}

	protected List<DataNode> nodes = new ArrayList<DataNode>();

	protected Map<String, DataNode> lookupNode = new HashMap<String, DataNode>();
	protected Map<String, DataNode> lookupAETs = new HashMap<String, DataNode>();

	protected DataNodes() {

		IConfig cfg = ConfigAccess.getConfig().getConfig("dicom.datanodes");

		if (cfg == null) {
			return;
		}

		for (Iterator<? extends IConfig> itr = cfg.getChildren(); itr.hasNext();) {

			IConfig nod = itr.next();

			// port must parse as an integer or construction fails; char, meta and qido are
			// optional and stay null when absent.
			nodes.add(new DataNode(nod.getKey(), nod.getString("aet"), nod
					.getString("host"), Integer.parseInt(nod.getString("port")),
					nod.hasKey("char") ? nod.getString("char") : null, nod
							.getString("load"), nod.hasKey("meta") ? nod
							.getString("meta") : null, nod.hasKey("qido") ? nod.getString("qido") : null));
		}

		for (int i = 0; i < nodes.size(); i++) {
			DataNode node = nodes.get(i);

			// A later node with the same name or AET replaces an earlier one in the lookups, but
			// both stay in nodes.
			lookupNode.put(node.name, node);
			lookupAETs.put(node.aet, node);
		}
	}

	/**
	 * null picks the first configured node, * gives all nodes by name in HashMap order, and NONE
	 * gives none. Any other value is split on commas, and each trimmed part is resolved. An
	 * unknown part becomes a null element, e.g. a,zz with only a known gives [a, null].
	 */
	public List<DataNode> getNodes(String names) {

		if (nodes.isEmpty()) {
			return Collections.emptyList();
		}

		if (names == null) {
			return Collections.singletonList(nodes.get(0));
		}

		if (names.equals("*")) {
			return new ArrayList<DataNode>(lookupNode.values());
		}

		if (names.equals("NONE")) {
			return Collections.emptyList();
		}

		if (names.indexOf(',') < 0) {
			return Collections.singletonList(resolve(names.trim()));
		} else {

			StringTokenizer tok = new StringTokenizer(names, ",");

			List<DataNode> nds = new ArrayList<DataNode>(tok.countTokens());

			while (tok.hasMoreTokens()) {
				nds.add(resolve(tok.nextToken().trim()));
			}

			return nds;
		}
	}

	// Looks up by node name first, then by AET
	protected DataNode resolve(String name) {

		DataNode node = lookupNode.get(name);

		if (node != null) {
			return node;
		}

		return lookupAETs.get(name);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<DataNode> getNodes() {
		return nodes;
	}
	
	public boolean isQidoForward(List<DataNode> nodes) {
		
		// Forwarding needs exactly one selected node with a QIDO URL, e.g. two nodes both with
		// QIDO URLs still return false.
		if (nodes.size() != 1) {
			return false;
		}

		if (nodes.get(0).qidoUrl != null) {
			return true;
		}
		
		return false;
	}
}
