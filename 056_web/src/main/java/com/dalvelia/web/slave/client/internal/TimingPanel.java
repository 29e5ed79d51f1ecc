/*
 * Shows the latest load and render durations from the Timing singleton as a row of six labels.
 * update copies each getter's text into its label. A label shows an empty string while its start
 * or finish time is still zero, e.g. before the first render completes.
 */
package com.dalvelia.web.slave.client.internal;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

/**
 * Timing display panel.
 *
 */
public class TimingPanel extends HorizontalPanel {
	protected Label load;
	protected Label java;
	protected Label resam;
	protected Label nativ;
	protected Label compr;
	protected Label total;

	/**
	 * Constructor.
	 */
	public TimingPanel() {
		setStylePrimaryName("slave-timing");
		
		load = new Label();
		load.setStylePrimaryName("slave-timing-load");
		add(load);

		java = new Label();
		java.setStylePrimaryName("slave-timing-java");
		add(java);
		
		resam = new Label();
		resam.setStylePrimaryName("slave-timing-resam");
		add(resam);
		
		nativ = new Label();
		nativ.setStylePrimaryName("slave-timing-nativ");
		add(nativ);

		compr = new Label();
		compr.setStylePrimaryName("slave-timing-compr");
		add(compr);

		total = new Label();
		total.setStylePrimaryName("slave-timing-total");
		add(total);
	}
	
	/**
	 * Update panel with latest values.
	 */
	public void update() {
		// Called after Timing changes, after the load starts and after each render message, so the
		// labels reflect the last finished measurement.
		Timing t = Timing.getInstance();
		load.setText(t.getLoading());
		java.setText(t.getJava());
		resam.setText(t.getResampling());
		nativ.setText(t.getNative());
		compr.setText(t.getCompression());
		total.setText(t.getTotal());
	}
}
