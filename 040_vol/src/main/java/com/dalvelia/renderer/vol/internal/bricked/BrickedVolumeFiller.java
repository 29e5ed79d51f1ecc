/*
 * Groups the volume's instances, in list order, into slabs of BrickSize consecutive slices and
 * counts the pixel arrivals for each slab. When the last slice of a slab arrives, its pixels are
 * copied into cubic bricks and handed to the volume. handlePixels builds the key-to-slab map the
 * first time it runs. A shared queue lets only one thread reconstruct at a time: the first thread
 * to complete a slab drains the queue, and any later ones enqueue their slab and return. Each
 * reconstruction stores its bricks, may point the images at brick-backed data sources, and then
 * sends an asynchronous success event.
 */
package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.PixelConversion;
import com.dalvelia.dicom.util.PixelPadding;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.vol.internal.VolumeFiller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reconstruct one or more slabs from the replaied Dicom images.
 */
public class BrickedVolumeFiller extends VolumeFiller<BrickedVolume> {
	/**
	 * Sent as soon as a new brick is available in the container.
	 */
	protected static final int eventSuccessBrick = EventManager.getEventId("successBrick");
	
	/**
	 * Maps each instance key to the slab that holds it. It is volatile so that the map published
	 * by initSlabs is seen by threads that test it for null in handlePixels.
	 */
	protected volatile Map<String, Slab> slabs;

    /**
     * A run of up to BrickSize consecutive instances, plus a countdown of the instances whose
     * pixels have not arrived yet.
     */
    protected static class Slab {
        protected List<IInstance> instances = new ArrayList<IInstance>();
        protected int numberOfPendingInstances = 0;
        /**
         * Index of the first instance in vol.getInstances(). Slabs start every BrickSize
         * instances, so baseIndex/BrickSize is the slab's z brick index, which setBricks receives.
         */
        protected int baseIndex;
        
        public Slab(int baseIndex) {
            this.baseIndex = baseIndex;
        }
                
        /**
         * Called while initSlabs builds the map before publishing it; unlike notifyPixelArrived it
         * takes no lock.
         */
        public void addInstance(IInstance inst) {
            instances.add(inst);
            numberOfPendingInstances++;
        }
        
