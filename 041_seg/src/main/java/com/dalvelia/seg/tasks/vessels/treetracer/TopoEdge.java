package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import javax.vecmath.Point3d;

/**
 * Represents an edge in the topology tree, it has an upper and a lower node that is connected, and it is a path with 
 * a width along this path to show the diameter of the vessel.
 */
public class TopoEdge 
{
    /** A normal edge with two end-points */
    public static final int TypeRegular = 0;
    
    /** An edge, that is situated on a border between two neighbour slabs */
    public static final int TypeBorder = 1; 
    
    /** The vessel that describes this edge with its path */
    public Vessel v;
    
    /** The edge type, either normal or border */
    public int type; 
    
    /** The upper and lower ends of this edge: the last and the first point of the path */
    public Point3d upperPt;
    public Point3d lowerPt;
    
    /** The upper and lower connection nodes, these may be null */
    public TopoNode upperNd;
    public TopoNode lowerNd;

    /** This value is initialized by computeDiameters. diametersVox[n] is the unit diameter of the path pixel nr n */
    public double[] diametersVox = null;

    
    /** Creates a new instance */
    public TopoEdge(Vessel v, int type)
    {
        this.v = v; 
        this.type = type; 
        
        // extract end points from path.. 
        this.lowerPt = v.path.get(0);
        this.upperPt = v.path.get(v.path.size()-1);
    }
    
    /** Sets the upper connection node */
    public void setUpper(TopoNode upperNd)
    {
        this.upperNd = upperNd; 
    }
    
    /** Sets the lower connection node */
    public void setLower(TopoNode lowerNd)
    {
        this.lowerNd = lowerNd; 
    }
 
    /** Passes the hook-out on to the connected nodes that exist */
    public void rekHookOut(TopoSubSet sub)
    {
        if(upperNd != null)
            upperNd.rekHookOut(sub);
      
        if(lowerNd != null)
            lowerNd.rekHookOut(sub);
    }
    
    /** Removes this path from the tree, also removes references on the nodes that are the endpoints of this path */
    public void remove()
    {
        // Both nodes must be set; an edge with a null node throws here.
        upperNd.lower.remove(this);
        upperNd.upper.remove(this);
        
        lowerNd.lower.remove(this);
        lowerNd.upper.remove(this);
    }
    
    /** Marks the nodes that are connected to this path */
    public void rekMark()
    {
        upperNd.rekMark(); 
        lowerNd.rekMark();
    }
    
    /** Computes the diameters of each voxel in the path in unit values (diameterVox[n] is the unit.diameter of voxel[n] where 1.0 is a full core voxel) */
    public void computeDiameters(IVolume vol, VesselCriteria crit)
    {
        this.diametersVox = new double[v.path.size()];
        for(int p=0; p<v.path.size(); ++p)
        {
            // we use the vesselness criterion to compute, we pass the points with 0,0,0 gradient because it does not need it 
            // anyways, we update the vessel only, leaving the cost map as is... 
            Point3d pt = v.path.get(p);
            // Each call overwrites the criterion's last result, so lastDiameterUnit must be read
            // right after it.
            crit.evaluate(pt.x, pt.y, pt.z, 0, 0, 0, 0);
            diametersVox[p] = crit.lastDiameterUnit(); 
        }
    }
    
    /** Pixels in the mask that are on this vessel segments center-line get written */
    public void centerLineMask(IBitMask msk)
    {
        IBitMaskBrickIterator bmItr = msk.getBrickIterator();
        for(int p=0; p<v.path.size(); ++p)
        {
            Point3d pt = v.path.get(p);    
            BitMaskUtils.set4x4(bmItr, (int)pt.x, (int)pt.y, (int)pt.z);
        }
    }
    
    /** Pixels in the mask that are along the path of this vessel get written, a hull with the given scale times the diameter is drawn, the diameter 
     *  in z direction depends on the dataset z-scale */
    public void vesselHullMask(IBitMaskBrickIterator mItr, IVolume vol, double scale)
    {
        // use diameters if they are known or fall back to computation by max values of the source/dest nodes 
        if(diametersVox == null)
            vesselHullMaskMaxMin(mItr, vol.getZScale(), scale);
        else
            vesselHullMaskDiameter(mItr, vol, scale);
    }
    
    // without diameters use the larger node diameter
    private void vesselHullMaskMaxMin(IBitMaskBrickIterator mItr, double zScale, double scale)
    {
        // Without per-point diameters the larger node diameter is used for the whole path.
        double voxDiam = lowerNd.diameterVox;
        if(upperNd.diameterVox > voxDiam)
            voxDiam = upperNd.diameterVox; 
                    
        // compute distances of the box we draw along path
        int sRad = (int)(voxDiam/2d * scale);
        int zRad = (int)(voxDiam/2d/zScale * scale);
        
        // along path points 
        for(int p=0; p<v.path.size(); ++p)
        {
            Point3d pt = v.path.get(p);

            // Adding 0.5 before the cast rounds non-negative coordinates to the nearest voxel.
            int ptX = (int) (pt.x+0.5);
            int ptY = (int) (pt.y+0.5); 
            int ptZ = (int) (pt.z+0.5);

            // just draw the outer boundary by the six faces of the box: 

            // xy-plane
            for(int y=ptY-sRad; y<ptY+sRad; ++y)
            {
                for(int x=ptX-sRad; x<ptX+sRad; ++x)
                {
                    mItr.setValue(x, y, ptZ+zRad, true);
                    mItr.setValue(x, y, ptZ-zRad, true);
                }
            }
            
            // xz-plane
            for(int z=ptZ-zRad; z<ptZ+zRad; ++z)
            {
                for(int x=ptX-sRad; x<ptX+sRad; ++x)
                {
                    mItr.setValue(x, ptY+sRad, z, true);
                    mItr.setValue(x, ptY-sRad, z, true);
                }
            }
            
            // yz-plane
            for(int z=ptZ-zRad; z<ptZ+zRad; ++z)
            {
                for(int y=ptY-sRad; y<ptY+sRad; ++y)
                {
                    mItr.setValue(ptX+sRad, y, z, true);
                    mItr.setValue(ptX-sRad, y, z, true);
                }
            }
        }
    }
    
    
    // use diameters, this is however much slower, uses the geo-sphere volume filler
    private void vesselHullMaskDiameter(IBitMaskBrickIterator mItr, IVolume vol, double scale)
    {
        GeoSphere huFi = new GeoSphere(vol); 
        
        // along path points 
        for(int p=0; p<v.path.size(); ++p)
        {

            // Slower but follows the vessel width point by point; the radius given to the filler
            // is half the scaled diameter.
            double voxDiam = diametersVox[p] * scale; 
            Point3d pt = v.path.get(p); 
            
            // now: make a hull mask.. 
            int xPos = (int) (pt.x+0.5);
            int yPos = (int) (pt.y+0.5); 
            int zPos = (int) (pt.z+0.5);
            
            huFi.perform(mItr, xPos, yPos, zPos, voxDiam*0.5d);
        }
    }
    
    /** Returns a human readable description of the edge */
    @Override
    public String toString()
    {
        return lowerNd + " - " + upperNd;
    }
}
