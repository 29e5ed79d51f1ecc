package com.dalvelia.renderer.img.internal;

import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Linker determines the trafos to change from one image to the next
 * by a modification of one of the involved trafos. Examples are the display offset:
 * all display offsets have to be adapted if one image shifts its display offset.
 * The purpose of this class is to prepare and extract the relevant trafo information
 * and re-apply it to the trafos of other images of the set.
 */
public class Linker {
	
	/*-------------------------------------------------------------------------
	 * D A T A
	 -------------------------------------------------------------------------*/
	protected String[] trafosToLink;
	/**
	 * Link state per trafo name, passed back into linkTrafo on each call; shared by every display
	 * set this Linker is registered for.
	 */
	protected Map<String, Object> trafoLinkers = new HashMap<String, Object>();

	/*-------------------------------------------------------------------------
	 * C T O R
	 -------------------------------------------------------------------------*/
	public Linker(String[] trafosToLink) {
		this.trafosToLink = trafosToLink;
	}
	
	/*-------------------------------------------------------------------------
	 * M E T H O D S
	 -------------------------------------------------------------------------*/
	public void link(TrafoStack tStack, int dsNr) {
		// Names missing from the stack are skipped silently; non-linkable ones are reported and
		// skipped, so one bad name does not stop the rest.
		for (int i=0; i<trafosToLink.length; i++) {
			String trafoToLink = trafosToLink[i];
			ITrafo trafo = tStack.getTrafo(trafoToLink);
			if (trafo == null) continue;
			if (!(trafo instanceof ILinkableTrafo)) {
				System.out.println("Trafo not linkable: " + trafoToLink);
				continue;
			}
			// The get, link and put must run as one step, since several renderers sharing this
			// Linker may link at once and would otherwise lose each other's state.
			synchronized (trafoLinkers) {
				Object trafoLink = trafoLinkers.get(trafoToLink);
				trafoLink = ((ILinkableTrafo)trafo).linkTrafo(tStack, trafoLink, dsNr);
				trafoLinkers.put(trafoToLink, trafoLink);
			}
		}
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Linker@" + Integer.toHexString(this.hashCode())+"\n");
		// Iterates without the lock, so the output may race with a concurrent link call.
		Iterator<Map.Entry<String, Object>> itr = trafoLinkers.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> e = itr.next();
			buf.append(e.getKey() + " -> " + e.getValue() + "\n");
		}
		return buf.toString();
	}
}
