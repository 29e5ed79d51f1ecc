package com.dalvelia.renderer;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits until the pixels of instances are loaded: the pixels not there yet are asked for
 * ("loadPixels" to the data handlers, which skip those already loading), the loaders announce each
 * instance at "data.instance.&lt;key&gt;" ("successPixels", "failedPixels").
 */
public class ImageSetLoadedSync implements ILoadCompletedSync, IEventHandler {

	protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");
	protected static final int eventFailedPixels = EventManager.getEventId("failedPixels");
	protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");
	protected static final long Timeout = 300000;

	protected List<? extends IInstance> instances;
	protected int pending;

	public ImageSetLoadedSync(List<? extends IInstance> instances) {
		this.instances = instances;
	}

	/**
	 * @return true when all instances have their pixels
	 */
	public boolean waitForCompletion() {
		EventManager man = EventManager.getInstance();
		IEventHandlerProvider<ImageSetLoadedSync> prov = EventManager.createEventHandlerProvider(this);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < instances.size(); i++) {
			paths.add("data.instance." + instances.get(i).getKey().replace('.', '_'));
		}
		man.register(prov, paths);
		List<IInstance> missing = new ArrayList<IInstance>();
		for (int i = 0; i < instances.size(); i++) {
			if (instances.get(i).getPixelContainer() == null) {
				missing.add(instances.get(i));
			}
		}
		if (!missing.isEmpty()) {
			IEvent load = man.createEvent(eventLoadPixels);
			load.setPayload(missing);
			load.setDestination(null, "ch.*.data.handler");
			load.sendAsync();
		}
		try {
			synchronized (this) {
				long end = System.currentTimeMillis() + Timeout;
				while (countMissing() > 0 && System.currentTimeMillis() < end) {
					wait(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
				}
			}
		} catch (InterruptedException e) {
			// stop waiting
		} finally {
			man.unregister(prov);
		}
		return countMissing() == 0;
	}

	protected int countMissing() {
		int missing = 0;
		for (int i = 0; i < instances.size(); i++) {
			if (instances.get(i).getPixelContainer() == null) {
				missing++;
			}
		}
		return missing;
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventSuccessPixels || event.getEventId() == eventFailedPixels) {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}
}
