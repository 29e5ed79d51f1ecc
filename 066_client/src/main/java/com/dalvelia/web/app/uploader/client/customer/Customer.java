/*
 * The entry point for the customer pages. It sizes a CustomerPanel to the browser window and shows
 * the login form when the query string carries neither usr= nor pwd=; otherwise it goes straight
 * to verifying those values. The panel is added to the element with id customerContainer, receives
 * window resize events, and page scrolling is turned off.
 */
package com.dalvelia.web.app.uploader.client.customer;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.uploader.client.customer.pages.PgCustomerLogin;
import com.dalvelia.web.app.uploader.client.customer.pages.PgVerifyLogin;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class Customer implements EntryPoint
{
	protected CustomerPanel cusPanel;
	
	public Customer()
	{
		cusPanel = new CustomerPanel();
	}
	
	public void onModuleLoad()
	{
		int width = Window.getClientWidth();
		int height = Window.getClientHeight();
		EventManager.initialize("TEST", null, "localhost", "8280", null);
		String queryString = Window.Location.getQueryString();
		String usr = ServletUtils.parseCommand(queryString, "usr=");
		String pwd = ServletUtils.parseCommand(queryString, "pwd=");
		
		cusPanel.setSize(width, height);
		
		// Either parameter alone is enough to skip the login form; the other is passed on exactly
		// as parseCommand returned it.
		if (usr == null && pwd == null)
		{
			cusPanel.setCustomerPage(new PgCustomerLogin(cusPanel));
		}
		else
		{
			cusPanel.setCustomerPage(new PgVerifyLogin(cusPanel, usr, pwd));
		}

		RootPanel.get("customerContainer").add(cusPanel, -1, -1);
		Window.addResizeHandler(cusPanel);
		Window.enableScrolling(false);
	}
}
