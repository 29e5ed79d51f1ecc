package com.dalvelia.renderer.trafo;

public interface ITrafoStackProvider {

	public TrafoStack getTrafoStack();

	/**
	 * Called after a trafo of the stack changed.
	 */
	public void tStackUpdated();
}
