package com.dalvelia.renderer;

/**
 * How two renderer states are blended: mode (e.g. "Hybrid") and the rendering modes of both ends
 * (e.g. "DVR").
 */
public interface IBlendingDescr {

	public String getMode();

	public String getPrev();

	public String getNext();
}
