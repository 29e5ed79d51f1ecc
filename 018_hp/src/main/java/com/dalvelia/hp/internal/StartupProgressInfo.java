/*
 * Turns "lightweightProgress" events received on "info.startup" into progress updates for
 * registered observers. activate and deactivate register and unregister the handler provider, and
 * each is guarded so that a repeated call does nothing. For each progress event, handleEvent
 * stores the payload as the loaded fraction and sets the message. It then sends an asynchronous,
 * high-priority "updateProgress" event that carries this object.
 */
package com.dalvelia.hp.internal;

import com.dalvelia.common.progress.IProgressInfo;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.event.util.EventHandlerProviderContainer;

public class StartupProgressInfo implements IProgressInfo, IEventHandler
{
	protected static final int eventLWProgress = EventManager.getEventId("lightweightProgress");
	protected static final int eventUpdateProgress = EventManager.getEventId("updateProgress");
	
	protected EventManager man;
	protected IEventHandlerProvider<StartupProgressInfo> prov;
	
	protected EventHandlerProviderContainer observers = new EventHandlerProviderContainer();

	protected double fractionLWLoaded = 0.0;
	protected String messageProgress = "";
	
	public StartupProgressInfo()
	{
		man = EventManager.getInstance();
	}

	public void activate()
	{
		if(prov != null) return ;
		
		prov = EventManager.createEventHandlerProvider(this);
		man.register(prov, "info.startup");
	}

	public void deactivate()
	{
		if(prov == null) return ;
		
		man.unregister(prov);
		prov = null;
	}
	
	public void registerObserver(IEventHandler observer)
	{
		observers.add(observer);
	}
	
	public double getFraction()
	{
		// The lightweight fraction counts as a quarter of the total, so a payload of 0.8 reports
		// 0.2.
		return fractionLWLoaded * 0.25;
	}
	
	public String getMessage()
	{
		return messageProgress;
	}
	
	
	
	public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo result)
	{
		if(event.getEventId() == eventLWProgress)
		{
			// The payload is unboxed from Double, so a payload of any other type throws
			// ClassCastException.
			this.fractionLWLoaded = (Double) event.getPayload();
			this.messageProgress = "Leightweight Data";
			
			IEvent update = EventManager.getInstance().createEvent(eventUpdateProgress);
			update.setPriority(EventPriority.High);
			update.setDiscardInfo(EventDiscardInfo.Progress);
			update.setPayload(this);
			// The observer container is the destination provider, so the update goes to the
			// registered observers and not to this handler.
			update.setDestination((IEventHandlerProvider) observers, null);
			
			update.sendAsync();
		}
	}

	public void handleUndoEvent(IEvent undoEvent, IUndoInfo undoInfo, IResultInfo result)
	{
	}
	
	protected IDiscardControl discard = EventManager.createDiscardControl();
	
	public IDiscardControl provideAccessControl()
	{
		return discard;
	}
}
