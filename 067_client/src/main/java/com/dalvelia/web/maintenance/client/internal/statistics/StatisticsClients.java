package com.dalvelia.web.maintenance.client.internal.statistics;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class StatisticsClients extends Lines<StatisticsClient> {

	/**
	 * Creates a new statistics display entry.
	 * 
	 * @return
	 */
	@Override
	protected StatisticsClient create() {
		return new StatisticsClient();
	}

}
