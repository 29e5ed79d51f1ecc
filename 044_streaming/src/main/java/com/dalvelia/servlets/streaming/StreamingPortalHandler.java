/*
 * Event handler that tells the portal servlet when a streaming display should start or stop. Start
 * and next events call beginDisplay, and end and shutdown-preparation events call endDisplay. Each
 * call uses the session id from EventManager.getInstance(), and other events are ignored. The
 * handler keeps no state and does nothing on undo.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

/**
 * Portal Handler used in the streaming and perpedes connector. 
 * It visualizes the state of the current recording/streaming process.
 * 
 * */
public class StreamingPortalHandler implements IEventHandler {

	
	protected static final int eventStreamingStart 	= EventManager.getEventId("stream.start");
	protected static final int eventStreamingNext 	= EventManager.getEventId("stream.next");
	protected static final int eventStreamingEnd 	= EventManager.getEventId("stream.end");
	protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	
	
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// beginDisplay is called for every next event too; the servlet ignores it while a session
		// is already shown.
		if (event.getEventId() == eventStreamingStart || event.getEventId() == eventStreamingNext) {
			StreamingPortalServlet.beginDisplay(EventManager.getInstance().getSessionId());
		}
		else if (event.getEventId() == eventStreamingEnd || event.getEventId() == eventPrepareShutDown) {
			StreamingPortalServlet.endDisplay(EventManager.getInstance().getSessionId());
		}
		
	}

	
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// nothing to do here
	}

	/**
	 * No discard control is provided for this handler.
	 */
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
