package com.dalvelia.seg.tasks.vessels.tracker.queue;

import javax.vecmath.Point4i;

public class RotationQueueContainer
{
    public RotationQueueContainer next = null;

    // 500 entries packed into 8 bytes each = 500*8bytes = 4000bytes
    // this means we can hold 500 entries and need 4000 bytes on heap
    static final int StorageSize = 500; 

    int first = 0;
    int last = 0;
    long[] entry = new long[StorageSize];
    
    RotationQueueContainer()
    {}
    
    boolean pop(Point4i ret)
    {
        // A drained container stays empty, since first is never reset here; the owning entry then
        // frees it.
        if(first >= last)
            return false;
        
        long r = entry[first]; 
        
        // Layout: x in bits 0-15, y in 16-31, z in 32-47, direction in 48-55; each field is read
        // back unsigned.
        ret.x = (int) (r&0xFFFF);
        ret.y = (int) ((r>>16)&0xFFFF);
        ret.z = (int) ((r>>32)&0xFFFF);
        ret.w = (int) ((r>>48)&0xFF); 
        
        ++first; 
        return true; 
    }

    boolean push(int x, int y, int z, int d)
    {
        // A full container refuses the push; the caller must chain a new one.
        if(last >= StorageSize)
            return false; 
        
        // The shifts are int shifts before widening, so y must fit in 16 bits and z, d must be
        // non-negative and small, or sign extension corrupts the higher fields.
        long e1 = x|(y<<16);
        long e2 = z|(d<<16);
        long e = e1|(e2<<32);
                        
        // store data in array
        entry[last] = e; 
        
        ++last; 
        return true;
    }
}
