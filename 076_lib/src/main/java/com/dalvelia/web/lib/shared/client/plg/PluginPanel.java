package com.dalvelia.web.lib.shared.client.plg;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.comm.MsgPlugin2Host;

/**
 * The frame of a plugin: a title bar whose click minimizes or restores the plugin, and the content.
 * The viewer holding the plugin is told by the message "plg.minimize" {"wId":..,"mini":..}, so it can
 * shrink the plugin's frame to its title bar.
 */
public class PluginPanel extends FlowPanel {

	protected String wId;
	protected boolean minimized;
	protected Label title;
	protected Widget content;
	protected IMinimizeHandler minimizeHandler;

	/**
	 * @param wId the plugin's widget id in the viewer
	 * @param mini "true" if the plugin starts minimized
	 */
	public PluginPanel(String title, String wId, String mini) {
		this.wId = wId;
		this.minimized = "true".equals(mini);
		setStylePrimaryName("plugin-panel");

		this.title = new Label(title);
		this.title.setStylePrimaryName("plugin-title");
		this.title.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setMinimized(!minimized);
			}
		});
		add(this.title);
		updateStyle();
	}

	public void setContent(Widget content) {
		setContent(content, false);
	}

	/**
	 * @param fill the content takes the whole width and height (e.g. a frame)
	 */
	public void setContent(Widget content, boolean fill) {
		if (this.content != null)
			remove(this.content);
		this.content = content;
		if (fill)
			content.setSize("100%", "100%");
		add(content);
	}

	public void setMinimizeHandler(IMinimizeHandler minimizeHandler) {
		this.minimizeHandler = minimizeHandler;
	}

	protected void setMinimized(boolean mini) {
		minimized = mini;
		updateStyle();
		if (minimizeHandler != null)
			minimizeHandler.minimize(mini);
		if (wId == null)
			return;
		JSONObject pl = new JSONObject();
		pl.put("wId", new JSONString(wId));
		pl.put("mini", JSONBoolean.getInstance(mini));
		MsgPlugin2Host.sendMessage("plg.minimize", pl, null);
	}

	protected void updateStyle() {
		if (minimized)
			title.addStyleDependentName("minimized");
		else
			title.removeStyleDependentName("minimized");
	}
}
