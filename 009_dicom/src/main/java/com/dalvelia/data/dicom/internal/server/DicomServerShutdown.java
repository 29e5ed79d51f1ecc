/*
 * Event handler that tears down the DICOM server singleton when the kill-all-sessions event
 * arrives. Any other event is ignored, undo does nothing, and no access control is provided.
 */
package com.dalvelia.data.dicom.internal.server;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class DicomServerShutdown implements IEventHandler {
    /**
     * The event id is resolved once, when the class loads.
     */
    protected static final int eventKillAllSessions = EventManager.getEventId("killAllSessions");
    @Override
    public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {
        if(event.getEventId()==eventKillAllSessions) DicomServer.shutDown();
    }    
    @Override 
    public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {}   
    @Override 
    public IDiscardControl provideAccessControl() {return null;}
}
