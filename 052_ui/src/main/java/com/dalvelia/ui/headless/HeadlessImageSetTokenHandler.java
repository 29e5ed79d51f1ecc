/*
 * Keeps a channel's tokens for hanging-protocol image sets in step with incoming events. The
 * lightweight result supplies the data root, and a protocol or page selection supplies the
 * protocol and the image sets visible on that page. The available-image-sets event clears earlier
 * tokens and announces tokens and previews again. Once both root and protocol are known, one cast
 * request goes to the channel's hp handler.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class HeadlessImageSetTokenHandler extends HeadlessTokenHandler implements IEventHandler {

	protected static final int eventLWResult = EventManager.getEventId("lightweight");
	protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
	protected static final int eventPGSelected = EventManager.getEventId("pg.selected");
	protected static final int eventAvailImgSets = EventManager.getEventId("availableImageSets");
	protected static final int eventCastImageSets = EventManager.getEventId("castImageSets");	
	
	/**
	 * Set when the cast request goes out and never reset here, so each handler sends at most one
	 * request.
	 */
	protected boolean started = false;
	protected IRoot root;
	protected DicomObject hp;
	/**
	 * Image-set key mapped to its display-set number on the selected page; filled by
	 * handleSelected and read by announceTokens.
	 */
	protected Map<String, Integer> visible;
	
	public HeadlessImageSetTokenHandler(String chan) {
		super(chan);
	}
	
	@Override
	public void handleEvent(IEvent e, IUndoInfo u, IResultInfo r) {
		if (e.getEventId() == eventLWResult) {
			Object[] pl = (Object[])e.getPayload();
			root = (IRoot)pl[0];
			sendCast();
		} else if (e.getEventId() == eventHPSelected) {
			handleSelected(e.getPayload());
		} else if (e.getEventId() == eventPGSelected) {
			handleSelected(e.getPayload());
		} else if (e.getEventId() == eventAvailImgSets) {
			clearTokens();
			announceTokens((ImageSetContainer)e.getPayload());
			announcePreviews((ImageSetContainer)e.getPayload());
		}
	}

	@Override
	public void handleUndoEvent(IEvent e, IUndoInfo u, IResultInfo r) {
		// nothing
	}

	protected IDiscardControl discard = EventManager.createDiscardControl();
	
	@Override
	public IDiscardControl provideAccessControl() {
		return discard;
	}
	
	protected void handleSelected(Object pl) {
		ImageSetContainer cont;
		int currentPG;
		// A selection payload is either {container, page number} or the container alone, which is
		// treated as page 1.
		if (pl instanceof Object[]) {
			Object[] info = (Object[])pl;
			cont = (ImageSetContainer)info[0];
			currentPG = (Integer)info[1];
		} else {
			cont = (ImageSetContainer)pl;
			currentPG = 1;
		}
		hp = cont.getHangingProtocol();		
		// For a startup protocol nothing is announced, although hp has already been replaced.
		if (HPUtils.isStartupHP(hp)) return;
		visible = computeVisible(cont, currentPG);
		sendCast();
		announceTokens(cont);		
	}
	
	protected Map<String, Integer> computeVisible(ImageSetContainer imgSetCont, int pgNr) {
		Map<String, Integer> vis = new HashMap<String, Integer>();
		// Keeps the items of this sequence whose 0x00720204 value equals pgNr; minus one turns the
		// 0x00720032 value into an index. For example, with pgNr 2, an item holding 2, 3 and
		// 0x00720202 value 5 maps the key of set index 2 to 5.
		DicomElement dss = hp.get(0x00720200);
		for (int i = 0; i < dss.countItems(); i++) {
			DicomObject ds = dss.getDicomObject(i);
			if (pgNr != ds.getInt(0x00720204)) continue;
			int imgSetIdx = ds.getInt(0x00720032) - 1;
			ImageSet imgSet = imgSetCont.getImageSet(imgSetIdx);
			if (imgSet == null) continue;
			vis.put(imgSet.getKey(), ds.getInt(0x00720202));
		}
		return vis;
	}
	
	protected void sendCast() {
		// Both root and protocol must be present, so whichever of the lightweight and selection
		// events arrives second triggers the cast.
		if (root == null) return;
		if (hp == null) return;
		synchronized (this) {
			if (started) return;
			started = true;
		}
		IEvent start = man.createEvent(eventCastImageSets);
		start.setPayload(new Object[] { root, hp });
		start.setDestination(null, "ch." + chan + ".hp.handler");
		start.sendAsync();		
	}
	
	protected void announceTokens(ImageSetContainer imgSetCont) {
		int[] imgSetNrs = imgSetCont.getSortedImageSetNrs();
		for (int i = 0; i < imgSetNrs.length; i++) {			
			// Sorted numbers are one higher than indexes, hence the minus one; sets missing from
			// visible get display number -1.
			ImageSet imgSet = imgSetCont.getImageSet(imgSetNrs[i] - 1);
			if (imgSet == null) continue;
			String key = imgSet.getKey();
			int displaySetNr = visible.containsKey(key) ? visible.get(key) : -1;
			// The token describes the first instance of the set returned for a null filter.
			IInstance inst = imgSet.getFilteredImageSet(null).getInstances().get(0);
			DicomObject dcm = inst.getDicomObject();
			announceToken(key, inst.getFrameNr(), dcm, imgSetCont, displaySetNr);
		}		
	}

	protected void announcePreviews(ImageSetContainer imgSetCont) {
		// Previews go out from the last image set down to index 0.
		for (int i = imgSetCont.getImageSetSize() - 1; i >= 0; i--) {					
			ImageSet imgSet = imgSetCont.getImageSet(i);
			String key = imgSet.getKey();
			IInstance inst = imgSet.getFilteredImageSet(null).getInstances().get(0);
			DicomObject dcm = inst.getDicomObject();
			announcePreview(key, inst.getFrameNr(), dcm, imgSetCont, imgSet);
		}
	}
	
}
