/*
 * Shows the application's version and the outcome of upgrade and restart runs, and opens a version
 * listing on click. update sets the version text and styles the two buttons by status, with the
 * status messages as their tooltip. It clears those styles once a status disappears from the data.
 * A click on the version toggles a shared "VERSION" selection and requests "versions"; the reply
 * is formatted as plain text into an edit panel. When as is null, the click handler is detached
 * the first time update runs.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;
import com.dalvelia.web.maintenance.client.internal.app.EditPanel;

public class AppInfHandler extends AppHandler
{
	protected Label propVersion;
	protected RefreshBtn propUpgrade, propRestart;
	
	protected String upgrStatus;
	protected String restStatus;
	
	/**
	 * Kept so that update can detach the version click handler; null once it has been detached.
	 */
	protected HandlerRegistration reg;
	
	public AppInfHandler(AppShared hanShared, Label propVersion, 
			RefreshBtn propUpgrade, RefreshBtn propRestart)
	{
		super(hanShared);
		this.propVersion = propVersion;
		this.propUpgrade = propUpgrade;
		this.propRestart = propRestart;
		
		reg = propVersion.addClickHandler(new VersionsHandler());
	}
	
	public void update(JSONObject app)
	{
		// Because reg is set to null, the handler is removed and the disabled style applied only
		// once.
		if (as == null && reg != null)
		{
			propVersion.setStylePrimaryName("prop-app-version-disabled");
			reg.removeHandler();
			reg = null;
		}
		
		JSONValue ver = app.get("ver");
		
		if (ver != null)
		{
			String version = ver.isString().stringValue();
			
			// A marker is appended unless "amb" is present and false; for example a missing "amb"
			// shows "<ver> (!)".
			if (!app.containsKey("amb") || app.get("amb").isBoolean().booleanValue())
			{
				version += " (!)";
			}
			
			propVersion.setText(version);
		}
		
		JSONValue upg = app.get("upgr");
		
		if (upg != null)
		{
			String sta = upg.isObject().get("sta").isString().stringValue();
			JSONArray msg = upg.isObject().get("msg").isArray();
			
			// Any status other than "suc" gets the error style.
			if (sta.equals("suc"))
			{
				propUpgrade.addStyleName("prop-ref-suc");
			}
			else
			{
				propUpgrade.addStyleName("prop-ref-err");
			}
			
			StringBuilder buf = new StringBuilder();
			
			// Each message ends with a newline, so the tooltip shows one message per line.
			for (int i = 0; i < msg.size(); ++i)
			{
				buf.append(msg.get(i).isString().stringValue());
				buf.append("\n");
			}
			
			propUpgrade.setTitle(buf.toString());
			
			// Remembered so that the first later update without "upgr" removes both status styles,
			// and later ones do nothing.
			upgrStatus = sta;
		}
		else if (upgrStatus != null)
		{
			propUpgrade.removeStyleName("prop-ref-suc");
			propUpgrade.removeStyleName("prop-ref-err");
			
			upgrStatus = null;
		}
		
		JSONValue res = app.get("rest");
		
		// Same handling as the upgrade status, applied to the restart button.
		if (res != null)
		{
			String sta = res.isObject().get("sta").isString().stringValue();
			JSONArray msg = res.isObject().get("msg").isArray();
			
			if (sta.equals("suc"))
			{
				propRestart.addStyleName("prop-ref-suc");
			}
			else
			{
				propRestart.addStyleName("prop-ref-err");
			}
			
			StringBuilder buf = new StringBuilder();
			
			for (int i = 0; i < msg.size(); ++i)
			{
				buf.append(msg.get(i).isString().stringValue());
				buf.append("\n");
			}
			
			propRestart.setTitle(buf.toString());
	
			restStatus = sta;
		}
		else if (restStatus != null)
		{
			propRestart.removeStyleName("prop-ref-suc");
			propRestart.removeStyleName("prop-ref-err");
			
			restStatus = null;
		}
	}
	
	protected class VersionsHandler implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			hanShared.removeTextArea();
			
			// Clicking again while the version listing is open closes it.
			if ("VERSION".equals(hanShared.getSelected()))
			{
				hanShared.setSelected(null);
			}
			else
			{
				hanShared.setSelected("VERSION");

				// The edit panel gets a null name, because this listing has no config file behind
				// it.
				hanShared.setTextArea(new EditPanel(id, null));
				
				EventComm.receive("app", id, as, "versions", new VersionsCallback());
			}
		}
	}
	
	protected class VersionsCallback implements RequestCallback 
	{
		@Override
		public void onResponseReceived(Request request, Response response) 
		{
			JSONObject obj = AppShared.select(response.getText(), id);
			if (obj == null) 
			{
				return;
			}
			
			StringBuilder buf = new StringBuilder();
			
			// The output looks like "Channels\n  <chans>\nModules\n  <name> (<vers>)\n". A missing
			// "chans" prints "not set!", and a missing "mods" leaves only the heading.
			buf.append("Channels\n");
			
			JSONValue chVal = obj.get("chans");
			
			if (chVal != null)
			{
				buf.append("  " + chVal.isString().stringValue() + "\n");
			}
			else
			{
				buf.append("  not set!\n");
			}
			
			buf.append("Modules\n");
			
			JSONValue mdVal = obj.get("mods");
			
			if (mdVal != null)
			{
				JSONArray mods = mdVal.isArray();
				
				for (int i = 0; i < mods.size(); ++i)
				{
					JSONObject mod = mods.get(i).isObject();
					
					buf.append("  " + mod.get("name").isString().stringValue() +
							" (" + mod.get("vers").isString().stringValue() + ")\n");
				} 
			}
			
			// The String overload shows the text as it is, without the Base64 decoding used for
			// file content.
			hanShared.fillTextArea(buf.toString());
		}

		@Override
		public void onError(Request request, Throwable exception) 
		{
		}
	}
}
