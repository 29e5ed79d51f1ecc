package com.dalvelia.seg.tasks.contourmask;

import javax.vecmath.Point3d;

/**
 * Scan-line polygon fill on a grid subsampled 16 times per axis, counting for each pixel how many
 * subsamples fall inside, from 0 to 256.
 */
public class ScanLinePolygonFillSubsampledByte 
{	
	private class Edge
	{
		private double x;
		private double yUp;
		private double yDown;
		/**
		 * The change in x for each step of one scan line down.
		 */
		private double slope;	//inverse slope
				
		public Edge(double x, double yUp, double yDown, double slope)
		{
			this.x = x;
			this.yUp = yUp;
			this.yDown = yDown;
			this.slope = slope;
		}
		
		public double getX()
		{
			return(x);
		}
		public void setX(double x)
		{
			this.x = x;
		}
		public double getYUp()
		{
			return(yUp);
		}
		public double getYDown()
		{
			return(yDown);
		}
		public double geSlope()
		{
			return(slope);
		}
	}
			

	private Edge[] edges;
	private int numberOfEdges;
	private int[] activeEdgeTable;
	private int numberOfActiveEdges;
	private int lastActiveEdge = -1;
	private int dWidth;
	private int dHeight;

	
	public ScanLinePolygonFillSubsampledByte( int dWidth, int dHeight )
	{
		// The stored sizes are in subsample units; the original size is obtained back by dividing
		// by 16.
		this.dWidth = dWidth * 16;
		this.dHeight = dHeight * 16;
	}
	
