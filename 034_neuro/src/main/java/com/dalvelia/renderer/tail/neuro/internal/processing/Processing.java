/*
 * Runs an EEG processing pass asynchronously, guarded by a small state machine. start packs its
 * arguments into a "start" event addressed to this object's own handler provider. handleEvent
 * unpacks them, moves the state to Running, calls doProcess on the base, and then sets Finished. A
 * start that arrives while a pass is Running or Paused is dropped.
 */
package com.dalvelia.renderer.tail.neuro.internal.processing;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegBase;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

public class Processing implements IEventHandler {
	public enum State {
		Initial,
		Running,
		Paused,
		Finished
	};

	/**
	 * Looked up once per class and compared against incoming event ids in handleEvent.
	 */
	protected static final int eventStart = EventManager.getEventId("start");

	protected EegBase base;
	protected IEventHandlerProvider<Processing> prov;
	protected State currState = State.Initial;


	public Processing(EegBase base) {
		this.base = base;
		// The provider routes events sent to it back to this object's handleEvent.
		prov = EventManager.createEventHandlerProvider(this);
	}

	public String getState() {
		return currState.toString();
	}

	public void start(Markers markers, String dest, int maxProcessingResults) {
		IEvent start = EventManager.getInstance().createEvent(eventStart);
		// The element order must match the casts in handleEvent: markers, dest, then the limit
		// boxed as an Integer.
		start.setPayload(new Object[] { markers, dest, maxProcessingResults });
		start.setDestination(prov, null);
		start.sendAsync();
	}


	// Actual processing thread:
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// Events with any other id are ignored.
		if (event.getEventId() == eventStart) {
			Object[] pl = (Object[])event.getPayload();
			Markers markers = (Markers)pl[0];
			String dest = (String)pl[1];
			int maxProcessingResults = (Integer)pl[2];
			synchronized (this) {
				// Checking and setting the state in one locked block keeps two start events from
				// both beginning a pass.
				if (currState != State.Initial && currState != State.Finished) {
					return;
				}
				currState = State.Running;
			}
			// Runs outside the lock so that getState stays readable during the pass; if doProcess
			// throws, the state still moves to Finished so later starts are accepted.
			try {
				base.doProcess(this, markers, dest, maxProcessingResults);
			} finally {
				synchronized (this) {
					currState = State.Finished;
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

}
