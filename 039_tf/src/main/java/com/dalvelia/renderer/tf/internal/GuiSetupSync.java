/*
 * Lets a caller block until the GUI on a channel reports being clean or filled, by listening on
 * ch.<chan>.ui.notifications. handleEvent sets two flags under the object monitor and wakes the
 * waiters; the two wait methods block on the same monitor for up to five minutes. A gui.clean
 * event also clears the filled flag, and prepareShutDown sets the clean flag to release waiters.
 */
package com.dalvelia.renderer.tf.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class GuiSetupSync implements IEventHandler {

	
	protected static final int eventGuiClean = EventManager.getEventId("gui.clean");  
	protected static final int eventGuiFilled = EventManager.getEventId("gui.filled");  
	protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	
	protected boolean guiClean = false;
	protected boolean guiFilled = false;

	
	public GuiSetupSync(String chan) {
		EventManager.getInstance().register(
				EventManager.createEventHandlerProvider(this), 
				"ch."+chan+".ui.notifications"
				);
	} 
	
	
	public synchronized void waitForGuiClean() {
		
		if (!this.guiClean) {
			long deadline = System.currentTimeMillis() + 5 * 60000; // 5 minutes timeout.
			try {
				long left;
				// The loop rechecks the flag after spurious wakeups and waits only for the time
				// left; interruption ends the wait silently.
				while (!this.guiClean && (left = deadline - System.currentTimeMillis()) > 0) {
					this.wait(left);
				}
			} catch (Throwable th) { }
		}
		
		// The flag is consumed even after a timeout, so the next call needs a fresh gui.clean or
		// shutdown event.
		this.guiClean = false;
		
	}	
	
	
	/**
	 * The flag stays set here, so repeated calls return at once until the next gui.clean clears
	 * it.
	 */
	public synchronized void waitForGuiFilled() {
		
		if (!this.guiFilled) {
			long deadline = System.currentTimeMillis() + 5 * 60000; // 5 minutes timeout.
			try {
				long left;
				while (!this.guiFilled && (left = deadline - System.currentTimeMillis()) > 0) {
					this.wait(left);
				}
			} catch (Throwable th) { }
		}
		
	}	
	
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		
		if (event.getEventId() == GuiSetupSync.eventGuiClean) {
			
			synchronized (this) { 
				this.guiClean = true;
				this.guiFilled = false;
				this.notifyAll();
			};
			
		} else if (event.getEventId() == GuiSetupSync.eventGuiFilled) {
			
			synchronized (this) { 
				this.guiFilled = true;
				this.notifyAll();
			};
			
		} else if (event.getEventId() == GuiSetupSync.eventPrepareShutDown) {
			
			synchronized (this) {
				this.guiClean = true;
				this.notifyAll();
			}
			
		}
			
	}

	
	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { } // No undos here.

	
	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}
		
	
}
