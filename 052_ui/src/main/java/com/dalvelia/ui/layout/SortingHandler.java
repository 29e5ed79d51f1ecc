package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hold sorting information and its methods
 *
 */
public class SortingHandler {
	
	/** The available sorters */
	protected List<ISorting> sorters;
	
	/** Current sorter */
	protected int currSorter;
	
	/**
	 * Common constructor
	 */
	public SortingHandler() {
		// List order matters: index 0 (date) is the default sorter.
		sorters = new ArrayList<ISorting>(3);
		sorters.add(new SortingDate());
		sorters.add(new SortingUser());
		sorters.add(new SortingNone());
		currSorter = 0;
	}
	
	/**
	 * Handle a token object
	 * 
	 * @param token The token object as comes from the backend
	 */
	synchronized public void token(JSONObject token) {
		if (token == null)
			return;
		// Every sorter sees every token, so switching methods needs no replay.
		for (int i = 0; i < sorters.size(); i++)
			sorters.get(i).token(token);
	}
	
	/**
	 * See interface definition
	 */
	public void clear() {
		for (int i = 0; i < sorters.size(); i++)
			sorters.get(i).clear();
	}
	
	/**
	 * See interface definition
	 */
	public void add(int displaySetNr, JSONObject content) {
		for (int i = 0; i < sorters.size(); i++)
			sorters.get(i).add(displaySetNr, content);
	}
	
	/**
	 * See interface definition
	 */
	public void del(int dsNr) {
		for (int i = 0; i < sorters.size(); i++)
			sorters.get(i).del(dsNr);
	}
	
	/**
	 * See interface definition
	 */
	public void reorder(IWidget dss) {
		sorters.get(currSorter).reorder(dss);
	}
	
	/**
	 * Activate sorting. This method is not thread safe.
	 * 
	 * @param method The method to use, will be forwarded to the interface
	 * @return Whether the active sorter changed
	 */
	public boolean setMethod(String method) {
		int idx = 0;
		// An unknown method name runs past the end of the list and throws
		// IndexOutOfBoundsException.
		while (!sorters.get(idx).getMethod().equals(method))
			idx++;
		boolean changed = idx != currSorter;
		currSorter = idx;
		return changed;
	}
	
	/**
	 * Retrieve the current method. Forwarded to interface
	 * 
	 * @return See {@link ISorting#getMethod()}
	 */
	public String getCurrentMethod() {
		return sorters.get(currSorter).getMethod();
	}

}
