/*
 * Loads a list box of error logs on first use and shows the log the user picks. A click on the
 * empty box disables it and requests "errs". The reply is sorted by date in descending order and
 * loaded below a blank "NONE" entry, and then the box is re-enabled. Picking an entry swaps the
 * shared text area for a log panel and requests that log. Picking the blank entry closes the panel
 * and clears the selection. The selection is stored with an "_ERR" suffix, so it never equals a
 * bare log or config name.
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

public class AppErrHandler extends AppHandler
{
	protected ListBox propErrs;
	
	/**
	 * Orders entries by their "date" strings in descending order, because o2 is compared against
	 * o1.
	 */
	protected class LogsComp implements Comparator<JSONObject>
	{
		@Override
		public int compare(JSONObject o1, JSONObject o2)
		{
			return o2.get("date").isString().stringValue().compareTo(
					o1.get("date").isString().stringValue());
		}
	}
	
	protected long currTimestamp = -1;

	public AppErrHandler(AppShared hanShared, ListBox propErrs)
	{
		super(hanShared);
		this.propErrs = propErrs;
		
		// Clicks load the list, and changes of the chosen entry show a log.
		propErrs.addClickHandler(new RequestErrsHandler());
		propErrs.addChangeHandler(new ShowErrHandler());
	}
	
	public void update(JSONObject log)
	{
	}
	
	protected class RequestErrsHandler implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			// After a successful load the box holds at least the blank entry, so later clicks send
			// no request.
			if (propErrs.getItemCount() == 0)
			{
				// Disabled while the request is pending; each callback outcome below re-enables
				// it.
				propErrs.setEnabled(false);
				
				EventComm.receive("app", id, as, "errs", 
						new RequestLogsCallback());
			}
		}
	}
	
	protected class RequestLogsCallback implements RequestCallback 
	{
		@Override
		public void onResponseReceived(Request request, Response response) 
		{
			// A missing client entry leaves the list empty, so a later click asks again.
			JSONObject resp = AppShared.select(response.getText(), id);
			if (resp == null)
			{
				propErrs.setEnabled(true);
				return;
			}

			propErrs.clear();
			// Blank first entry whose value "NONE" lets the user close the shown log.
			propErrs.addItem("", "NONE");
			
			JSONValue logsVal = resp.get("errs");
			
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
					
					// The text is the date plus the error count, for example an "errs" of 3.0 adds
					// " (3)". The value is the file name used in the later "err=" request.
					String name = log.get("date").isString().stringValue() +
							" (" + (int) log.get("errs").isNumber().doubleValue() + ")";
					String file = log.get("name").isString().stringValue();
					
					propErrs.addItem(name, file);
				}
			}
			
			propErrs.setEnabled(true);
		}

		@Override
		public void onError(Request request, Throwable exception) 
		{
			propErrs.setEnabled(true);
		}
	}

	protected class ShowErrHandler implements ChangeHandler
	{
		@Override
		public void onChange(ChangeEvent event)
		{
			String name = propErrs.getSelectedValue();
			
			// The blank entry closes the panel and clears the selection.
			if (name.equals("NONE"))
			{
				hanShared.removeTextArea();
				hanShared.setSelected(null);
			}
			else
			{
				if (!name.equals(hanShared.getSelected()))
				{
					hanShared.removeTextArea();
					// The suffix keeps this selection apart from the same name picked as a plain
					// log or config.
					hanShared.setSelected(name + "_ERR");

					hanShared.setTextArea(new LogPanel(id, name));
					
					// The reply goes to ShowLogsCallback, which decodes the content into the log
					// panel.
					EventComm.receive("app", id, as, "err=" + name,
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
			// null means the reply holds no entry for this id, so the panel stays empty.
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
