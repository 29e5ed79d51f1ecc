package com.dalvelia.web.master.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.master.client.EventComm;

/**
 * This class implements the control panel.
 * Internally, it contains a data panel and action panel.
 */
public class ControlPanel extends HorizontalPanel {
	
	/**
	 * The action buttons act on all slaves at once, and each sends its event with a null id.
	 */
	protected VerticalPanel actionPanel;

	protected Label btnStart;			
	protected Label btnStop;
	protected Label btnKill;
	
	protected DataPanel dataPanel;
	
	/**
	 * Creates the control panel.
	 */
	public ControlPanel()	{

		setStylePrimaryName("master-ctrl");
		
		actionPanel = new VerticalPanel();
		actionPanel.setStylePrimaryName("master-ctrl-actions");
		
		btnStart = new Label("Start all");
		btnStart.setStylePrimaryName("master-ctrl-start");
		btnStart.addClickHandler(new StartClickHandler());
		actionPanel.add(btnStart);
		
		btnStop = new Label("Stop all");
		btnStop.setStylePrimaryName("master-ctrl-stop");
		btnStop.addClickHandler(new StopClickHandler());
		actionPanel.add(btnStop);

		btnKill = new Label("Kill all");
		btnKill.setStylePrimaryName("master-ctrl-kill");
		btnKill.addClickHandler(new KillClickHandler());
		actionPanel.add(btnKill);

		add(actionPanel);

		dataPanel = new DataPanel();
		add(dataPanel);
	}

	/**
	 * Give access to the data panel to observe data set input of all slaves.
	 * @return data panel
	 */
	public DataPanel getDataPanel() {
		return dataPanel;
	}
	
	// ***************************************** local click handlers *****************************************
	
	/*
	 * This click handler sends a start event for all slaves.
	 */
	protected class StartClickHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			// Reads the data set string at click time, so later edits in the data panel take
			// effect on the next start.
			EventComm.sendStartProfileEvent(dataPanel.getDataLoadString(), "zoom", null);
		}
	}

	/*
	 * This click handler sends a stop event.
	 */
	protected class StopClickHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			EventComm.sendStopProfileEvent(null);
		}
	}

	/*
	 * This click handler sends a kill event.
	 */
	protected class KillClickHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			// Nothing is sent if the user cancels the confirmation.
			if (Window.confirm("Really disconnect all slaves?")) EventComm.sendKillProfileEvent(null);
		}
	}

}
