/*
 * Shows a PIX query result as a table of patient IDs with domain, assigning authority and XDS
 * flag, above which sits a success or error label. PortalPanel calls handleSuccess, handleError or
 * reset; each one sets what is visible and then calls updateSize. Selecting a row sends its
 * patient ID and domain ID back to PortalPanel, which starts an XDS query.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.cellview.client.RowStyles;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RequiresResize;
import com.dalvelia.web.app.ihe.client.portal.table.Table;
import com.dalvelia.web.app.ihe.client.portal.table.TableCol;
import com.dalvelia.web.app.ihe.client.portal.table.TableColStr;
import com.dalvelia.web.app.ihe.client.portal.table.TableSelectionListener;

import java.util.ArrayList;

public class PixQueryResultPanel extends FlowPanel implements RequiresResize, TableSelectionListener
{
	private PortalPanel portalPanel;
	/**
	 * CSS height applied while the table is visible. Scrollable panels start with "95%", which
	 * PortalPanel replaces with "160px".
	 */
	private String defaultHeight;
	private Label lblError, lblSuccess;
	private Table table;
	private ArrayList<TableCol<?>> tableCols;
	private boolean respectTableWidth;
	
	public PixQueryResultPanel(
		PortalPanel portalPanel,
		boolean scrollable,
		boolean respectTableWidth)
	{
		this.portalPanel = portalPanel;
		this.respectTableWidth = respectTableWidth;
		
		setStylePrimaryName("portal-vpanel");
		addStyleName("portal-margin-tlr");
		addStyleName("portal-align-items-start");

		lblError = new Label();
		lblError.setStylePrimaryName("portal-error");
		lblError.addStyleName("portal-padding");
		lblError.setVisible(false);
		add(lblError);
		
		lblSuccess = new Label();
		lblSuccess.setStylePrimaryName("portal-success");
		lblSuccess.setVisible(false);
		add(lblSuccess);

		// Passing this panel as the listener routes row selection to handleTableSelection.
		table = new Table(scrollable,false,this);
		if ( scrollable )
			defaultHeight = "95%";
		table.setVisible(false);
		// Applies the hidden-table sizing before any results exist.
		updateSize();
		add(table.getTable());
		
		tableCols = new ArrayList<TableCol<?>>();
		tableCols.add(new TableColStr("Patient ID", "id", 300));
		// Two keys reach into a nested object, here the result's domain.id and domain.name.
		tableCols.add(new TableColStr("Domain ID", "domain", "id", 300));
		tableCols.add(new TableColStr("Domain Name", "domain", "name", 300));
		tableCols.add(new TableColStr("Assigning Authority", "assigner", 300));
		TableColStr colIsXds;
		tableCols.add(colIsXds = new TableColStr("XDS Domain", "isXds", 120));
		colIsXds.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		colIsXds.setDefaultSortAscending(false);
		
		table.setColumns(tableCols);
		table.setSorting(colIsXds);
		RowStyles<JSONObject> rowStyles = new RowStyles<JSONObject>() {
			@Override
			public String getStyleNames(
				JSONObject obj, 
				int rowIndex)
			{
				// Rows whose isXds flag is true get an extra style; null adds no class. The flag
				// must be a JSON boolean.
				if ( obj.get("isXds").isBoolean().booleanValue() ) {
					return "portal-table-row-isxds";
				}
				
				return null;
			}
		};
		table.setRowStyles(rowStyles);
	}
	
	public void setDefaultHeight(
		String defaultHeight)
	{
		this.defaultHeight = defaultHeight;
	}
	
	@Override
	public void onResize()
	{
		table.onResize();
	}

	/**
	 * A non-scrollable panel takes the table's total column width plus 10 px while the table
	 * shows, and 100% otherwise. A scrollable panel sizes only the table, and only when
	 * respectTableWidth is set. The height uses defaultHeight only while the table shows.
	 */
	private void updateSize()
	{
		if ( !table.isScrollable() ) {
			if ( table.isVisible() )
				setWidth((table.getTotalColumnWidth()+10) + "px");
			else
				setWidth("100%");
		}
		else if ( respectTableWidth ) {
			table.setWidth((table.getTotalColumnWidth()+10) + "px");
		}
		if ( table.isVisible() )
			getElement().getStyle().setProperty("height", defaultHeight);
		else
			getElement().getStyle().clearProperty("height");
	}
	
	@Override
	public void handleTableSelection(
		Table table)
	{
		JSONObject sel = table.getSelectedItem();
		// A null selection is ignored, so no XDS query starts without a selected row.
		if ( sel != null )
			handleSelected(sel);
	}
	
	private void handleSelected(
		JSONObject obj)
	{
		String patId = obj.get("id").isString().stringValue();
		JSONObject domain = obj.get("domain").isObject();
		String domainId = domain.get("id").isString().stringValue();
		portalPanel.handlePixPatientSelected(patId,domainId);
	}

	public void handleSuccess(
		JSONObject res)
	{
		JSONArray results = res.get("results").isArray();
		table.setItems(results);

		// Pre-selects the first row flagged isXds and stops there; if no row is flagged, nothing
		// is selected.
		for ( int i = 0; i < results.size(); i++ ) {
			JSONObject result = results.get(i).isObject();
			if ( result.get("isXds").isBoolean().booleanValue() ) {
				table.setSelectedItem(result);
				break;
			}
		}
		
		// The label drops its bottom border only when a table follows it. For example, 3 results
		// show "PIX Patient IDs (3)" with the table, and 0 results show "(0)" with no table.
		if ( results.size() > 0 )
			lblSuccess.addStyleName("portal-noborderbot");
		else
			lblSuccess.removeStyleName("portal-noborderbot");
		
		lblSuccess.setText("PIX Patient IDs (" + results.size() + ")");
		lblSuccess.setVisible(true);
		lblError.setVisible(false);
		table.setVisible(results.size()>0);
		updateSize();
	}

	public void handleError(
		JSONObject res)
	{
		// Clears old rows so a failed query leaves no stale results in the table.
		table.clearItems();
		lblError.setText("PIX QUERY ERROR: " + res.get("error").isString().stringValue());
		lblError.setVisible(true);
		lblSuccess.setVisible(false);
		table.setVisible(false);
		updateSize();
	}

	public void reset()
	{
		lblError.setVisible(false);
		lblSuccess.setVisible(false);
		table.setVisible(false);
		updateSize();
	}
}
