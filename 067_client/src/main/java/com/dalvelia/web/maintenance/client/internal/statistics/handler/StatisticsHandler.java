/*
 * Base for the statistics handlers: holds the shared state, plus the id and as that update(String,
 * String) stores for later requests.
 */
package com.dalvelia.web.maintenance.client.internal.statistics.handler;

public class StatisticsHandler {

	protected StatisticsShared hanShared;
	
	protected String id;
	protected String as;
	
	public StatisticsHandler(StatisticsShared hanShared) {
		
		this.hanShared = hanShared;
	}
	
	public void update(String id, String as)
	{
		this.id = id;
		this.as = as;
	}
}
