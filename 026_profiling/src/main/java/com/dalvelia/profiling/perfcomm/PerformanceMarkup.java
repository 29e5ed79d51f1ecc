/*
 * A user-interface markup that passes a Java-side start timestamp from the event system to the
 * paint thread. At construction it registers itself as an event handler on a fixed channel. A
 * progress event whose JSON payload has "timestamp" stores a fresh PerformanceTimestamps in a
 * shared slot and notifies waiters. consumeTimestamps, called by the visual during paint, waits up
 * to three seconds for that slot, takes it and clears it. The ticket, which the visual increments,
 * is reported as both state tickets.
 */
package com.dalvelia.profiling.perfcomm;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.renderer.IPerformanceHook;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class PerformanceMarkup extends Markup implements IEventHandler {
	
	protected IEventHandlerProvider<PerformanceMarkup> prov;
	/**
	 * Starts non-null, so the first consume returns at once without waiting.
	 */
	protected PerformanceTimestamps timestamps = new PerformanceTimestamps();
	/**
	 * Returned as both the pixel and the meta state ticket; the visual increments it whenever a
	 * timestamp is added.
	 */
	public int ticket=0;

	public PerformanceMarkup(int uid_, Object[] params) {
		super(uid_);
		scopePath="markup.domain.for";
		prov= EventManager.createEventHandlerProvider(this);
		EventManager.getInstance().register(prov, "ch.0.ui.ds.1.front");
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		PerformanceMarkupVisual pv = new PerformanceMarkupVisual(this);
		// A renderer that supports the performance hook gets this visual as the target for its
		// timestamps.
		if (renderer instanceof IPerformanceHook){
			((IPerformanceHook)renderer).setPerformanceTarget(pv);
		}
		return pv;
	}

	@Override
	public int getStatePixTicket() {
		return ticket;
	}

	@Override
	public int getStateMetaTicket() {
		return ticket;
	}

	@Override
	public void modify(int idx, Point3d point) {

	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
	}


	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
	}

	@Override
	public boolean deleteMarkup() {
		// Unregisters the provider, then clears it, so a second delete does nothing.
		if (prov != null){
			EventManager.getInstance().unregister(prov);
		}
		prov = null;
		return false;
	}

	@Override
	public MarkupType getMarkupType() {
		return MarkupType.UserInterface;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if ((event.getPayload() instanceof JSONObject) == false){
			return;
		}
		// Only progress events carry the start timestamp; all others are ignored.
		if (event.getDiscardInfo() != EventDiscardInfo.Progress){
			return;
		}
		JSONObject pl = (JSONObject) event.getPayload();
		if (pl.has("timestamp") == false){
			return;
		}
		long javaStart = pl.getLong("timestamp");
		// Replacing the slot and calling notify happen under the same monitor that
		// consumeTimestamps waits on.
		synchronized (this){
			if (timestamps != null){
				// Previous timestamps were not yet picked up by a paint.
				System.out.println("PerfTimestamps not consumed!");
			}
			timestamps = new PerformanceTimestamps();
			timestamps.stJava = javaStart;
			this.notify();
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

	public synchronized PerformanceTimestamps consumeTimestamps(){
		if (timestamps == null){
			try {
				// Waits at most 3000 ms and wakes early on notify from handleEvent; an interrupt
				// is swallowed and falls through to the null check.
				wait(3000);
			} catch (Throwable e) {
			}
		}
		if (timestamps == null){
			System.out.println("PerfTimestamps timed out");
		}
		// Taking and clearing the slot hands each set of timestamps to one paint only.
		PerformanceTimestamps ret = timestamps;
		timestamps = null;
		return ret;
	}

}
