package com.dalvelia.seg.tasks.fill;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

/**
 * A task that fills a given bitmask completly. 
 */
public class Filler extends Object
{
    /**
     * Constructor for objects of class Filler
     */
    public Filler()
    {
        
    }    
    
    /**
     * Overwrites every brick of the given mask with a new full brick and returns that same mask
     * instance.
     */
    public IBitMask perform(final IBitMask bitMask)
    {
        IBitMaskBrickIterator itr = bitMask.getBrickIterator();
        
        for (int i = 0; i < itr.size(); i++)
        {
            // A new brick is created per slot, so no two slots share one brick object.
            itr.setBrick(i, BitMask.createFullBrick());
        }
        
        return bitMask;        
    }
}
