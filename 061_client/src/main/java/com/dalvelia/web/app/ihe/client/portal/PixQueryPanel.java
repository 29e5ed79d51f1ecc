/*
 * Builds the PIX query form: patient ID, domain ID, a checkbox to filter by XDS domain ID, and two
 * ';'-separated filter lists. The button passes all five values to PortalPanel.doPixQuery.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;

public class PixQueryPanel extends FlowPanel
{
	private TextBox txtPatId;
	private TextBox txtDomainId;
	private CheckBox checkFilterByXdsDomainId;
	private TextBox txtFilterByDomainIds;
	private TextBox txtFilterByAssigningAuthorityNames;
	private Button btnQuery;
	
	public PixQueryPanel(
		final PortalPanel portalPanel)
	{
		setStylePrimaryName("portal-hpanel");
		addStyleName("portal-margin-tlr");

		add(new LabeledComponent("Patient ID *", txtPatId = new TextBox(), 200));
		add(new LabeledComponent("Domain ID *", txtDomainId = new TextBox(), 300));
		
		add(new LabeledComponent("Filter by ...", checkFilterByXdsDomainId = new CheckBox("XDS Domain ID"), 150));
		add(new LabeledComponent("Domain IDs (separated by ';')", txtFilterByDomainIds = new TextBox(), 300));
		add(new LabeledComponent("Assigning Authority Names (separated by ';')", txtFilterByAssigningAuthorityNames = new TextBox(), 300));
		
		add(new LabeledComponent(btnQuery = new Button("PIX Query")));
		btnQuery.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(
				ClickEvent event)
			{
				// Values are read when the button is clicked and passed as entered. Nothing here
				// trims them, splits them on ';' or checks that the fields marked "*" are filled.
				portalPanel.doPixQuery(txtPatId.getText(), txtDomainId.getText(), checkFilterByXdsDomainId.getValue(), txtFilterByDomainIds.getText(), txtFilterByAssigningAuthorityNames.getText());
			}});

		// The two required fields start out filled with sample values.
		String patId="1000200112", domainId="1.2.40.0.10.1.4.3.1";
		
		txtPatId.setText(patId);
		txtDomainId.setText(domainId);
	}
}
