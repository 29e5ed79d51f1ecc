/*
 * Shows the server state's series, grouped by study, as a scrollable tree of checkboxes, and links
 * each checkbox to its Sty or Ser as that object's selection state. The constructor builds the
 * layout and calls update, which rebuilds the tree from ServerState.getContent. getContent here
 * returns that same list, so callers read the checkboxes through isSelected. Study boxes start
 * checked and series boxes start unchecked.
 */
package com.dalvelia.web.app.dcm.client.cstore.sto;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.dalvelia.web.app.dcm.client.cstore.ServerState;

import java.util.List;

/**
 * displays the uploaded series grouped by study as a tree of checkboxes. 
 * all studies are preselected.
 */
public class OptionSelection extends AbsolutePanel
{
	protected ServerState state;
	protected Tree root = new Tree();
	protected List<ServerState.Sty> studies;
	
	public OptionSelection( ServerState state )
	{
		this.state = state;
		setStylePrimaryName("option-selection");
		
		FlowPanel grid = new FlowPanel();
		ScrollPanel scrollGrid = new ScrollPanel(grid);
		scrollGrid.setSize("100%", "100%");

		grid.add(root);
		add(scrollGrid, 0,0 );
		
		update();
	}

	protected void update()
	{
		// Each call fetches new Sty and Ser objects, so lists from an earlier update stay bound to
		// the removed checkboxes.
		root.removeItems();
		
		// the list is sorted by study date
		studies = state.getContent();
		
		// now really transfer the data to the tree structure but in the given sorting order. 
		for( int sy = 0; sy < studies.size(); sy++ )
		{
			ServerState.Sty study = studies.get(sy);
			
			// The label is HTML (second argument true), so name, date and description are escaped
			// with entities kept; a name containing < shows literally.
			CheckBox styBox = new CheckBox(
					new StringBuilder("<b>").append( SafeHtmlUtils.htmlEscapeAllowEntities( study.pName ) ).append(" </b> ")
								.append( SafeHtmlUtils.htmlEscapeAllowEntities( study.date ) ).append(" <b> ")
								.append( SafeHtmlUtils.htmlEscapeAllowEntities( study.desc ) ).append(" </b> ").toString(), true );
			styBox.setValue(true);
			TreeItem styTree = new TreeItem(styBox);
			study.setSelState( styBox );
			
			List<ServerState.Ser> series = study.sers;
			
			for( int se = 0; se < series.size(); se++ )
			{
				ServerState.Ser serie = series.get(se);
				
				// Series come newest first from getContent, labelled like "date   desc  (12
				// instances)".
				CheckBox serBox = new CheckBox( new StringBuilder( SafeHtmlUtils.htmlEscapeAllowEntities( serie.date ) ).append("   ")
													.append( SafeHtmlUtils.htmlEscapeAllowEntities( serie.desc ) ).append( "  (" )
													.append( serie.count ).append(" instances)" ).toString(), true);
				TreeItem serTree = new TreeItem( serBox );
				serie.setSelState( serBox );
				styTree.addItem( serTree );
			}
			
			root.addItem(styTree);
		}
		
		
	}
	
	public List<ServerState.Sty> getContent()
	{
		// Returns the list from the last update, whose entries carry the checkbox links.
		return studies;
	}
}
