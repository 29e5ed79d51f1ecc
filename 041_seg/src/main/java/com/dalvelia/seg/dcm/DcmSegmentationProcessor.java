/*
 * For each filtered image set on a display channel, decides whether masks are built or switched
 * off, and says so by events rather than direct calls. If the set has non-pixel instances and a
 * volume can be obtained, applyMasks sends them with the volume asynchronously to the channel's
 * seg handler path. Otherwise clearMasks synchronously sends a disable event to the channel's mask
 * handler path. reset separately publishes a masks-available event with a null payload.
 */
package com.dalvelia.seg.dcm;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IImageSetProcessor;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeUtil;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Image set processor that requests masks for the non-pixel instances of an image set
 * or disables the masks when there are none.
 *
 */
public class DcmSegmentationProcessor implements IImageSetProcessor {

	// --------------------------------------------------------------------------------------------	
	protected static final int eventSegDcm = EventManager.getEventId("action.seg.roi");
	protected static final int eventMskDisable =   EventManager.getEventId("masks.disable");
	protected static final int eventMskAvail = EventManager.getEventId("masks.available");

	/**
	 * The path embeds channel and display set number, e.g. channel A and display set 3 give
	 * ch.A.ds.3.back. The null payload announces that no masks are available.
	 */
	public void reset(FilteredImageSet imgSet, DicomObject dispSet, String chan) {
		EventManager man = EventManager.getInstance();

		//Announce that there are no more available masks
		String eventPath = new StringBuilder("ch.").append(chan).append(".ds.").append(dispSet.getInt(Tag.DisplaySetNumber)).append(".back").toString();		 
		IEvent eventAvail = man.createEvent(eventMskAvail);	 		
		eventAvail.setPayload(null);
		eventAvail.setDestination(null, eventPath);
		eventAvail.setPersistent(true);
		eventAvail.sendSync();
	}

	public void process(ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet, final DicomObject dispSet, String chan) {
		EventManager man = EventManager.getInstance();

		if(imgSet.getNonPixelInstances() != null) {
			final IVolume vol = VolumeUtil.getVolume(imgSet);	 		
			if(vol != null) {	 			 			
				applyMasks(man, vol, imgSet, dispSet, chan);
			} else { //mask without pixel data on single image
				clearMasks(man, dispSet, chan);
			}
		} else { //no mask 
			clearMasks(man, dispSet, chan);
		}
	}
	
	protected void applyMasks(EventManager man, final IVolume vol, FilteredImageSet imgSet, DicomObject dispSet, String chan) {
		//send array of dicom instances to create masks 	    		 	    		 	    		
 		IEvent eventRoi = EventManager.getInstance().createEvent(eventSegDcm);	 		
 		// DcmSegmentationHandler.handleDicomSegmentation reads a payload of this shape: element 0
 		// cast to IVolume and element 1 to a List of IInstance. Element 2 carries the display set
 		// number.
 		eventRoi.setPayload(new Object[] {vol, imgSet.getNonPixelInstances(), dispSet.getInt(Tag.DisplaySetNumber)});
 		eventRoi.setDestination(null, new StringBuilder("ch.").append(chan).append(".seg.handler").toString());
 		eventRoi.sendAsync();
	}
	
	protected void clearMasks(EventManager man, DicomObject dispSet, String chan) {
		IEvent eventDisable = man.createEvent(eventMskDisable);	
 		eventDisable.setPayload(new Object[] {null, dispSet.getInt(Tag.DisplaySetNumber)});	 		
 		eventDisable.setDestination(null, new StringBuilder("ch.").append(chan).append(".msk.handler").toString());
 		eventDisable.sendSync();
	}
}
