/*
 * A subclass of IconSource that adds nothing beyond calling the superclass constructor.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.common.icons.IconSource;

public class HangingIconSource extends IconSource
{
	
	public HangingIconSource()
	{
		super();
	}
	
	
}
