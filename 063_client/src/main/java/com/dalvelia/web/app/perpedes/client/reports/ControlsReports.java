/*
 * Builds the report page's filter bar: a mode box offering today, recent, date and patient filters
 * that all write into one shared FilterModelReport, plus a refresh button. Changing the mode,
 * clicking refresh and edits inside any filter all end in triggerRequest, which updates the button
 * from the model's validity and forwards to the target page. The selected mode is saved to
 * LocalConfig and restored on construction.
 */
package com.dalvelia.web.app.perpedes.client.reports;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.cfg.LocalConfig;
import com.dalvelia.web.lib.portal.client.filter.IFilterHandler;
import com.dalvelia.web.lib.portal.client.filter.pat.FilterPatient;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;
import com.dalvelia.web.lib.portal.client.ui.ModeBox;

public class ControlsReports extends Controls implements ChangeHandler {
	protected ModeBox<FilterModelReport> modes = new ModeBox<FilterModelReport>();
	protected FlexButton refreshReports;
	protected FilterModelReport model;

	public ControlsReports(IControlHandler target, FilterModelReport model) {
		super(target);
		this.model = model;

		// One handler instance is shared by all filters and the button, so every path reaches the
		// same triggerRequest.
		RefreshReports refresh = new RefreshReports();
		modes.addItem(new FilterToday(model, refresh));
		modes.addItem(new FilterRecent(model, refresh));
		modes.addItem(new FilterDate(model, refresh));
		modes.addItem(new FilterPatient(model, refresh, LocalConfig.Filtering.ByName.toString()));
		modes.setStylePrimaryName("rep-filter");
		modes.addChangeHandler(this);
		leftPan.add(modes);
		// Restores the mode the user last chose, matched by the Filtering name each filter was
		// created with.
		modes.setSelected(LocalConfig.getInstance().getReportFiltering().toString());

		// The button starts enabled only if the model can already form a query.
		refreshReports = new FlexButton(FlexButton.Type.Commit, model.isValid(), PerpedesApp.Msg.RefreshWorklist(), refresh);
		refreshReports.setStylePrimaryName("controls-refresh");
		rightPan.add(refreshReports);
	}

	@Override
	public void onChange(ChangeEvent event) {
		// Saves the new mode before querying so the choice survives a reload.
		LocalConfig.getInstance().setReportFiltering(LocalConfig.Filtering.parse(modes.getSelected()));
		triggerRequest();
	}

	protected class RefreshReports implements ClickHandler, IFilterHandler
	{
		@Override
		public void onClick(ClickEvent event) {
			triggerRequest();
		}
		@Override
		public void onChange(Interaction type) {
			// Any filter interaction, whether Commit or Progress, is treated like a button click.
			onClick(null);
		}
	}

	@Override
	public void triggerRequest()
	{
		// The button tracks validity; GaitReports later disables it while a query runs via
		// setQueryEnabled.
		refreshReports.setEnabled(model.isValid());
		target.triggerRequest();
	}

	@Override
	public void setQueryEnabled(boolean enabled)
	{
		refreshReports.setEnabled(enabled);
	}
}
