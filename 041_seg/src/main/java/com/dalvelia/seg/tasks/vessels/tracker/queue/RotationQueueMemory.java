/*
 * Recycles containers through a synchronized free list, so buckets sharing one pool can reuse
 * 500-entry arrays instead of allocating new ones.
 */
package com.dalvelia.seg.tasks.vessels.tracker.queue;

import java.util.Deque;
import java.util.LinkedList;

public class RotationQueueMemory
{
    private static final int MaxCount = 200;
    private Deque<RotationQueueContainer> memory = new LinkedList<RotationQueueContainer>();
    
    synchronized RotationQueueContainer create()
    {
        RotationQueueContainer neu; 
        if(memory.isEmpty())
            neu = new RotationQueueContainer();
        else
        {
            neu = memory.removeFirst();
            // A reused container must look empty and unlinked, or its old entries and chain link
            // would reappear.
            neu.last = 0;
            neu.first = 0;
            neu.next = null;
        }
        
        return neu; 
    }
    
    synchronized void free(RotationQueueContainer kill)
    {
        // Once the pool holds more than the limit, freed containers are simply not kept.
        if(memory.size() <= MaxCount)
            memory.addFirst(kill);
    }
    
    synchronized void cleanUp()
    {
        while(!memory.isEmpty())
            memory.removeFirst();
    }
}
