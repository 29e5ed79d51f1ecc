/*
 * Top of the tree, mapping study UIDs to study nodes. fill sorts the studies and lets each render
 * its own cell and its series' cells into the same panel, one after another.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeRoot extends TreeNode{

	protected Map<String, TreeSty> studies = new HashMap<String, TreeSty> ();

	/**
	 * Creates an empty study node for an unknown UID, so callers never get null and later data
	 * fills the same node.
	 */
	public TreeSty get (String uid){

		TreeSty sty = studies.get (uid);
		if (sty == null)
			studies.put (uid, sty = new TreeSty ());
		return sty;
	}

	/**
	 * Data set for study level, keyed by DICOM tags, with its series under "sers"
	 */
	public void addData (String styUid, JSONObject styObj){

		TreeSty styNode = get (styUid);
		styNode.addData (styUid, styObj);		
	}

	public void fill (ICollapsePanel panel, Map<String, Image> prevHans, Map<String,CollapsePanel.CollapseCell> collHans){
		
		List<TreeSty> stys = new ArrayList<TreeSty> (studies.size ());
		Iterator<TreeSty> styItr = studies.values ().iterator ();
		while (styItr.hasNext ())
			stys.add (styItr.next ());
		
		// Uses TreeSty.compareTo, which puts the latest study date first.
		Collections.sort (stys);
		
		for (int i = 0; i < stys.size (); ++i){
			
			TreeSty sty = stys.get (i);
			sty.fill (panel, prevHans, collHans);
		}
	}
}
