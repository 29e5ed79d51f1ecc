/*
 * Runs one slave's profiling sessions and shows their progress. A START command in
 * notifySlaveCommand makes startProfiling embed a renderer frame, broadcast the new session id and
 * request activation. ActivateCallback then resets Timing and starts the load. Window messages
 * from the host's origin reach eventListener: the first one closes the load measurement and builds
 * the Mode, and each one ends a render measurement and triggers the next Mode iteration. STOP and
 * KILL go through stopProfiling, which clears mode and the frame. The fields running, sId, mod and
 * mode, plus the Timing singleton, carry state between these steps.
 */
package com.dalvelia.web.slave.client.internal;

import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.lib.event.client.ICallbackHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.slave.client.EventComm;
import com.dalvelia.web.slave.client.ISlaveHandler;

import java.util.logging.Level;

/**
 * Slave pane containing all GUI widgets and formatting infos.
 *
 */
public class SlavePanel extends VerticalPanel implements ICallbackHandler, ISlaveHandler {
	
	protected HorizontalPanel statusLine;
	protected Label header;
	protected Label status;

	protected SimplePanel render;
	protected TimingPanel timing;

	protected String host;
	protected String id;

	/**
	 * Set in startProfiling and cleared in stopProfiling, so a repeated START or STOP is ignored
	 * while the panel is already in that state.
	 */
	protected boolean running = false;
	
	protected String sId;
	protected String mod;
	
	/**
	 * Stays null until the first message after loading, and is reset to null on stop; while it is
	 * null, eventListener sends no further events.
	 */
	protected Mode mode;
	
	/**
	 * Constructor.
	 * 
	 * @param host Host name string (e.g. 'http://localhost:8888').
	 */
	public SlavePanel(String host) {
		this.host = host;

		setStylePrimaryName("slave-panel");
		
		statusLine = new HorizontalPanel();
		statusLine.setStylePrimaryName("slave-statusline");

		header = new Label("Slave");
		header.setStylePrimaryName("slave-header");
		statusLine.add(header);
		
		status = new Label("Connecting...");
		status.setStylePrimaryName("slave-status");
		statusLine.add(status);

		add(statusLine);
		
		timing = new TimingPanel();
		add(timing);

		render = new SimplePanel();
		render.setStylePrimaryName("slave-render");
		add(render);
		
		// Must run after host is assigned, because the native code reads host to work out the
		// origin it accepts.
		injectEventListener(this, false);
	}
	
	/* Registers a window 'message' listener that forwards the data of messages from the host's origin to eventListener. */
	private native void injectEventListener(SlavePanel panel, boolean useCapture) /*-{
	  	var hostUrl = panel.@com.dalvelia.web.slave.client.internal.SlavePanel::host;
	  	var a = $doc.createElement('a');
	  	a.href = hostUrl ? hostUrl : $wnd.location.href;
	  	var hostPart = a.host;
	  	if ((a.protocol == 'http:' && a.port == '80') || (a.protocol == 'https:' && a.port == '443')) {
	  		hostPart = a.hostname;
	  	}
	  	var expectedOrigin = a.protocol + '//' + hostPart;
	  	var ecb = function(e) { if (panel == null || e.origin !== expectedOrigin) { return; } panel.@com.dalvelia.web.slave.client.internal.SlavePanel::eventListener(Ljava/lang/String;)(e.data); };
	  	if ($wnd.addEventListener) {
	  		$wnd.addEventListener('message', ecb, useCapture);
	  	} else {
	  		$wnd.attachEvent('onmessage', ecb);
	  	}
	}-*/;

	/**
	 * Post registration finished handler.
	 * @param result Response
	 *  
	 */
	public void eventFinished(IResultInfo result) {
		// The registration result must hold a string "id"; otherwise this line throws before
		// connecting or setting a close handler.
		id = result.get("id").isString().stringValue();
		header.setText(id);
		EventComm.connect(id);
		status.setText("Connected.");
		
		Window.addCloseHandler(new SlaveDetachHandler(id));
	}
	
	/**
	 * Post registration failure handler.
	 */
	public void eventFailed() {
		ConsoleLog.log(Level.SEVERE, "Connect failed");
	}
	
	/**
	 * Slave command callback.
	 * 
	 * @param command Payload
	 */
	@Override
	public void notifySlaveCommand(JSONObject command) {
		// Commands other than START, STOP and KILL fall through all branches and change nothing.
		String cmd = command.get("cmd").isString().stringValue();
		
		if ("START".equals(cmd)) {
			String loadUrl = command.get("url").isString().stringValue();
			String perfMod = command.get("mod").isString().stringValue();

			startProfiling(loadUrl, perfMod);
		} else if ("STOP".equals(cmd)) {
			stopProfiling(new EndCallback());
		} else if ("KILL".equals(cmd)) {
			// If no session is running, stopProfiling returns at once and only the disconnect
			// below takes effect.
			stopProfiling(new KillCallback());
			EventComm.disconnect();
			status.setText("Disconnected.");
		}
	}
	
