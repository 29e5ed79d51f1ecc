/*
 * Base for tree levels that keep hanging protocols keyed by name, so a second protocol with the
 * same name replaces the first. fillHPs sorts them, moves preferred names to the front and lays
 * them out as two-column rows of HPPanel tiles. Clicking a tile sends a show request through
 * EventComm, and dragging one puts a "VA-CMD " command string into the drag data.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.series.client.EventComm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeNode {

	/**
	 * Reads "sty", "ser" and "name" on each click and passes null for any that is missing.
	 */
	protected class ActivateHangingHandler implements ClickHandler{

		protected JSONObject cont;
		
		public ActivateHangingHandler (JSONObject cont){
			
			this.cont = cont;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			
			JSONValue styUidV = cont.get ("sty");
			JSONValue serUidV = cont.get ("ser");
			JSONValue hpNameV = cont.get ("name");
			
			String styUid = styUidV != null ? styUidV.isString ().stringValue () : null;
			String serUid = serUidV != null ? serUidV.isString ().stringValue () : null;
			String hpName = hpNameV != null ? hpNameV.isString ().stringValue () : null;
			EventComm.sendShowHP (styUid, serUid, hpName);
		}
	}
	
	/**
	 * Reads its fields once, at construction; numDis stays 0 when "numDispSets" is missing.
	 */
	protected class HPDragHandler implements DragStartHandler{
		
		protected String styUid;
		protected String serUid;
		protected String hpName;
		protected int numDis;
		
		public HPDragHandler (JSONObject cont){

			JSONValue styUidV = cont.get ("sty");
			JSONValue serUidV = cont.get ("ser");
			JSONValue hpNameV = cont.get ("name");
			JSONValue numDisp = cont.get ("numDispSets");
			
			if (styUidV != null)
				styUid = styUidV.isString ().stringValue ();
			if (serUidV != null)
				serUid = serUidV.isString ().stringValue ();
			if (hpNameV != null)
				hpName = hpNameV.isString ().stringValue ();
			if (numDisp != null)
				numDis = (int) numDisp.isNumber ().doubleValue ();
		}

		@Override
		public void onDragStart(DragStartEvent event) {

			// Builds a JSON command with "cmd" set to "data", optional "hp", "sty" and "ser", and
			// "nds" always present.
			JSONObject cmd = new JSONObject ();
			cmd.put ("cmd", new JSONString ("data"));
			if (hpName != null)
				cmd.put("hp", new JSONString (hpName));
			if (styUid != null)
				cmd.put ("sty", new JSONString (styUid));
			if (serUid != null)
				cmd.put ("ser", new JSONString (serUid));
			cmd.put ("nds", new JSONNumber (numDis));
			
			// Clears any earlier data so only this command is carried by the drag.
			event.getDataTransfer().clearData();
			
			try{
				event.setData ("text/plain", new StringBuilder ("VA-CMD ").append (cmd.toString ()).toString ());
			}
			catch (Throwable th){
				
				// If setting data under "text/plain" throws, the same string is set under "text"
				// instead.
				event.setData ("text", new StringBuilder ("VA-CMD ").append (cmd.toString ()).toString ());
			}
			
			// The extra "application/multids" entry is added only for more than one display set,
			// and a failure to set it is ignored.
			if (numDis > 1){

				try{
					event.setData ("application/multids", "MultiDS");
				}
				catch (Throwable th){}
			}
		}		
	}

	/**
	 * Orders protocols by name with String.compareTo, so the order is case-sensitive and uppercase
	 * letters sort before lowercase.
	 */
	protected class HPComp implements Comparator<JSONObject>{

		@Override
		public int compare (JSONObject o1, JSONObject o2) {
			
			String s1 = o1.get ("name").isString ().stringValue ();
			String s2 = o2.get ("name").isString ().stringValue ();
			
			return s1.compareTo (s2);
		}
	}

	/**
	 * Names moved to the front of the tile list, in this order, when present.
	 */
	protected static String[] Order = {"One up", "2D.2x2", "MPR/DVR", "DVR"};
	protected Map<String, JSONObject> hps = new HashMap<String, JSONObject>(); 
	
	public void addHP (JSONObject hp){
		
		String name = hp.get ("name").isString ().stringValue ();
		hps.put (name, hp);
	}
	
	protected Widget fillHPs (){
		
		List<JSONObject> hs = new ArrayList<JSONObject> (hps.size ());
		Iterator<JSONObject> hpItr = hps.values ().iterator ();
		while (hpItr.hasNext ())
			hs.add (hpItr.next ());
		
		Collections.sort (hs, new HPComp ());
		preferedOrder (hs);
		
		VerticalPanel vPan = new VerticalPanel ();
		vPan.setStylePrimaryName ("tree-hp-v");
		
		HorizontalPanel hPan = null;
		for (int h = 0; h < hs.size (); ++h){
			
			JSONObject hp = hs.get (h);
			// Starts a new row at each even index, so five protocols give rows of two, two and
			// one.
			if (h % 2 == 0){
				
				hPan = new HorizontalPanel ();
				hPan.setStylePrimaryName ("tree-hp-h");
				vPan.add (hPan);
			}
			
			String s = hp.get ("name").isString ().stringValue ();
			
			HPPanel pan = new HPPanel (s);
			pan.setStylePrimaryName ("tree-hp-t");
			pan.addClickHandler (new ActivateHangingHandler (hp));			
			// The draggable attribute is needed for the browser to fire drag-start on the tile.
			pan.getElement ().setDraggable ("true");
			pan.addDragStartHandler (new HPDragHandler (hp));			
			hPan.add (pan);			
		}
		
		return vPan;
	}
	
	/**
	 * Walks Order from last to first and moves each name it finds to the front, so the final front
	 * order matches Order. Example: sorted [A, DVR, MPR/DVR, One up] becomes [DVR, A, MPR/DVR, One
	 * up], then [MPR/DVR, DVR, A, One up]; "2D.2x2" is absent, and "One up" last gives [One up,
	 * MPR/DVR, DVR, A].
	 */
	protected void preferedOrder (List<JSONObject> hs){
		
		for (int o = Order.length - 1; o >= 0; --o){
			
			int i = 0;
			while (i < hs.size () && !Order[o].equals (hs.get (i).get ("name").isString ().stringValue ()))
				++i;
			
			if (i < hs.size ()){
				
				JSONObject swap = hs.remove (i);
				hs.add (0, swap);
			}
		}
	}
}
