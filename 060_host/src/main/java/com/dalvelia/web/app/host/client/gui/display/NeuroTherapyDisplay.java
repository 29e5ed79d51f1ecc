/*
 * Hosts a pressure-plate therapy view with a top toggle bar that switches between a live panel and
 * an analysis panel, and plays back streamed sample data over time. Content arrives through
 * setContent and timing metadata through updateProperties; both lead to updateData, which builds
 * or merges the local sample buffer, confirms receipt to the server and decides whether to
 * re-anchor client and server clocks. The first buffer is only built from bulk content; anything
 * else first triggers a bulk request. Repainting runs through animation frames throttled to a
 * fixed frame rate, and the view time is clamped to the loaded sample range.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.animation.client.AnimationScheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.shared.math.MeanVarianceSlidingWindow;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.web.app.host.client.gui.StyleUtil;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroButton;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroContentPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroToggle;
import com.dalvelia.web.app.host.client.gui.display.neuro.therapy.NeuroTherapyAnalysisPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.therapy.NeuroTherapyLivePanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.therapy.NeuroTherapyMainPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.therapy.PressurePlateDataClient;
import com.dalvelia.web.app.host.client.gui.display.neuro.therapy.TherapyManager;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Random;
import java.util.logging.Level;

public class NeuroTherapyDisplay extends CustomDisplay {

	/**
	 * Pixel insets of the content from the left, right and top edges; InsetR also serves as the
	 * bottom inset when the panel height is computed.
	 */
	public static final int InsetL = 10, InsetR=10, InsetT=10;
	public static final int Space = 8;

	/**
	 * Target lag in milliseconds behind the newest sample during auto-scroll; it is also passed to
	 * the sliding-window constructor for the offset statistics.
	 */
	public static final int TargetOffsetMillis = 100;
	
	/**
	 * Playback settings parsed from the "ri" object of updateProperties; defaults apply only until
	 * the first parse.
	 */
	public static class Metadata {
		public double dataAcqTimeMillis = -1;
		public double dataLengthMillis = 0;
		public double viewMillis = 0;
		public long serverTimeMillis = 0;
		public boolean shouldAutoScroll = false;
		public double autoSpeedFactor = 1;
	}	
	
	
	/**
	 * Reuses the existing widget only when its uid matches, and then casts it without a check, so
	 * a matching uid on another widget type throws ClassCastException.
	 */
	public static NeuroTherapyDisplay modOrCreate(SerializedWidget w, IHPWidget exist, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane) {
		String wigUid = w.getWigUid();
		if (exist != null && exist.getWigUid().equals(wigUid)) {
			NeuroTherapyDisplay nd = (NeuroTherapyDisplay) exist;
			mod(nd, w);
			return nd;
		}
		
		return create(wigUid, w, pgPlane, dsPlane);
	}
	
	/**
	 * Integer.parseInt throws on a missing or non-numeric "dsNr", "tileIdx" or "updateIdx"; the
	 * "mouse" value is parsed strictly only when present.
	 */
	protected static NeuroTherapyDisplay create(String wigUid, SerializedWidget w, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane) {
		int dsNr = Integer.parseInt(w.get("dsNr"));
		int tileIdx = Integer.parseInt(w.get("tileIdx"));
		int updateIdx = Integer.parseInt(w.get("updateIdx"));
		
		String mouseInteraction = w.get("mouse");
		JSONObject mouseInteractionJson = (mouseInteraction != null) ? (JSONParser.parseStrict(mouseInteraction).isObject()) : null;
		
		return new NeuroTherapyDisplay(dsNr, tileIdx, updateIdx, mouseInteractionJson, pgPlane, dsPlane, wigUid);
	}
	
	protected static void mod(NeuroTherapyDisplay nd, SerializedWidget w) {
	}
	

	protected DelayedPainterContext ctxt = new DelayedPainterContext();

	/* Metadata */
	protected JSONObject renContent;
	protected byte[] renBinary;
	
	/* Data body */
	protected PressurePlateDataClient plateData;


	/* GUI For live and analysis panels */
	protected NeuroContentPanel cPanel;
	private NeuroTherapyMainPanel livePanel, analysisPanel, activePanel;
	private NeuroContentPanel controlsPanelTop;
	private Panel additionalControls;

	
	
	/* Playback */
	protected boolean animationScheduled = false;
	/**
	 * Zero means not yet set; getCurrentTime fills it on its first call.
	 */
	private long systemStartTime = 0;
	private double lastRepaintMillis = 0;
	/**
	 * Data time last painted; -1 after a resync, so the forward-only clamp in repaint does not
	 * hold playback back.
	 */
	private double currentDataTimeMillis = -1;
	private double frameRate = 60;
	/**
	 * With 60 frames per second this is about 16.67 ms, the minimum gap between two repaints.
	 */
	private double frameMillis = 1000.0 / frameRate;
	
	/* Tracking metadata changes */
	private Metadata meta = null;
	/**
	 * Metadata parsed by updateProperties but not yet applied; updateData moves it into meta.
	 */
	private Metadata nextMeta = null;
	
	/* Client playback correction time */
	private long refServerTime = 0;
	private long refClientTime = 0;
	/**
	 * Collects the gap between the actual view time and the target lag behind the newest sample;
	 * getOffsetMillis derives the auto offset from it.
	 */
	private MeanVarianceSlidingWindow autoOffset = new MeanVarianceSlidingWindow(TargetOffsetMillis);
		
	/* Buttons */
	protected NeuroToggle toggleLive, toggleReview, toggleAnalysis;
	protected NeuroButton buttonTestEvent;
	protected Button buttonLast;
	
	/* Client Id */
	protected final String clientId;
	
	public NeuroTherapyDisplay(int dsNr, int tileIdx, int updateIdx, JSONObject mouseInteraction, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane, String wigUid) {
		super(wigUid, dsNr, tileIdx, updateIdx);
	
		// Ten random lowercase letters that tag bulk requests and receipt confirmations so the
		// server can tell clients apart.
		clientId = randomString(10);
		log(Level.INFO, "Client ID: " + clientId);
				
		final String bodyBackgroundColor = StyleUtil.getBodyBackgroundColor();		
		getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		setStylePrimaryName("neuro-content-panel");
		getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
						
		/* Content Panel */
		cPanel = new NeuroContentPanel();
		cPanel.setStylePrimaryName("neuro-content-panel");
		cPanel.getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
		add(cPanel);
		
		
		/* NeuroControlsPanel Top */
		controlsPanelTop = new NeuroContentPanel();
		controlsPanelTop.setStylePrimaryName("neuro-controls-panel-bot");
		
		/* Live Toggle */
		toggleLive = new NeuroToggle(null, null, "Live");
		toggleLive.setTitle("Live view");
		toggleLive.setDown(true);
		toggleLive.setPixelSize(150, -1);
		toggleLive.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handleViewChange(toggleLive);
			}
		});

		/* Analysis Toggle */
		toggleAnalysis = new NeuroToggle(null, null, "Analysis");
		toggleAnalysis.setTitle("Analysis view");
		toggleAnalysis.setDown(false);
		toggleAnalysis.setPixelSize(150, -1);
		toggleAnalysis.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handleViewChange(toggleAnalysis);
			}
		});
		
		/* Test Button */
		buttonTestEvent = new NeuroButton("Send Test Event");
		buttonTestEvent.setPixelSize(150, -1);
		buttonTestEvent.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				handleTestButtonPressed();
			}
		});
					
		/* Add buttons to top panel */
		controlsPanelTop.add(toggleLive);
		controlsPanelTop.add(toggleAnalysis);
		
		controlsPanelTop.setWidgetPosition(toggleLive, 0, 0);
		controlsPanelTop.setWidgetPosition(toggleAnalysis, 155, 0);
		// setPixelSize places the panel-specific controls to the right of this button.
		this.buttonLast = toggleAnalysis;
		
		/* Add widgets */		
		livePanel = new NeuroTherapyLivePanel(uiPath);
		analysisPanel = new NeuroTherapyAnalysisPanel(uiPath);
		// Live starts active and analysis hidden, matching the initial toggle states.
		activePanel = livePanel;
						
		analysisPanel.setVisible(false);		
		additionalControls = activePanel.getControlsPanel();		
		if (additionalControls != null)
			controlsPanelTop.add(additionalControls);
		
		cPanel.add(controlsPanelTop);
		cPanel.add(livePanel);
		cPanel.add(analysisPanel);
		
		log(Level.INFO, "Display created");
	}
	
	/**
	 * Non-positive sizes are ignored, so a hidden or unmeasured parent does not collapse the
	 * layout.
	 */
	@Override
	public void setPixelSize(int w, int h) {
	
		if ((w <= 0) || (h <= 0))
			return;
		
		super.setPixelSize(w, h);
		setWidgetPosition(cPanel, 0, 0);		
		cPanel.setPixelSize(w, h);
		
		/* Compute size of top controls panel */
		int cptHeight = controlsPanelTop.getOffsetHeight() + 4;
		// Example: w=800, h=600 and a 30 px toggle bar give cptHeight 34, width 780 and height
		// 600-34-10-10=546; negative results are clamped to 0.
		int availableWidth = w - InsetL - InsetR;
		int availableHeight = h - cptHeight - InsetT - InsetR;
		
		availableWidth = Math.max(0, availableWidth);
		availableHeight = Math.max(0, availableHeight);
		
		/* Configure top bar */
		cPanel.setWidgetPosition(controlsPanelTop, InsetL, InsetT);
		controlsPanelTop.setWidth(availableWidth + "px");
		
		/* Position additional user controls */
		if (additionalControls != null) {			
			
			// Starts 15 px right of the last toggle; with the analysis toggle at x=155 and 150 px
			// wide, addX is about 320, leaving 780-320=460 px.
			int addX = buttonLast.getAbsoluteLeft() - controlsPanelTop.getAbsoluteLeft() + buttonLast.getOffsetWidth() + 15;
			controlsPanelTop.setWidgetPosition(additionalControls, addX, 0);
			additionalControls.setPixelSize(availableWidth - addX, controlsPanelTop.getOffsetHeight());
		}
		
		/* Configure live panel */
		cPanel.setWidgetPosition(livePanel, InsetL, InsetT + cptHeight);
		livePanel.setPixelSize(availableWidth, availableHeight);	
		
		/* Configure analysis panel */
		cPanel.setWidgetPosition(analysisPanel, InsetL, InsetT + cptHeight);
		analysisPanel.setPixelSize(availableWidth, availableHeight);

		// Each layout change ends with a repaint of the current data time at the new size.
		repaintCurrentState();
	}

	
	/*
	 * GUI Handlers
	 */
	protected void handleTestButtonPressed() {
		IEvent e = EventManager.getInstance().createEvent("event.request.test");
		e.setDestination(uiPath);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.sendAsync();
	}
	
	/**
	 * Defaults assume the live toggle was clicked and are swapped for the analysis toggle.
	 */
	protected void handleViewChange(NeuroToggle button) {
		NeuroToggle otherButton = toggleAnalysis;
		NeuroTherapyMainPanel panelToShow = livePanel;
		NeuroTherapyMainPanel panelToHide = activePanel;
		
		if (button.equals(toggleAnalysis)) {
			otherButton = toggleLive;
			panelToShow = analysisPanel;						
		}
		
		button.setDown(true);
		otherButton.setDown(false);
		// Hiding before showing and deactivating before activating keeps a click on the already
		// active toggle correct: the same panel ends up visible and active.
		panelToHide.setVisible(false);
		panelToShow.setVisible(true);
		panelToHide.deactivate();
		panelToShow.activate();
		
		activePanel = panelToShow;
		
		// The old panel's controls are removed before the new panel's are added, so only one set
		// is in the bar.
		if (additionalControls != null)
			controlsPanelTop.remove(additionalControls);
		
		additionalControls = activePanel.getControlsPanel();
		if (additionalControls != null)
			controlsPanelTop.add(additionalControls);
		
		// Re-layout positions the new controls and repaints the newly active panel.
		setPixelSize(getWidth(), getHeight());
	}
		
	
	@Override
	public DelayedPainterContext getDelayedContext() {
		return ctxt;
	}

	/**
	 * Stores content and binary body, then treats it as new plate data.
	 */
	@Override
	protected void setContent(JSONObject renContent, byte[] content) {
		
		this.renContent = renContent;
		this.renBinary = content;
		updateData(true);
	}

	/**
	 * Returns without changes when "ri" is absent; a missing key inside "ri" makes the chained
	 * isNumber or isString call throw.
	 */
	@Override
	public void updateProperties(JSONObject info, String url) {
		
		JSONValue renInfVal = info.get("ri");
		if (renInfVal == null)
			return;
		
		JSONObject renInf = renInfVal.isObject();
		
		nextMeta = new Metadata();
		nextMeta.dataAcqTimeMillis = renInf.get("acq").isNumber().doubleValue();
		nextMeta.dataLengthMillis = renInf.get("len").isNumber().doubleValue();
		nextMeta.viewMillis = renInf.get("view").isNumber().doubleValue();
		// The server time is sent as a string and parsed to a long.
		nextMeta.serverTimeMillis = Long.parseLong(renInf.get("st").isString().stringValue());
		nextMeta.shouldAutoScroll = renInf.get("auto").isBoolean().booleanValue();		
		nextMeta.autoSpeedFactor = renInf.get("speed").isNumber().doubleValue();
		
		// The first metadata becomes current at once, so updateData sees no auto-scroll change the
		// first time.
		if (meta == null)
			meta = nextMeta;
		
		/* Repaint if in live data window */
		if (plateData != null && nextMeta.viewMillis >= plateData.getFirstSampleMillis() && nextMeta.viewMillis <= plateData.getLastSampleMillis()) {
		
			// Applies the new metadata without new data, only when the view time lies within the
			// loaded samples.
			updateData(false);	
		}
	}
	
	/*
	 * Interface methods
	 */

	@Override
	public void checkRemove() {
		// TODO: To be implemented
	}
	
	/**
	 * Asks the server for bulk data, which updateData needs to start or restart the buffer.
	 */
	private void requestBulkData() {
		JSONObject payload = new JSONObject();
		payload.put("cid", new JSONString(clientId));
		
		IEvent e = EventManager.getInstance().createEvent("event.request.bulk");
		e.setDestination(uiPath);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(payload);
		e.sendAsync();
	}
	
	/**
	 * Tells the server the newest sample time held by this client.
	 */
	private void sendConfirmation(double lastSampleMillis) {
		JSONObject payload = new JSONObject();
		payload.put("time", new JSONNumber(lastSampleMillis));
		payload.put("cid", new JSONString(clientId));
		
		IEvent e = EventManager.getInstance().createEvent("event.received.data");
		e.setDestination(uiPath);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(payload);
		e.sendAsync();
	}
	
	/*
	 * Notification of new data
	 */
	private void updateData(boolean newPlateData) {

		// The data has not arrived yet.
		if (renContent == null)
			return;

		// Content can arrive before any metadata; updateData then fails here, since playback needs
		// the server time and view settings.
		if (nextMeta == null)
			throw new IllegalStateException("No metadata received");
					
		// The previous metadata is kept only to detect auto-scroll or speed changes below.
		Metadata oldMeta = (meta == null) ? nextMeta : meta;
		meta = nextMeta;
		
		/* Update metadata */		
		livePanel.updateMetadata(meta);
		analysisPanel.updateMetadata(meta);
				
		/* Handle data */
		boolean isFirstData = (plateData == null);
		// Without a buffer, a metadata-only update paints nothing and non-bulk content cannot be
		// merged, so both return early.
		if (isFirstData) {
			// Can return if no data body is available.
			if (!newPlateData)
				return;
						
			// Only bulk data allows for merging; otherwise request it.
			boolean isBulk = renContent.get("bulk").isBoolean().booleanValue();
			if (!isBulk) {
				requestBulkData();
				return;
			}
		}
			
		// Records the old newest sample before merging; it is the reference for the lag
		// measurement below.
		if (newPlateData || isFirstData) {
			double lastSampleOld = (plateData == null) ? 0 : plateData.getLastSampleMillis();
			
			/* Update local data */
			if (isFirstData) {
				// The merge headroom given to the first buffer is 100000.
				plateData = PressurePlateDataClient.create(renContent, renBinary);
				plateData.setExtraSpaceForMerging(100000);
			}
			else {
				PressurePlateDataClient plateDataNew = PressurePlateDataClient.create(renContent, renBinary);
				// On a failed merge the buffer stays as it was and bulk data is requested, but
				// receipt is still confirmed with the old newest sample.
				if (!plateData.merge(plateDataNew)) {
					log(Level.WARNING, "Merge failed. "
							+ "Tried merging data ["
							+ plateData.getFirstSampleMillis() + "," 
							+ plateData.getLastSampleMillis() + "] "
							+ "with [" 
							+ plateDataNew.getFirstSampleMillis() + "," 
							+ plateDataNew.getLastSampleMillis() + "]. Requesting bulk data...");
					requestBulkData();
					
				}
			}
			// Shared statistics and the therapy manager are refreshed from the whole buffer after
			// each change.
			sendConfirmation(plateData.getLastSampleMillis());
			
			PressurePlateStatistics.DEFAULT.update(plateData);
			TherapyManager.INSTANCE.update(plateData);
			
			/* To Synchronize or not to synchronize: That is the question... */
			boolean autoScrollChange = (oldMeta.shouldAutoScroll != meta.shouldAutoScroll) || (oldMeta.autoSpeedFactor != meta.autoSpeedFactor);
			
			// Re-anchors clocks on first data, when auto-scroll is off, when scroll mode or speed
			// changed, or when the offset drifts past one second.
			if (isFirstData || !nextMeta.shouldAutoScroll || autoScrollChange || Math.abs(getOffsetMillis()) > 1000) {
			
				currentDataTimeMillis = -1;
				synchronizeClientServerTime();
			
			} else {
			
				// Example: old newest sample 5000 gives target 4900; a view time of 4950 adds a
				// gap of 50 to the window.
				double toAchieve = lastSampleOld - TargetOffsetMillis;
				double viewTime = getViewTime();
				double disc = viewTime - toAchieve;
			
				if (!isFirstData)
					autoOffset.update(disc);
			}

			// The panel receives the offset used for its drawing.
			activePanel.setOffsetMillis(getOffsetMillis());
		}
	
		
		repaintIfNecessary();
	}
	
	/**
	 * Anchors server time to the latest metadata and client time to now, and drops earlier gap
	 * samples since they refer to the old anchor.
	 */
	private void synchronizeClientServerTime() {
		
		log(Level.INFO, "Synchronizing client/server time...");
		
		refServerTime = meta.serverTimeMillis;
		refClientTime = System.currentTimeMillis();
		autoOffset.reset();
	}
	
	/**
	 * Skips when a frame is already pending, because that frame repaints, or when no data is
	 * loaded.
	 */
	private void repaintIfNecessary() {

		if (animationScheduled)
			return;
		
		if (plateData == null)
			return;
		
		repaint();
	}
	
	/*
	 * Animation, playback, and rendering
	 */
	protected double getCurrentTime() {

		/* System Start time */
		if (systemStartTime == 0)
			systemStartTime = System.currentTimeMillis();

		// The first call returns 0; later calls return milliseconds since then.
		return System.currentTimeMillis() - systemStartTime;
	}
	
	/**
	 * Extrapolates the view time from the metadata using the client clock and the server anchor.
	 */
	protected double getViewTime() {
	
		double f;
		f = (meta == null) ? 1 : meta.autoSpeedFactor;
		// Speed is 0 when auto-scroll is off, so the view time stays at viewMillis.
		f = (meta == null) ? 1 : (meta.shouldAutoScroll) ? (f) : (0d);
		
		long diffClient = System.currentTimeMillis() - refClientTime;
		long serverTime = refServerTime + diffClient;
		
		// Example: anchor 10000, 250 ms elapsed on the client and metadata server time 10100 give
		// 150; viewMillis 4000 at speed 2 yields 4300.
		long diffServer = serverTime - meta.serverTimeMillis;		
		
		return meta.viewMillis + diffServer * f;
	}
	
	/**
	 * The panel returns -Double.MAX_VALUE when it holds no offset of its own, and the offset then
	 * comes from the gap statistics.
	 */
	private double getOffsetMillis() {

		double o = activePanel.getOffsetMillis();
		if (o == -Double.MAX_VALUE) {
		
			double m = autoOffset.getMean();
			double std = (autoOffset.getCount() == 1) ? 0 : autoOffset.getStdDevUnbiased();
				
			// A non-negative mean gets a margin of 1.3 standard deviations, e.g. mean 40 and
			// deviation 10 give 53; with one sample the deviation counts as 0.
			if (m >= 0)
				o = m + 1.3 * std;
			else
				o = m;
		}
		
		return o;
	}
	
	/**
	 * Paints at the last computed data time without advancing playback.
	 */
	private void repaintCurrentState() {

		if (plateData == null)
			return;

		activePanel.paintContent(plateData, currentDataTimeMillis);
	}
	
	/**
	 * Advances the view time and paints at most once per frameMillis; an earlier call schedules a
	 * new frame instead.
	 */
	protected void repaint() {

		double currentTime = getCurrentTime();
		boolean forceFrameRate = false;
		boolean fixed = false;		
		if (fixed) {
			currentTime = lastRepaintMillis + frameMillis;
		}
		
						
		/* Compute paint delta */
		double paintDelta = currentTime - lastRepaintMillis;		
		if (paintDelta < frameMillis) {
									
			scheduleRepaint();				
			return;
		}
		lastRepaintMillis = currentTime;

		/* Retrieve some numbers */
		double firstSampleMillis = plateData.getFirstSampleMillis();
		double lastSampleMillis = plateData.getLastSampleMillis();
		
		double viewTime = getViewTime();
		double offset = getOffsetMillis();
		// During forward auto-scroll the view trails by the offset and never moves back from the
		// last painted time.
		if (meta != null && meta.shouldAutoScroll && meta.autoSpeedFactor > 0)
			viewTime = Math.max(currentDataTimeMillis, viewTime - offset);
		// Running past the newest sample re-anchors the clocks so later frames start from the
		// current metadata.
		if (viewTime > lastSampleMillis) {
			double diff = viewTime - lastSampleMillis;
			log(Level.WARNING, "Not enough data available. Need additional " + diff + " ms.");
			synchronizeClientServerTime();
		}
		// Clamps to the loaded range, e.g. a view of 5200 with samples 1000 to 5000 paints at
		// 5000.
		viewTime = Math.min(lastSampleMillis, viewTime);
		viewTime = Math.max(firstSampleMillis, viewTime);
		currentDataTimeMillis = viewTime;
				
		/* Repaint */
		repaintCurrentState();
		
		/* Keep animating while there is data left in the playback direction */
		boolean moreToDraw = (meta.autoSpeedFactor > 0 && currentDataTimeMillis < lastSampleMillis);
		// Continues playback backward for negative speeds until the first sample; at speed 0 no
		// frame is scheduled.
		moreToDraw = moreToDraw || (meta.autoSpeedFactor < 0 && currentDataTimeMillis > firstSampleMillis);
		if (meta.shouldAutoScroll && moreToDraw)
			scheduleRepaint();	
	}
			
	/**
	 * Prefixes each message with the class name.
	 */
	private void log(Level lvl, String message) {
		ConsoleLog.log(lvl, this.getClass().getSimpleName() + " - " + message);
	}
	
	/**
	 * At most one animation frame is pending at a time.
	 */
	private void scheduleRepaint() {
		
		if (animationScheduled)
			return;
		
		animationScheduled = true;
		AnimationScheduler.get().requestAnimationFrame(new AnimationScheduler.AnimationCallback() {
			@Override
			public void execute(double timestamp) {
				// The flag is cleared before repaint so that repaint can schedule the next frame.
				animationScheduled = false;
				repaint();
			}
		}, cPanel.getElement());
	}
	
	
    private String randomString(int length) {
    	int lower = 97, upper = 122;
        Random random = new Random();
        StringBuilder buffer = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
        	
            // nextFloat is below 1, so the value lies between 97 and 122, the letters 'a' to 'z'.
            int randomLimitedInt = lower + 
            		(int) (random.nextFloat() * (upper - lower + 1));
            buffer.append((char) randomLimitedInt);
        }
        return buffer.toString();
    }
}
