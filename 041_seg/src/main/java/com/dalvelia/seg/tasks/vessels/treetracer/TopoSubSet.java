package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.MinCostFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/** represents a set of points belonging together. */
public class TopoSubSet {

	public TopoNode root;

	/** set with all members. */
	public Set<TopoNode> members = new HashSet<TopoNode>();
	

	public TopoSubSet(TopoNode node) {
		root = node;
		members.add(root);
	}
	
	public void addMember(TopoNode node) {
		members.add(node);
	}
	
	/** recursively remove all paths between nodes with at least two paths. */
	public void cleanDuplicateEdges(VesselCriteria crit) {
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().cleanDuplicateEdges(crit);
		}		
	}
	
	/**
	 * removes all edges below the minimum vesselness and splits off nodes
	 * that can no longer be reached from root. 
	 * @param minVesselness minimum vessels vesselness to stay.
	 * @return new sub sets, if sets are broken into many.
	 */
	public List<TopoSubSet> cleanBogusEdges(VesselCriteria crit, double minVesselness) {
		// remove all edges with too low vesselness
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().cleanBogusEdges(crit, minVesselness);
		}
		
		// reset marks, then mark all nodes reachable from root
		itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().getMark();
		}
		root.rekMark();

		// copy all unmarked nodes and remove from set
		List<TopoNode> brokenUps = new ArrayList<TopoNode>();
		itr = members.iterator();		
		while(itr.hasNext()) {
			TopoNode node = itr.next();
			// getMark also resets the mark, so nodes kept here are unmarked again for the
			// regrouping below.
			if(!node.getMark()) {
				brokenUps.add(node);
				itr.remove();
			}
		}
		
		// then re-arrange all broken ups.
		List<TopoSubSet> newSubs = new ArrayList<TopoSubSet>();
		// Each loop takes one unreachable node as root and collects every still-unassigned node
		// reachable from it into a new subset, until none remain.
		while(!brokenUps.isEmpty()) {
			TopoNode root = brokenUps.remove(0);
			root.rekMark();						
			TopoSubSet newSub = new TopoSubSet(root);
			for(int i = 0; i < brokenUps.size(); i++) {
				TopoNode node = brokenUps.get(i);
				// getMark clears the flag on each node it reads; marks on nodes this loop does not
				// check are left set.
				if(node.getMark()) {
					newSub.addMember(node);
					brokenUps.remove(i);
					i--;
				}
			}
			newSubs.add(newSub);
		}
		
		return newSubs;
	}
	
	
	/** find all edges, that lead away, into the edge-set. 
	 * @param includeBorder true, if border edges (edges with diff. topo to paren, where origins got lost) 
	 * should be included too. 
	 */
	public Set<TopoEdge> getEdges(boolean includeBorder) {
		Set<TopoEdge> edges = new HashSet<TopoEdge>();
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().getEdges(edges, includeBorder);
		}		
		return edges;
	}

	/** removes all member edges, if set is not border only, then they start from root and lead back to root.
	 * @param vol original image
	 * @param crit vessel criterion. */
	public void polishSubset(IVolume vol, VesselCriteria crit, VesselTreeParams params) {
		// find root
		TopoNode newRoot = findLargestDiam();
		
		// build a mask from hull of vessels
		IBitMask msk = new CreateBitMask().perform(vol, "valid");
		IBitMask dbg = null;
		if(params.dbg != null) {
			IBitMask mskSt = (IBitMask) params.dbg.get("dbg-polSt");
			if(mskSt != null) {
				// Coordinates are cut to int, so the debug voxel is the one containing the root
				// point.
				mskSt.getBrickIterator().setValue((int) newRoot.pt.x, (int) newRoot.pt.y, (int) newRoot.pt.z, true);				
			}
			
			IBitMask mskHu = (IBitMask) params.dbg.get("dbg-polHu");
			if(mskHu != null) msk = mskHu;
			
			dbg = (IBitMask) params.dbg.get("dbg-paths");
		}
		
		// The mask is cleared before the hull is drawn, so a debug mask from params is overwritten
		// too.
		new Clear().perform(msk);
		// Half of the vessel scale is used when drawing the hull.
		this.vesselHullMask(msk, vol, 0.5);
		
		
		// then remove all non border edges
		this.root = newRoot;
		// Border edges stay; only the inner edges are rebuilt below as direct paths from the new
		// root.
		this.removeEdges(false);
		
		// then train with min-cost to each edge endpoint. Setup area watcher with
		// allowed area, given by mask.
		int minValDat = (int) vol.getValueTrafo().lo2da(params.minHU);
		int maxValDat = (int) vol.getValueTrafo().lo2da(params.maxHU);
		TreeCostArea cost = new TreeCostArea(vol, crit, minValDat, maxValDat, msk, dbg);
		MinCostFinder finder = new MinCostFinder(vol, cost);
		finder.setRootPoint(new Point3d(newRoot.pt.x, newRoot.pt.y, newRoot.pt.z));

		// for each endpoint, compute cost and save path
		Iterator<TopoNode> nItr = members.iterator();
		while(nItr.hasNext()) {
			TopoNode node = nItr.next();
			if(node == newRoot) continue;
			
			List<Point3d> path = finder.computePath(node.pt);
			// Nodes with no path found within the mask get no new edge and may lose their link to
			// the root.
			if(path == null) continue; // TODO: if no path was found, what to do? keep old path, ignore? 
			
			// The path is flipped before use, and the new edge runs from the root's diameter to
			// the node's diameter.
			Vessel v = new Vessel(MainSlice.flip(path, true), newRoot.diameterVox, node.diameterVox);
			TopoEdge e = new TopoEdge(v, 0);
			e.setLower(newRoot);
			e.setUpper(node);
			newRoot.addLower(e);
			node.addUpper(e);
		}
		
	}

	
	/** find node with largest diameter.*/
	private TopoNode findLargestDiam() {
		Iterator<TopoNode> itr = members.iterator();
		TopoNode largestDiam = itr.next();
		while(itr.hasNext()) {
			TopoNode cand = itr.next();
			if(cand.diameterVox > largestDiam.diameterVox) largestDiam = cand;
		}
		return largestDiam;
	}


	/**
	 * if many paths start near each other, swap out forks so that many parallel
	 * paths combine to one.
	 */
	public void combinePaths() {
		// The new root has no originList, and the old root's lower edges are walked again to
		// rebuild the member set.
		TopoNode newRoot = new TopoNode(root.pt, root.diameterVox, null);
		
		// clear set, and set new root
		members.clear();
		members.add(newRoot);
		
		combinePaths(root.lower, 0, newRoot);
	}

	
	/**
	 * @param top currently traversed top node. 
	 */
	private void combinePaths(List<TopoEdge> edges, int frIdx, TopoNode top) {		
		// if only one path starts, do not divide it. Create this node, add to set and return.
		if(edges.size() == 1) {
			TopoNode n = create(top, edges.get(0), frIdx, edges.get(0).v.path.size());
			addMember(n);
			return;
		}
		

		// find shortest path (will be used for node creation)
		int minLength = Integer.MAX_VALUE;
		int minIdx = -1;
		for(int i = 0; i < edges.size(); i++) {
			if(minLength > edges.get(i).v.path.size()) {
				minLength = edges.get(i).v.path.size();
				minIdx = i;
			}
		}
		
		// if more than one path starts, then first combine
		// parallel running paths, then go on with single paths.
		int idx = frIdx;
		List<TopoEdge> diff = new ArrayList<TopoEdge>();
		// Scans forward from frIdx until some edge's point differs from edge 0's point at the same
		// index or the shortest path ends.
		while(diff.isEmpty() && idx < minLength) {
			Point3d pt = edges.get(0).v.path.get(idx);
			for(int i = 1; i < edges.size(); i++) {
				Point3d pt2 = edges.get(i).v.path.get(idx);
				if(!pt.equals(pt2)) diff.add(edges.get(i));
			}
			idx++;
		}
		
		// idx == minLength means the shortest path matched all the way; it is dropped and the rest
		// are combined again from the same start.
		if(idx != minLength) {
			for(int i = 0; i < diff.size(); i++) {
				// Edges are removed by object reference, not by index, because diff holds the
				// edges themselves.
				edges.remove(diff.get(i));
			}
			
			// first create node for common start
			TopoNode n = create(top, edges.get(0), frIdx, idx);
			addMember(n);
			
			// then: go on with common paths
			combinePaths(edges, idx, n);
			
			// then: remaining, divergent paths.
			combinePaths(diff, idx, n);
			
		}
		else {
			// if one equals and ends, simply remove it and go on with mains, when finished return to this.
			edges.remove(minIdx);
			combinePaths(edges, frIdx, top);									
		}

	}

	
	/** hook ourself into the given union top node under upper edge. 
	 * @param edge original edge to adjust
	 */
	private TopoNode create(TopoNode top, TopoEdge edge, int frIdx, int toIdx) {
		// subList shares its backing list with the source path, so changes to one show in the
		// other. toIdx is exclusive, so the end diameter is read at toIdx-1.
		Vessel v = new Vessel(edge.v.path.subList(frIdx, toIdx), 
				edge.diametersVox[frIdx], edge.diametersVox[toIdx-1]);
		
		// then create node and edge
		TopoNode n = new TopoNode(v.path.get(v.path.size()-1), edge.diametersVox[toIdx-1], null);
		TopoEdge e = new TopoEdge(v, 0);
		e.setUpper(top);
		e.setLower(n);
		// Diameters are copied from frIdx to the end of the source array, not only up to toIdx.
		e.diametersVox = Arrays.copyOfRange(edge.diametersVox, frIdx, edge.diametersVox.length);
		top.addLower(e);
		return n;
	}

	
	/**
	 * remove all edges, if alsoBorders == false, only non border edges.
	 * @param alsoBorders
	 */
	public void removeEdges(boolean alsoBorders) {
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().removeEdges(alsoBorders);
		}
	}


	public void computeDiameters(IVolume vol, VesselCriteria crit) {
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().computeDiameters(vol, crit);
		}
		
	}

	
	public void centerLineMask(IBitMask msk) {
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().centerLineMask(msk);
		}		
	}

	public void vesselHullMask(IBitMask msk, IVolume vol, double scale) {
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().vesselHullMask(msk, vol, scale);
		}				
	}

	@Override
	public String toString() {
		Set<TopoEdge> edges = new HashSet<TopoEdge>();
		Iterator<TopoNode> itr = members.iterator();
		while(itr.hasNext()) {
			itr.next().getEdges(edges, true);
		}		
		
		StringBuilder buff = new StringBuilder();
		Iterator<TopoEdge> eItr = edges.iterator();
		while(eItr.hasNext()) {
			buff.append("  " + eItr.next() + "\n");
		}
		
		return "Subset: " + root + " cnt=" + members.size() + "\n" + buff.toString();
	}
	
}
