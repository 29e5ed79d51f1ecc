/*
 * Shows whether telemetry is being received, and clicking the text pauses or resumes polling. It
 * combines two inputs: the poller's polling flag and the last status pushed through
 * updateStatus(Status). It redraws only when either input differs from what was last drawn.
 * Unknown is shown while no status has arrived and Pause whenever polling is off; otherwise it
 * shows Receiving or Error according to the status.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.ihe.client.monitor.MonitorPolling;
import com.dalvelia.web.app.ihe.client.monitor.comm.IMonitorResponseHander;

public class DispTelemetryRcv extends FlowPanel implements ClickHandler {
	protected MonitorPolling poller;
	protected Label state = new Label();
	protected IMonitorResponseHander.Status status = null;
	/**
	 * Starts as Ok while status starts as null, so the first redraw in the constructor always runs
	 * and shows Unknown.
	 */
	protected IMonitorResponseHander.Status shownStatus = IMonitorResponseHander.Status.Ok;
	protected boolean shownPolling = false;

	public DispTelemetryRcv(MonitorPolling poller) {
		setStylePrimaryName("telem-item-rcv");

		this.poller = poller;
		add(state);
		updateStatus();
		state.addClickHandler(this);
	}

	public void updateStatus(IMonitorResponseHander.Status status) {
		this.status = status;
		updateStatus();
	}

	/**
	 * ClickHandler implementation
	 */
	@Override
	public void onClick(ClickEvent event) {
		if (poller.isPolling()) {
			poller.stopPolling();
			// Redrawn right after the toggle because the polling flag changed without any new
			// status arriving.
			updateStatus();
		} else {
			poller.startPolling();
			updateStatus();
		}
	}

	/********************************************
	 * GFX helpers
	 ********************************************/

	protected void updateStatus() {
		if (!((shownPolling == poller.isPolling()) && (shownStatus == status))) {
			shownPolling = poller.isPolling();
			shownStatus = status;

			// A null status takes precedence over the pause state.
			if (shownStatus == null) {
				state.setText("Unknown");
				state.setStylePrimaryName("status-unknown");
			} else if (shownPolling) {
				if (shownStatus == IMonitorResponseHander.Status.Ok) {
					state.setText("Receiving");
					state.setStylePrimaryName("status-ok");
				} else if ((shownStatus == IMonitorResponseHander.Status.NotAllowed)
						|| (shownStatus == IMonitorResponseHander.Status.NotAvailable)
						|| (shownStatus == IMonitorResponseHander.Status.ServerError)) {
					state.setText("Error");
					state.setStylePrimaryName("status-error");
				} else {
					state.setText("Unknown");
					state.setStylePrimaryName("status-unknown");
				}
			} else {
				state.setText("Pause");
				state.setStylePrimaryName("status-warning");
			}
		}
	}
}
