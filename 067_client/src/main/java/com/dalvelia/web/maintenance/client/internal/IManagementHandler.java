/*
 * Receiver of parsed server JSON, fed by EventComm and passed down through the panels.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.json.client.JSONValue;

public interface IManagementHandler {

   public void update( JSONValue val );
}
