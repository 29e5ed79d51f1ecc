package com.dalvelia.seg.tasks.bones.bricked;

import com.dalvelia.seg.IBitMaskBrick;

// connected mask brick during the creation of Vessel related Objects
public class Connected
{
	/**
	 * Mask brick, the volume brick it lies in, and its owning object once added.
	 */
	public IBitMaskBrick mask;
	public BrickContent cont;
	public ConnObject obje;

	public Connected(IBitMaskBrick mask,BrickContent cont)
	{
		this.mask = mask;
		this.cont = cont;
	}
}
