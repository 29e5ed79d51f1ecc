/*
 * Lists an application's log files on first use, shows the one picked, and reloads the current log
 * when the server reports a change. A click on the empty box disables it and requests "logs". The
 * reply is sorted by date in descending order below a blank "NONE" entry and a fixed "Current"
 * entry. Picking an entry swaps the shared text area for a log panel and requests its content, and
 * the blank entry closes it. update compares the "ts" value with the last one seen and re-requests
 * "log=CURRENT" only while that entry is selected.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.app.LogPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLogHandler extends AppHandler
{
	protected ListBox propLogs;
	
	protected class LogsComp implements Comparator<JSONObject>
	{
		@Override
		public int compare(JSONObject o1, JSONObject o2)
		{
			return o2.get("date").isString().stringValue().compareTo(
					o1.get("date").isString().stringValue());
		}
	}
	
	/**
	 * Last "ts" value seen; -1 until an update brings one.
	 */
	protected long currTimestamp = -1;

	public AppLogHandler(AppShared hanShared, ListBox propLogs)
	{
		super(hanShared);
		this.propLogs = propLogs;
		
		propLogs.addClickHandler(new RequestLogsHandler());
		propLogs.addChangeHandler(new ShowLogHandler());
	}
	
	public void update(JSONObject log)
	{
		JSONValue currTsVal = log.get("ts");
		
		if (currTsVal != null)
		{
			// JSON numbers arrive as doubles and are cut to a long here.
			long currTs = (long) currTsVal.isNumber().doubleValue();
			
			// reload the current log when it changed while being shown
			if (currTimestamp != currTs)
			{
				// The log is reloaded only while "Current" is the shared selection; otherwise only
				// the new timestamp is recorded.
				if ("CURRENT".equals(hanShared.getSelected()))
				{
					EventComm.receive("app", id, as, "log=CURRENT", 
							new ShowLogsCallback());
				}
				
				// The timestamp is recorded in both cases, so a change seen while another item is
				// shown triggers no reload later.
				currTimestamp = currTs;
			}
		}
	}
	
	protected class RequestLogsHandler implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			// After a successful load the box holds at least two entries, so later clicks send no
			// request.
			if (propLogs.getItemCount() == 0)
			{
				propLogs.setEnabled(false);
				
				EventComm.receive("app", id, as, "logs", 
						new RequestLogsCallback());
			}
		}
	}
	
	protected class RequestLogsCallback implements RequestCallback 
	{
		@Override
		public void onResponseReceived(Request request, Response response) 
		{
			JSONObject resp = AppShared.select(response.getText(), id);
			if (resp == null)
			{
				propLogs.setEnabled(true);
				return;
			}

			propLogs.clear();
			propLogs.addItem("", "NONE");
			// Its value "CURRENT" is the selection name that update checks before reloading.
			propLogs.addItem("Current", "CURRENT");
			
			JSONValue logsVal = resp.get("logs");
			
			if (logsVal != null)
			{
				JSONArray logs = logsVal.isArray();

				List<JSONObject> sorted = new ArrayList<JSONObject>();

				for (int i = 0; i < logs.size(); ++i)
				{
					sorted.add(logs.get(i).isObject());
				}

				Collections.sort(sorted, new LogsComp());

				for (int i = 0; i < sorted.size(); ++i)
				{
					JSONObject log = sorted.get(i);
					
					// For example a size of 12.0 shows "(12 KB)". An "errs" below zero adds "
					// (F)", one above zero such as 2 adds " (2)", and zero adds nothing.
					String name = log.get("date").isString().stringValue() +
							" (" + (int) log.get("size").isNumber().doubleValue() + " KB)";
					String file = log.get("name").isString().stringValue();
					
					int errs = (int) log.get("errs").isNumber().doubleValue();
					
					if (errs < 0)
					{
						name += " (F)";
					}
					else if (errs > 0)
					{
						name += " (" + errs + ")";
					}
					
					propLogs.addItem(name, file);
				}
			}
			
			propLogs.setEnabled(true);
		}

		@Override
		public void onError(Request request, Throwable exception) 
		{
			propLogs.setEnabled(true);
		}
	}

	protected class ShowLogHandler implements ChangeHandler
	{
		@Override
		public void onChange(ChangeEvent event)
		{
			String name = propLogs.getSelectedValue();
			
			// The blank entry closes the panel and clears the selection.
			if (name.equals("NONE"))
			{
				hanShared.removeTextArea();
				hanShared.setSelected(null);
			}
			else
			{
				// Picking the entry already shown sends no new request.
				if (!name.equals(hanShared.getSelected()))
				{
					hanShared.removeTextArea();
					// Stores the raw value, so picking "Current" sets "CURRENT", which update
					// watches for.
					hanShared.setSelected(name);

					hanShared.setTextArea(new LogPanel(id, name));
					
					EventComm.receive("app", id, as, "log=" + name,
						new ShowLogsCallback());
				}
			}
		}
	}
	
	protected class ShowLogsCallback implements RequestCallback 
	{
		@Override
		public void onResponseReceived(Request request, Response response) 
		{
			// null means the reply holds no entry for this id, so the panel keeps its content.
			JSONObject obj = AppShared.select(response.getText(), id);
			if (obj == null) 
			{
				return;
			}
			
			hanShared.fillTextArea(obj);
		}

		@Override
		public void onError(Request request, Throwable exception) 
		{
		}
	}
}
