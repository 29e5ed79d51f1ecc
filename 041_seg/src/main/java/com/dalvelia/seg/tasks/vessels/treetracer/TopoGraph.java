/*
 * Holds the public list of vessel subsets and applies each graph-wide step (edge cleaning,
 * polishing, path combining, diameters, mask painting) by forwarding it to every subset in list
 * order. Edge cleaning can split a subset, so the split-off pieces are appended to the list and
 * subsets left without edges are then dropped.
 */
package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.List;

public class TopoGraph {

	public List<TopoSubSet> subsets = new ArrayList<TopoSubSet>();

	/** creates new subset from node. */
	public TopoSubSet addSubset(TopoNode node) {
		TopoSubSet sub = new TopoSubSet(node);
		subsets.add(sub);
		return sub;
	}
	
	/** recursively remove all paths between nodes with at least two paths. */
	public void cleanDuplicateEdges(VesselCriteria crit) {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).cleanDuplicateEdges(crit);
		}
	}

	
	public void cleanBogusSubsets(int minEdges, boolean includeEdges) {
		for(int i = 0; i < subsets.size(); i++) {
			// With includeEdges false, edges of type 1 are not counted, so a subset that has only
			// such edges counts as zero.
			int nonBorderEdges = subsets.get(i).getEdges(includeEdges).size();
			if(nonBorderEdges < minEdges) {
				// The decrement makes the next pass look at the element that shifted into slot i;
				// for example, removing index 2 of 5 moves the old index 3 into index 2.
				subsets.remove(i);
				i--;
			}
		}
	}
	
	
	public void cleanBogusEdges(VesselCriteria crit, double minVesselness) {
		// clean edges
		List<TopoSubSet> newSubs = new ArrayList<TopoSubSet>(); 
		for(int i = 0; i < subsets.size(); i++) {
			newSubs.addAll(subsets.get(i).cleanBogusEdges(crit, minVesselness));
		}
		// Appending after the loop keeps the split-off subsets out of the loop above, whose bound
		// is read each pass.
		subsets.addAll(newSubs);
		// With minEdges 1 and all edges counted, this drops only subsets whose nodes have no edges
		// left, such as a single node that was cut loose.
		cleanBogusSubsets(1, true);
	}
	
	
	
	public void polishSubsets(IVolume vol, VesselCriteria crit, VesselTreeParams params) {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).polishSubset(vol, crit, params);
		}

	}
	
	
	
	public void combinePaths() {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).combinePaths();
		}
		
	}
	
	
	
	public void computeDiameters(IVolume vol, VesselCriteria crit) {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).computeDiameters(vol, crit);
		}
	}

	
	public void centerLineMask(IBitMask msk) {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).centerLineMask(msk);
		}
	}

	public void vesselHullMask(IBitMask msk, IVolume vol, double scale) {
		for(int i = 0; i < subsets.size(); i++) {
			subsets.get(i).vesselHullMask(msk, vol, scale);
		}
	}
	
	
	public String toString() {
		StringBuilder buff = new StringBuilder();
		for(int i = 0; i < subsets.size(); i++) {
			buff.append(subsets.get(i).toString());
			buff.append("\n");
		}
		return buff.toString();
	} 
	
}
