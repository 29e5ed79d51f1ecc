/*
 * Supplies the Lines base with StatisticsClientSub instances through create, one new object per
 * call.
 */
package com.dalvelia.web.maintenance.client.internal.statistics;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class StatisticsClientSubs extends Lines<StatisticsClientSub> {

	@Override
	protected StatisticsClientSub create() {
		return new StatisticsClientSub();
	}
	
}
