package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.MinCostFinder;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

/**
 * Represents the start points and trace state of one slice in the dataset. The start points 
 * are searched in the XY plane of this slice.
 */
public class MainSlice 
{
    /** The dataset, where the tracer is supposed to work */ 
    private IVolume vol;
    
    /** The parameters in effect */
    private VesselTreeParams params; 
    
    /** The bitmasks for read and write operations on result vessels (and cost volume) */
    private IBitMask readMask;
    private IBitMask writeMask;
    
    /** The position of this slice within the volume */
    private int zPos;
    
    /** Debug bitmask */
    private IBitMask debugMask;
    
    /** The start points which where found in this slice */
    private List<Candidate> startPts;
    
    
    public static class Candidate extends Point3d
    {
        /** The vesselness measure */
        public double val;
        
        /** The unit diameter at this position */
        public double diam;
        
        /** The coordinate intensity value */
        public int datIntensity; 
        
        /** The path finder */
        public MinCostFinder finder; 
        
        /** The cost map used by the finder */
        public TreeCostSlab cost;
        
        /** The paths to the lower and upper neighbour slices */
        public List<Point3d> minPath;
        public List<Point3d> maxPath;
        
        /** Is this candidate finished? */
        public boolean finished = false; 
        
        
        /** Creates a new instance, center point is (x,y,z) with z == zpos */
        public Candidate(double val, double voxDiam, int datIntensity, int x, int y, int z)
        {
            super(x,y,z); 
            this.val = val; 
            this.diam = voxDiam;
            this.datIntensity = datIntensity;
        }
        
        public void setFinder(MinCostFinder finder)
        {
            this.finder = finder; 
        }
        
        public void setCost(TreeCostSlab cost)
        {
            this.cost = cost; 
        }
        
        public void setMinPath(List<Point3d> path)
        {
            this.minPath = path; 
        }
        
        public void setMaxPath(List<Point3d> path)
        {
            this.maxPath = path; 
        }
        
        public void setFinished()
        {
            this.finished = true; 
        }
        
        @Override
        public String toString()
        {
            return super.toString() + " d=" + diam + " i=" + datIntensity + " rating=" + val; 
        }
    }
    
    /** Creates a new instance */
    public MainSlice(IVolume vol, VesselTreeParams params, IBitMask writeMask, IBitMask readMask, int zPos, IBitMask debugMask)
    {
        this.vol = vol; 
        this.params = params; 
        this.readMask = readMask; 
        this.writeMask = writeMask; 
        this.zPos = zPos; 
        this.debugMask = debugMask; 
    }
    
    
    /** Returns the zPos of this slice */
    public int getZPos()
    {
        return zPos; 
    }
    
    /** Returns the readmask, on which vessel segments that where found so far can be examined */
    public IBitMask getReadMask()
    {
        return readMask; 
    }
    
    /** Returns a list of candidates for the slice. The information of the candidates may change during tracing, iterating over this list must consider that fact. */
    public List<Candidate> getStartPoints()
    {
        return startPts; 
    }
    
