/*
 * Shows the report list page: the filter controls edit a shared FilterModelReport, and
 * triggerRequest sends its query through TriggerStudyRefresh, whose answers come back to
 * handleResponse or handleError. Only one query runs at a time; a request made meanwhile sets
 * queryPending, and the next response is then thrown away and replaced by a fresh query. A busy
 * icon appears only when a query takes longer than 250 ms. Results are sorted by patient name and
 * rebuilt as ReportEntry rows.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.perpedes.client.cfg.ServerConfig;
import com.dalvelia.web.app.perpedes.client.common.OrderUtils;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.portal.GaitPage;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerStudyRefresh;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

public class GaitReports extends GaitPage
	implements IControlHandler, IResponseHandler
{
	protected FilterModelReport model = new FilterModelReport();
	protected ControlsReports filter;
	protected FlowPanel reports = new FlowPanel();

	public GaitReports()
	{
		setStylePrimaryName("rep-main");

		filter = new ControlsReports(this, model);
		add(filter);
		reports.setStylePrimaryName("rep-entries");
		add(reports);

		// Subscribes for the page's whole lifetime, so responses reach this page even while it is
		// hidden.
		TriggerStudyRefresh.getInstance().addHandler(this);
	}

	@Override public String getIconName() { return "icons/portal-reports.svg"; }
	
	@Override
	public void show()
	{
		Timer timer = new Timer()
		{
			@Override public void run() {
				// ServerConfig.getInstance() is called before the query, and the zero-delay timer
				// runs both after show() has returned.
				ServerConfig.getInstance();
				triggerRequest();
			}
		};
		// schedule immediately
		timer.schedule(0);
	}
	
	@Override public void refresh() { }

	protected BusyDisplay queryInProgress = null;
	protected boolean queryPending = false;

	public void triggerRequest()
	{
		// A query is still running, so only remember that a newer one is needed.
		if ( queryInProgress != null )
		{
			queryPending = true;
			return;
		}
		reports.clear();
		// An invalid model leaves the list empty and sends no request, and the button stays
		// enabled.
		if ( !model.isValid() ) return;
		filter.setQueryEnabled(false);
		queryInProgress = new BusyDisplay();
		// Cancelled when the answer arrives, so fast answers never show the spinner.
		queryInProgress.schedule(250);

		TriggerStudyRefresh.getInstance().triggerRequest(model.getQueryParams());
	}
	public void handleResponse(JSONObject resp)
	{
		/* check "pending" first */
		if ( queryPending )
		{
			/* a new query has overtaken the old query -- do not update "as is" */
			queryPending = false;
			if ( !model.isValid() ) {
				// Nothing more to send, so end the in-progress state and re-enable the button.
				if ( queryInProgress != null ) queryInProgress.cancel();
				queryInProgress = null;
				filter.setQueryEnabled(true);
				return;
			}
			// queryInProgress stays set, so calls made before this new answer arrives are again
			// marked pending.
			TriggerStudyRefresh.getInstance().triggerRequest(model.getQueryParams());
			return;
		}

		/* cancel the busy display of the long running query */
		if ( queryInProgress != null ) queryInProgress.cancel();
		queryInProgress = null;

		/* parse the JSON result message */
		JSONValue statVal = resp.get("s");
		// The status string under "s" decides the outcome; only "success" reads the report array
		// under "c".
		String statStr = statVal.isString().stringValue();

		/* handle success or failure */
		if ( "success".equals(statStr) )
		{
			JSONArray val = resp.get("c").isArray();
			update(val);
		}
		else
		{
			// Any other status empties the list and passes the whole response to the error
			// handling.
			update(new JSONArray());
			ErrorHandling.getInstance().handleFailed("Query reports", resp);
		}
		filter.setQueryEnabled(true);
	}
	/**
	 * Network errors end the running query, so later triggerRequest calls start a new query.
	 */
	public void handleError(int status, String reason, RequestInfo reqInfo)
	{
		if ( queryInProgress != null ) queryInProgress.cancel();
		queryInProgress = null;
		// Cleared as well, so a request queued behind the failed one is dropped and not sent
		// later.
		queryPending = false;
		reports.clear();
		filter.setQueryEnabled(true);
		ErrorHandling.getInstance().handleNetworkError("Query reports", status, reason, reqInfo);
	}

	protected class BusyDisplay extends Timer
	{
		@Override
		public void run()
		{
			Image busy = new Image("icons/busyGrey.gif");
			busy.setStylePrimaryName("wl-edit-busy");
			reports.add(busy);
		}
	}

	public void update(JSONArray unordered)
	{
		// Sorted by patient name before the old rows are removed and new ones are built.
		JSONArray ordered = sort(unordered);
		reports.clear();
		for ( int i = 0; i < ordered.size(); i++)
		{
			JSONObject report = ordered.get(i).isObject();
			ReportEntry entry = new ReportEntry();
			entry.update(report);
			reports.add(entry);
		}
	}

	protected static JSONArray sort(JSONArray list)
	{
		return OrderUtils.sortByPatName(list);
	}
	
	@Override public void reset()
	{
		reports.clear();
	}
}
