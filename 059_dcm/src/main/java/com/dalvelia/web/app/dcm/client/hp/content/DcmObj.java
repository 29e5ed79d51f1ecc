/*
 * A map of values keyed by tag number, so putting a second value with the same tag replaces the
 * first; it can be read back in map order or sorted by tag.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DcmObj extends HashMap<Integer, Value> {
	public Object put(Value v) {
		super.put(v.tag.tag, v);
		// Returning the stored payload lets DcmUtils.toDcm obtain a new sequence's empty list in
		// the same call.
		return v.val();
	}
	
	public List<Value> asList() {
		List<Value> vals = new ArrayList<Value>(size());
		Iterator<Value> valItr = values().iterator();
		while (valItr.hasNext()) {
			vals.add(valItr.next());
		}
		return vals;
	}
	
	public List<Value> asSortedList() {
		List<Value> vals = asList();
		Collections.sort(vals);
		return vals;
	}
	
}
