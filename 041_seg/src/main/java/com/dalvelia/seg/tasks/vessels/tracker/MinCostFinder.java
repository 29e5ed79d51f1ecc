/*
 * Finds minimum cost paths from one root voxel by growing a tree over the 26-neighbourhood in the
 * manner of Dijkstra's algorithm. update_Point asks the ICostFunction for each step's cost and
 * pushes the neighbour into a RotationQueue slot offset by that cost, and process_Point settles
 * each popped voxel by storing its arrival direction with bit 0x80 in Directions. setRootPoint
 * must be called first, as it creates that state; later calls with the same root reuse the settled
 * tree and only resume the search, and track walks the stored directions back to the root.
 */
package com.dalvelia.seg.tasks.vessels.tracker;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.vessels.tracker.queue.RotationQueue;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Point4i;

public class MinCostFinder {
	
	protected boolean expanded = false;
	
	/** Number of slots in the rotation queue. */
	public static final int QueueLength = 10000;	
	private float distHorOne;
	private float distHorDia;
	private float distVerOne;
	private float distVerDia;
	private float distVerRoo;
    
	protected IVolume vol;
	protected ICostFunction cost;	
	protected RotationQueue queue;
	protected Directions dirs;

	protected int xSize;
	protected int ySize;
	protected int zSize;
		
	protected Point3i root;
	protected boolean rootChanged = false;
	
	/**
	 * Counts settled voxels; init does not reset it.
	 */
	public int dbgIterations = 0;
	
	public MinCostFinder(IVolume v,ICostFunction cost)
    {
		vol = v;
		this.cost = cost;
		
		xSize = v.getXSize();
		ySize = v.getYSize();
		zSize = v.getZSize();
		
        // step lengths to the neighbours, scaled so that the space diagonal has length 2
        double scale = 2.0/Math.sqrt(2.0 + vol.getZScale()*vol.getZScale());
        // With a z scale of 1, scale is 2/sqrt(3) ≈ 1.155, so a face step costs 1.155, an edge
        // step 1.633 and a corner step exactly 2.
        this.distHorOne = (float)(scale* 1.0);
        this.distHorDia = (float)(scale*Math.sqrt((double)(2     )));
        this.distVerOne = (float)(scale*vol.getZScale());
        this.distVerDia = (float)(scale*Math.sqrt(1 + vol.getZScale()*vol.getZScale()  ));
        this.distVerRoo = (float)(scale*Math.sqrt(2 + vol.getZScale()*vol.getZScale()));
        
    }
	
	private void init() {
		rootChanged = true;		
		dirs = new Directions(vol);
		queue = new RotationQueue(QueueLength);
	}
	
	public void setRootPoint(Point3d root) {
		// A new root drops the old tree and queue; rootChanged makes the next search settle the
		// root first.
		if(this.root == null || !this.root.equals(root)) init();		
		this.root = new Point3i((int)root.x,(int)root.y,(int)root.z);
	}
	
	public List<Point3d> computePath(Point3d leaf) {
		Point3i dest = new Point3i((int)leaf.x,(int)leaf.y,(int)leaf.z);
		return computePath(new DefaultTerminationCriteria(dest));
	}

	/** If no path to leaf can be found, returns null. */
	public List<Point3d> computePath(ITerminationCriteria term) {
		
		if(root==null) return null;
	
		Point3i dest = term.getDest();
		if(root.equals(dest)) return Collections.emptyList();
	
		// A settled destination already holds its final direction, so the path is read back
		// without searching.
		byte dir = (byte)(dirs.getDirection(dest.x,dest.y,dest.z) & 0x80);
		if(dir!=0) return track(dest);
		
		search(term);	
		
		dest = term.getDest();
		dir = (byte)(dirs.getDirection(dest.x,dest.y,dest.z) & 0x80);
		if(dir!=0) return track(dest);		
		
		return null;
	}
	
	public Point3d computeTree() {
		if(root==null) return null;
		Point4i longest = search();
		return new Point3d(longest.x,longest.y,longest.z);
	}
	
	/** Returns null if query point is not in tree. */
	public List<Point3d> hasPath(Point3d check) {	
		Point3i dest = new Point3i((int)check.x,(int)check.y,(int)check.z);
		byte dir = (byte)(dirs.getDirection(dest.x,dest.y,dest.z) & 0x80);
		// dirs is null until setRootPoint has run, so this must follow it.
		if(dir==0) return null;					
		return track(dest);		
	}
	
	private List<Point3d> track(Point3i dest) {
		
		int posx = dest.x;
		int posy = dest.y;
		int posz = dest.z;
		
		int fromX = root.x;
		int fromY = root.y;
		int fromZ = root.z;				
		 
		List<Point3d> path = new LinkedList<Point3d>();
		path.add(new Point3d(posx,posy,posz));
		
		// The path runs from dest to the root, both included; the loop stops on reaching the root,
		// whose own byte is never decoded.
		do {					
			int direction = dirs.getDirection(posx,posy,posz);
					
			// Each axis holds offset+1 in two bits; e.g. a step of +1 in x is stored as
			// 2+(1<<2)+(1<<4) = 0x16, decoded here to 2,1,1, and the subtraction moves x back by
			// 1.
			int offx = direction & 0x3;
			int offy = (direction>>2) & 0x3;
			int offz = (direction>>4) & 0x3;		
						
			posx -= offx - 1;
			posy -= offy - 1;
			posz -= offz - 1;
			
			path.add(new Point3d(posx,posy,posz));
			
		} while( posx != fromX || posy != fromY || posz != fromZ);
		
		return path;
	}
	
