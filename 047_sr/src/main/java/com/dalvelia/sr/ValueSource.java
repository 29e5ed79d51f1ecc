/*
 * Holds one value for the report, keyed by cid and uId, together with the tree node that the value
 * was written to. The concept name and unit are kept as "schema^code" strings and split on demand.
 * Definitions store the node here after an update, so the next update changes that node instead of
 * adding another.
 */
package com.dalvelia.sr;

import com.dalvelia.sr.tree.Node;

public class ValueSource {
	protected String cid;
	protected String uId;
	protected Object val;
	protected String scConcept;
	protected String scUnit;
	protected Node node;
	
	public ValueSource(String cid, String uId, String scConcept, Object val, String scUnit) {
		this.cid = cid;
		this.uId = uId;
		this.val = val;
		this.scConcept = scConcept;
		this.scUnit = scUnit;
	}

	public String getCid() {
		return cid;
	}
	
	public String getUid() {
		return uId;
	}
	
	public String getConceptName() {
		return scConcept;
	}
	
	public String getConceptNameSchema() {
		// Splits at the first '^', so "A^B" gives schema "A" and code "B". The concept name must
		// be non-null and contain '^', because indexOf returning -1 makes substring throw.
		return scConcept.substring(0, scConcept.indexOf('^'));
	}

	public String getConceptNameCode() {
		return scConcept.substring(scConcept.indexOf('^')+1);
	}
	
	public Object getVal() {
		return val;
	}
	
	public String getUnit() {
		return scUnit;
	}
	
	public String getUnitSchema() {
		return scUnit.substring(0, scUnit.indexOf('^'));
	}
	
	/**
	 * Everything after the first '^' is returned, so "A^B^C" gives the code "B^C".
	 */
	public String getUnitCode() {
		return scUnit.substring(scUnit.indexOf('^')+1);
	}

	public int getRefCounter() {
		return 1;
	}
	
	public void incRefCounter() {}

	public void decRefCounter() {}

	public void setNode(Node node) {
		this.node = node;
	}
	
	public Node getNode() {
		return node;
	}	
	
	public String toString() {
		return new StringBuilder("[").append(cid).append("] (").append(uId).append(") = ").append(val).toString();
	}
}
