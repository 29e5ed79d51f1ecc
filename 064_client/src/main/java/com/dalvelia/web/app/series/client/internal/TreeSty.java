/*
 * Study node: addData stores a shortened description and the raw date, then creates or updates one
 * series node per entry under "sers". fill adds the study's own cell first and then each series'
 * cell right after it in sorted order, so the panel holds a flat list of study and series cells.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeSty extends TreeNode implements Comparable<TreeSty>{

	protected String styDesc;
	protected String styDate;
	
	protected Map<String,TreeSer> series = new HashMap<String,TreeSer> ();
	
	protected String styUid;

	/**
	 * Creates an empty series node for an unknown UID, so protocols and data for a series end up
	 * on the same node whatever order they arrive in.
	 */
	public TreeSer get (String uid){

		TreeSer ser = series.get (uid);
		if (ser == null)
			series.put (uid, ser = new TreeSer ());
		return ser;
	}

	/**
	 * Data set for study level, keyed by DICOM tags, with its series under "sers"
	 */
	public void addData (String styUid, JSONObject styObj){

		JSONValue styDescVal = styObj.get (Tag.StudyDescription);
		JSONValue styDateVal = styObj.get (Tag.StudyDate);
		
		this.styDesc = styDescVal != null ? styObj.get (Tag.StudyDescription).isString ().stringValue () : "No description";
		this.styDate = styDateVal != null ? styObj.get (Tag.StudyDate).isString ().stringValue () : "No date";
		
		// Longer than 27 characters becomes the first 12, "...", and the last 12, exactly 27.
		if (styDesc.length () > 27)
			styDesc = new StringBuilder (styDesc.substring (0, 12))
						.append ("...")
						.append (styDesc.substring (styDesc.length () - 12))
						.toString ();
		
		// "sers" must be present and be an object.
		JSONObject sers = styObj.get ("sers").isObject ();
		
		Iterator<String> serItr = sers.keySet ().iterator ();
		while (serItr.hasNext ()){
			
			String serUid = serItr.next ();
			JSONObject serObj = sers.get (serUid).isObject ();
			
			TreeSer serNode = get (serUid);
			serNode.addData (serUid, serObj);
		}
		
		this.styUid = styUid;
	}

	public void fill (ICollapsePanel panel, Map<String, Image> prevHans, Map<String,CollapsePanel.CollapseCell> collHans){
		
		VerticalPanel label = new VerticalPanel ();
		label.setStylePrimaryName ("tree-sty-lbl");

		Label line1 = new Label (styDate);
		Label line2 = new Label (styDesc);
		label.add (line1);
		label.add (line2);

		Widget vPan = fillHPs ();
		// The study's cell is not recorded in collHans; only series cells are.
		panel.add (vPan, label, 48, styUid);

		List<TreeSer> sers = new ArrayList<TreeSer> (series.size ());
		Iterator<TreeSer> serItr = series.values ().iterator ();
		while (serItr.hasNext ())
			sers.add (serItr.next ());
		
		Collections.sort (sers);
		for (int i = 0; i < sers.size (); ++i){
			
			TreeSer ser = sers.get (i);
			ser.fill (panel, prevHans, collHans, styUid);
		}
	}
	
	/**
	 * Compares raw date strings in descending order; "No date" sorts after digit strings, so
	 * undated studies come first.
	 */
	@Override
	public int compareTo (TreeSty o) {
		
		return o.styDate.compareTo (styDate);
	}
}
