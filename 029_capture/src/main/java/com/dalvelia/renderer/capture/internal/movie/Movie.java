package com.dalvelia.renderer.capture.internal.movie;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of frames, plus a name, dimensions, a frame count, a frame rate and a cached
 * encoded result. Changing the frames, the dimensions, the frame count or the fps drops the cache,
 * so the cache must be rebuilt and stored again with setCachedMovie. setName keeps it. getFrames
 * returns the live list, so changes made through it leave the cache in place.
 */
public class Movie
{
    //                                                              attributes
    // protected ----------------------------------------------------------------------------------

    protected List<Frame> frames = new ArrayList <Frame> ();
    
    protected String name;
    protected int    hDim;
    protected int    vDim;
    protected int    nrOfFrames;
    protected int    fps;
    
    /**
     * Null means no encoded result matches the current frames and settings.
     */
    protected byte[] cachedMovie = null;

    //                                                              methods
    // public -------------------------------------------------------------------------------------

    public void addFrame ( Frame frame )
    {
        cachedMovie = null;
        
        frames.add ( frame );
    }
    
    public List<Frame> getFrames ()
    {
        return frames;
    }

    public void setName ( String name )
    {
        this.name = name;
    }

    public String getName ()
    {
        return name;
    }

    public void setDim ( int hDim, int vDim )
    {
        cachedMovie = null;
        
        this.hDim = hDim;
        this.vDim = vDim;
    }

    public int getHDim ()
    {
        return hDim;
    }

    public int getVDim ()
    {
        return vDim;
    }

    public void setNrOfFrames ( int nrOfFrames )
    {
        cachedMovie = null;
        
        this.nrOfFrames = nrOfFrames;
    }

    public int getNrOfFrames ()
    {
        return nrOfFrames;
    }

    public void setFps ( int fps )
    {
        cachedMovie = null;
        
        this.fps = fps;
    }

    public int getFps ()
    {
        return fps;
    }
    
    /**
     * Moves the frame with the given id so that it sits just before the frame now at dstIdx. For
     * example, in [A,B,C,D], moving A to 3 removes A to give [B,C,D], lowers dstIdx to 2 and gives
     * [B,C,A,D]. The cache is dropped even when the id is unknown or the frame is already at
     * dstIdx.
     */
    public void reorder ( int fraId , int dstIdx )
    {
        cachedMovie = null;
        
        Frame frame = null;
        
        int idx = 0;
        
        // A linear search by frame id. It stops at the first match, and idx then points at that
        // frame.
        while ( idx < frames.size () && null == frame )
        {
            if ( frames.get ( idx ).frameId == fraId )
            {
                frame = frames.get ( idx );
            }
            else idx++;
        }
        
        if ( null == frame ) return;
        
        if ( idx == dstIdx ) return;
        
        frames.remove ( idx );
        
        // After the removal, every index past the old position has shifted down by one.
        if ( dstIdx > idx ) dstIdx--;
        
        frames.add ( dstIdx , frame );
    }
    
    /**
     * Removes the first frame with the given id. An unknown id leaves the list unchanged but still
     * drops the cache.
     */
    public void remove ( int fraId )
    {
        cachedMovie = null;
        
        Frame frame = null;
        
        int idx = 0;
        
        while ( idx < frames.size () && null == frame )
        {
            if ( frames.get ( idx ).frameId == fraId )
            {
                frame = frames.get ( idx );
            }
            else idx++;
        }
        
        if ( null == frame ) return;
        
        frames.remove ( idx );
    }
    
    public void clear ()
    {
        cachedMovie = null;
        
        frames.clear ();
    }
    
    /**
     * Returns a new array of ids in the current frame order. Changing it does not affect the
     * movie.
     */
    public int[] getIds ()
    {
        List<Frame> frameList = frames;
        int[] ids = new int [ frameList.size () ];
        
        for ( int i = 0 ; i < frameList.size () ; i++ )
        {
            ids [ i ] = frameList.get ( i ).frameId;
        }
        
        return ids;
    }
    
    public void setCachedMovie ( byte[] movie )
    {
        cachedMovie = movie;
    }
    
    public byte[] getCachedMovie ()
    {
        return cachedMovie;
    }
}