	protected void broadcastState() {
		JSONObject updt = new JSONObject();
		updt.put("id", new JSONString(id));
		updt.put("sId", new JSONString(sId));
		
		EventComm.sendSlaveUpdatedEvent(updt);
	}
	
	protected void startProfiling(String url, String mode) {
		if (running) {
			return;
		}
		running = true;
		status.setText("Starting...");
		// A fresh id per session, e.g. id "s1" with the clock at 5000 gives "s1_5000".
		sId = id + "_" + System.currentTimeMillis();
		mod = mode;
		
		String frameUrl = host + "/va/renderer.html?sId=" + sId + "&disp=pg.ds";
		Frame renFrame = new Frame(frameUrl);
		renFrame.setStylePrimaryName("slave-render-frame");
		FrameElement.as(renFrame.getElement()).setFrameBorder(0);
		render.setWidget(renFrame);
		
		broadcastState();

		// The load is sent only from ActivateCallback, so it always follows a successful
		// activation response.
		EventComm.sendActivatePerfEvent(host, sId, new ActivateCallback(url));
	}
	
	protected class ActivateCallback implements RequestCallback {
		protected String url;
		public ActivateCallback(String url) {
			this.url = url;
		}
		
		public void onResponseReceived(Request request, Response response) {
			status.setText("Tracing actvated...");
			
			// The reset must come first: announceLoadingStart keeps any nonzero start, so without
			// it a second session would reuse the first session's load start.
			Timing.getInstance().announceReset();
			Timing.getInstance().announceLoadingStart();
			timing.update();

			EventComm.sendLoadEvent(host, sId, url, new LoadCallback());
		}

		public void onError(Request request, Throwable exception) {
		}
	}
	
	protected class LoadCallback implements RequestCallback {
		public void onResponseReceived(Request request, Response response) {
			status.setText("Loading...");
		}

		public void onError(Request request, Throwable exception) {
		}
	}
	
	/**
	 * Any message that fails to parse, is not a JSON object, or has an "o" key is logged and
	 * dropped; every other message counts as a finished render.
	 */
	protected void eventListener(final String msg) {
		try {
			JSONValue val = JSONParser.parseStrict(msg);
			JSONObject obj = val.isObject();
			if (obj.containsKey("o")) { // messages carrying an 'o' key are ignored
				ConsoleLog.log(Level.INFO, "ignored: " + msg);
				return;
			}
		} catch (Throwable th) {
			ConsoleLog.log(Level.INFO, "ignored: " + msg);
			return;
		}

		// This is true only for the first accepted message of a run, so the Mode is built once per
		// session; an unknown mod yields null and no iterations follow.
		if (Timing.getInstance().announceLoadingFinish()) {
			status.setText("Profiling...");
			mode = ModeFactory.getInstance().createMode(mod, host, sId);
		}
		
		// Non-null only when more than 2 s have passed since the last batch, so samples reach the
		// coordinator in batches.
		JSONArray samples = Timing.getInstance().announceTotalFinished(msg);
		if (samples != null) {
			JSONObject updt = new JSONObject();
			updt.put("id", new JSONString(id));
			updt.put("sId", new JSONString(sId));
			updt.put("sam", samples);
			EventComm.sendSlaveUpdatedEvent(updt);
		}
		timing.update();
		
		Mode currentMode = mode;
		if (currentMode != null) {
			// The total start is stamped just before the next event goes out, so the next message
			// measures that request's round trip.
			Timing.getInstance().announceTotalStart();
			currentMode.iterate();
		}
	}

	protected void stopProfiling(RequestCallback cb) {
		if (!running) {
			return;
		}
		running = false;
		// Clearing mode breaks the loop of iterate calls; later messages only update timings.
		mode = null;
		
		render.clear();
		status.setText("Stopping session...");
		EventComm.sendSessionEndEvent(host, sId, cb);
	}

	protected class EndCallback implements RequestCallback {
		public void onResponseReceived(Request request, Response response) {
			status.setText("Connected.");
		}

		public void onError(Request request, Throwable exception) {
		}
	}

	protected class KillCallback implements RequestCallback {
		public void onResponseReceived(Request request, Response response) {
			EventComm.disconnect();
			status.setText("Disconnected.");
		}

		public void onError(Request request, Throwable exception) {
		}
	}
}
