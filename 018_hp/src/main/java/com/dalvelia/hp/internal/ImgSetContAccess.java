/*
 * Hands the image set container from an "hp.selected" event on one channel to callers that may ask
 * for it before it arrives. The constructor registers on "ch.<chan>.hp.notify". handleEvent stores
 * the payload and wakes waiting threads, while getContainer returns the stored container or waits
 * on the same monitor.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class ImgSetContAccess implements IEventHandler
{
	protected static final int hpSelected = EventManager.getEventId("hp.selected");
	
	protected IEventHandlerProvider<ImgSetContAccess> prov = EventManager.createEventHandlerProvider(this);
	protected ImageSetContainer cont;

	public ImgSetContAccess(String chan) 
	{
		// listen for hpSelected events and save their container
		EventManager.getInstance().register(prov, "ch." + chan + ".hp.notify");
	}
	
	public synchronized ImageSetContainer getContainer()
	{
		if(cont != null) return cont;
		
		try
		{
			// This is a single timed wait of up to ten seconds. On timeout or an early wakeup the
			// field may still be null, and null is returned.
			this.wait(10 * 1000);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
		
		return cont;
	}
	
	public void handleEvent(IEvent event, IUndoInfo confirm, IResultInfo result)
	{
		if(event.getEventId() == hpSelected)
		{
			cont = (ImageSetContainer) event.getPayload();
			// notifyAll needs this monitor, the same one getContainer waits on.
			synchronized(this)
			{
				this.notifyAll();
			}
		}
	}

	public void handleUndoEvent(IEvent undoEvent, IUndoInfo undoInfo, IResultInfo result)
	{
		// ignore events for undo
	}

	public IDiscardControl provideAccessControl()
	{
		return null;
	}
}
