/*
 * Routes every event to the same fixed list of navigation paths of the form
 * "ch.<chan>.navi.ds<n>", whatever the event id. If no destinations were given, events go only to
 * the fallback path. Unlike LinkedDSMapper, it keeps no per-event table.
 */
package com.dalvelia.ui;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.utils.itr.IteratorIterator;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class SyncedDSMapper implements IEventHandlerProvider<IEventHandler> {
	
	protected WeakReference<IEventHandlerProvider<? extends IEventHandler>> reg;
	
	protected String fallback;
	
	protected String[] dests;
	
	/**
	 * Example: chan "a", mappings {1, 3} and fallbackIdx 0 give "ch.a.navi.ds1", "ch.a.navi.ds3"
	 * and fallback "ch.a.navi.ds0". A null mappings array leaves dests null, so only the fallback
	 * is used.
	 */
	public static SyncedDSMapper createMapper (int fallbackIdx, int[] mappings, String chan) {
		String[] dests = null;
		if (mappings != null) {
			dests = new String[mappings.length];
			for (int i = 0; i < mappings.length; i++) {
				dests[i] = "ch."+chan+".navi.ds"+mappings[i];
			}
		}
		return new SyncedDSMapper("ch."+chan+".navi.ds"+fallbackIdx, dests);
	}

	public SyncedDSMapper (String fallback, String[] dests) {
		this.fallback = fallback;
		this.dests = dests;
		this.reg = EventManager.getInstance().getRegistry();
	}
	
	@Override
	public Iterator<IEventHandler> iterator () {
		IEventHandlerProvider<IEventHandler> access = (IEventHandlerProvider<IEventHandler>) reg.get();
		return access.iterator(null, fallback);
	}

	@Override
	public Iterator<IEventHandler> iterator (IEvent event, String suffix) {
		IEventHandlerProvider<IEventHandler> access = (IEventHandlerProvider<IEventHandler>) reg.get();
		if (dests == null) {
			// no mapping, i.e. linked event not mapped -> only forward to most probable target
			return access.iterator(event, fallback);
		}
		Iterator<IEventHandler>[] itrs = new Iterator[dests.length];
		for (int i = 0; i < dests.length; i++) {
			itrs[i] = access.iterator(event, dests[i]);
		}
		return new IteratorIterator<IEventHandler>(itrs);
	}
}
