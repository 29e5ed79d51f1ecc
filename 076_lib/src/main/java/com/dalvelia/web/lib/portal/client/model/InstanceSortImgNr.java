package com.dalvelia.web.lib.portal.client.model;

import java.util.Comparator;

/**
 * Orders instances by Instance Number; ascending, instances without one come last.
 */
public class InstanceSortImgNr implements Comparator<Instance> {

	protected boolean ascending;

	public InstanceSortImgNr(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Instance a, Instance b) {
		int c = Integer.compare(nr(a), nr(b));
		return ascending ? c : -c;
	}

	protected static int nr(Instance inst) {
		return inst.nr != null ? Integer.parseInt(inst.nr) : Integer.MAX_VALUE;
	}
}
