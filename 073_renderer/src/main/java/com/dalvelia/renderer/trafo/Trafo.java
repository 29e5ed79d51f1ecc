package com.dalvelia.renderer.trafo;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.utils.IntHashtable;

/**
 * Base of the trafos: id and ticket.
 */
public abstract class Trafo implements ITrafo {

	protected String id;

	/**
	 * raised with every change of the matrix
	 */
	protected int ticket;

	public Trafo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getPixelTicket() {
		return ticket;
	}

	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		// NO-OP
	}

	public void reset(boolean resetLinks) {
		ticket++;
	}

	public void finish() {
		// NO-OP
	}

	public ITrafo clone() throws CloneNotSupportedException {
		return (ITrafo) super.clone();
	}

	public ITrafo clone(IntHashtable<int[]> dsMap) throws CloneNotSupportedException {
		return clone();
	}
}
