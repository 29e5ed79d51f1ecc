package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * Graph node at a point with a voxel diameter, holding edges in two lists, upper and lower;
 * originList is the node list it was created in.
 */
public class TopoNode {

	public Point3d pt;
	public double diameterVox;

	/** assotiated origin, may be null after hook out. */
	public List<TopoNode> originList;
	
	/** combine nodes from list. */
	public static TopoNode findOrCreate(List<TopoNode> nodes, Point3d pt, double voxDiam) {
		// Matching uses exact point equality, so points that differ by any amount give separate
		// nodes. Scan is linear in the list size.
		for(int i = 0; i < nodes.size(); i++) {
			TopoNode node = nodes.get(i);
			if(node.pt.equals(pt)) return node;
		}
		TopoNode node = new TopoNode(pt, voxDiam, nodes);
		nodes.add(node);
		return node;
		
	}
	
	
	public List<TopoEdge> upper = new ArrayList<TopoEdge>();
	
	public List<TopoEdge> lower = new ArrayList<TopoEdge>();

	private boolean marked = false;
	
	public TopoNode(Point3d pt, double diameterVox, List<TopoNode> originList) {
		this.pt = pt;
		this.diameterVox = diameterVox;
		this.originList = originList;
	}
	
	
	public void addUpper(TopoEdge e) {
		upper.add(e);
	}

	
	public void addLower(TopoEdge e) {
		lower.add(e);
	}


	/** hook out of origin but integrate into new set. 
	 * @param sub target subset, that should collect all hooked out nodes
	 */
	public void rekHookOut(TopoSubSet sub) {
		// A null originList means the node was already hooked out, which stops the recursion from
		// looping on cycles.
		if(originList == null) return;
		
		originList.remove(this);
		originList = null;		
		sub.addMember(this);				
		for(int i = 0; i < upper.size(); i++) {
			upper.get(i).rekHookOut(sub);
		}
		for(int i = 0; i < lower.size(); i++) {
			lower.get(i).rekHookOut(sub);
		}
	}
	
	/** recursively remove all paths between nodes with at least two paths. */
	public void cleanDuplicateEdges(VesselCriteria crit) {
		// lookup table to compare opposite nodes
		Map<TopoNode, List<TopoEdge>> lookup = new HashMap<TopoNode, List<TopoEdge>>();
		insertEdge(lookup, upper);
		insertEdge(lookup, lower);
		Iterator<List<TopoEdge>> lookupItr = lookup.values().iterator();
		while(lookupItr.hasNext()) {
			cleanDuplicateEdges(lookupItr.next(), crit);
		}
	}
	
	/** delete worst edges between two Nodes. */
	private void cleanDuplicateEdges(List<TopoEdge> duplicates, VesselCriteria crit) {
		// Reduces each group of parallel edges to one edge. Identical paths keep the first edge;
		// otherwise the edge with the lower vesselness value is removed, and ties remove the
		// second.
		while(duplicates.size() > 1) {
			TopoEdge fiEdge = duplicates.get(0);
			TopoEdge seEdge = duplicates.get(1);
			List<Point3d> fiPath = fiEdge.v.path;
			List<Point3d> sePath = seEdge.v.path;
			
			// if paths are equal, remove one path
			if(fiPath.size() == sePath.size()) {
				boolean allEqual = true;
				for(int i = 0; i < fiPath.size() && allEqual; i++) {
					// Points count as equal when each coordinate differs by at most 1, so paths
					// shifted by one voxel still match.
					allEqual = fiPath.get(i).epsilonEquals(sePath.get(i), 1);
				}
				if(allEqual) {
					seEdge.remove();
					duplicates.remove(1);
					continue;
				}
			}

			// if paths are not equal, remove the path with the lower vesselness
			double fiVesselness = fiEdge.v.getVesselness(crit);
			double seVesselness = seEdge.v.getVesselness(crit);
			if(fiVesselness < seVesselness) {
				fiEdge.remove();
				duplicates.remove(0);
				continue;				
			}
			else {
				seEdge.remove();
				duplicates.remove(1);								
			}
			
		}
	}

