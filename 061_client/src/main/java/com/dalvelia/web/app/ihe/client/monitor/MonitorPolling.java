/*
 * Polls the monitor server once a second and routes each answer to the telemetry and trace
 * displays. The MonitorTimer sends the latest trace id and the set of pending ids.
 * MonitorRequestCallback then calls back handleSuccess or handleError, followed by handleAlways.
 * The shared inProgress flag allows at most one outstanding poll. init must run before polling
 * starts because the timer reads dispTraces.
 */
package com.dalvelia.web.app.ihe.client.monitor;

import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.dalvelia.web.app.ihe.client.monitor.comm.IMonitorResponseHander;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequest;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequestCallback;
import com.dalvelia.web.app.ihe.client.monitor.telemetry.DispTelemetry;
import com.dalvelia.web.app.ihe.client.monitor.traces.DispTraces;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Set;
import java.util.logging.Level;

public class MonitorPolling implements IMonitorResponseHander {

	protected DispTelemetry dispTelemetry;
	protected DispTraces dispTraces;

	protected boolean inProgress = false;

	protected Timer t;

	protected class MonitorTimer extends Timer {
		protected MonitorRequestCallback poller;

		public MonitorTimer(MonitorPolling poller) {
			this.poller = new MonitorRequestCallback(poller);
		}

		@Override
		public void run() {
			// A tick is skipped while a poll is still outstanding. The flag is cleared by
			// handleAlways, or by send when the request cannot be issued.
			if (inProgress) {
				return;
			}

			inProgress = true;
			send(dispTraces.getLatestId(), dispTraces.getPendingIds(), poller);
		}
	};

	public void init(DispTelemetry dispTelemetry, DispTraces dispTraces) {
		this.dispTelemetry = dispTelemetry;
		this.dispTraces = dispTraces;

		startPolling();
	}

	public void startPolling() {
		// Repeated calls do nothing while a timer exists, so two timers never run at once.
		if (t != null) {
			return;
		}

		t = new MonitorTimer(this);
		t.scheduleRepeating(1000);
		inProgress = false;
	}

	public void stopPolling() {
		if (t == null) {
			return;
		}

		t.cancel();
		t = null;
		inProgress = false;
	}

	public boolean isPolling() {
		if (t != null) {
			return true;
		}
		return false;
	}

	protected void send(long currAssocId, Set<Long> pending, RequestCallback callback) {
		try {
			// For a latest id of 42 and pending ids 3 and 7, this sends
			// "latestTraceId=42&pendingIds=3,7".
			MonitorRequest.call("poll",
					"latestTraceId=" + currAssocId + "&pendingIds=" + MonitorUtils.asCommaSeparated(pending, false), callback);
		} catch (RequestException e) {
			ConsoleLog.log(Level.SEVERE, "Request failed: " + e.toString());
			inProgress = false;
		}
	}

	// /////////////////////
	// implementation of IMonitorResponseHander

	@Override
	public void handleSuccess(JSONObject resp) {
		// Each key is optional: "tel" carries telemetry, "new" holds added traces and "pen" holds
		// updates to pending traces.
		JSONValue telVal = resp.get("tel");
		if (telVal != null) {
			dispTelemetry.updateTelemetry(telVal.isObject());
		}

		JSONValue newVal = resp.get("new");
		if (newVal != null) {
			dispTraces.addNewTraces(newVal.isArray());
		}

		JSONValue penVal = resp.get("pen");
		if (penVal != null) {
			dispTraces.updateTraces(penVal.isObject());
		}

		// The status is reported as Ok only after all three parts have been applied.
		dispTelemetry.updateStatus(Status.Ok);
	}

	@Override
	public void handleError(Status type) {
		dispTelemetry.updateStatus(type);
	}

	@Override
	public void handleAlways() {
		inProgress = false;
	}

}
