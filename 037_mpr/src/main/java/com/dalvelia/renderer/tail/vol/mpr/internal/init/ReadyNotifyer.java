package com.dalvelia.renderer.tail.vol.mpr.internal.init;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;
import com.dalvelia.renderer.vol.IVolume;

import java.util.Collections;
import java.util.Iterator;

/**
 * Bridges the volume load events to waitForCompletion and triggers the first render.
 */
public class ReadyNotifyer implements IEventHandler, IEventHandlerProvider<ReadyNotifyer>, ILoadCompletedSync
{
	protected final int eventSuccessVolume = EventManager.getEventId("successVolume");
	protected final int eventFailedVolume = EventManager.getEventId("failedVolume");

	protected Boolean ready = null;
	protected MPRRenderer ren;
	protected IVolume vol;

	public ReadyNotifyer(MPRRenderer ren, IVolume vol)
	{
		this.ren = ren;
		this.vol = vol;
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		if(event.getEventId() == eventSuccessVolume)
		{
			// State is changed before waiters wake, so they observe the new renderer state.
			ren.changeState(2);
			synchronized (this)
			{
				ready = true;
				notify();
			}
			// Holding the volume lock keeps the update and unregister from overlapping other work
			// on the volume.
			synchronized (vol)
			{
				//Volume is filled so
				//trigger a renderer update
				//to get first results
				ren.updateRequest();
				//We don't expect changes in volume
				//so unregister to be sure
				EventManager.getInstance().unregister(this);
			}
		}
		else if(event.getEventId() == eventFailedVolume)
		{
			ren.changeState(2);
			synchronized (this)
			{
				// false records failure so waitForCompletion returns false instead of timing out.
				ready = false;
				notify();
			}
			synchronized (vol)
			{
				//Volume filling has failed so
				//trigger a renderer update
				//to get first results (which will
				//be bad but no alternative
				//available)
				ren.updateRequest();
				//We don't expect changes in volume
				//so unregister to be sure
				EventManager.getInstance().unregister(this);
			}
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result)
	{
		/* NOP */
	}

	public IDiscardControl provideAccessControl()
	{
		return null;
	}

	public Iterator<ReadyNotifyer> iterator()
	{
		return Collections.singletonList(this).iterator();
	}

	public Iterator<ReadyNotifyer> iterator(IEvent event, String suffix)
	{
		return iterator();
	}

	//------------------------------------------------------------
	//							ILoadCompletedSync
	//
	@Override
	public synchronized boolean waitForCompletion()
	{
		// Waits at most five minutes; on timeout ready stays null and false is returned.
		if(ready == null)
		{
			try{ wait(5*60*1000); } catch(Throwable t) {}
		}
		return ready != null && ready;
	}
}