	// driving method
	private boolean search(ITerminationCriteria term) {		
		Point4i pt = new Point4i();
		
		pt.x = root.x;
		pt.y = root.y;
		pt.z = root.z;
		pt.w = 0;
				
		if(rootChanged) {	
			process_Point(pt);
			rootChanged = false;			
		}
		
		while( term.notFound(pt) ) {			
			
			// False when the queue empties first, leaving dest unsettled so computePath returns
			// null.
			if(!queue.pop(pt)) return false;
			process_Point(pt); 
		}		
		// The loop ends as soon as the destination is popped, before it is settled, so it is
		// settled here for track to find.
		process_Point(pt);
		return true;	
		
	}
	
	// driving method
	private Point4i search()
    {		
		Point4i pt = new Point4i();
		
		pt.x = root.x;
		pt.y = root.y;
		pt.z = root.z;
		pt.w = 0;
		
		if(rootChanged) {	
			process_Point(pt);
			rootChanged = false;			
		}
		
		while( queue.pop(pt) ) {			
			process_Point(pt);
		}
		
		process_Point(pt);
		return pt;	
	
    }
	
	private void process_Point(Point4i info) {
				
		int x = info.x;
		int y = info.y;
		int z = info.z;
		int d = info.w;
		
		byte direction = dirs.getDirection(x,y,z);
			
		// A voxel can be queued several times at different costs; only the first pop settles it
		// and later copies stop here.
		if((direction & 0x80) != 0) return;
		
		dbgIterations++;
		
		d |= 0x80;
		dirs.setDirection(x,y,z, (byte)(d&0xFF));		
		
		int vol_cost = cost.getValueAt(x,y,z);
		
		update_Point(x,y,z,-1,-1,-1,vol_cost, distVerRoo);
		update_Point(x,y,z, 0,-1,-1,vol_cost, distVerDia);
		update_Point(x,y,z,+1,-1,-1,vol_cost, distVerRoo);
									
		update_Point(x,y,z,-1, 0,-1,vol_cost, distVerDia);
		update_Point(x,y,z, 0, 0,-1,vol_cost, distVerOne);
		update_Point(x,y,z,+1, 0,-1,vol_cost, distVerDia);
									
		update_Point(x,y,z,-1,+1,-1,vol_cost, distVerRoo);
		update_Point(x,y,z, 0,+1,-1,vol_cost, distVerDia);
		update_Point(x,y,z,+1,+1,-1,vol_cost, distVerRoo);	
					
		update_Point(x,y,z,-1,-1, 0,vol_cost, distHorDia);
		update_Point(x,y,z, 0,-1, 0,vol_cost, distHorOne);	
		update_Point(x,y,z,+1,-1, 0,vol_cost, distHorDia);		
							
		update_Point(x,y,z,-1, 0, 0,vol_cost, distHorOne);	
		update_Point(x,y,z,+1, 0, 0,vol_cost, distHorOne);	
								
		update_Point(x,y,z,-1,+1, 0,vol_cost, distHorDia);		
		update_Point(x,y,z, 0,+1, 0,vol_cost, distHorOne);
		update_Point(x,y,z,+1,+1, 0,vol_cost, distHorDia);		
					
		
		update_Point(x,y,z,-1,-1,+1,vol_cost, distVerRoo);
		update_Point(x,y,z, 0,-1,+1,vol_cost, distVerDia);
		update_Point(x,y,z,+1,-1,+1,vol_cost, distVerRoo);
									
		update_Point(x,y,z,-1, 0,+1,vol_cost, distVerDia);
		update_Point(x,y,z, 0, 0,+1,vol_cost, distVerOne);
		update_Point(x,y,z,+1, 0,+1,vol_cost, distVerDia);
									
		update_Point(x,y,z,-1,+1,+1,vol_cost, distVerRoo);
		update_Point(x,y,z, 0,+1,+1,vol_cost, distVerDia);
		update_Point(x,y,z,+1,+1,+1,vol_cost, distVerRoo);	
			
	}
	
	private void update_Point(int x,int y,int z, int offx,int offy,int offz, int current_cost, float HorOne)
    {
		x += offx;
		y += offy;
		z += offz;
		
		// x and y keep a two-voxel border untouched, while z may use its full range.
		if(x>=xSize-2) return;
		if(x< 2) return;
		if(y>=ySize-2) return;
		if(y< 2) return;
		if(z>=zSize)   return;
		if(z< 0) return;
		
		int dir = dirs.getDirection(x,y,z);	
		if((dir & 0x80)!=0) return;
				
		int cost = this.cost.getCost(x,y,z,offx,offy,offz,current_cost,HorOne);
		if(cost<0) return;
		
		// Keeps the low 16 bits, then adds the queue pointer and wraps at QueueLength; e.g.
		// pointer 9990 plus cost 25 gives slot 15.
		cost &= 0xFFFF;
		cost += queue.queuePtr;
		cost %= QueueLength;
	
		// Stores offset+1 per axis in bits 0-1, 2-3 and 4-5, the form track decodes.
		byte direction = (byte)((offx+1)+((offy+1)<<2)+((offz+1)<<4));
		
		queue.push(x,y,z,cost, direction);		
    }
	
}
