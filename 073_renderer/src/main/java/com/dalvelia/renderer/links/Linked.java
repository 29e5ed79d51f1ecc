package com.dalvelia.renderer.links;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The links of one display set from the hanging protocol: which link groups of events (e.g.
 * "ZOOM") go to which display sets, and which display sets share the trafos of this one.
 */
public class Linked {

	/** link group -> display set numbers */
	protected Map<String, int[]> events = new LinkedHashMap<String, int[]>();
	protected int[] linkedTrafosDS;
	protected String[] trafos;

	public void addEvents(int[] dsNrs, String[] groups) {
		if (groups == null) {
			return;
		}
		for (int i = 0; i < groups.length; i++) {
			events.put(groups[i], union(events.get(groups[i]), dsNrs));
		}
	}

	/**
	 * @param trafos ids of the trafos linked, null for none
	 */
	public void addTrafos(int[] dsNrs, String[] trafos) {
		if (trafos == null) {
			return;
		}
		linkedTrafosDS = union(linkedTrafosDS, dsNrs);
		this.trafos = trafos;
	}

	public void setDefaultTrafos(String[] trafos) {
		this.trafos = trafos;
		if (linkedTrafosDS == null) {
			linkedTrafosDS = new int[0];
		}
	}

	public String[] getTrafos() {
		return trafos;
	}

	/**
	 * @return display sets whose trafos are linked with this one, null for none
	 */
	public int[] getLinkedTrafosDS() {
		return linkedTrafosDS;
	}

	/**
	 * @return all display sets events go to, null for none
	 */
	public int[] getLinks() {
		int[] all = null;
		for (int[] ds : events.values()) {
			all = union(all, ds);
		}
		return all;
	}

	/**
	 * @return link group and its display sets
	 */
	public Iterator<Map.Entry<String, int[]>> iterator() {
		return events.entrySet().iterator();
	}

	protected static int[] union(int[] a, int[] b) {
		if (a == null) {
			return b == null ? null : b.clone();
		}
		if (b == null) {
			return a;
		}
		int[] u = new int[a.length + b.length];
		int n = 0;
		for (int[] src : new int[][] { a, b }) {
			for (int i = 0; i < src.length; i++) {
				boolean found = false;
				for (int j = 0; j < n && !found; j++) {
					found = u[j] == src[i];
				}
				if (!found) {
					u[n++] = src[i];
				}
			}
		}
		return java.util.Arrays.copyOf(u, n);
	}
}
