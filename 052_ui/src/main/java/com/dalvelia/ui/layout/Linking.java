package com.dalvelia.ui.layout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class providing functionality to collect groups of
 * display set numbers which are linked together.
 *
 */
public class Linking {

	/* Map to derive the actual group from the template */
	protected List<Integer>[]  		  lookup;
	
	/* The groups */
	protected Map<Integer, LinkingGroup> grps;
	
	/* Size of template */
	protected int templateSize;
	
	/* Linking result */
	protected List<List<Integer>> result;
	
	/**
	 * Information for a group of display sets.
	 */
	public static class LinkingGroup {
		
		/** Handled display sets */
		public Set<Integer> grp;
		
		/** A group was closed */
		public boolean closed;
		
		/** Constructor */
		public LinkingGroup() {
			this.grp    = new HashSet<Integer>();
			this.closed = false;
		}
		
		/** Cheap renderer */
		public String toString() {
			return grp.toString()+" ("+closed+")";
		}
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param grps Groups of display sets
	 * @param templateSize The size of the template
	 */
	public Linking(Map<Integer, LinkingGroup> grps, int templateSize) {
		this.grps         = grps;
		this.templateSize = templateSize;
		// Unchecked generic array. Indices run from 0 to templateSize-1, and every group member
		// must lie in that range or start() throws.
		this.lookup       = new List[templateSize];
	}
	
	/**
	 * Start the linking processing
	 */
	public void start() {
		result = new ArrayList<List<Integer>>();
		Iterator<LinkingGroup> gItr = grps.values().iterator();
		while (gItr.hasNext()) {
			LinkingGroup    grp = gItr.next();
			List<Integer>   lst = new ArrayList<Integer>();
			result.add(lst);
			/* Mark template numbers lying on current group */
			Iterator<Integer> sItr = grp.grp.iterator();
			while (sItr.hasNext())
				lookup[sItr.next()] = lst;
		}
	}
	
	/**
	 * Add a display set
	 * 
	 * @param dsNr The display set nr to add
	 * @param idx The value to look up
	 */
	public void add(int dsNr,
					int idx) {
		// The index is reduced modulo templateSize, so repeated passes over the template map onto
		// the same slots. Index 7 with size 3 uses slot 1. Unmarked slots are ignored.
		List<Integer> l = lookup[idx%templateSize];
		if (l == null)
			return;
		l.add(dsNr);
	}
	
	/**
	 * Pass a hanging protocol
	 */
	public void pass() {
		/* Start new result lists for all closed groups */
		Iterator<LinkingGroup> gItr = grps.values().iterator();
		while (gItr.hasNext()) {
			LinkingGroup grp = gItr.next();
			if (!grp.closed)
				continue;
			/* Create new entry in result */
			List<Integer> lst = new ArrayList<Integer>();
			result.add(lst);
			/* Mark template numbers lying on current group */
			Iterator<Integer> sItr = grp.grp.iterator();
			while (sItr.hasNext())
				lookup[sItr.next()] = lst;
		}
	}
	
	/**
	 * Stop processing and produce the final result of the linking
	 * operation.
	 * 
	 * @return The non-empty groups, each as an array of display set numbers
	 */
	public List<int[]> finish() {
		List<int[]> groups = new ArrayList<int[]>(result.size());
		for (int i = 0; i < result.size(); i++) {
			List<Integer> res = result.get(i);
			// Groups that never received a display set are dropped.
			if (!res.isEmpty()) {
				int[] r = new int[res.size()];
				for (int j = 0; j < res.size(); j++)
					r[j] = res.get(j);
				groups.add(r);
			}
		}
		return groups;
	}
	
}
