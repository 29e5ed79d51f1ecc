/*
 * Runs the portal shell as one shared instance: the constructor fixes the page list, and init()
 * must then build the status bar, login panel, error display, icon menu and content area before
 * any page switch. Menu entries and switchTo share the pages in menuLookup, and switching always
 * goes through the page name, which is also stored in LocalConfig so the last page is reopened
 * next time. Errors reach the shared error handler, which turns the hidden error sign into a
 * clickable one. ErrorDetails then shows or hides the collected messages. Disabling hides the
 * content area and resets every page.
 */
package com.dalvelia.web.app.perpedes.client.portal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.backup.GaitBackup;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.app.perpedes.client.clocksync.GaitClocksync;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.error.IErrorHandler;
import com.dalvelia.web.app.perpedes.client.login.ErrorLoginHandler;
import com.dalvelia.web.app.perpedes.client.login.LoginPanel;
import com.dalvelia.web.app.perpedes.client.patients.GaitPatients;
import com.dalvelia.web.app.perpedes.client.reports.GaitReports;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.worklist.GaitWorklistDate;
import com.dalvelia.web.app.perpedes.client.worklist.GaitWorklistSorted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaitPortal extends FlowPanel implements IDisableableUi {
	/**
	 * Built when the class loads, so the page objects exist before init() is called.
	 */
	protected static final GaitPortal instance = new GaitPortal();
	public static final GaitPortal getInstance() { return instance; }
	/**
	 * List order sets the menu order, and the first entry is the fallback page.
	 */
	protected GaitPortal()
	{
		pagesSorted.add(new GaitWorklistSorted());
		pagesSorted.add(new GaitWorklistDate());
		pagesSorted.add(new GaitReports());
		pagesSorted.add(new GaitPatients());
		pagesSorted.add(new GaitBackup());
		pagesSorted.add(new GaitClocksync());
	}
	
	protected SimplePanel display;
	
	protected List<GaitPage> pagesSorted = new ArrayList<GaitPage>();
	/**
	 * Filled by init(); switchTo looks up the current page here, so a page switch before init()
	 * finds no entry.
	 */
	protected Map<GaitPage,MenuEntry> menuLookup = new HashMap<GaitPage, MenuEntry>();

	protected Label errorSign = new Label();
	protected VerticalPanel errorMsgs = new VerticalPanel();
	
	public void init()
	{
		setStylePrimaryName("portal");

		FlowPanel status = new FlowPanel();
		status.setStylePrimaryName("portal-status");
		add(status);
		
		FlowPanel leftPan = new FlowPanel();
		leftPan.setStylePrimaryName("wl-status-left");
		FlowPanel cntrPan = new FlowPanel();
		cntrPan.setStylePrimaryName("wl-status-cntr");
		FlowPanel rightPan = new FlowPanel();
		rightPan.setStylePrimaryName("wl-status-right");

		status.add(leftPan);
		status.add(cntrPan);
		status.add(rightPan);
		
		LoginPanel login = new LoginPanel(this);
		login.setStylePrimaryName("portal-login");
		
		/* register error handlers */
		ErrorHandling.getInstance().registerHandler(new ErrorHandler());
		// The login handler is registered alongside the portal's own handler, so both receive the
		// same errors.
		ErrorHandling.getInstance().registerHandler(new ErrorLoginHandler(login));
		
		errorSign.setStylePrimaryName("portal-error-hidden");
		errorSign.addClickHandler(new ErrorDetails());
		cntrPan.add(errorSign);
		errorMsgs.setStylePrimaryName("portal-error-msgs-hidden");
		cntrPan.add(errorMsgs);
		
		rightPan.add(login);
		
		FlowPanel menu = new FlowPanel();
		menu.setStylePrimaryName("portal-menu");
		add(menu);
		FlowPanel bgnd = new FlowPanel();
		bgnd.setStylePrimaryName("portal-menu-bgnd");
		menu.add(bgnd);
		for ( int i=0; i<pagesSorted.size(); i++ )
		{
			GaitPage page = pagesSorted.get(i);
			MenuEntry entry = new MenuEntry(page.getPageName(), page.getIconName());
			entry.setStylePrimaryName("portal-menu-item");
			menu.add(entry);
			menuLookup.put(page,entry);
		}
		
		display = new SimplePanel();
		display.setStylePrimaryName("portal-display");
		add(display);
		
		// Attaches the whole portal to the host page element with id "portal-content".
		RootPanel.get("portal-content").add(this);
		
		String defaultPage = LocalConfig.getInstance().getPage();
		// With no saved page, the first page in the list is used, here the sorted worklist.
		if ( defaultPage == null ) defaultPage = pagesSorted.get(0).getPageName();
		
		switchTo(defaultPage);
	}
	
	protected class MenuEntry extends SimplePanel implements HasClickHandlers, ClickHandler
	{
		public MenuEntry(String pageName, String iconName)
		{
			pageId = pageName;
			Image img = new Image(iconName);
			img.setStylePrimaryName("portal-menu-img");
			add(img);
			addClickHandler(this);
		}
		protected String pageId;
		@Override
		public void onClick(ClickEvent event) {
			switchTo(pageId); 
		}
		@Override
		public HandlerRegistration addClickHandler(ClickHandler handler) {
			// Registers as a DOM click handler because SimplePanel has no click event of its own.
			return addDomHandler(handler, ClickEvent.getType());
		}
		
	}
	
	public void switchTo(String pageId)
	{
		int i = 0;
		while ( i < pagesSorted.size() && !pageId.equals(pagesSorted.get(i).getPageName()) ) i++;
		// Unknown names fall back to the first page instead of failing, e.g. a stale saved name.
		if ( i >= pagesSorted.size() ) i = 0;

		switchTo(pagesSorted.get(i));
	}
	
	protected GaitPage curr = null;
	public void switchTo(GaitPage page)
	{
		// The previous page is hidden and detached, and its menu entry gets the inactive style
		// back, before the new page is shown.
		if ( curr != null ) { curr.hide(); display.remove(curr); menuLookup.get(curr).setStylePrimaryName("portal-menu-item"); }
		display.add(page);
		curr = page;
		curr.show();
		menuLookup.get(curr).setStylePrimaryName("portal-menu-item-active");

		// Persists the choice so init() reopens this page next time.
		LocalConfig.getInstance().setPage(curr.getPageName());
	}
	
	protected class ErrorHandler implements IErrorHandler
	{
		/**
		 * Set only once, so the sign's style and title text change only for the first accepted
		 * error.
		 */
		boolean errorOccured = false;
		@Override
		public void handleError(String origin, ErrorType type, int code, String msg, RequestInfo reqInfo)
		{
			/* ignore 401/403 communication errors */
			if ( type == ErrorType.Communication && ( code == 403||code==401 ) ) return;
			
			/* when the first message arrives, change the display from "hidden" to "error" */
			if ( !errorOccured )
			{
				errorOccured = true;
				errorSign.setStylePrimaryName("portal-error");
				errorSign.setText(PerpedesApp.Msg.ErrorTitle());
			}
			
			// Every accepted error adds a row; rows are never removed here.
			errorMsgs.add(new ErrorMessage(origin, type, code, msg));
		}
	}
	
	protected class ErrorDetails implements ClickHandler
	{
		/**
		 * Starts false to match the hidden style that init() gives the message list.
		 */
		protected boolean visible = false;
		@Override
		public void onClick(ClickEvent event)
		{
			if ( visible )
			{
				visible = false;
				errorMsgs.setStylePrimaryName("portal-error-msgs-hidden");
			}
			else
			{
				visible = true;
				errorMsgs.setStylePrimaryName("portal-error-msgs");
			}
		}
	}

	@Override public void setEnabled(boolean enabled)
	{
		if ( !enabled )
		{
			// hide the display and clear the content of all pages
			display.setVisible(false);
			// Every page clears its content, so no data stays visible while the portal is
			// disabled.
			for ( int i=0; i < pagesSorted.size(); i++ )
			{
				pagesSorted.get(i).reset();
			}
		}
		else
		{
			display.setVisible(true);
		}
	}
}
