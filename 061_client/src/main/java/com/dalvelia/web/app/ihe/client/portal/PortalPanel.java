/*
 * Top-level portal view that stacks the PIX query form, the PIX results and controls, and the XDS
 * results and controls, and sits between these panels and Portal. User actions call the do
 * methods, which reset the panels below and send a request. Portal calls back the handle methods,
 * which pass the JSON reply to the result and control panels. Selecting a PIX row chains into an
 * XDS query, and a floating MessagePanel shows messages.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RootLayoutPanel;

public class PortalPanel extends FlowPanel implements RequiresResize
{
	private Portal portal;

	private PixQueryPanel pixQueryPanel;
	private PixQueryResultPanel pixQueryResultPanel;
	private PixControlsPanel pixControlsPanel;
	private XdsQueryResultPanel xdsQueryResultPanel;
	private XdsControlsPanel xdsControlsPanel;
	
	private MessagePanel msgPanel;

	public PortalPanel(
		RootLayoutPanel rootLayoutPanel)
	{
		this.portal = new Portal();
		
		setStylePrimaryName("portal-panel");
		
		pixQueryPanel = new PixQueryPanel(this);
		add(pixQueryPanel);
		
		// Scrollable, with the table sized to its column width and a fixed 160 px height while
		// rows show.
		pixQueryResultPanel = new PixQueryResultPanel(this, true, true);
		pixQueryResultPanel.setDefaultHeight("160px");
		add(pixQueryResultPanel);
		
		pixControlsPanel = new PixControlsPanel(this);
		add(pixControlsPanel);
		
		xdsQueryResultPanel = new XdsQueryResultPanel(this, true, false);
		add(xdsQueryResultPanel);
		
		xdsControlsPanel = new XdsControlsPanel(this);
		add(xdsControlsPanel);
		
		msgPanel = new MessagePanel(rootLayoutPanel);
	}
	
	@Override
	public void onResize()
	{
		pixQueryResultPanel.onResize();
		xdsQueryResultPanel.onResize();
	}
	
	public void doPixQuery(
		String patId,
		String domainId,
		boolean filterByXdsDomainId,
		String filterByDomainIds,
		String filterByAssigningAuthorityNames)
	{
		// Everything below the form is reset first, so results from an earlier query do not stay
		// visible while the new one runs.
		pixQueryResultPanel.reset();
		pixControlsPanel.setVisible(false);
		
		xdsQueryResultPanel.reset();
		xdsControlsPanel.setVisible(false);
		
		portal.pixQuery(this, patId, domainId, filterByXdsDomainId, filterByDomainIds, filterByAssigningAuthorityNames);
	}
	
	public void handlePixQuerySuccess(
		JSONObject res)
	{
		pixQueryResultPanel.handleSuccess(res);
		pixControlsPanel.handleSuccess(res);
	}
	
	public void handlePixQueryError(
		JSONObject res)
	{
		pixQueryResultPanel.handleError(res);
		pixControlsPanel.handleError(res);
		// A failed PIX query also clears the XDS panels, so no XDS results stay on screen.
		xdsQueryResultPanel.reset();
		xdsControlsPanel.setVisible(false);
	}
	
	public void handlePixPatientSelected(
		String patId,
		String domainId)
	{
		doXdsQuery(patId,domainId);
	}
	
	public void doXdsQuery(
		String patId,
		String domainId)
	{
		xdsQueryResultPanel.reset();
		xdsControlsPanel.setVisible(false);
		
		portal.xdsQuery(this, patId, domainId);
	}
	
	public void handleXdsQuerySuccess(
		JSONObject res)
	{
		xdsQueryResultPanel.handleSuccess(res);
		xdsControlsPanel.handleSuccess(res);
	}

	public void handleXdsQueryError(
		JSONObject res)
	{
		xdsQueryResultPanel.handleError(res);
		xdsControlsPanel.handleError(res);
	}
	
	public void doXdsDownload()
	{
		xdsQueryResultPanel.downloadDocuments(portal);
	}
	
	public void handleXdsDownloadSuccess(
		String url)
	{
		hideModalMessage();
		openUrl(url);
	}

	public void handleXdsDownloadError(
		JSONObject res)
	{
		// The server's error text is escaped because MessagePanel renders HTML; the literal <br>
		// tags stay as markup. The message shows for 3 seconds and replaces the text of any modal
		// message.
		showMessage("XDS download failed!<br><br>" + SafeHtmlUtils.htmlEscape(res.get("error").isString().stringValue()), 3000);
	}

	public void showXdsSOAPs()
	{
		xdsQueryResultPanel.showSOAPs();
	}
	
	public void openUrl(String url)
	{
		// Server replies give paths below the servlet, so the servlet path is prefixed before the
		// current window ("_self") navigates.
		url = "/ihe/cmd/portal" + url;
		Window.open(url, "_self", "");
	}
	
	public void openTab(String url, String title)
	{
		url = "/ihe/cmd/portal" + url;
		WindowOpener.openTab(url, title);
	}
	
	public void showMessage(
		String msg)
	{
		msgPanel.show(msg);		
	}

	public void showMessage(
		String msg,
		int time)
	{
		msgPanel.show(msg,time);		
	}

	public void showModalMessage(
		String msg)
	{
		msgPanel.modal(msg);		
	}
	
	public void hideModalMessage()
	{
		msgPanel.hide();
	}
}