        /**
         * @return true if the brick is complete and can be attached.
         */
        public boolean notifyPixelArrived() {
            // Locked because arrivals for one slab can decrement the count concurrently, and
            // exactly one caller must see the count reach zero.
            synchronized(this) {
                numberOfPendingInstances--;
                
                if (numberOfPendingInstances > 0) {
                    return false;
                }
                // True only at the step to zero. For a slab of 3 the calls return false, false,
                // true, and any further call drives the count negative and returns false, so a
                // slab is reconstructed once.
                if (numberOfPendingInstances == 0) {
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Slabs completed while another thread is draining; null when no thread is draining.
     */
    protected List<Slab> toProcess;
	
	public BrickedVolumeFiller(BrickedVolume vol, EventManager man) {
		super(vol, man);
	}

	/**
	 * Called as soon as pixel data become available to reconstruct
	 * one or more slabs.
	 * 
	 * @param instance The instance to which the new pixel array arrived.
	 *
	 */
	@Override
	protected void handlePixels(IInstance instance) {
		// initSlabs checks again under its lock, so concurrent first calls build the map only
		// once.
		if (slabs == null) {
			initSlabs();
		}

		// The instance must be one of vol.getInstances(), otherwise no slab is found.
		Slab slab = slabs.get(instance.getKey());
		if (slab.notifyPixelArrived()) {		
		    // If another thread is already draining, the slab has been queued for it and this
		    // thread returns.
		    if (initQueue(slab)) {
		        return;
		    }
		    // This thread now owns draining: it reconstructs its own slab, then queued ones, until
		    // nextQueue returns null and resets the queue.
		    for(; slab != null ; slab = nextQueue()) {
		        reconstructSlab(slab);
		    }
		}
	}
	
	protected synchronized void initSlabs(){
		// someone else set it up before we got it done?
		if (slabs != null) {
			return;
		}

		// build slabs here.
		HashMap<String, Slab> myslabs = new HashMap<String, Slab>();
		List<IInstance> instances = vol.getInstances();
		
		int slabContent = 0;
		Slab currentSlab = null;
		for (int i = 0 ; i < instances.size() ; i++) {
		    // Starts a new slab every BrickSize instances. With a brick size of 4 and 10
		    // instances, slabs start at 0, 4 and 8, and the last holds 2.
		    if (slabContent == 0) {
		        currentSlab = new Slab(i);
		        slabContent = BrickedVolume.BrickSize; 
		    }
		    IInstance inst = instances.get(i);
		    currentSlab.addInstance(inst);
		    myslabs.put(inst.getKey(), currentSlab);
		    slabContent--;
		}

		// Assigned only after the map is complete, so readers never see a partial map.
		slabs = myslabs;
	}
	
	protected synchronized boolean initQueue(Slab slab) {
        if (toProcess != null) {
            toProcess.add(slab);
            return true;
        }
        toProcess = new LinkedList<Slab>();  
        return false;
    }
    
    protected synchronized Slab nextQueue() {
        if (toProcess.isEmpty()) {
            // Reset under the same lock as initQueue, so a slab that completes after this point
            // finds null and starts draining itself.
            toProcess = null;
            return null;
        }
        return toProcess.remove(0);
    }
	
	protected void reconstructSlab(Slab slab) {
	    // Fill the brick	    
        int xSize = vol.getXSize();
        int ySize = vol.getYSize();
        int xBricks = vol.getXBricks();
        int yBricks = vol.getYBricks();
        int sBrick = BrickedVolume.BrickSize*BrickedVolume.BrickSize*BrickedVolume.BrickSize;
        // One brick of bs*bs*bs shorts per x/y brick position, covering this slab's single z layer
        // of bricks.
        short brickedSlab[][] = new short[xBricks*yBricks][sBrick];

        int bs = BrickedVolume.BrickSize;
        List<IInstance> images = slab.instances;
        PixelConversion globConv = vol.getPixelConversion();
        for (int i = 0 ; i < images.size() ; i++) {
            IPixelContainer pixCont = images.get(i).getPixelContainer();
            short pixels [] = (short[])pixCont.getPixels();            
            int reShift = 0;

            if (globConv != null) {
                // Pixels are shifted right by the difference between the volume-wide shift and
                // this image's own shift; without a global conversion they are copied unchanged.
                reShift = globConv.getShift() - pixCont.getConversion().getShift();            
            }
                        
            // Slice i of the slab fills the z plane of bs*bs values starting at i*bs*bs inside
            // each brick.
            int brickZBase = i*bs*bs;
                        
            for (int yB = 0 ; yB < yBricks ; yB++) {
                for (int xB = 0 ; xB < xBricks ; xB++) {
                    short [] brick = brickedSlab[xB+yB*xBricks];
                    // Edge bricks are clipped: with xSize 100, bs 32 and xB 3, maxX = min(32, 4) =
                    // 4, and the remaining cells stay 0.
                    int maxX = Math.min(bs, xSize-xB*bs);
                    int maxY = Math.min(bs, ySize-yB*bs);

                    // Fill one Brick                
                    if (reShift != 0) {
                        for (int y = 0 ; y < maxY ; y++) {
                            int pixelLineBase = (y+yB*bs)*xSize;                            
                            for (int x = 0 ; x < maxX ; x++) {
                                // Masking with 0xFFFF reads the short as unsigned, so the shift
                                // brings in zeros rather than sign bits.
                                brick[x+y*bs+brickZBase] = (short)((pixels[x+xB*bs+pixelLineBase] & 0xFFFF) >> reShift);
                            }
                        }
                    } else {
                        for (int y = 0 ; y < maxY ; y++) {
                            int pixelLineBase = (y+yB*bs)*xSize;
                            for (int x = 0 ; x < maxX ; x++) {
                                brick[x+y*bs+brickZBase] = pixels[x+xB*bs+pixelLineBase];
                            }
                        }
                    }
                }       
            }
        }
        
        PixelPadding padding;
        // Each brick is passed to the padding's correctVal with 0 before the bricks are stored.
        if ((padding = vol.getPixelPadding()) != null) {
            correctPixelPadding(brickedSlab, padding);
        }
        // Add the bricks to the brick container
        vol.setBricks(slab.baseIndex/bs, brickedSlab);
        
        // Only without padding are the images' pixel containers set to BrickedDataSource, using
        // their absolute slice index baseIndex+i.
        if (vol.getPixelPadding() == null) {
	        // Assign image pixel sources
	        for (int i = 0 ; i < images.size() ; i++) {
	            IPixelContainer pixCont = images.get(i).getPixelContainer();
	            pixCont.setDataContainer(new BrickedDataSource(vol, i+slab.baseIndex));
	        }      
        }
        EventManager man = EventManager.getInstance();
        // Persistent asynchronous event carrying the volume, sent after the bricks are stored.
        IEvent success = man.createEvent(eventSuccessBrick);
        success.setPayload(vol);
        success.setPersistent(true);
        success.setDestination(null, vol.getEventPath());
        success.sendAsync();
	}
	
	/**
	 * Applies the padding correction to each brick of the slab in turn.
	 */
	protected void correctPixelPadding(short brickedSlab [][], PixelPadding padd) {
        for (int i = 0 ; i < brickedSlab.length ; i++) {
            padd.correctVal(brickedSlab[i], (short)0);
        }
	}
}
