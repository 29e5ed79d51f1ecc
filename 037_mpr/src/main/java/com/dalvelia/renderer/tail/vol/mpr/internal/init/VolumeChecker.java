/*
 * Forwards the volume-loaded event to the renderer. handleEvent calls notifyVolumeReady only for
 * successVolume and ignores all other events. Undo does nothing.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal.init;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;

public class VolumeChecker implements IEventHandler
{
	/**
	 * Resolved once per class and compared against each incoming event's id.
	 */
	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");

	protected MPRRenderer ren;

	public VolumeChecker(MPRRenderer ren)
	{
		this.ren = ren;
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		if(event.getEventId() == eventSuccessVolume)
		{
			ren.notifyVolumeReady();
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		/* NOP */
	}

	/**
	 * No access control is provided for this handler.
	 */
	public IDiscardControl provideAccessControl()
	{
		return null;
	}
}