    /** Initializes this slice. Must be called before using other methods */
    public void init(VesselCriteria crit, MainSlice pre, MainSlice nxt)
    {
        // find the seeds of this slice, start with simple intensity threshold

        System.out.println("init: " + zPos);
        
        IBrickIterator bItr = vol.getBrickIterator(); 
        
        int xSize = vol.getXSize(); 
        int ySize = vol.getYSize(); 
        
        // threshold to discard bright and dark intensities
        int minVal = (int) vol.getValueTrafo().lo2da(params.minHU);
        int maxVal = (int) vol.getValueTrafo().lo2da(params.maxHU);
        
        // create candidates at points that pass the intensity and vesselness thresholds
        Candidate[] cands = new Candidate[xSize*ySize]; 
        
        // are we at a border slice? 
        int type = 0; 
        // type 2 marks the first slice and type 1 the last; if both neighbours are null, type
        // stays 1.
        if(pre == null)
            type = 2;
        if(nxt == null)
            type = 1; 
        
        for(int y=0; y<ySize; ++y)
        {
            for(int x=0; x<xSize; ++x)
            {
                // One value per XY position of this slice; cands is indexed x+y*xSize, the same
                // index computeBestCandidates decodes.
                int val = bItr.getValue(x, y, zPos);

                if(val<minVal || val>maxVal)
                    continue;

                double grade = crit.evaluate(val, x, y, zPos, 0, 0, 0, type); 
                if(grade < params.minVesselness)
                    continue;

                // candidate
                cands[x+y*xSize] = new Candidate(grade, crit.lastDiameterUnit(), val, x, y, zPos);
            }
        }
        // debug: candidate points as dots
        handleDebugCandidates(cands);
        
        // compute best candidates but not within the circle of another candidate, 
        // return at most this number of start points per slice
    	int maxStartPts = params.maxStartPts;
        // Fills startPts; the loop below and trace rely on it being set.
        computeBestCandidates(cands, maxStartPts);
        
        // debug: best start points as bubbles
        handleDebugStartPts();
        
        // now create the initial paths for each of the start points, we will trace them 
        // individually
        for(int i=0; i<startPts.size(); ++i)
        {
            Candidate startPt = startPts.get(i);
            
            VesselCriteria critPath = new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU, startPt.diam * vol.getXSpacing() * 0.5d, params.vesselnessTol, params.vesselnessRng, 2);
            // The slab is bounded by the neighbour slices, or by slices 1 and zSize-2 at the
            // volume border.
            TreeCostSlab cost = new TreeCostSlab(vol, critPath, minVal, startPt.datIntensity, maxVal, minZVox(pre), maxZVox(nxt), zPos, readMask, writeMask, debugMask);
            
            MinCostFinder finder = new MinCostFinder(vol, cost);
            finder.setRootPoint(new Point3d(startPt.x, startPt.y, zPos)); 
            
            startPt.setFinder(finder);
            startPt.setCost(cost);
            
            System.out.println("trace candidate: " + zPos + " (" + i + "/" + startPts.size() + ") diam: " + (startPt.diam*vol.getXSpacing()) + "mm " + startPt);
        }
    }

    // compute minimum storage slice for trace algorithm
    private int minZVox(MainSlice pre) 
    {
        return pre!=null ? pre.getZPos() : 1;
    }

    // compute maximum storage slice for trace algorithm
    private int maxZVox(MainSlice nxt) 
    {
        // Keeps one slice of margin to the last slice, like the lower bound of 1.
        return nxt!=null ? nxt.getZPos() : vol.getZSize() - 2;
    }

    /** Computes the path of the next candidate. Returns whether all candidates are finished or not. */
    public boolean trace(int maxIterations)
    {
        boolean allFound = true; 
        
        // handle the candidates one by one
        for(int f=0; f<startPts.size(); ++f)
        {
            Candidate startPt = startPts.get(f);
            if(startPt.finished)
                continue;

            // Each call gives every open candidate a new budget of maxIterations, so long traces
            // are spread over several calls.
            startPt.cost.resetIterations(maxIterations);

            List<Point3d> path = startPt.finder.computePath(startPt.cost);

            // when the destination min,max points are set, compute the paths to them
            
            Point3i ptMin = startPt.cost.getDestMin();
            if(startPt.minPath == null && ptMin != null)
            {
                List<Point3d> minPath = startPt.finder.computePath(new Point3d(ptMin.x,ptMin.y,ptMin.z));
                startPt.setMinPath(minPath);
                
                handleDebugPaths(minPath); 
            }
            
            Point3i ptMax = startPt.cost.getDestMax();
            if(startPt.maxPath == null && ptMax != null)
            {
                List<Point3d> maxPath = startPt.finder.computePath(new Point3d(ptMax.x,ptMax.y,ptMax.z));
                startPt.setMaxPath(maxPath);
                
                handleDebugPaths(maxPath); 
            }
            
            // ~~ conditions to finish this path:  
            if(path == null && startPt.cost.iterationsLeft() != 0 
                || (startPt.minPath != null && startPt.maxPath != null))
            {
                System.out.println("finished: " + zPos + " ("+(maxIterations-startPt.cost.iterationsLeft())+")");
                startPt.setFinished();
            }
            
            // Reached only for candidates that were open at the start of this call, so the result
            // is true only when no candidate needed work.
            allFound = false; 
        }
        
        return allFound;
    }
    
    /** Returns whether all paths in this slice are already computed or not. */
    public boolean allFound()
    {
        for(int f=0; f<startPts.size(); ++f)
        {
            if(startPts.get(f).finished == false)
            	return false; 
        }

        return true; 
    }
    
    /** Connects found paths to the neighbouring slices above and below, if these do not contain the start points. */ 
    public void completePaths(List<Vessel> lowerSlab, List<Vessel> upperSlab, MainSlice lower, MainSlice upper)
    {
        // add the found paths to the vessel slabs
        for(int i = 0; i<startPts.size(); ++i)
        {
            Candidate cand = startPts.get(i);
            
            // hook it to the lower slab
            checkPath(lowerSlab, cand.minPath, cand.diam, lower, false);
            // and the same thing on the upper slab
            checkPath(upperSlab, cand.maxPath, cand.diam, upper, true);
        }
    }
    
    // check the path: if it does not end on the neighbour slice, combine it with a neighbour path that contains 
    // its end point, else set its end point onto a close start point of the neighbour slice. 
    // flip reverses the path before it is stored
    private void checkPath(List<Vessel> found, List<Point3d> path, double voxDiam, MainSlice neighbour, boolean flip)
    {
        if(path == null)
            return; 

        if(path.isEmpty())
        {
            System.out.println("path is empty"); 
            return;
        }

        if(neighbour == null)
        {
            found.add(new Vessel(flip(path, flip), voxDiam, voxDiam));
            return; 
        }
        
        // path.get(0) is the end on the neighbour side; the z check tells whether the path reached
        // the neighbour slice.
        Point3d neighPt = path.get(0); 
        if(neighPt.z != neighbour.zPos) 
        {
            // the neighbour may have several connection candidates: add a combined path for each candidate 
            // whose finder has a path to this point
            
            List<Candidate> nPts = neighbour.startPts; 
            for(int i=0; i<nPts.size(); ++i)
            {
                Candidate nPt = nPts.get(i); 
                
                List<Point3d> nPath = nPt.finder.hasPath(neighPt);
                if(nPath == null)
                    continue;
                
                // create a path consisting of the neighbour part and the path we computed here
                List<Point3d> combined = new ArrayList<Point3d>(path.size()+nPath.size()-1); 
                for(int n=nPath.size()-1; n>0; --n)
                    combined.add(nPath.get(n));
                for(int p=0; p<path.size(); ++p)
                    combined.add(path.get(p));
                
                // set real found voxel diameter in finder data
                double diam1 = flip?voxDiam:nPt.diam; 
                double diam2 = flip?nPt.diam:voxDiam; 
                
                found.add(new Vessel(flip(combined,flip), diam1, diam2));
            }
            
            return; 
        }
        
        // is our start pt close to neighbours start pt? then switch it to the better one. 
        
        List<Candidate> nPts = neighbour.startPts; 
        int idx = 0; 
        // Picks the first neighbour start point within half its diameter of the path end, not the
        // closest one.
        while(idx<nPts.size() && neighPt.distance(nPts.get(idx)) > nPts.get(idx).diam * 0.5) 
            ++idx; 
        
        // replace the start pt of the path with that of the neighbour, then we have a continous path and it can be added. 
        if(idx < nPts.size())
        {
            Point3d cPt = path.get(0); 
            Point3d oPt = nPts.get(idx); 
            // Changes the point inside the stored path in place, so minPath or maxPath of the
            // candidate changes too.
            cPt.x = oPt.x; 
            cPt.y = oPt.y; 
            cPt.z = oPt.z;
        }
        
        // set real found voxel diameter in finder data
        double nDiam = idx<nPts.size() ? nPts.get(idx).diam : 0;  
        double diam1 = flip?voxDiam:nDiam; 
        double diam2 = flip?nDiam:voxDiam; 
        
        found.add(new Vessel(flip(path,flip), diam1, diam2));
    }
    
    /** Returns the given path, in reverted order when flip is true. When flip is false the same list object is returned, otherwise a new object with upper and lower points swapped. */
    public static List<Point3d> flip(List<Point3d> pts, boolean flip)
    {
        if(!flip)
            return pts; 
        
        List<Point3d> flipped = new ArrayList<Point3d>(pts.size());
        
        for(int i=0; i<pts.size(); ++i)
            flipped.add(pts.get(pts.size()-i-1));
        
        return flipped; 
    }
    
    /** Releases the trace state objects that are no longer needed. Call this after you are done with running this slice. */
    public void cleanup()
    {
        // free the path finder and the cost slab
        // but keep the start points
        for(int f=0; f<startPts.size(); ++f)
        {
            Candidate startPt = startPts.get(f);
            
            startPt.setFinder(null);
            startPt.setCost(null);
        }
    }
    
    /** Computes the most interesting candidates that must be tracked in an own start queue */
    private void computeBestCandidates(Candidate[] cands, int maxStartPts)
    {
        int xSize = vol.getXSize(); 
        int ySize = vol.getYSize(); 
        
        startPts = new ArrayList<Candidate>(); 

        // Greedy selection: takes the highest rating left, then blanks the square around it, up to
        // maxStartPts times.
        for(int s=0; s<maxStartPts; ++s)
        {
            // look at the best candidate remaining in the slide, then look at second best 
            // and so forth, up to the maximum trial count of start points 
            
            double maxVal = 0;
            // Starting maxVal at 0 means a candidate rated 0 or below is never chosen.
            int maxIdx = -1; 
            
            for(int c=0; c<cands.length; ++c)
            {
                Candidate cand = cands[c]; 
                if(cand == null)
                    continue;
                
                if(cand.val > maxVal)
                {
                    maxVal = cand.val; 
                    maxIdx = c; 
                }
            }
            
            // no candidate left
            if(maxIdx < 0)
                return;
            
            Candidate cand = cands[maxIdx]; 
            startPts.add(cand); 
            cands[maxIdx] = null;
            
            // erase the area around this point from further consideration, cause we will start trace paths there anyway...
            
            int candX = maxIdx%xSize; 
            int candY = maxIdx/xSize; 
            
            double radUnit = cand.diam * 0.5d;
            // Square of side about diam, clipped to the slice; toX and toY are exclusive, e.g.
            // x=10, diam=4 blanks x=8..11.
            int frX = (int) Math.max(0, candX - radUnit); 
            int toX = (int) Math.min(xSize, candX + radUnit); 
            int frY = (int) Math.max(0, candY - radUnit); 
            int toY = (int) Math.min(ySize, candY + radUnit); 
            
            for(int y=frY; y<toY; ++y)
            {
                for(int x=frX; x<toX; ++x)
                {
                    // just erase anything
                    cands[x+y*xSize] = null;
                }
            }
        }
    }
    
    
    // DEBUG: draws dots at the candidates
    private void handleDebugCandidates(Candidate[] cands)
    {
        if(params.dbg == null)
            return;
        
        IBitMask bm = (IBitMask) params.dbg.get("dbg-stPts"); 
        if(bm == null)
            return;
        
        int xSize = vol.getXSize(); 
        int ySize = vol.getYSize();  
        
        IBitMaskBrickIterator bmItr = bm.getBrickIterator();
        
        // just set the points at candidate positions
        for(int y=0; y<ySize; ++y)
            for(int x=0; x<xSize; ++x)
                if(cands[x+y*xSize] != null) 
                    BitMaskUtils.set4x4(bmItr, x, y, zPos); 
    }
    
    
    private void handleDebugStartPts()
    {
        if(params.dbg == null)
            return;    

        IBitMask bm = (IBitMask) params.dbg.get("dbg-stRds");
        if(bm == null)
            return;
        
        int xSize = vol.getXSize(); 
        int ySize = vol.getYSize();
        
        IBitMaskBrickIterator bmItr = bm.getBrickIterator();
        
        // mark a disc of the candidate's diameter around each start point
        for(int s=0; s<startPts.size(); ++s)
        {
            Candidate startPt = startPts.get(s); 
            
            int candX = (int) startPt.x; 
            int candY = (int) startPt.y; 
            
            double radUnit = startPt.diam * 0.5d;
            int frX = (int) Math.max(0, candX - radUnit); 
            int toX = (int) Math.min(xSize, candX + radUnit); 
            int frY = (int) Math.max(0, candY - radUnit); 
            int toY = (int) Math.min(ySize, candY + radUnit); 
            
            // Only the disc inside the square is marked, unlike the full square blanked in
            // computeBestCandidates.
            double radSq = radUnit*radUnit; 
            for(int y=frY; y<toY; ++y)
            {
                for(int x=frX; x<toX; ++x)
                {
                    // check if is inside the circle with diam-radius around this point. 
                    double dX = x-candX; 
                    double dY = y-candY; 
                    double d = dX*dX + dY*dY; 

                    if(d > radSq)
                        continue; 
                    
                    BitMaskUtils.set4x4(bmItr, x, y, zPos); 
                }
            }
        }
    }
    
    
    private void handleDebugPaths(List<Point3d> path)
    {
        handleDebugPaths(params, path);
    }
    
    public static void handleDebugPaths(VesselTreeParams params, List<Point3d> path)
    {
        if(params.dbg == null)
            return;
        
        IBitMask bm = (IBitMask) params.dbg.get("dbg-paths"); 
        if(bm == null)
            return;
        
        if(path == null)
            return;
        
        IBitMaskBrickIterator bmItr = bm.getBrickIterator();
        
        // mark each path point
        for(int p=0; p<path.size(); ++p)
        {
            Point3d pt = path.get(p); 
            BitMaskUtils.set4x4(bmItr, (int)pt.x, (int)pt.y, (int)pt.z); 
        }
    }
}
