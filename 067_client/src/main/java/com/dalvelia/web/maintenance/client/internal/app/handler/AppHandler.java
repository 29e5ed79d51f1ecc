/*
 * Base for the handlers, holding the shared state and the id and as strings that every request
 * sends.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

public class AppHandler
{
	protected AppShared hanShared;
	
	protected String id;
	protected String as;
	
	public AppHandler(AppShared hanShared)
	{
		this.hanShared = hanShared;
	}

	public void update(String id, String as)
	{
		this.id = id;
		this.as = as;
	}
}
