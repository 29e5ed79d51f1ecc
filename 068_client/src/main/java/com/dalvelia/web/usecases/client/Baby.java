/*
 * Starts the Baby module. It reads the id, sc, locale, style and host parameters from the page
 * query string and builds the main panel for that locale. It passes the same values to the shared
 * Content singleton and attaches the panel to the host page element named baby-content.
 */
package com.dalvelia.web.usecases.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;
import com.dalvelia.web.usecases.client.internal.baby.MainPanel;
import com.dalvelia.web.usecases.client.internal.content.Content;

/**
 * Website Baby entry point
 */
public class Baby implements EntryPoint {
	/**
	 * This is the shared localized message bundle, and GWT.create binds it to the generated
	 * implementation for the compiled locale.
	 */
	public static final BabyMsg Msg = (BabyMsg)GWT.create(BabyMsg.class);

	/**
	 * This is the entry point method.
	 */
	@Override
	public void onModuleLoad() {

		String query = Window.Location.getQueryString();
		String id = ServletUtils.parseCommand(query, "id=");
		String secure = ServletUtils.parseCommand(query, "sc=");
		String locale = ServletUtils.parseCommand(query, "locale=");
		String style = ServletUtils.parseCommand(query, "style=");
		String host = ServletUtils.parseCommand(query, "host=");

		MainPanel p = new MainPanel(locale);
		Content.getInstance().init(host, id, secure, locale, style);

		String rootName = "baby-content";
		// RootPanel.get returns null when the host page has no element with this id, so the host
		// HTML must provide it.
		RootPanel.get(rootName).add(p);	
	}
}
