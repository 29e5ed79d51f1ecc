/*
 * Lays out an analysis screen of four decorated panels (pressure distribution, gait cycle event
 * consistency, ground reaction force and statistics) above a bottom bar with a time scroller, and
 * lets the user choose how many past gait cycles to analyze. paintContent stores each data frame,
 * passes it to every sub-panel and re-initialises the scroller range. repaint only redraws once
 * such data has arrived. deactivate saves the viewing time, speed and auto-scroll state, and
 * activate sends them as one asynchronous time event to uiPath, so leaving the screen and
 * returning restores the position.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.dalvelia.web.app.host.client.gui.StyleUtil;
import com.dalvelia.web.app.host.client.gui.display.NeuroTherapyDisplay;
import com.dalvelia.web.app.host.client.gui.display.neuro.DateTimeHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroContentPanel;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroText;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class NeuroTherapyAnalysisPanel extends NeuroTherapyMainPanel {

	/**
	 * Pixel gap between neighbouring panels and above the bottom bar.
	 */
	private static final int Space = 2;
	/**
	 * Choices in the list box, in the same order; selectedIndex indexes into this array.
	 */
	private static final int[] cycleCounts = new int[] {1, 2, 3, 8, 15, 20, 30, 50, 100, 2000 };
	private String uiPath;
	
	private DecoratorPanel dispPressurePlate;
	private DecoratorPanel dispGRF;
	private DecoratorPanel dispStats;
	private DecoratorPanel dispEvents;
	
	protected NeuroContentPanel controlsPanelBot;
	
	protected NeuroTherapyTimeScroller scroller;
	protected DateTimeHandler txtDateTimeHandler;
	
	protected PressurePlateDataClient plateData;
	/**
	 * Stays negative until the first paintContent, so a deactivate before any data saves a
	 * position that activate will not send.
	 */
	private double currentDataTimeMillis = -10000;

	private List<INeuroTherapyPanel> panelList = new ArrayList<INeuroTherapyPanel>();
	
	private Panel additionalControls;
	private ListBox gaitCycleListBox;
	/**
	 * Index 4 selects 15 past cycles by default.
	 */
	private int selectedIndex = 4;
	
	/**
	 * A value of -1 means no saved position, so activate sends no time event until deactivate has
	 * stored one that is at least 0.
	 */
	private double lastViewingPosition = -1;
	private int lastSpeed;
	private boolean lastAuto;
	
	public NeuroTherapyAnalysisPanel(String uiPath) {
		this.uiPath = uiPath;
		
		String bodyBackgroundColor = StyleUtil.getBodyBackgroundColor();

		getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
		getElement().getStyle().setBackgroundColor(bodyBackgroundColor);
		
		Label lab1 = new Label("Analyze past");
		Label lab2 = new Label("gait cycles");
		
		gaitCycleListBox = new ListBox();
		
		// Items are added in array order, so a list index maps straight to cycleCounts.
		for(int c : cycleCounts) {
			gaitCycleListBox.addItem("" + c);
		}
		gaitCycleListBox.setSelectedIndex(selectedIndex);
		gaitCycleListBox.getElement().getStyle().setMarginLeft(5, Style.Unit.PX);
		gaitCycleListBox.getElement().getStyle().setMarginRight(5, Style.Unit.PX);
		gaitCycleListBox.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				handleGaitCycleCountChanged();
			}});

		lab1.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
		gaitCycleListBox.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
		lab2.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
		
		additionalControls = new FlowPanel();
		additionalControls.add(lab1);
		additionalControls.add(gaitCycleListBox);
		additionalControls.add(lab2);
		
		GroundReactionForcePanel panelGRF = new GroundReactionForcePanel();
		StatisticsPanel panelStats = new StatisticsPanel();
		PressurePlateGaitogramCombiPanel panelPressure = new PressurePlateGaitogramCombiPanel();
		GaitCycleEventPanel panelEvents = new GaitCycleEventPanel();
		
		panelGRF.setSynchronized(false);
		panelGRF.setRepetition(50);
		panelGRF.setShowLiveData(false);

		panelPressure.setSmallPanelRatio(1.0/3.0);
		panelPressure.setAllowPanelOverlap(true);
		panelPressure.setPanelVisible(1);
		panelPressure.getGaitogramPanel().setShowEvents(true);
		
		dispGRF = new DecoratorPanel("Ground Reaction Force", panelGRF);
		dispPressurePlate = new DecoratorPanel("Pressure Distribution", panelPressure);
		dispStats = new DecoratorPanel("Statistics", panelStats);
		dispEvents = new DecoratorPanel("Gait Cycle Event Consistency", panelEvents);

		// The order of this list sets the order of the paintContent and repaint calls.
		panelList.add(panelGRF);
		panelList.add(panelStats);
		panelList.add(panelPressure);
		panelList.add(panelEvents);
		
		final String tooltipDateTime =
				"Paste Date/Time in the format YYYY-MM-DD HH:MM:SS\nPaste Date in the format YYYY-MM-DD\nPaste Time in the format HH:MM:SS";
		
		NeuroText txtDate = new NeuroText();
		txtDate.setTitle("Date\n"+tooltipDateTime);
		
		NeuroText txtTime = new NeuroText();
		txtTime.setTitle("Time\n"+tooltipDateTime);
		
		controlsPanelBot = new NeuroContentPanel();
		controlsPanelBot.setStylePrimaryName("neuro-controls-panel-bot");
		
		txtDateTimeHandler = new DateTimeHandler(uiPath, txtDate, txtTime);
		scroller = new NeuroTherapyTimeScroller(uiPath, txtDateTimeHandler);
		    		
		scroller.setSmallIncrementText("Scroll forward one interval", "Play forward (1 x)");
		scroller.setSmallDecrementText("Scroll back one interval", "Play backwards (1 x)");
		scroller.setLargeIncrementText("Scroll forward five seconds", "Play forward (2 x)");
		scroller.setLargeDecrementText("Scroll back five seconds", "Play backwards (2 x)");
		
		controlsPanelBot.add(scroller);
		add(controlsPanelBot);
		
		add(dispPressurePlate);
		add(dispGRF);
		add(dispStats);
		add(dispEvents);
	}
	
	@Override
	public void setPixelSize(int w, int h) {
		// Zero or negative sizes are ignored and leave the current layout as it is.
		if(w<=0 || h<=0)
			return;

		super.setPixelSize(w, h);
		
		int cpbHeight = controlsPanelBot.getOffsetHeight();
		
		// Height left after the bottom bar, the gap and two more pixels; for example, h=600 with a
		// 40px bar gives 600-42-2=556.
		int availableHeight = h - (cpbHeight + Space) - 2 - 0 - 0;
			availableHeight = Math.max(0, availableHeight);
		
		int availableWidth = w;
			availableWidth = Math.max(0, availableWidth);
		
		// Pins the bar so its bottom edge meets the bottom of this panel.
		setWidgetPosition(controlsPanelBot, 0, h-cpbHeight-0);

		{
			int ppX = 0;
			int ppY = 0;

			// Top row: pressure takes a quarter of the width and half the height, and events take
			// the rest of the width. With 800x556 available, pressure is 199x277 at (0,0) and
			// events are 599x277 at (201,0).
			int ppW = (int)(availableWidth / 4.0 - 1);
			int ppH = (int)(availableHeight / 2.0 - 1);
			
			dispPressurePlate.setPixelSize(ppW, ppH);
			setWidgetPosition(dispPressurePlate, ppX, ppY);
			
			int evtX = ppX + ppW + Space;
			int evtY = ppY;
			int evtW = availableWidth - ppW - Space;
			int evtH = (int)(availableHeight / 2.0 - 1);
	
			dispEvents.setPixelSize(evtW, evtH);
			setWidgetPosition(dispEvents, evtX, evtY);
			
			// Bottom row: GRF takes two thirds of the width and statistics the remainder, each
			// filling the height left below the top row. With 800x556, GRF is 532x278 at (0,279)
			// and statistics 266x278 at (534,279).
			int grfX = ppX;
			int grfY = ppY + ppH + Space;
			int grfW = (int)(availableWidth*2.0 / 3.0 - 1);
			int grfH = availableHeight - ppH - 1;
			
			dispGRF.setPixelSize(grfW, grfH);
			setWidgetPosition(dispGRF, grfX, grfY);
			
			int statX = grfX + grfW + Space;
			int statY = evtY + evtH + Space;
			int statW = availableWidth - grfW - Space;
			int statH = availableHeight - evtH - 1;
			
			dispStats.setPixelSize(statW, statH);
			setWidgetPosition(dispStats, statX, statY);
		}
		
		controlsPanelBot.setWidth(w+"px");
		controlsPanelBot.setWidgetPosition(scroller, 0, 0);
		scroller.layout();
		
		// Redraws at the new sizes, which does nothing until plate data has arrived.
		repaint();
	}

	@Override
	public void activate() {
		// Reapplies the chosen cycle count to the shared TherapyManager each time the screen is
		// shown.
		TherapyManager.INSTANCE.setShowPastCycles(cycleCounts[selectedIndex]);
		if(lastViewingPosition >= 0) {
			JSONObject payload = new JSONObject();
			payload.put("time", new JSONNumber(lastViewingPosition));
			payload.put("auto", JSONBoolean.getInstance(lastAuto));
			payload.put("speed", new JSONNumber(lastSpeed));

			// Asks the time source to resume at the position saved by deactivate, with the saved
			// auto-scroll flag and speed.
			IEvent e = EventManager.getInstance().createEvent("time.set.therapy");
			e.setDestination(uiPath);
			e.setDiscardInfo(EventDiscardInfo.Single);
			e.setPayload(payload);
			e.sendAsync();

		}
	}

	@Override
	public void deactivate() {
		lastViewingPosition = currentDataTimeMillis;
		lastSpeed = scroller.getSpeedFactor();
		// meta can still be null if no metadata has arrived yet, and auto-scroll is then saved as
		// off.
		lastAuto = meta==null?false:meta.shouldAutoScroll;
	}
	
	@Override
	public Panel getControlsPanel() {
		return additionalControls;
	}
	
	@Override
	public void updateMetadata(NeuroTherapyDisplay.Metadata meta) {
		super.updateMetadata(meta);
		
		// Keeps the scroller's auto-scroll state in step with the metadata.
		scroller.setAutoScroll(meta.shouldAutoScroll, false);
	}
	
	@Override
	public void repaint() {
		if(plateData == null)
			return;

		// Each sub-panel is guarded, so one that throws only logs a warning and the rest still
		// draw.
		for(INeuroTherapyPanel p : panelList) {
			try {
				p.repaint();
			}catch(Exception e) {
				log(Level.WARNING, e.getMessage());
			}
		}
	}

	@Override
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		this.plateData = plateData;
		this.currentDataTimeMillis = dataTimeMillis;
		
		for(INeuroTherapyPanel p : panelList) {
			try {
				p.paintContent(this.plateData, this.currentDataTimeMillis);
			}catch(Exception e) {
				log(Level.WARNING, e.getMessage());
			}
		}
		
		// Runs after the sub-panels, using the stored frame and time.
		updateScroller();
	}
	
	protected void handleGaitCycleCountChanged() {
		// Stores the index so that activate can reapply the same count later.
		selectedIndex = gaitCycleListBox.getSelectedIndex();
		TherapyManager.INSTANCE.setShowPastCycles(cycleCounts[selectedIndex]);
	}
	
	private void updateScroller() {
		// The range runs from 0 to the data length minus one sample, so the last position is the
		// start of the final sample; for example, 60000 ms at 10 ms samples gives 59990. meta must
		// already be set here.
		double oneSampleMillis = plateData.getSampleMillis();
		scroller.init((long)(meta.dataLengthMillis - oneSampleMillis), 0,
				(long)currentDataTimeMillis, 50, 2985);
	}
	
	private void log(Level lvl, String message) {
		// The runtime class's simple name is used as the prefix, so messages from subclasses name
		// the subclass.
		ConsoleLog.log(lvl, this.getClass().getSimpleName() + " - " + message); 
	}

}
