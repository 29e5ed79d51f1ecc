/*
 * Builds movie frames from a list of DICOM key frames, where the integer part of the time picks
 * the key frame step and the fraction tells how far into it. On a new step, BlendingFactory may
 * supply a blender for that key frame and the next one, and the blender then produces the frames.
 * Otherwise the frame comes from getRendition, which sends an elevate event to this object's own
 * handler, and that handler captures the MOV screen with the shared params map. setNewData loads
 * one key frame: it picks a hanging protocol name, looks up the data, displays the subset, waits
 * for the GUI to fill and resizes the fronts.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.BlendingFactory;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.IBlending;
import com.dalvelia.ui.IGuiRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class PGFrameable extends Frameable implements IEventHandler {
	protected static final int eventRenditionSize = EventManager.getEventId("renditionSize");
	protected static final int eventLookupData = EventManager.getEventId("lookupData");
	protected static final int eventSubset = EventManager.getEventId("subset");
	protected static final int eventElevate = EventManager.getEventId("elevate");
	protected IGuiRoot guiRoot;
	protected List<DicomObject> frames = new ArrayList<DicomObject>(); 
	/**
	 * -1 means nothing has been captured yet; the first captureFrame loads frames[0] and builds
	 * params, so at least one key frame must be added first, and getRendition needs params to
	 * exist.
	 */
	protected int currTime = -1;
	protected Map<String,Object> params;
	protected EventManager man = EventManager.getInstance();
	protected IEventHandlerProvider<PGFrameable> prov = EventManager.createEventHandlerProvider(this);
	protected IBlending pgBlending;
	
	public PGFrameable(IGuiRoot guiRoot, int width, int height) {
		super(width,height);
		this.guiRoot = guiRoot;
	}
	
	public Map<String,Object> captureFrame(double time) throws Exception {
		int stepTime = (int)time;
		// Example: time 0.0 loads frame 0 and looks for a blender for 0 to 1; 0.5 stays in step 0;
		// 1.0 starts step 1 and looks for 1 to 2; on the last key frame no following frame exists,
		// so the plain rendition is used.
		if (currTime!=stepTime) {
			// A blender belongs to one step only, so it is dropped whenever the step changes.
			pgBlending = null;
			if (currTime==-1) {
				// first frame 
				setNewData(frames.get(0));
				params = new HashMap<String,Object>();
				params.put("size",new int[]{width,height});
				params.put("compression",getCompression());
				params.put("scope","pg.ds");
				params.put("frames",frames);
				params.put("custom",custom);
			}
			// if a following key frame exists, check whether there is a transition
			if (frames.size()>stepTime+1) { 
				pgBlending = BlendingFactory.getInstance().findBlender(frames.get(stepTime), frames.get(stepTime+1));
				if (pgBlending!=null) {
					pgBlending.init(this);
				}
			}
			currTime = (int)time;
			if (pgBlending!=null) {
				return pgBlending.blend(time);
			}
		}
		if (pgBlending!=null) {
				return pgBlending.blend(time);
		}
		return getRendition(time);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getRendition(double time) {
		params.put("frame",time);
		params.put("rendition",null);
		IEvent elevate = man.createEvent(eventElevate);
		elevate.setDestination(prov, null);
		IResultInfo res = elevate.sendSync();
		return (Map<String,Object>)res.get("res");
	}
	
	public void addKeyFrame(DicomObject obj) {
		frames.add(obj);
	}

	public void setNewData(DicomObject frame) {
		setNewData(frame,null);
	}
	
	/**
	 * The name comes from the argument, then from the frame's Hanging Protocol Name, then from its
	 * image type: a third value of IMAGE gives "One up", and VOL with a fourth value of MPR gives
	 * "MPR". Types with fewer than four values leave the name null.
	 */
	public void setNewData(DicomObject frame, String hp) {
		// hanging protocol name
		if (hp==null) hp = frame.getString(Tag.HangingProtocolName);
		if (hp==null) {
			String[] imgType = frame.getStrings(Tag.ImageType);
			if (imgType!=null && imgType.length>3) {
				String dispMeth = imgType[2];
				if ("IMAGE".equals(dispMeth)) 
					hp = "One up";
				else if ("VOL".equals(dispMeth)) {
					String dispMode = imgType[3];
					if ("MPR".equals(dispMode)) hp = "MPR";
				}
			}
		}
		// wait for loaded images
		UIApplySync sync = new UIApplySync(man);
		
		// The UIApplySync was registered before these events are sent, so a gui.filled notice
		// raised while they run is not missed.
		IEvent lookupEvent = man.createEvent(eventLookupData);
		lookupEvent.setPayload(frame);
		lookupEvent.setDestination(null, "ch.MOV.data.handler");
		IResultInfo res = lookupEvent.sendSync();
		
		IEvent displaySubset = man.createEvent(eventSubset);
		// The looked-up data, the protocol name and "noGui" go together to the MOV hanging
		// protocol handler.
		displaySubset.setPayload(new Object[]{res.get("res"),hp,"noGui"});
		displaySubset.setDestination(null, "ch.MOV.hp.handler");
		displaySubset.sendSync();
		
		// Blocks until the GUI reports it is filled, or until the ten minute wait in UIApplySync
		// ends.
		sync.sync();
		
		JSONObject jo = new JSONObject();
		jo.put("w", width);
		jo.put("h", height);
		IEvent resize = man.createEvent(eventRenditionSize);
		resize.setPayload(jo);
		resize.setDestination(null, "ch.MOV.ds.*.front");
		resize.sendSync();
	}

	/**
	 * Serves the elevate event from getRendition; it captures the MOV channel using whatever
	 * params currently hold.
	 */
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		Map<String,Object> captures = guiRoot.screenCapture("MOV", params);
		result.put("res",captures);
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo,
			IResultInfo result) {
		// nothing to do
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}
}
