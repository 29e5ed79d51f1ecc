/*
 * Content panel for the system list, built on a new SystemClients and adding no members of its
 * own.
 */
package com.dalvelia.web.maintenance.client.internal.system;

import com.dalvelia.web.maintenance.client.internal.ContentPanel;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

public class SystemPanel extends ContentPanel<SystemClients> implements IManagementHandler {

	public SystemPanel() {
		
		super(new SystemClients());
	}
}