	public void perform(Point3d[][] vertices, short[] dest)
	{	
		// space for the subsampled polygons
		Point3d[][] verticesSubsampled = new Point3d[vertices.length][];

		//count the total number of vertices
		int numberOfVertices = 0;
		
		// for all new polygons
		for(int j=0; j<vertices.length; j++)
		{
			// allocate memory for current polygon
			verticesSubsampled[j] = new Point3d[vertices[j].length];
			
			// subsample the polygon
			for(int i=0; i<vertices[j].length; i++)
			{
				verticesSubsampled[j][i] = new Point3d(	vertices[j][i].x * 16.0,
														vertices[j][i].y * 16.0, 
														vertices[j][i].z * 16.0);
			}
			
			// update the number of vertices
			numberOfVertices += vertices[j].length;
		}

		// The edge arrays are sized only on the first call, so a later call with more vertices
		// than the first overflows them; lastActiveEdge also keeps its value across calls.
		if( edges == null )
		{
			// One edge per vertex pair plus one closing edge per polygon.
			edges = new Edge[numberOfVertices + vertices.length];
			activeEdgeTable = new int[edges.length];
		}

		// create edge table data structure with new edge list
		buildEdgeTable(verticesSubsampled);

		// perform render (scan line algorithm)
		int dWidthOriginal = dWidth / 16;
		for(int y=0; y<dHeight; y++)
		{

			// Sixteen subsample rows map onto one destination row, so their counts add up in the
			// same pixels.
			int yOffs2 = (y / 16 ) * dWidthOriginal;

			// remove all edges that end at the current scan line
			removeFromActiveEdgeList(y);
			// add all edges that start at the current scan line
			addToActiveEdgeList(y);
			// add pixels of the current scan line inside of the polygon
			for(int i=0; i<numberOfActiveEdges; i=i+2)
			{
				// rasterize the current span
				int x0, x1;

				x0 = (int)(edges[activeEdgeTable[i]].getX()+0.5);

				if(x0 < 0)
					x0 = 0;
				// Clamping to dWidth is safe because the loop below stops before x1, keeping x/16
				// at most the last column.
				if(x0 > dWidth)
					x0 = dWidth;

				x1 = (int)(edges[activeEdgeTable[i+1]].getX()+0.5);

				if(x1 < 0)
					x1 = 0;
				if(x1 > dWidth)
					x1 = dWidth;

				for(int x=x0; x<x1; x++)
				{
					//accumulate the subsampled coverage of the original pixel
					dest[yOffs2 + x/16] ++;
				}
			}
			// update all x values
			computeXValues();
		}
	}
	
	
	private void buildEdgeTable(Point3d[][] vertices)
	{
		numberOfEdges = 0;

		for(int j=0; j<vertices.length; j++)
		{
			for(int i=1; i<vertices[j].length; i++)
			{
				double y0 = vertices[j][i-1].y;
				double y1 = vertices[j][i].y;

				double x0 = vertices[j][i-1].x;
				double x1 = vertices[j][i].x;

				int iy0 = (int)(y0+0.5);
				int iy1 = (int)(y1+0.5);

				// ignore horizontal edges
				if(iy0 == iy1)
				{
					continue;
				}

				// Make sure the first point is above the second point.
				if(iy0 > iy1)
				{
					double temp = y0;
					y0 = y1;
					y1 = temp;

					temp = x0;
					x0 = x1;
					x1 = temp;

					iy0 = (int)(y0+0.5);
					iy1 = (int)(y1+0.5);
				}

				// add new edge at correct position according to edges yUp value (speedup!)
				double iSlope = getInverseSlope(x0, iy0, x1, iy1);

				int index = 0;
				// Edges stay sorted by their top y, so addToActiveEdgeList can add them in one
				// forward pass.
				while(index<numberOfEdges && iy0 > edges[index].getYUp())
				{
					index = index+1;
				}
				for(int k=numberOfEdges-1; k>=index; k--)
				{
					edges[k+1] = edges[k];
				}
				edges[index] = new Edge(x0, iy0, iy1, iSlope);

				numberOfEdges = numberOfEdges + 1;
			}
			
			/* Insure the first vertex and last vertex are connected. */
			if(vertices[j][0].x != vertices[j][vertices[j].length-1].x ||
					vertices[j][0].y != vertices[j][vertices[j].length-1].y ||
					vertices[j][0].z != vertices[j][vertices[j].length-1].z )
			{
				double y0 = vertices[j][0].y;
				double y1 = vertices[j][vertices[j].length-1].y;

				double x0 = vertices[j][0].x;
				double x1 = vertices[j][vertices[j].length-1].x;

				int iy0 = (int)(y0+0.5);
				int iy1 = (int)(y1+0.5);

				// ignore horizontal edges
				if(iy0 == iy1)
				{
					// In this branch continue skips to the next polygon, which is safe because
					// this is the last step for it.
					continue;
				}

				// Make sure the first point is above the second point.
				if(iy0 > iy1)
				{
					double temp = y0;
					y0 = y1;
					y1 = temp;

					temp = x0;
					x0 = x1;
					x1 = temp;

					iy0 = (int)(y0+0.5);
					iy1 = (int)(y1+0.5);
				}

				// add new edge at correct position according to edges yUp value (speedup!)
				double iSlope = getInverseSlope(x0, iy0, x1, iy1);
				int index = 0;
				while(index<numberOfEdges && iy0 > edges[index].getYUp())
				{
					index = index+1;
				}
				for(int k=numberOfEdges-1; k>=index; k--)
				{
					edges[k+1] = edges[k];
				}
				edges[index] = new Edge(x0, iy0, iy1, iSlope);

				numberOfEdges = numberOfEdges + 1;
			}
		}

		numberOfActiveEdges = 0;
	}
	
	
	private void removeFromActiveEdgeList(int y)
	{
		int i=0;
		while(i<numberOfActiveEdges)
		{
			int index = activeEdgeTable[i];

			// An edge stays active from its top row up to, but not including, its bottom row, so
			// shared vertices are not counted twice.
			if((y >= (int)(edges[index].getYUp()+0.5)) && (y < (int)(edges[index].getYDown()+0.5)))
			{
				i = i+1;
			}
			else
			{
				for(int j=i; j<numberOfActiveEdges-1; j++)
					activeEdgeTable[j] = activeEdgeTable[j+1];
				numberOfActiveEdges = numberOfActiveEdges-1;
			}
		}
	}
	
	
	private void addToActiveEdgeList(int y)
	{
		// Edges whose top is at or above y are added, with x moved on to row y and edges already
		// ended skipped; since the list is sorted, the scan stops at the first edge that starts lower.
		for(int i=lastActiveEdge+1; i<numberOfEdges && y>=edges[i].getYUp(); i++)
		{
			if(y >= edges[i].getYDown())
			{
				lastActiveEdge = lastActiveEdge + 1;
				continue;
			}
			if(y > edges[i].getYUp())
				edges[i].setX(edges[i].getX() + edges[i].geSlope() * (y - edges[i].getYUp()));
			int index = 0;
			// Inserting by x keeps the active table sorted.
			while(index<numberOfActiveEdges && edges[i].getX() > edges[activeEdgeTable[index]].getX())
			{
				index = index+1;
			}
			for(int j=numberOfActiveEdges-1; j>=index; j--)
			{
				activeEdgeTable[j+1] = activeEdgeTable[j];
			}
			activeEdgeTable[index] = i;
			numberOfActiveEdges = numberOfActiveEdges + 1;
			lastActiveEdge = lastActiveEdge + 1;
		}
	}
	
	
	private void computeXValues()
	{
		boolean changed = false;
		double x0 = -1;
		for(int i=0; i<numberOfActiveEdges; i++)
		{
			int index = activeEdgeTable[i];
			double x1 = edges[index].getX() + edges[index].geSlope();
			edges[index].setX(x1);
			// Edges that cross change the x order, and only then is a full re-sort needed.
			if( x1 < x0 )
				changed = true;
			x0 = x1;
		}
		if(changed)
		{
			sortActiveEdges();
		}
	}
	
	private void sortActiveEdges()
	{
		for(int i=0; i<numberOfActiveEdges; i++)
		{
			int min = i;
			for(int j=i; j<numberOfActiveEdges; j++)
			{
				if(edges[activeEdgeTable[j]].getX() <
				   edges[activeEdgeTable[min]].getX()             )
				{
					min = j;
				}
			}
			int tmp = activeEdgeTable[min];
			activeEdgeTable[min] = activeEdgeTable[i];
			activeEdgeTable[i] = tmp;
		}
	}
	
	
	private double getInverseSlope(double x0, int y0,
	                              double x1, int y1)
	{
		// The edge's y values have already been rounded, and equal rows are skipped before this
		// call, so the divisor is never zero.
		return (x1-x0)/(y1-y0);
	}
}
