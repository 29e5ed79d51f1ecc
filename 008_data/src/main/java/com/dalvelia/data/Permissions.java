/*
 * Loads a permission map once, when the singleton is built, by sending a synchronous queryConfig
 * event to cfg.handler. isAllowed treats a missing map as allowing everything and a missing entry
 * as denied. Any value other than "disabled" counts as allowed.
 */
package com.dalvelia.data;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.Map;

public class Permissions {

	protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");
	/**
	 * Static fields initialise in textual order, so queryConfigEvent is already set when this
	 * constructor sends the event.
	 */
	protected static final Permissions instance = new Permissions();

	protected Map<String, Object> permissions;
	
	public static Permissions getInstance() {
	    return instance;
	}
	
	private Permissions() {
		IEvent event = EventManager.getInstance().createEvent(queryConfigEvent);
		event.setPayload("permission.loading.*");
		event.setDestination(null, "cfg.handler");

        IResultInfo result = event.sendSync();
        permissions = (Map) result.get("permission.loading.*");
	}
	
	public boolean isAllowed(String method) {
		if(permissions == null) return true;
		
		Object permission = permissions.get(method);
        if(permission == null) return false;
        
        // Entries must be Strings, otherwise this cast throws ClassCastException.
        String perm = (String) permission;
		return !"disabled".equals(perm);
	}
	
    public Object getPermissionInfo(String method) {
        if(permissions == null) return null;

        return permissions.get(method);
    }
}
