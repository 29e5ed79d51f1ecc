/*
 * Starts the headless token handlers for one channel on demand. A "headless.tokens.start" event
 * creates an image-set token handler and subscribes it to the channel's lightweight-data,
 * hanging-protocol and page topics. A "headless.tokens.series.start" event creates a series token
 * handler on the lightweight-data topic only. Each kind of handler is created at most once per
 * instance.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.Map;

public class HeadlessHandler implements IDynamicEventHandler {

	protected static final int eventTokensStart = EventManager.getEventId("headless.tokens.start");
	protected static final int eventTokensSeriesStart = EventManager.getEventId("headless.tokens.series.start");
	
	protected IEventHandlerProvider<HeadlessImageSetTokenHandler> imsProv;
	protected IEventHandlerProvider<HeadlessSeriesTokenHandler> serProv;
	protected String chan;
	
	/**
	 * Only the channel is kept and the map is ignored; it must be set before a start event,
	 * because each token handler captures the channel when it is created.
	 */
	public void setSharedInfo(String chan, Map<String, Object> inf) {
		this.chan = chan;
	}

	@Override
	public void handleEvent(IEvent e, IUndoInfo undo, IResultInfo res) {
		if (e.getEventId() == eventTokensStart) {
			// The check and the creation share one lock, so two concurrent start events create a
			// single provider; registration runs after the lock is released, and every later start
			// event returns at once.
			synchronized (this) {
				if (imsProv != null) return;
				imsProv = EventManager.createEventHandlerProvider(new HeadlessImageSetTokenHandler(chan));
			}
			EventManager.getInstance().register(imsProv, new String[] { 
					"ch." + chan + ".data.lightweight",
					"ch." + chan + ".hp.imagesets",
					"ch." + chan + ".hp.notify",
					"ch." + chan + ".pg.notify",
			});
		} else if (e.getEventId() == eventTokensSeriesStart) {
			synchronized (this) {
				if (serProv != null) return;
				serProv = EventManager.createEventHandlerProvider(new HeadlessSeriesTokenHandler(chan));
			}
			EventManager.getInstance().register(serProv, "ch." + chan + ".data.lightweight");
		}
	}
	
	@Override
	public void handleUndoEvent(IEvent e, IUndoInfo undo, IResultInfo res) {
		// nothing
	}
	
	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
