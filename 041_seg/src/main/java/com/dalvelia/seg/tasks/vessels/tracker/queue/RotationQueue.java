package com.dalvelia.seg.tasks.vessels.tracker.queue;

import javax.vecmath.Point4i;

/**
 * This is a rotation queue with queueLength buckets. An entry is pushed into the bucket given by its cost, 
 * within a bucket entries are read out in the order in which they have been added: If you add (1) then (2), 
 * then you can pull out (1) then (2). 
 * 
 * The rotation: popping starts at the current bucket and moves on to the following buckets (wrapping around) 
 * until an entry is found or all buckets have been visited once.
 */
public class RotationQueue
{
	/**
	 * All buckets share this pool, so containers freed by one bucket can be reused by another.
	 */
	private RotationQueueMemory mem = new RotationQueueMemory(); 
	private int queueLength;
	private RotationQueueEntry[] queueArray;
	/**
	 * Kept between pops so the next pop resumes at the bucket where the last one found an entry.
	 */
	public int queuePtr; 

    public RotationQueue(int length)
    {
    	queueLength = length;
    	queuePtr = 0; 
    	queueArray = new RotationQueueEntry[length];
    	for(int i=0; i<length; ++i)
    	    queueArray[i] = new RotationQueueEntry(mem);
    }
    
    /** Pulls out the next element from the queue, the coordinates defined herein are set into the Point4i parameter that is passed. Returns true if an element has been successfully pulled out, false if there is no further element in the queue left. */
    public boolean pop(Point4i ret)
    {
        // first storing queuePosition is ok because after full rotation, in the worst case (only one list)
        // we come back to this first queue pos!
        if(queueArray[queuePtr].pop(ret))
            return true;
    
        // Start bucket; the loop below stops when it comes back here, so each bucket is tried once
        // per pop.
        int debugCnt = queuePtr;
        queuePtr = (queuePtr+1)%queueLength;
        do 
        {
            if(queueArray[queuePtr].pop(ret))
                return true;
            
            queuePtr = (queuePtr+1)%queueLength;
        } 
        while(queuePtr != debugCnt); 
        
        // no more elements left in any sub-queue
        return false;
    }
    
    /** Pushes the given coordinates (x,y,z) and direction into the queue at position cost. */
    public void push(int x, int y, int z, int cost, int direction)
    {
        // Cost must be in 0..queueLength-1, otherwise the array access throws.
        queueArray[cost].push(x, y, z, direction);
    }
}
