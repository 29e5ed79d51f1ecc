/*
 * Holds a pixel ticket and a metadata ticket, set once in the constructor and read back through
 * getters.
 */
package com.dalvelia.ui.gwtk.sync;

public class Tickets {
	protected int ticketPix, ticketMeta;
	
	public Tickets ( int ticketPix, int ticketMeta ) {
		this.ticketPix = ticketPix;
		this.ticketMeta = ticketMeta;
	}

	public int getPixUpdate () {
		return ticketPix;
	}

	public int getMetaUpdate () {
		return ticketMeta;
	}
}
