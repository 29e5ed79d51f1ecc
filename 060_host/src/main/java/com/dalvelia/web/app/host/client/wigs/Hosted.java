/*
 * Builds the bar of host buttons shown at the top of a plugin container, and negotiates with the
 * enclosing viewer over which of those buttons to show. The constructor draws the bar once, then
 * sends a "handshake" message whose success reply stores the viewer's "enable" list and redraws
 * the bar. Until that reply arrives, the Back and Docs buttons stay hidden and only the custom
 * buttons from the JSON definitions appear. Every click is turned into a frame message or into an
 * action built by ActionFactory.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.web.app.host.client.FrameComm;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;
import com.dalvelia.web.lib.shared.client.comm.IFrameRspHandler;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class Hosted extends AbsolutePanel implements IHPNoRemove
{
	protected boolean hosted;
	protected String heightPx;
	protected JSONArray btns;
	/**
	 * Set true on any successful handshake reply, before its payload is checked.
	 */
	protected boolean embedded = false;
	/**
	 * Holds the handshake's "enable" list. While it is null, isButtonAvailable returns false for
	 * every id.
	 */
	protected JSONArray availableButtons = null;

	public Hosted(boolean hosted, JSONArray btns)
	{
		this.hosted = hosted;
		this.btns = btns;
		// Drawing happens before the handshake is sent, so the first draw always runs without
		// availableButtons. The reply then triggers a second draw.
		initButtons();
		FrameComm.sendMessage("handshake", new JSONObject(), new HandshakeResponse());
	}

	/**
	 * Redraw all buttons.
	 */
	protected void refreshButtons()
	{
		// Removes the previous button panel, so that a redraw replaces the bar instead of stacking
		// a second one.
		clear();
		initButtons();
	}

	/**
	 * Calculate panel height and draw all buttons.
	 */
	protected void initButtons()
	{
		// One row is reserved for the Back and Docs buttons when hosted. Custom buttons take two
		// per row, rounded up.
		int rows = (hosted ? 1 : 0);
		if (btns != null)
		{
			rows += (btns.size() + 1) / 2;
		}
		// Each row is 37px plus 3px of padding. For example, hosted with 3 custom buttons gives 1
		// + 2 = 3 rows, and 3 + 3 * 37 = 114px.
		heightPx = (3 + rows * 37) + "px";

		setStylePrimaryName("plugin-frame");
		setWidth("100%");
		setHeight(heightPx);

		FlowPanel hPan = new FlowPanel();
		hPan.setStylePrimaryName("plugin-frame");
		hPan.setWidth("100%");

		if (hosted)
		{
			if (isButtonAvailable("close.viewer"))
			{
				Label backBtn = new Label(HostMsgWrapper.Msg.getString("Back"));
				backBtn.setStylePrimaryName("hst-lbl");
				backBtn.addStyleName("gwt-Button");
				backBtn.addClickHandler(new BackClick());
				hPan.add(backBtn);
			}
			if (isButtonAvailable("open.documentlist"))
			{
				Label docsBtn = new Label(HostMsgWrapper.Msg.getString("Docs"));
				docsBtn.setStylePrimaryName("hst-lbl");
				docsBtn.addStyleName("gwt-Button");
				docsBtn.addClickHandler(new DocsClick());
				hPan.add(docsBtn);
			}
		}

		if (btns != null)
		{
			for (int i = 0; i < btns.size(); i++)
			{
				addBtn(hPan, btns.get(i).isObject());
			}
		}

		add(hPan, 0, 0);
	}

	/**
	 * Handshake response with viewer.
	 */
	private class HandshakeResponse implements IFrameRspHandler
	{
		public HandshakeResponse()
		{
		}

		@Override
		public void handleRspSuccess(JSONValue pl)
		{
			embedded = true;

			ConsoleLog.log(Level.INFO, "Handshake successful.");
			// Each early return keeps the previous availableButtons and skips the redraw.
			if (pl == null)
			{
				ConsoleLog.log(Level.WARNING, "  Payload is null");
				return;
			}

			JSONObject payload = pl.isObject();
			if (payload == null)
			{
				ConsoleLog.log(Level.WARNING, "  Payload is not a JSONObject");
				return;
			}

			JSONValue fs = payload.get("enable");
			if (fs == null)
			{
				ConsoleLog.log(Level.INFO, "  No enabled buttons in the payload.");
				return;
			}

			JSONArray functions = fs.isArray();
			if (functions == null)
			{
				ConsoleLog.log(Level.WARNING, "  Enabled buttons is not a JSONArray.");
				return;
			}

			availableButtons = functions;
			ConsoleLog.log(Level.INFO, "Available buttons: " + availableButtons.toString());

			// Redraws now that the Back and Docs buttons can pass isButtonAvailable.
			refreshButtons();
		}

		public void handleRspFailed(JSONValue pl)
		{
			ConsoleLog.log(Level.WARNING, "Handshake failed. Payload: " + pl);
		}
	}

	/**
	 * Does the handhshake specified this button as enabled?
	 * @param btnId ID of the button
	 * @return True if the button is enabled
	 */
	protected boolean isButtonAvailable(String btnId)
	{
		if (availableButtons == null)
		{
			return(false);
		}
		for (int i = 0; i < availableButtons.size(); i++)
		{
			// Compares each entry as a string, with an exact and case-sensitive match.
			if (btnId.equals(availableButtons.get(i).isString().stringValue()))
			{
				return(true);
			}
		}
		return(false);
	}

	/**
	 * Add a custom button to the panel.
	 *
	 * @param hPan  the panel with buttons
	 * @param btn the button definition
	 */
	protected void addBtn(Panel hPan, JSONObject btn)
	{
		// The button's "name" is used as a message key for the label, not as display text.
		String name = btn.get("name").isString().stringValue();
		Label docsBtn = new Label(HostMsgWrapper.Msg.getString(name));
		docsBtn.setStylePrimaryName("hst-lbl");
		docsBtn.addStyleName("gwt-Button");
		// The LanguageResolver lets the action resolve the "lang" variable to the current locale.
		docsBtn.addClickHandler(new ActClick(ActionFactory.getInstance().createAction(btn.get("action"),
			new LanguageResolver())));
		hPan.add(docsBtn);
	}

	@Override
	protected void onLoad()
	{
		// Copies the height computed in initButtons onto the parent element. This is only possible
		// once the widget is attached.
		Element el = getElement();
		Element par = el.getParentElement();
		par.getStyle().setProperty("height", heightPx);
	}

	protected class BackClick implements ClickHandler
	{
		public void onClick(ClickEvent event)
		{
			ConsoleLog.log(Level.INFO, "Trigger close viewer");
			// Sent with a null response handler, so no reply is processed.
			FrameComm.sendMessage("close.viewer", new JSONObject(), null);
		}
	}

	protected class DocsClick implements ClickHandler
	{
		public void onClick(ClickEvent event)
		{
			ConsoleLog.log(Level.INFO, "Trigger open docs");
			FrameComm.sendMessage("open.documentlist", new JSONObject(), null);
		}
	}

	/**
	 * Click handler for a custom button.
	 */
	protected class ActClick implements ClickHandler
	{
		protected IAction action;

		/**
		 * Standard constructor for a custom button's click handler.
		 *
		 * @param action the action to trigger on click
		 */
		public ActClick(IAction action)
		{
			this.action = action;
		}

		/**
		 * Forwards the native mouse button that was pressed to the action.
		 */
		public void onClick(ClickEvent event)
		{
			// Trigger the action with the pressed mouse button
			action.single(0, 0, -1, event.getNativeButton());
		}
	}

	/**
	 * Action variable resolver.
	 */
	protected class LanguageResolver implements IVarProvider
	{
		@Override
		public String resolve(String key)
		{
			// "lang" is the only key this resolver answers; any other key resolves to null.
			if ("lang".equals(key))
			{
				return HostMsgWrapper.Msg.locale();
			}
			return null;
		}
	}
}
