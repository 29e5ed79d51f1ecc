/*
 * Factory for the deployment rows nested under each system row, creating each one as a new
 * SystemClientSub.
 */
package com.dalvelia.web.maintenance.client.internal.system;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class SystemClientSubs extends Lines<SystemClientSub> {

	protected SystemClientSub create() {

		return new SystemClientSub();
	}
}
