/*
 * Groups intersection lines into areas of parallel lines and writes them as scan entries in JSON.
 * The constructor sorts each line with a start point into the first area with a parallel
 * direction, or opens a new one. Each area tracks its lowest and highest line along its normal,
 * its first and last start and a count. Then each normal is scaled to the average line spacing,
 * and lines are reoriented where needed. fill writes either a bounding quad or the single lines
 * per area, and maxDist reports the largest spacing in pixels.
 */
package com.dalvelia.markup.basic.localizer;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntersectionContext {
	public List<Intersection> isecs;
	public String type;
	
	protected List<IntersectionArea> areas;
		
	protected class IntersectionArea {
		public int count=1;
		public Vector2d dir;
		public Vector2d nor;
		
		public Point2d loFr;
		public Point2d loTo;
		public Point2d hiFr;
		public Point2d hiTo;
		public Point2d fiFr;			// first from
		public Point2d laFr;			// last from
		
		public Point3d[] bounds;
		protected int[] xPts=new int[4];
		protected int[] yPts=new int[4];
		
		public List<Intersection> isecs;
		
		
		public IntersectionArea(Vector2d dir, Intersection isec, int maxSize) {
			this.dir=new Vector2d(dir.x, dir.y);
			// nor is dir turned by -90 degrees, (x,y) to (y,-x); for example (1,0) gives (0,-1).
			// It keeps unit length until the constructor scales it.
			this.nor=new Vector2d(dir.y, -dir.x);
			
			this.loFr=new Point2d(isec.frX, isec.frY);
			this.loTo=new Point2d(isec.toX, isec.toY);
			this.hiFr=new Point2d(isec.frX, isec.frY);
			this.hiTo=new Point2d(isec.toX, isec.toY);
			
			bounds=new Point3d[4];

			for (int i=0; i<4; i++) bounds[i]=new Point3d();
						
			fiFr=new Point2d(isec.frX, isec.frY);
			laFr=new Point2d(isec.frX, isec.frY);
			
			isecs=new ArrayList<Intersection>(maxSize);
		}
		
		/**
		 * By then nor holds the spacing vector, so this is true when at least two lines lie less
		 * than one pixel apart. It uses the outer dist vector as scratch.
		 */
		public boolean isBoundingBoxSize(Matrix4d da2di) {
			if (count<2) return false;
			
			dist.set(nor.x, nor.y, 0.0);
			da2di.transform(dist);

			if (dist.length() < 1.0) return true;							// 1.0: one pixel
			
			return false;
		}
		
		/**
		 * Corners go lo-from, lo-to, hi-to, hi-from, which runs around the quad instead of across
		 * it.
		 */
		public synchronized void fill(Matrix4d da2di, JSONArray active) {
			bounds[0].set(loFr.x, loFr.y, 0.0);
			bounds[1].set(loTo.x, loTo.y, 0.0);
			bounds[2].set(hiTo.x, hiTo.y, 0.0);
			bounds[3].set(hiFr.x, hiFr.y, 0.0);
					
			for (int idx=0; idx<bounds.length; idx++) {					
				da2di.transform(bounds[idx]);
		        
				xPts[idx]=(int) (bounds[idx].x+.5);
				yPts[idx]=(int) (bounds[idx].y+.5);
			}
		
			active.put(new JSONArray().put(xPts[0]).put(yPts[0]));
			active.put(new JSONArray().put(xPts[1]).put(yPts[1]));			
			active.put(new JSONArray().put(xPts[2]).put(yPts[2]));
			active.put(new JSONArray().put(xPts[3]).put(yPts[3]));
		}
	}
	
	public IntersectionContext(List<Intersection> isecs) {
		this.isecs=isecs;
		
		// An empty list leaves type null; the later "inp".equals(type) still handles that.
		if (! isecs.isEmpty()) type=isecs.get(0).getType();

		// With fewer than two lines, areas stays null, so fill writes one plain scan and maxDist
		// returns 2.0.
		if (isecs.size() < 2) return;

		areas=new ArrayList<IntersectionArea>(1);
		
		Vector2d vec=new Vector2d();
		Vector2d chk=new Vector2d();
		
		for (int i=0; i<isecs.size(); i++) {
            Intersection isec=isecs.get(i);
            
            // Lines without fr stay in isecs but join no area.
            if (isec.fr==null) continue;
			
			vec.x=isec.toX-isec.frX;
			vec.y=isec.toY-isec.frY;
			
			vec.normalize();
			
			IntersectionArea area=getParallel(vec);
			
			if (area==null) {
				area=new IntersectionArea(vec, isec, isecs.size());
				
				areas.add(area);
			}
			else {
				chk.x=area.loFr.x - isec.frX;
				chk.y=area.loFr.y - isec.frY;
				
				// A positive dot means the new start lies lower along nor than the current low
				// one, so it becomes the new low. The hi test below is the mirror case.
				if (area.nor.dot(chk) > 0.0) {
					area.loFr.x=isec.frX;
					area.loFr.y=isec.frY;
					area.loTo.x=isec.toX;
					area.loTo.y=isec.toY;
				}

				chk.x=area.hiFr.x - isec.frX;
				chk.y=area.hiFr.y - isec.frY;
				
				if (area.nor.dot(chk) < 0.0) {					
					area.hiFr.x=isec.frX;
					area.hiFr.y=isec.frY;
					area.hiTo.x=isec.toX;
					area.hiTo.y=isec.toY;
				}
				
				// laFr ends as the start of the last line in list order.
				area.laFr.x=isec.frX;
				area.laFr.y=isec.frY;
				
				area.count++;
			}
					
			area.isecs.add(isec);
		}
				
		for (int idx=0; idx<areas.size(); idx++) {
			IntersectionArea area=areas.get(idx);
			
			// Since nor still has unit length, this dot is the span between the outermost lines. A
			// single-line area has a span of 0 and divisor 1, so its nor becomes zero.
			chk.x=area.hiFr.x-area.loFr.x;
			chk.y=area.hiFr.y-area.loFr.y;
			
			// Average spacing between lines: a span of 10 along nor with count 5 gives 2.5; nor then
			// holds that spacing vector.
			double len=area.nor.dot(chk)/Math.max(1, area.count-1);
					
			area.nor.scale(len);
			
			chk.x=area.fiFr.x-area.laFr.x;
			chk.y=area.fiFr.y-area.laFr.y;
			
			double dot=area.nor.dot(chk);
			
			// When the first start lies further along nor than the last, every line in the area
			// has its endpoints swapped.
			if (dot>0.0) {
				for (int i=0; i<area.isecs.size(); i++) {
					Intersection isec=area.isecs.get(i);
										
					isec.swap();
				}
			}
												
		}
		
		// Only happens when no line had a start point.
		if (areas.isEmpty()) areas=null;
	}
		
	private IntersectionArea getParallel(Vector2d vec) {
		for (int idx=0; idx<areas.size(); idx++) {
			IntersectionArea area=areas.get(idx);
			
			double dot=Math.abs(vec.dot(area.dir));
				
			// The absolute value lets opposite directions also match.
			if (dot>0.999999999) return area;
		}
		
		return null;
	}
	
	protected Vector3d dist=new Vector3d();
	/**
	 * Returns 2.0 when there are no areas. Otherwise it returns the longest spacing vector in
	 * pixels over areas with at least two lines, or 0.0 if there are none. Transforming a vector
	 * ignores the matrix translation; for example, spacing (0,2.5) under a scale of 2 gives 5.0.
	 */
	public double maxDist(Matrix4d da2di) {				
		if (areas==null) return 2.0;
		
		double maxDist=0.0;
		for (int idx=0; idx<areas.size(); idx++) {
			IntersectionArea area=areas.get(idx);
			if (area.count < 2) continue;

			dist.set(area.nor.x, area.nor.y, 0.0);
			da2di.transform(dist);

			double d=dist.length();
			maxDist=Math.max(maxDist, d);
		}
		
		return maxDist;
	}
	
	/**
	 * Each scan holds its lines under "l" and its kind under "t". The kind is "b" for a quad, "g"
	 * for lines of type "inp" and "s" otherwise. Lines with a null fr add nothing.
	 */
	public void fill(Matrix4d da2di, JSONArray allLines) {
				
		if (areas==null) {
			JSONObject scan=new JSONObject();
													
			JSONArray line=new JSONArray();
										
			scan.put("l", line);
			scan.put("t", "s");
													
			for (int i=0; i<isecs.size(); i++) {
				Intersection isec=isecs.get(i);
													
				isec.fill(da2di, line);
			}
													
			allLines.put(scan);
			return;
		}
		
		for (int idx=0; idx<areas.size(); idx++) {
			IntersectionArea area=areas.get(idx);
							
			JSONObject scan=new JSONObject();
										
			JSONArray line=new JSONArray();
							
			scan.put("l", line);
			
			if (area.isBoundingBoxSize(da2di)) {
				scan.put("t", "b");
				area.fill(da2di, line);
			}
			else {
				String scanType="inp".equals(type) ? "g" : "s";
								
				scan.put("t", scanType);
				
				for (int i=0; i<area.isecs.size(); i++) {
					Intersection isec=area.isecs.get(i);
										
					isec.fill(da2di, line);
				}
			}
		
			allLines.put(scan);
		}
	}

}
