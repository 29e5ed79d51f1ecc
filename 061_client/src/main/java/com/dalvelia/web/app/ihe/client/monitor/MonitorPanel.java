/*
 * Stacks a telemetry display above a trace list, both sharing one MonitorPolling. The init call
 * comes last because it starts the timer, whose first tick reads the trace list.
 */
package com.dalvelia.web.app.ihe.client.monitor;

import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.ihe.client.monitor.telemetry.DispTelemetry;
import com.dalvelia.web.app.ihe.client.monitor.traces.DispTraces;

public class MonitorPanel extends FlowPanel {

	protected MonitorPolling polling = new MonitorPolling();

	public MonitorPanel() {
		setStylePrimaryName("monitor-tracing");

		DispTelemetry dispStats = new DispTelemetry(polling);
		add(dispStats);

		DispTraces dispTraces = new DispTraces();
		add(dispTraces);

		polling.init(dispStats, dispTraces);
	}

}
