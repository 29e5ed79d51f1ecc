package com.dalvelia.web.lib.portal.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.lib.portal.client.CommonApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Button of the portal pages. It runs the handler of its selected action; a button with several
 * actions (registerAction) shows the text of the one selected. A button built with a question asks
 * it with Yes and No before its handler runs.
 */
public class FlexButton extends Button {

	public enum Type {
		Commit, Cancel
	}

	protected Map<String, String> texts = new HashMap<String, String>();
	protected Map<String, ClickHandler> handlers = new HashMap<String, ClickHandler>();

	protected ClickHandler handler;
	protected String question;

	public FlexButton(Type type, boolean enabled) {
		setStylePrimaryName("flex-btn");
		addStyleDependentName(type == Type.Commit ? "commit" : "cancel");
		setEnabled(enabled);
		addClickHandler(new ActionHandler());
	}

	public FlexButton(Type type, boolean enabled, String text, ClickHandler handler) {
		this(type, enabled);
		setText(text);
		this.handler = handler;
	}

	public FlexButton(Type type, boolean enabled, String text, ClickHandler handler, String question) {
		this(type, enabled, text, handler);
		this.question = question;
	}

	public void registerAction(String key, String text, ClickHandler handler) {
		texts.put(key, text);
		handlers.put(key, handler);
	}

	public void selectAction(String key) {
		setText(texts.get(key));
		handler = handlers.get(key);
	}

	/**
	 * Marks the button as the chosen one of a group, e.g. the active sort order.
	 */
	public void setSelected(boolean selected) {
		setStyleDependentName("selected", selected);
	}

	protected class ActionHandler implements ClickHandler {

		public void onClick(ClickEvent event) {
			if (question == null) {
				handler.onClick(event);
				return;
			}

			final ClickEvent clicked = event;
			final PopupPanel popup = new PopupPanel(true, true);
			popup.setStylePrimaryName("flex-btn-ask");

			FlowPanel cont = new FlowPanel();
			Label text = new Label(question);
			text.setStylePrimaryName("flex-btn-ask-text");
			cont.add(text);
			cont.add(new FlexButton(Type.Commit, true, CommonApp.getMsgUi().Yes(), new ClickHandler() {
				public void onClick(ClickEvent event) {
					popup.hide();
					handler.onClick(clicked);
				}
			}));
			cont.add(new FlexButton(Type.Cancel, true, CommonApp.getMsgUi().No(), new ClickHandler() {
				public void onClick(ClickEvent event) {
					popup.hide();
				}
			}));
			popup.setWidget(cont);
			popup.center();
		}
	}
}
