/*
 * Reacts to the event whose id is registered under "lightweight" by sending an audit record of the
 * studies in its payload. Nothing is sent while auditing is disabled or while the payload says a
 * load is in progress. The user id and name come from the event manager's session cache. The set
 * of already reported study UIDs belongs to this handler instance, so repeated events for the same
 * study are reported once per handler.
 */
package com.dalvelia.atna;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.HashSet;
import java.util.Set;

public class AtnaEventHandler implements IEventHandler {
	protected static final int eventLWResult = EventManager.getEventId("lightweight");
	
	public static final String UserId = "user.id";
	public static final String UserName = "user.name";
	
	/**
	 * Study Instance UIDs already audited; AtnaManager reads and grows this set on each call.
	 */
	protected Set<String> styDoubleCheck = new HashSet<String>();
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if(event.getEventId() == eventLWResult) {
			if(! AtnaManager.getInstance().isLoggingEnabled())
				return;
			
			Object[] pl = (Object[])event.getPayload();
			// The payload is read by position: index 0 must hold the IRoot and index 5 the loading
			// flag.
			boolean loading = (Boolean)pl[5]; 
			
			if(loading)
				return;
			
			EventManager man = EventManager.getInstance();
			String usrId = (String)man.getSessionCachedObject(UserId);
			String usrName = (String)man.getSessionCachedObject(UserName);
			
			AtnaManager.getInstance().eventStudyUsed((IRoot)pl[0], usrId, usrName, styDoubleCheck);			
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}
	
	protected IDiscardControl discard = EventManager.createDiscardControl();

	@Override
	public IDiscardControl provideAccessControl() {
		return discard;
	}
}
