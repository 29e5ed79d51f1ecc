/*
 * Lets a renderer fetch or publish a transform stack it shares with another renderer.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal.init;

import com.dalvelia.renderer.trafo.TrafoStack;

public interface IFusionTrafoExchanger
{
	public TrafoStack getTrafo();
	public boolean setTrafo(TrafoStack trafo);
}