	/** add all given edges into lookup if they lead to a new node. */
	private void insertEdge(Map<TopoNode, List<TopoEdge>> lookup,
			List<TopoEdge> edges) {
		for(int i = 0; i < edges.size(); i++) {
			TopoEdge conn = edges.get(i);
			// Groups edges by the node at the far end, so every list with two or more entries
			// holds parallel edges between the same pair of nodes.
			TopoNode other = conn.lowerNd == this ? conn.upperNd : conn.lowerNd;
			List<TopoEdge> conns = lookup.get(other);
			if(conns == null) lookup.put(other, conns = new ArrayList<TopoEdge>());
			conns.add(conn);
		}
		
	}

	/** find all edges, that lead away, into the edge-set.
	 * @param includeBorder true, if border edges (edges with diff. topo to paren, where origins got lost)
	 * should be included too. 
	 */
	public void getEdges(Set<TopoEdge> edges, boolean includeBorder) {
		if(includeBorder) {
			for(int i = 0; i < upper.size(); i++) edges.add(upper.get(i));
			for(int i = 0; i < lower.size(); i++) edges.add(lower.get(i));			
		} else {
			for(int i = 0; i < upper.size(); i++) {
				// Type 1 marks border edges; they are skipped when borders are excluded.
				if(upper.get(i).type != 1) edges.add(upper.get(i));
			}
			for(int i = 0; i < lower.size(); i++) {
				if(lower.get(i).type != 1) edges.add(lower.get(i));			
			}		
		}
	}

	
	public void cleanBogusEdges(VesselCriteria crit, double minVesselness) {
		cleanBogusEdges(crit, minVesselness, upper);
		cleanBogusEdges(crit, minVesselness, lower);
	}

	/** remove all too small vessels in given array. 
	 * @param minVesselness minimum vessels' vesselness to stay. */
	public void cleanBogusEdges(VesselCriteria crit, double minVesselness, List<TopoEdge> edges) {
		// i is stepped back after edge.remove(), so edge.remove() is expected to delete the edge
		// from this list as well.
		for(int i = 0; i < edges.size(); i++) {
			TopoEdge edge = edges.get(i);
			if(edge.v.getVesselness(crit) < minVesselness) {
				edge.remove();
				i--;
			}
		}
	}
	
	/**
	 * Reading the mark also clears it, so a single pass over all nodes both queries and resets the
	 * marks.
	 */
	public boolean getMark() {
		boolean ret = marked;
		marked = false;
		return ret;
	}
	
	public void rekMark() {
		// Stops at nodes already marked, which keeps the traversal finite on cycles.
		if(marked) return;
		marked = true;
		for(int i = 0; i < upper.size(); i++) {
			upper.get(i).rekMark();
		}
		for(int i = 0; i < lower.size(); i++) {
			lower.get(i).rekMark();
		}
	}
	
	public void removeEdges(boolean alsoBorders) {
		removeEdges(upper, alsoBorders);
		removeEdges(lower, alsoBorders);
	}

	private void removeEdges(List<TopoEdge> edges, boolean alsoBorders) {
		for(int i = 0; i < edges.size(); i++) {			
			TopoEdge edge = edges.get(i);
			// When borders are kept, type 1 edges are skipped without stepping i back, because
			// they stay in the list.
			if(!alsoBorders && edge.type == 1) continue;
			edge.remove();
			i--;
		}
	}
	
	public void computeDiameters(IVolume vol, VesselCriteria crit) {
		for(int i = 0; i < upper.size(); i++) {
			upper.get(i).computeDiameters(vol, crit);
		}
		for(int i = 0; i < lower.size(); i++) {
			lower.get(i).computeDiameters(vol, crit);
		}
	}
	
	

	public void centerLineMask(IBitMask msk) {
		for(int i = 0; i < upper.size(); i++) {
			upper.get(i).centerLineMask(msk);			
		}
		for(int i = 0; i < lower.size(); i++) {
			lower.get(i).centerLineMask(msk);			
		}
	}

	
	public void vesselHullMask(IBitMask msk, IVolume vol, double scale) {
		// One brick iterator is shared by all edges of this node.
		IBitMaskBrickIterator mItr = msk.getBrickIterator();
		for(int i = 0; i < upper.size(); i++) {
			upper.get(i).vesselHullMask(mItr, vol, scale);			
		}
		for(int i = 0; i < lower.size(); i++) {
			lower.get(i).vesselHullMask(mItr, vol, scale);									
		}
	}
	
	
	public String toString() {
		return pt + " up=" + upper.size() + " lo=" + lower.size();
	}
	
}
