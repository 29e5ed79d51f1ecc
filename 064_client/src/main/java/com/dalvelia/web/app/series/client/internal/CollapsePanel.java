/*
 * Stacks cells, each a header widget above a content panel, and toggles a cell when its header is
 * clicked by swapping the content's style between "tree-hp-open" and "tree-hp-closed". Only the
 * first cell added after construction or after clear starts open. getOpen collects the keys of
 * open cells, and applyOpen opens the cells whose key is in a given set.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.client.ui.WidgetCollection;

import java.util.HashSet;
import java.util.Set;

/**
 * A widget that contains a header and its corresponding sections. The sections can be open or closed.
 *
 */
public class CollapsePanel extends FlowPanel implements ICollapsePanel{

	/**
	 * Open or closed is shown only through the content panel's style name; the content widget
	 * stays attached in both states.
	 */
	public static class CollapseCell extends FlowPanel{

		protected SimplePanel content;
		protected boolean open;
		protected String key;
		
		public CollapseCell (Widget widget, Widget header, boolean open, String key){
			
			setStylePrimaryName ("tree-cell");
			this.open = open;
			this.key = key;
			
			content = new SimplePanel (widget);
			content.setStylePrimaryName (open ? "tree-hp-open" : "tree-hp-closed");

			add (header);
			add (content);			
		}

		/**
		 * Flips the current state, so an open cell closes and a closed one opens.
		 */
		public void collapse (){

			collapse (!open);
		}

		public void collapse (boolean o){

			open = o;
			content.setStylePrimaryName (open ? "tree-hp-open" : "tree-hp-closed");
		}
	}

	protected class CollapseClickHandler implements ClickHandler{

		protected CollapseCell cell;

		public CollapseClickHandler (CollapseCell cell){

			this.cell = cell;
		}

		@Override
		public void onClick(ClickEvent event) {

			cell.collapse ();
		}
	}
	
	/**
	 * True until the first add, and set back to true by clear, so exactly one cell per fill starts
	 * open.
	 */
	protected boolean first = true;

	@Override
	public CollapseCell add (Widget widget, Widget header, double headerSize, String key){

		CollapseCell cell = new CollapseCell (widget, header, first, key);
		first = false;
		
		// The handler goes on the header's DOM element, so a click anywhere on the header toggles
		// this cell.
		header.addDomHandler (new CollapseClickHandler (cell), ClickEvent.getType ());

		add (cell);
		return cell;
	}

	/* ********************************************************************************
	 * Collapse state
	 */
	public Set<String> getOpen (){
		
		Set<String> open = new HashSet<String> ();
		
		WidgetCollection childs = getChildren ();
		for (int i = 0; i < childs.size (); ++i){
			
			Widget wig = childs.get (i);
			if (wig instanceof CollapseCell){
				
				if (((CollapseCell) wig).open)
					open.add (((CollapseCell) wig).key);
			}
		}
		
		return open;
	}
	
	/**
	 * Only opens cells and never closes them, so a cell outside the set keeps its state; the first
	 * cell, which starts open, stays open.
	 */
	public void applyOpen (Set<String> open){

		WidgetCollection childs = getChildren ();
		for (int i = 0; i < childs.size (); ++i){
			
			Widget wig = childs.get (i);
			if (wig instanceof CollapseCell){
				
				if (open.contains (((CollapseCell) wig).key))
					((CollapseCell) wig).collapse (true);
			}
		}	
	}
	
	@Override
	public void clear (){
		
		super.clear ();
		// Resets the flag so the first cell added after clearing opens again.
		first = true;
	}
}
