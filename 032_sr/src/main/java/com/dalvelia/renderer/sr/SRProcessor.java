package com.dalvelia.renderer.sr;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IImageSetProcessor;
import com.dalvelia.renderer.IRenderer;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Hands the structured reports among the non-pixel instances of an image box to the SR handler of
 * its channel, which takes them as the given report of the session (updateSR).
 */
public class SRProcessor implements IImageSetProcessor {

	protected static final int eventUpdateSR = EventManager.getEventId("updateSR");

	public void reset(FilteredImageSet imgSet, DicomObject dispSet, String chan) {
	}

	public void process(ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet,
			DicomObject dispSet, String chan) {
		List<IInstance> metas = imgSet.getNonPixelInstances();
		if (metas == null)
			return;
		for (IInstance inst : metas) {
			if (!"sr".equals(inst.getRendererType()))
				continue;
			IEvent update = EventManager.getInstance().createEvent(eventUpdateSR);
			update.setPayload(new Object[] { inst, inst.getDicomObject() });
			update.setDestination(null, "ch." + chan + ".sr.handler");
			update.sendAsync();
		}
	}
}
