/*
 * Factory for the top-level system rows, each created as a new SystemClient.
 */
package com.dalvelia.web.maintenance.client.internal.system;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class SystemClients extends Lines<SystemClient> {

	protected SystemClient create() {

		return new SystemClient();
	}
}
