package com.dalvelia.ui.layout;

import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the generic part of display set ordering within the running display
 *
 */
public abstract class Sorting implements ISorting {

	/**
	 * Element within the list structure. It will associate an order with
	 * an image set key
	 */
	protected static class Ele implements Comparable<Ele> {
		
		public int dsNr;
		
		public long order;
		
		public String key;
		
		public Ele(int dsNr, long order, String key) {
			this.dsNr  = dsNr;
			this.order = order;
			this.key   = key;
		}
		
		/* See comparable: Descending order */
		public int compareTo(Ele o) {
			// Subtracting this from the other gives descending order. The difference is clamped to
			// int range so that large order values keep the sign.
			long diff = o.order-order;
			if (diff > 2147483647)
				return 2147483647;
			else if (diff < -2147483647)
				return -2147483647;
			return (int) diff;
		}
		
		/** Cheap renderer for debugging */
		public String toString() { return "["+order+" - "+dsNr+" key = "+key+"]"; }
		
	}
	
	/** Establish key to order mapping */
	protected Map<String, Ele> avail;
	
	/** Currently visible */
	protected List<Ele> visible;
	

	public Sorting() {
		avail   = new HashMap<String, Ele>();
		visible = new ArrayList<Ele>();
	}
	
	/* See interface definition. */
	synchronized public void token(JSONObject token) {
		String key   = token.getString("isKey");
		int    dsNr  = token.getInt("dspNr");
		// A number of zero or below hides the image set but still keeps its entry in avail.
		if (dsNr <= 0)
			remove(key);
		Ele el = avail.get(key);
		if (el != null) {
			el.dsNr = dsNr;
			if (dsNr > 0)
				add(el);
			return;
		}
		/* Otherwise, first time seen */
		long order = token.getLong("order");
		el = new Ele(dsNr, order, key);
		avail.put(key, el);
		if (dsNr > 0)
			add(el);
	}
	
	/**
	 * Remove the given sets from the list structure
	 *
	 * @param key The unique key of the image set
	 */
	protected void remove(String key) {
		for (int i = 0; i < visible.size(); i++)
			if (visible.get(i).key.equals(key)) {
				visible.remove(i);
				i--;
			}
	}
	
	/**
	 * Make the element visible. Other visible elements using the same
	 * display set number are dropped.
	 * 
	 * @param el The element to add
	 */
	protected void add(Ele el) {
		for (int i = 0; i < visible.size(); i++) {
			Ele check = visible.get(i);
			// Only one visible element per display set number: the newest wins.
			if (check != el && check.dsNr == el.dsNr) {
				visible.remove(i);
				i--;
			}
		}
		if (!visible.contains(el))
			visible.add(el);
	}
	
	/* See interface definition */
	synchronized public void add(int dsNr, JSONObject content) {
		String key = content.getString("isKey");
		Ele el = avail.get(key);
		if (el == null) {
			el = new Ele(dsNr, content.getLong("order"), key);
			avail.put(key, el);
		}
		el.dsNr = dsNr;
		add(el);
	}
	
	/* See interface definition */
	synchronized public void clear() {
		visible.clear();
	}
	
	/* See interface definition */
	synchronized public void del(int dsNr) {
		for (int i = 0; i < visible.size(); i++)
			if (visible.get(i).dsNr == dsNr) {
				visible.remove(i);
				// Removes only the first match.
				break;
			}
	}
	
	/* See interface definition */
	synchronized public void reorder(IWidget dss) {
		List<? extends IWidget> displaySets = dss.getChildren();
		
		boolean missMatch = false;
		IDsWidget displaySet;
		
		/* Check for identical order */
		for (int i = 0; i < displaySets.size() && i < visible.size() && !missMatch; i++) {
			displaySet = (IDsWidget) displaySets.get(i);
			missMatch |= displaySet.getDsNr() != visible.get(i).dsNr;
		}
		
		if (missMatch) {
			
			/* Keep the pointer to the unsorted structure */
			List<? extends IWidget> tmp = new ArrayList<IWidget>(displaySets);
			
			/* Remove all display set elements */
			while (!dss.getChildren().isEmpty())
				dss.removeWidget(dss.getChildren().get(0));
			
			/* Add one by one according to the sorted visible list */
			for (int i = 0; i < visible.size(); i++) {
				// Widgets are grouped by image set key, so every widget of a set moves together.
				// Widgets of sets that are not visible are not re-added.
				List<IWidget> wigs = getWigsForImgSetNr(tmp, visible.get(i).key);
				if (wigs != null)
					for (int j = 0; j < wigs.size(); j++)
						dss.addWidget(wigs.get(j));
				else
					System.out.println("SEVERE ERROR during Sorting. Widget not found!");
			}
			
		}
	}
	
	/**
	 * Find the widget matching the given dsNr from the given list
	 * 
	 * @param wigs The list
	 * @param dsNr The number to find
	 * @return The widget 
	 */
	protected static IWidget getWigForDsNr(List<? extends IWidget> wigs, int dsNr) {
		for (int i = 0; i < wigs.size(); i++)
			if (((IDsWidget) wigs.get(i)).getDsNr() == dsNr)
				return wigs.get(i);
		return null;
	}
	
	/**
	 * Find widgets matching an image set key
	 * 
	 * @param wigs The list of widgets to search
	 * @param imgSetKey The image set's unique key to find
	 * @return A list of widgets sharing that image set key, or null if none
	 */
	protected static List<IWidget> getWigsForImgSetNr(List<? extends IWidget> wigs, String imgSetKey) {
		List<IWidget> found = null;
		for (int i = 0; i < wigs.size(); i++)
			if (imgSetKey.equals(((IDsWidget) wigs.get(i)).getImgSetKey())) {
				if (found == null)
					found = new ArrayList<IWidget>();
				found.add(wigs.get(i));
			}
		return found;
	}

}
