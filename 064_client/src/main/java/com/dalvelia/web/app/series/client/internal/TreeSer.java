/*
 * Series node: addData turns the series JSON into short display strings for date, modality, image
 * count and description. fill builds a header with two text lines and an empty preview image,
 * makes the header drag a "One up" command for this series, and adds the series' protocol tiles as
 * a collapse cell. The preview image and the cell are recorded in the caller's maps under the
 * series UID.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

public class TreeSer extends TreeNode  implements Comparable<TreeSer>{

	protected String dat;
	protected String mod;
	protected int cnt;
	protected String des;

	/**
	 * Full description, or "ZZZ" plus the series UID when none is present, used only for sorting.
	 */
	protected String desSort;
	
	protected String serUid;
	
	/**
	 * Data set for series level, keyed by DICOM tags
	 */
	public void addData (String serUid, JSONObject serObj){

		JSONValue dat = serObj.get (Tag.SeriesDate);
		
		if (dat != null){

			this.dat = serObj.get (Tag.SeriesDate).isString ().stringValue ();
			// Takes the first eight characters as four, two and two digits joined with dots,
			// turning yyyyMMdd into yyyy.MM.dd; shorter strings make substring throw.
			this.dat = new StringBuilder ()
						.append (this.dat.substring (0, 4))
						.append (".").append (this.dat.substring (4, 6))
						.append (".").append (this.dat.substring (6, 8)).toString ();
		}
		else
			this.dat = "No date";

		this.mod = serObj.get (Tag.Modality).isString ().stringValue ();
		// Keeps at most three modality characters.
		if (this.mod.length () > 3)
			this.mod = this.mod.substring (0, 3);
		
		// The image count must be present as a number; it is truncated to int.
		this.cnt = (int) serObj.get (Tag.ImagesInSeries).isNumber ().doubleValue ();
		
		JSONValue desVal = serObj.get (Tag.SeriesDescription);
		this.des = desVal != null ? desVal.isString ().stringValue () : "";
		
		this.desSort = desVal != null ? desVal.isString ().stringValue () : new StringBuilder ("ZZZ").append (serUid).toString ();
		
		// Longer than 21 characters becomes the first 9, "...", and the last 9, exactly 21; a
		// 30-character description keeps characters 1 to 9 and 22 to 30.
		if (this.des.length () > 21)
			this.des = new StringBuilder (this.des.substring (0, 9))
						.append ("...")
						.append (this.des.substring (this.des.length () - 9))
						.toString ();
				
		this.serUid = serUid;
	}

	public void fill (ICollapsePanel panel, Map<String, Image> prevHans, Map<String,CollapsePanel.CollapseCell> collHans, String styUid){

		HorizontalPanel label = new HorizontalPanel ();
		label.setStylePrimaryName ("tree-ser-lbl");
		
		/* This is the "One up" hp for the series */
		JSONObject hp = new JSONObject ();
		hp.put ("sty", new JSONString (styUid));
		hp.put ("ser", new JSONString (serUid));
		hp.put ("name", new JSONString ("One up"));
		label.getElement ().setDraggable ("true");		

		// The drag handler is added as a bitless DOM handler directly on the header panel.
		label.addBitlessDomHandler (new HPDragHandler (hp), DragStartEvent.getType ());

		VerticalPanel text = new VerticalPanel ();
		text.setStylePrimaryName ("tree-ser-txt");
		
		Label line1 = new Label (new StringBuilder (String.valueOf (this.dat)).append (" ").append (this.mod).append (" ").append (this.cnt).toString ());
		line1.setStylePrimaryName ("tree-ser-line");
		Label line2 = new Label (this.des);
		line2.setStylePrimaryName ("tree-ser-line");
		
		text.add (line1);
		text.add (line2);

		FlowPanel icons = new FlowPanel ();
		icons.setStylePrimaryName ("tree-ser-ico");

		Image icon = new Image ();
		icon.setStylePrimaryName ("tree-ser-img");
		icons.add (icon);

		// The image is created without a URL and handed to the caller under the series UID.
		prevHans.put (this.serUid, icon);

		label.add (text);
		label.add (icons);

		Widget vPan = fillHPs ();
		// Stores the cell returned by the panel so the caller can reach it by series UID.
		collHans.put (this.serUid, panel.add (vPan, label, 48, serUid));
	}

	/**
	 * Sorts by formatted date, newest first, then by desSort ascending. As strings, "No date"
	 * sorts after digits, so undated series come first in this descending order.
	 */
	@Override	
	public int compareTo (TreeSer o){
		
		int val = o.dat.compareTo (dat);
		
		if (val == 0)
			val = -o.desSort.compareTo (desSort);
		
		return val;
	}

}
