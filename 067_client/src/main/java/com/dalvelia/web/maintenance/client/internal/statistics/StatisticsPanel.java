package com.dalvelia.web.maintenance.client.internal.statistics;

import com.dalvelia.web.maintenance.client.internal.ContentPanel;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

/**
 * Single screen panel to show the statistics of the devices.
 */
public class StatisticsPanel extends ContentPanel<StatisticsClients> implements IManagementHandler {
	
	/**
	 * The panel shows one StatisticsClients list of device rows.
	 */
	public StatisticsPanel() {
		super(new StatisticsClients());
	}

}
