package com.dalvelia.seg.tasks.fill;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

/**
 * A task that clears a given bitmask.
 */
public class Clear extends Object
{
    /**
     * Constructor for objects of class Clear
     */
    public Clear()
    {
        
    }    
    
    /**
     * Performs the clear operation.
     * 
     * @param bitMask Bitmask that should be cleared.
     * @return Altered bitmask.
     */
    public IBitMask perform(final IBitMask bitMask)
    {
        // Every brick is replaced with a fresh empty one, so bricks shared with other masks are
        // not changed in place.
        IBitMaskBrickIterator itr = bitMask.getBrickIterator();
        
        for (int i = 0; i < itr.size(); i++)
        {
            itr.setBrick(i, BitMask.createEmptyBrick());
        }
        
        // This is the same instance that was passed in, now modified; no copy is made.
        return bitMask;
    }
}
