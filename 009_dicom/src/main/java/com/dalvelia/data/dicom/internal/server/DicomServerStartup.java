/*
 * Event handler that builds the DICOM server singleton on the startup event, but only when at
 * least one notification service is configured. Undo does nothing and no access control is
 * provided.
 */
package com.dalvelia.data.dicom.internal.server;

import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

public class DicomServerStartup implements IEventHandler {
    protected static final int eventStartup = EventManager.getEventId("startup");
    @Override
    public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {
        if(event.getEventId()!=eventStartup) return;
        // With an empty services list, no server is built here. Store AEs then exist only if
        // something later calls getInstance.
        if(DicomCfg.getInstance().services.isEmpty()) return;
        // The result is discarded, because the call is made for its side effect of constructing
        // the server and binding the port.
        DicomServer.getInstance();
    }    
    @Override 
    public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {}   
    @Override 
    public IDiscardControl provideAccessControl() {return null;}
}
