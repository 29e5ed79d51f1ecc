package com.dalvelia.renderer.interaction;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import org.json.JSONObject;

/**
 * An interaction that applies to all renderers of its display set and the display sets linked to
 * it: the handler that gets the user's events works out the change and sends it ({@link #send})
 * to "ch.&lt;chan&gt;.ui.ds.&lt;dsNr&gt;.front", from where the display set mapping hands it to the
 * renderers; their handlers apply it in the mapped methods.
 */
public abstract class InteractionHandlerMapped extends InteractionHandler {

	/** a change at the start of an interaction */
	public interface IInteractionStart {
	}

	/** a change during an interaction */
	public interface IInteractionProgress {
	}

	/** the end of an interaction */
	public interface IInteractionEnd {
	}

	/** an end without values */
	public static class EndValue implements IInteractionEnd {
	}

	/**
	 * A user's event that the representative of the display set applied (its handler answered
	 * {@link IInteractionHandler.Update#Linked}), for the handlers of the other renderers.
	 */
	protected static class LinkedValue {
		protected final InteractionHandlerMapped origin;
		protected final JSONObject payload;

		protected LinkedValue(InteractionHandlerMapped origin, JSONObject payload) {
			this.origin = origin;
			this.payload = payload;
		}
	}

	protected String chan;
	protected int dsNr;

	public InteractionHandlerMapped(String chan, int dsNr) {
		this.chan = chan;
		this.dsNr = dsNr;
	}

	@Override
	public Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		Object payload = event.getPayload();
		if (payload instanceof IInteractionStart || payload instanceof IInteractionProgress
				|| payload instanceof IInteractionEnd) {
			if (initialized == null) {
				initialized = initialize();
			}
			if (!initialized) {
				return Update.None;
			}
			if (payload instanceof IInteractionStart) {
				return mappedStart((IInteractionStart) payload);
			}
			if (payload instanceof IInteractionProgress) {
				return mappedProgress((IInteractionProgress) payload);
			}
			return mappedEnd((IInteractionEnd) payload);
		}
		if (payload != null && !(payload instanceof JSONObject)) {
			if (initialized == null) {
				initialized = initialize();
			}
			if (initialized && payload instanceof LinkedValue) {
				LinkedValue linked = (LinkedValue) payload;
				return linked.origin == this || handleSingle(linked.payload, result) == Update.None ? Update.None : Update.Single;
			}
			return initialized ? handleDirect(payload) : Update.None;
		}
		Update update = super.handleEvent(event, undo, result);
		// the representative stands for its display set: the others apply the same event
		if (update == Update.Linked && ("ch." + chan + ".represent.ds." + dsNr + ".front").equals(event.getPath())) {
			send(event.getEventId(), new LinkedValue(this, (JSONObject) payload));
		}
		return update;
	}

	/**
	 * Sends a change to the renderers of the display set (and the linked ones).
	 */
	protected void send(int eventId, Object payload) {
		IEvent e = EventManager.getInstance().createEvent(eventId);
		e.setPayload(payload);
		e.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + ".front");
		if (payload instanceof IInteractionStart) {
			e.setDiscardInfo(EventDiscardInfo.Start);
		} else if (payload instanceof IInteractionProgress) {
			e.setDiscardInfo(EventDiscardInfo.Progress);
		} else if (payload instanceof IInteractionEnd) {
			e.setDiscardInfo(EventDiscardInfo.End);
		}
		e.sendAsync();
	}

	protected Update mappedStart(IInteractionStart payload) {
		return Update.None;
	}

	protected Update mappedProgress(IInteractionProgress payload) {
		return Update.None;
	}

	protected Update mappedEnd(IInteractionEnd payload) {
		return Update.None;
	}

	/**
	 * An event whose payload is neither JSON nor a mapped change, e.g. sent by another handler.
	 */
	protected Update handleDirect(Object payload) {
		return Update.None;
	}
}
