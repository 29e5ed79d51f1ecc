/*
 * Holds two buttons that open the SOAP request and the SOAP response of the latest PIX query in a
 * new tab. The panel stays hidden until a query returns. The URLs are taken from the JSON result
 * and stored, so each click uses the ones from the most recent reply.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;

public class PixControlsPanel extends FlowPanel
{
	private Button btnShowSoapReq;
	private Button btnShowSoapRsp;
	private String soapReqUrl;
	private String soapRspUrl;

	public PixControlsPanel(
		final PortalPanel portalPanel)
	{
		setStylePrimaryName("portal-hpanel");
		addStyleName("portal-margin-tlr");
		
		add(new LabeledComponent(btnShowSoapReq = new Button("Show Request SOAP")));
		btnShowSoapReq.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(
				ClickEvent event)
			{
				portalPanel.openTab(soapReqUrl, "PIX Query Request");
			}});

		add(new LabeledComponent(btnShowSoapRsp = new Button("Show Response SOAP")));
		btnShowSoapRsp.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(
				ClickEvent event)
			{
				portalPanel.openTab(soapRspUrl, "PIX Query Response");
			}});
		
		setVisible(false);
	}

	public void handleSuccess(JSONObject res)
	{
		handleSoapUrls(res);
		setVisible(true);
	}
	
	public void handleError(JSONObject res)
	{
		handleSoapUrls(res);
		// On error the panel appears only if the server still returned at least one SOAP URL.
		setVisible(soapReqUrl != null || soapRspUrl != null);
	}

	private void handleSoapUrls(JSONObject res)
	{
		// A missing key leaves the URL null; a key that is present must hold a JSON string.
		soapReqUrl = res.containsKey("soapReqUrl") ? res.get("soapReqUrl").isString().stringValue() : null;
		soapRspUrl = res.containsKey("soapRspUrl") ? res.get("soapRspUrl").isString().stringValue() : null;
	}
}
