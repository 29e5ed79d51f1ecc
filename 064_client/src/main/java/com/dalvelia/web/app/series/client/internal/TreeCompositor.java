/*
 * Builds a study and series tree from JSON and renders it into a collapse panel. addDat feeds
 * study objects with their nested series, addHP attaches hanging protocols to a study or to one of
 * its series, and fillStackLayoutPanel renders the tree. Nodes are created on demand, so a
 * protocol can arrive before the data of its study or series.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;

import java.util.Iterator;
import java.util.Map;

/**
 * Data and hanging protocols organized as a tree from the different studies.
 *
 */
public class TreeCompositor {
	
	/**
	 * A "level" equal to this puts the protocol on the study; any other value also needs a "ser"
	 * entry.
	 */
	private final static String LevSty = "STY";
	
	protected TreeRoot root = new TreeRoot ();
	
	/**
	 * Add data for tree nodes
	 */
	public void addDat (JSONObject dTree){

		// Each key is a study UID whose value is that study's object.
		Iterator<String> dItr = dTree.keySet ().iterator ();
		while (dItr.hasNext ()){
			
			String key = dItr.next ();
			JSONObject dat = dTree.get (key).isObject ();
			root.addData (key, dat);
		}
	}
	
	public void addHP (String key, JSONObject hp){

		String styUid = hp.get ("sty").isString ().stringValue ();
		TreeSty styNode = root.get (styUid);
		
		String level = hp.get ("level").isString ().stringValue ();
		
		if (level.equals (LevSty))
			styNode.addHP (hp);
		else{
			
			String serUid = hp.get ("ser").isString ().stringValue ();
			TreeSer serNode = styNode.get (serUid);
			serNode.addHP (hp);			
		}
	}
	
	public void fillStackLayoutPanel (ICollapsePanel panel, Map<String, Image> prevHans, Map<String,CollapsePanel.CollapseCell> collHans){
		
		root.fill (panel, prevHans, collHans);
	}
}
