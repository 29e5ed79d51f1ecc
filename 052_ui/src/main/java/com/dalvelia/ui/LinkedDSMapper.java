/*
 * Routes events to handler paths in the EventManager registry according to the event id.
 * createMapper builds a table that maps event ids to arrays of destination paths of the form
 * "ch.<chan>.ds.<n><which>", and it also builds one fallback path. The table draws on link
 * definitions from LinkFactory and on an optional extra list of ids. When an event is dispatched,
 * its id is looked up in that table. An unmapped id goes only to the fallback path. A mapped id
 * gets one registry iterator per destination, and these are chained into a single iterator. The
 * registry is fetched once at construction and held only weakly.
 */
package com.dalvelia.ui;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.renderer.links.Linked;
import com.dalvelia.ui.link.LinkFactory;
import com.dalvelia.utils.IntHashtable;
import com.dalvelia.utils.itr.IteratorIterator;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class LinkedDSMapper implements IEventHandlerProvider<IEventHandler> {
	
	/**
	 * Weak reference to the registry taken at construction; both iterator methods dereference it
	 * directly, so the registry must still be reachable whenever events are routed.
	 */
	protected WeakReference<IEventHandlerProvider<? extends IEventHandler>> reg;
	
	protected String fallback;
	
	/**
	 * Maps an event id to its destination paths; every event id of one link shares the same String
	 * array.
	 */
	protected IntHashtable<String[]> mapped;
	
	public static LinkedDSMapper createMapper (int fallbackIdx, Linked linkedMappings, String which, String chan) {
		 return createMapper(fallbackIdx, linkedMappings, null, null, which, chan);
	}
	
	/**
	 * Linked entries are put first and the extra ids after them. Example: chan "a", which ".x",
	 * destination 2 gives "ch.a.ds.2.x"; with fallbackIdx 0 the fallback is "ch.a.ds.0.x".
	 */
	public static LinkedDSMapper createMapper (int fallbackIdx, Linked linkedMappings, int[] extraEventIds, int[] destIdxs, String which, String chan) {
		IntHashtable<String[]> table = new IntHashtable<String[]>();
		if (linkedMappings != null) {
			Iterator<Map.Entry<String,int[]>> itr = linkedMappings.iterator();
			while (itr.hasNext()) {
				Map.Entry<String,int[]> link = itr.next();
				int[] destinations = link.getValue();
				// Each link key can stand for several event ids, and all of them are routed to the
				// same destinations.
				int[] eventIds = LinkFactory.getInstance().findLinkedEvents(link.getKey());
				String[] dests = new String[destinations.length];
				for (int i = 0; i < destinations.length; i++) {
					dests[i] = "ch."+chan+".ds."+destinations[i] + which;
				}
				for (int i = 0; i < eventIds.length; i++) {
					table.put(eventIds[i], dests);
				}
			}
		}
		// extraEventIds is read only when destIdxs is non-null, so a caller that passes destIdxs
		// must also pass extraEventIds, or a NullPointerException follows.
		if (destIdxs != null) {
			String[] dests = new String[destIdxs.length];
			for (int i = 0; i < destIdxs.length; i++) {
				dests[i] = "ch."+chan+".ds."+destIdxs[i] + which;
			}
			for (int i = 0; i < extraEventIds.length; i++) {
				table.put(extraEventIds[i], dests);
			}
		}
		return new LinkedDSMapper("ch."+chan+".ds."+fallbackIdx + which, table);
	}

	public LinkedDSMapper (String fallback, IntHashtable<String[]> mapped) {
		this.fallback = fallback;
		this.mapped = mapped;
		this.reg = EventManager.getInstance().getRegistry();
	}
	
	@Override
	public Iterator<IEventHandler> iterator () {
		IEventHandlerProvider<IEventHandler> access = (IEventHandlerProvider<IEventHandler>) reg.get();
		// The no-argument form ignores the table and always yields the handlers at the fallback
		// path.
		return access.iterator(null, fallback);
	}

	@Override
	public Iterator<IEventHandler> iterator (IEvent event, String suffix) {
		IEventHandlerProvider<IEventHandler> access = (IEventHandlerProvider<IEventHandler>) reg.get();

		String[] map = mapped.get(event.getEventId());
		if (map == null) {
			// no mapping, i.e. linked event not mapped -> only forward to most probable target
			return access.iterator(event, fallback);
		}
		
		// One registry iterator per mapped path, merged by IteratorIterator so a caller walks the
		// handlers of all destinations as one sequence.
		Iterator<IEventHandler>[] itrs = new Iterator[map.length];
		for (int i = 0; i < map.length; i++) {
			itrs[i] = access.iterator(event, map[i]);
		}
		
		return new IteratorIterator<IEventHandler>(itrs);
	}
	
	private class ToStringVisitor implements IntHashtable.Visitor {
		
		protected StringBuilder buf;
		
		public ToStringVisitor(StringBuilder buf) {
			this.buf = buf;
				
		}
		
		@Override
		public boolean visit (int key, Object value) {
			String[] dests = (String[]) value;
			buf.append("    "+EventManager.getEventName(key)+"\n");
			for (int i = 0; i < dests.length; i++) {
				buf.append("      "+dests[i]+"\n");
			}
			return true;
		}
		
	} 
	
	@Override
	public String toString () {
		// Output starts with the fallback path and then lists each mapped event with its
		// destinations.
		StringBuilder buf = new StringBuilder();
		buf.append(fallback+"\n");
		mapped.accept(new ToStringVisitor(buf));
		return buf.toString();
	}
}
