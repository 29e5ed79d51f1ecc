/*
 * Waits once for the GUI on the MOV channel to report "gui.filled". The constructor registers on
 * "ch.MOV.ui.notifications", so the object must exist before the events that fill the GUI are
 * sent. handleEvent sets the flag, wakes any waiter and unregisters. sync returns at once when the
 * flag is set and otherwise waits up to ten minutes.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class UIApplySync implements IEventHandler {
	protected static final int eventGuiFilled = EventManager.getEventId("gui.filled");
	protected EventManager man;
	protected IEventHandlerProvider<UIApplySync> prov;
	protected boolean applied = false;
	
	public UIApplySync() {
		this(EventManager.getInstance());
	}
	
	public UIApplySync(EventManager man) {
		this.man = man;
		prov = EventManager.createEventHandlerProvider(this);
		man.register(prov,"ch.MOV.ui.notifications");
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId()==eventGuiFilled) {
			applied = true;
			synchronized (this) {
				this.notifyAll();
			}
			// After the first gui.filled notice the handler is removed, so each instance serves a
			// single wait.
			man.unregister(prov);
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo,
			IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}
	
	public void sync() {
		if (applied) return;
		synchronized (this) {
			// The flag is checked again under the lock, so a notice arriving between the first
			// check and the wait does not leave sync waiting.
			if (applied) return;
			try {
				// 10*60*1000 ms is ten minutes; on timeout or interruption sync returns without
				// the GUI having reported.
				this.wait(10*60*1000);
			}
			catch (Throwable th) {}
		}
	}
}
