/*
 * A ValueSource with a reference counter: ValueSources increments it for each descendant source
 * added and decrements it on removal, deleting at zero.
 */
package com.dalvelia.sr.builder.values;

import com.dalvelia.sr.ValueSource;

public class ValueSourceDyn extends ValueSource {

	protected int refCounter = 0;

	public ValueSourceDyn(String cid, String uId, String scConcept) {
		super(cid, uId, scConcept, null, null);
	}

	public int getRefCounter() {
		return refCounter;
	}
	
	public void incRefCounter() {
		refCounter++;
	}

	public void decRefCounter() {
		refCounter--;
	}


	public String toString() {
		return super.toString()+" ("+refCounter+")";
	}
}
