/*
 * Tracks loading of a bricked volume and forwards progress to registered observers. activate
 * registers the instance for events on the volume's event path. handleEvent recomputes the
 * fraction of available bricks on create and brick events, sets it to complete on the
 * volume-success event, and then sends a high-priority asynchronous updateProgress event carrying
 * this object to the observers. getFraction maps that fraction into the range 0.25 to 1.0.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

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
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;

import java.util.HashSet;
import java.util.Set;

public class MPRProgressInfo implements IProgressInfo, IEventHandler {
	protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume"); 
	protected static final int eventSuccessBrick  = EventManager.getEventId("successBrick");
	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");
	protected static final int eventUpdateProgress = EventManager.getEventId("updateProgress");

	protected IVolume vol;
	protected IBrickIterator brickItr;
	protected IEventHandlerProvider<MPRProgressInfo> prov;
	
	protected EventHandlerProviderContainer observers = new EventHandlerProviderContainer();
	
	protected double fractionVolumePreparation = 0;
	protected String messageProgress = "";
	protected EventManager man;
	
	public MPRProgressInfo (IVolume vol) {
		this.vol = vol;
		man = EventManager.getInstance();
	}
	
	
	/**
	 * The synchronized prov check makes repeated activate and deactivate calls harmless.
	 */
	public synchronized void activate() {
		if (prov != null) return;
		Set<String> paths = new HashSet<String>();
		paths.add(vol.getEventPath());
		prov = EventManager.createEventHandlerProvider(this);
		man.register(prov, paths);
	}
	public synchronized void deactivate() {
		if (prov == null) return;
		
		man.unregister(prov);
		prov = null;
	}
	
	public void registerObserver(IEventHandler observer) {
		observers.add(observer);
	}
	
	
	public double getFraction() {
		// The first quarter is fixed; e.g. half of the bricks ready gives 0.25 + 0.5 * 0.75 =
		// 0.625.
		return 0.25 + (fractionVolumePreparation * 0.75);
	}

	public String getMessage() {
		return messageProgress;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// Other event ids change nothing and send no update.
		boolean sendNotification = false;
		
		if (event.getEventId() == eventCreateBrickedVolume) {
			// The brick iterator is fetched on the first event and reused afterwards.
			if (brickItr == null) brickItr = vol.getBrickIterator();
			// Available bricks divided by the total grid count, e.g. 12 of 4 x 4 x 3 = 48 gives
			// 0.25.
			fractionVolumePreparation = 
					((double)brickItr.getAvailability().cardinality()) /
					(brickItr.getXBricks() * brickItr.getYBricks() * brickItr.getZBricks());
			sendNotification = true;
		} else if (event.getEventId() == eventSuccessBrick) {
			if (brickItr == null) brickItr = vol.getBrickIterator();
			fractionVolumePreparation = 
					((double)brickItr.getAvailability().cardinality()) /
					(brickItr.getXBricks() * brickItr.getYBricks() * brickItr.getZBricks());
			sendNotification = true;
		} else if (event.getEventId() == eventSuccessVolume) {
			// Completion is set directly, whatever the brick count is.
			fractionVolumePreparation = 1.0;
			messageProgress = "Finished";
			sendNotification = true;
		}

		if (sendNotification) {
			IEvent update = EventManager.getInstance().createEvent(eventUpdateProgress);
			update.setPriority(EventPriority.High);
			update.setDiscardInfo(EventDiscardInfo.Progress);
			update.setPayload(this);
			// The observer container is passed as the provider, so one event reaches every
			// registered observer.
			update.setDestination((IEventHandlerProvider)observers, null);
			update.sendAsync();
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		//no implementation
	}

	
	/**
	 * One discard control is shared by every event this handler receives.
	 */
	protected IDiscardControl discard = EventManager.createDiscardControl();
	public IDiscardControl provideAccessControl() {
		return discard;
		//TODO ThreadLocal distinction between: Discard progress events / downloads 
	}
}
