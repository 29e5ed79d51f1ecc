/*
 * The customer home page, with tabs for codes, orders and settings. Selecting a tab replaces the
 * content panel with a new tab widget for that index and passes along the credentials. Selecting
 * tab 0 at construction fires the handler, so the codes tab loads first.
 */
package com.dalvelia.web.app.uploader.client.customer.pages;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TabBar;
import com.dalvelia.web.app.uploader.client.customer.CustomerPanel;

public class PgCustomer extends AbsolutePanel
{
	public PgCustomer(final CustomerPanel cus, final String usr, final String pwd)
	{
		setStylePrimaryName("pg-customer");
		
		TabBar tabs = new TabBar();
		tabs.addTab("Codes");
		tabs.addTab("Orders");
		tabs.addTab("Settings");
		add(tabs, -1, -1);
		
		final Panel cont = new SimplePanel();
		cont.setStylePrimaryName("pg-customer-cont");
		add(cont, -1, -1);
		
		tabs.addSelectionHandler(new SelectionHandler<Integer>()
		{
			@Override
			public void onSelection(SelectionEvent<Integer> event)
			{
				// A new widget is built on every selection, so a tab is rebuilt each time the user
				// returns to it.
				if (event.getSelectedItem().intValue() == 0)
				{
					cont.clear();
					cont.add(new TbCodes(usr, pwd));
				}
				else if (event.getSelectedItem().intValue() == 1)
				{
					cont.clear();
					cont.add(new TbOrders(usr, pwd));
				}
				else if (event.getSelectedItem().intValue() == 2)
				{
					cont.clear();
					cont.add(new TbSettings(usr, pwd));
				}
			}
		});
		
		tabs.selectTab(0);
	}
}
