package com.dalvelia.renderer.img;

public interface IResetable {

	/**
	 * resets to initial state
	 */
	void reset();

}
