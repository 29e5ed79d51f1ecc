package com.dalvelia.renderer.sec.init;

import com.dalvelia.common.progress.IProgressInfo;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.event.util.EventHandlerProviderContainer;
import com.dalvelia.renderer.vol.IVolume;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading progress of a volume: the part of its instances whose pixels are loaded.
 */
public class SECProgressInfo implements IProgressInfo, IEventHandler {

	protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");
	protected static final int eventUpdateProgress = EventManager.getEventId("updateProgress");

	protected IVolume vol;
	protected EventManager man;
	protected IEventHandlerProvider<SECProgressInfo> prov;
	protected EventHandlerProviderContainer observers = new EventHandlerProviderContainer();

	public SECProgressInfo(IVolume vol) {
		this.vol = vol;
		man = EventManager.getInstance();
	}

	public void activate() {
		if (prov != null) {
			return;
		}
		prov = EventManager.createEventHandlerProvider(this);
		List<String> paths = new ArrayList<String>();
		List<IInstance> insts = vol.getInstances();
		for (int i = 0; i < insts.size(); i++) {
			paths.add("data.instance." + insts.get(i).getKey().replace('.', '_'));
		}
		man.register(prov, paths);
	}

	public void deactivate() {
		if (prov == null) {
			return;
		}
		man.unregister(prov);
		prov = null;
	}

	public void registerObserver(IEventHandler observer) {
		observers.add(observer);
	}

	public double getFraction() {
		List<IInstance> insts = vol.getInstances();
		if (insts.isEmpty()) {
			return 1.0;
		}
		int loaded = 0;
		for (int i = 0; i < insts.size(); i++) {
			if (insts.get(i).getPixelContainer() != null) {
				loaded++;
			}
		}
		return (double) loaded / insts.size();
	}

	public String getMessage() {
		return "Volume";
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventSuccessPixels) {
			IEvent update = man.createEvent(eventUpdateProgress);
			update.setDiscardInfo(EventDiscardInfo.Progress);
			update.setPayload(this);
			update.setDestination(observers, null);
			update.sendAsync();
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}
}
