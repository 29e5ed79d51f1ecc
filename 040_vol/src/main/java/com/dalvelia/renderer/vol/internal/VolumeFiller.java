package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.vol.IVolume;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic volume filler implementation.
 * 
 * Waits for completion of 2D images and calls
 * the fill based on the retrieved event/ImageState. Note, that a synchronized access
 * is used internally. Because of this, subclasses may not implement their own synchronized
 * access.
 */
public class VolumeFiller<V extends Volume> implements IEventHandler {

	/** Successful pixel data arrival */
	protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");
	/** Successful volume creation */
	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");

	/** Remaining instances to wait for */
	protected int counter;
	/** Event handler configuration */
	protected IEventHandlerProvider<VolumeFiller<V>> provider = EventManager.createEventHandlerProvider(this);
	/** Volume owning this volume filler */
	protected V vol;
	/** EventManager reference */
	protected EventManager man;

	/**
	 * Create a new volume filler
	 */
	public VolumeFiller(V vol, EventManager man) {
		this.vol = vol;
		this.man = man;

		List<IInstance> instances = vol.getInstances();

		// One success event is expected per instance. Duplicate events for the same instance would
		// count down too early.
		counter = instances.size();

		Set<String> paths = new HashSet<String>();

		for (int i = 0; i < instances.size(); i += 1) {
			// Paths are built the same way as Volume.getEventPath, so events addressed to each
			// instance reach this filler.
			paths.add("data.instance." + instances.get(i).getKey().replace('.', '_'));
		}

		man.register(provider, paths);
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventSuccessPixels) {
			// A failing instance is logged and still counted, so completion is always signalled.
			try {
				handlePixels((IInstance) event.getPayload());
			} catch (Throwable th) {
				th.printStackTrace();
			}

			synchronized (this) {
				counter -= 1;
				// Exactly one notify and unregister happen, when the last instance arrives. The
				// success event is persistent, so listeners that register later still receive it.
				if (counter == 0) {
					this.notify();
					man.unregister(provider);
					sendNotification(vol);
				}
			}
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

	/**
	 * Handle single image pixel arrival
	 * 
	 * @param ii
	 *            Image instance
	 */
	protected void handlePixels(IInstance ii) {
	}

	/**
	 * Notify about successful volume creation
	 */
	protected void sendNotification(IVolume vol) {
		IEvent success = EventManager.getInstance().createEvent(eventSuccessVolume);
		success.setPayload(vol);
		success.setPersistent(true);
		success.setDestination(null, vol.getEventPath());
		success.sendAsync();
	}
}
