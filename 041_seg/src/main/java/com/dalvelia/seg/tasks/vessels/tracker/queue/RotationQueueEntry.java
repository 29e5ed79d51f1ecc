/*
 * Keeps one bucket's entries as a singly linked chain of fixed-size containers drawn from a pool
 * shared with the other buckets. Pushes fill the tail container and append a new one when it is
 * full; pops drain the head container, so insertion order holds across containers.
 */
package com.dalvelia.seg.tasks.vessels.tracker.queue;

import javax.vecmath.Point4i;

public class RotationQueueEntry
{
    private RotationQueueContainer list = null;
    private RotationQueueContainer last = null;
    private final RotationQueueMemory mem;
    
    RotationQueueEntry(RotationQueueMemory mem)
    {
        this.mem = mem; 
    }
    
    /** Frees all containers that are associated with this queue entry.*/
    void cleanUp()
    {
        // empty queue, dont care about left elements
        
        while(list != null)
        {
            RotationQueueContainer killer = list; 
            list = list.next;         
            mem.free(killer);
        }
    }
    
    boolean pop(Point4i ret)
    {
        for(;;)
        {
            if(list == null)
                return false;

            if(list.pop(ret))
                return true;
            
            RotationQueueContainer killer = list; 
            list = list.next;         
            
            // An exhausted head container goes back to the pool before the next one in the chain
            // is tried.
            mem.free(killer);
        }
    }
    
    void push(int x, int y, int z, int d)
    {
        // Checks list rather than last, because last still refers to a freed container after pop
        // has emptied the chain.
        if(list == null)
        {
            // start a new list
            list = last = mem.create();
            last.push(x, y, z, d);
        }
        else
        {
            // add to the last one of the lists
            if(!last.push(x, y, z, d))
            {
                last.next = mem.create();
                last = last.next;
                
                if(!last.push(x, y, z, d))
                    throw new RuntimeException("ERROR: Queue push.");
                
            }
        }
    }
}
