package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.ITriggerHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionEnd;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionFinish;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStatus;

/**
 * The SectionMonitor class displays the status about the actual session,
 * like used time or number of samples.
 */

public class SectionMonitor extends Section implements IResponseHandler {
	protected Timer pollingTimer;
	
	protected Label duration;
	protected Label samples;
	
	public SectionMonitor(String style) {
		super(style);
		
		addStyleName("monitor");
		
		FlowPanel list = new FlowPanel();
		add(list);
		
		duration   = addField(list, style, PerpedesApp.Msg.Duration());
		samples    = addField(list, style, PerpedesApp.Msg.Samples());
		
		// Both finishing and ending the session stop polling, so no status requests continue once
		// the session is over.
		TriggerSessionFinish.getInstance().addHandler(new StopPollingHandler());
		TriggerSessionEnd.getInstance().addHandler(new StopPollingHandler());
		TriggerSessionStatus.getInstance().addHandler(this);
	}
	
	/**
	 * Adding non-editable fields to the monitor display
	 * @param cont The FlowPanel to put the field
	 * @param style The style of tha field (i.e. the css style class)
	 * @param lblText Label for the field
 	 * @return the value Label of the field
	 */
	protected Label addField(FlowPanel cont, String style, String lblText) {
		FlowPanel pan = new FlowPanel();
		pan.setStylePrimaryName(style);
		
		Label lblWig = new Label(lblText);
		lblWig.setStylePrimaryName("mon-lbl");
		pan.add(lblWig);
		
		Label boxWig = new Label();
		boxWig.setStylePrimaryName("mon-val");
		pan.add(boxWig);
		
		cont.add(pan);
		
		return boxWig;
	}
	
	/**
	 * showing and starting the monitor for a new session
	 */
	@Override
	public void init(PageDisplayer.Pg prev, JSONObject jsn) {
		duration.setText("");
		samples.setText("");
		startPolling();
	}
	
	protected class StopPollingHandler implements ITriggerHandler {
		@Override
		public void handleTrigger() {
			stopPolling();
		}
	}
	
	protected void startPolling() {
		// Guard against a second timer, since init() may run again while polling is still active.
		if (pollingTimer != null)
			return;
		
		pollingTimer = new Timer() {
			public void run() {
				TriggerSessionStatus.getInstance().triggerRequest();
			}
		};
		// The status is requested every 2000 ms until stopPolling() is called.
		pollingTimer.scheduleRepeating(2000);
	}
	
	protected void stopPolling() {
		if (pollingTimer == null)
			return;
		
		pollingTimer.cancel();
		pollingTimer = null;
	}
	
	@Override
	public void handleResponse(JSONObject resp) {
		String status = resp.get("s").isString().stringValue();
		if (! "success".equals(status)) {
			duration.setText("--");
			samples.setText("--");
			return;
		}
		
		JSONObject content = resp.get("c").isObject();
		
		// "dura" is in milliseconds and is rounded to whole seconds, e.g. 2600 gives
		// (2600+500)/1000 = 3, shown as "3s".
		duration.setText("" + ((int) ((content.get("dura").isNumber().doubleValue() + 500.) / 1000.)) + "s");
		// The count is shown as a double, e.g. "12.0".
		samples.setText("" + content.get("sams").isNumber().doubleValue());
	}
	
	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {}
}
