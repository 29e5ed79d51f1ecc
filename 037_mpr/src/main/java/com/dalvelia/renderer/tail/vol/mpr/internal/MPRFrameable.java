/*
 * Renders animation frames by interpolating between recorded MPR renderer states. addKeyFrame
 * clones the renderer's current state, sizes its trafo stack to the frame size, passes it with the
 * DICOM object to SecondaryReCapture, and appends it. captureFrame selects key frames around the
 * integer part of time, blends them into renState by the fraction, and sends a synchronous
 * secondaryCapture event to the renderer with renState's stack and transfer function. renState is
 * a clone sized to the frame, so the live view is not resized; at least one key frame must exist
 * before captureFrame.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class MPRFrameable extends Frameable {
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	protected MPRRenderer mprRen;
	protected EventManager man = EventManager.getInstance();
	protected List<RendererState> keyFrames = new ArrayList<RendererState>();
	
	protected RendererStateMPR renState;
	
	
	
	public MPRFrameable(MPRRenderer mprRen, int width, int height) {
		super(width, height);
		
		this.mprRen = mprRen;
		// Cloned so that resizing for the frame does not affect the renderer's live state.
		renState = mprRen.getRendererState().clone();
		
		renState.getTrafoStack().resizeDisplay(width, height);
		//result unused; the call prepares the resized trafo stack
		renState.getTrafoStack().getDisplayToData();
	}
	

	
	
	@SuppressWarnings("unchecked")
	protected Map<String, Object> captureRenderState (Map<String, Object> params, String compression) throws Exception {
		params.put("compression", compression);
		params.put("rendition", null);
		params.put("size", new int[] {width, height});
		params.put("tStack", renState.getTrafoStack());
		params.put("tf", renState.getTf());
		
		IEventHandlerProvider<MPRRenderer> prov = EventManager.createEventHandlerProvider(mprRen);
		IEvent sc = man.createEvent(eventSecondaryCapture);
		sc.setDestination(prov, null);
		sc.setPayload(params);
		IResultInfo info = sc.sendSync();
		
		// The renderer's result is read under the key "ren0"; the cast is unchecked.
		return (Map<String, Object>)info.get("ren0");
	}
	
	
	
	
	@Override
	public Map<String, Object> captureFrame(double time) throws Exception {
		// The integer part picks the segment: time 2.25 with 5 key frames gives prev 2, next 3,
		// prevPrev 1, nextNext 4 and weight 0.25; time must lie in [0, size) or get throws.
		RendererState prev = keyFrames.get((int)time);
		RendererState next = ((int)time < keyFrames.size() - 1) ? 
				keyFrames.get((int)time + 1) :
					prev;
		RendererState prevPrev = null; 
		RendererState nextNext = null;
		if (time >= 1.0) {
			prevPrev = keyFrames.get((int)time - 1);
		}
		// Near either end the outer neighbours stay null, and on the last frame next equals prev.
		if ((int)time + 2 < keyFrames.size()) {
			nextNext = keyFrames.get((int)time + 2);
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		renState.blend(prev, next, prevPrev, nextNext, time - (int)time, null);

		// params also receives the capture settings written by captureRenderState and is returned
		// to the caller.
		params.put("RenderingMode", "MPR");
		captureRenderState(params, getCompression());
		return params;
	}




	@Override
	public void addKeyFrame(DicomObject obj) {
		RendererStateMPR ref = mprRen.getRendererState().clone();
		
		TrafoStack tStack = ref.getTrafoStack();
		tStack.resizeDisplay(width, height);
		//result unused; the call prepares the resized trafo stack
		tStack.getDataToDisplay();
		
		new SecondaryReCapture(ref, null)
			.recapture(obj, null, 0);
		
		keyFrames.add(ref);
	}


}
