/*
 * Captures one renderer's output, either as a frame of an animation or as a single secondary
 * capture. With a "frame" parameter it creates one frameable per renderer id and caches it in a
 * "frameables" map inside params. It seeds that frameable once with the given key frames, then
 * captures the requested frame. Otherwise it sends a synchronous secondaryCapture event to the
 * renderer's back channel and takes the "ren0" result. That result can be split into DICOM
 * captures or added to a collecting list. determineSize sends the same event with empty
 * parameters.
 */
package com.dalvelia.ui.sc;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.IRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class IbxTileWidget {

	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");

	@SuppressWarnings("unchecked")
	public static Map<String, Object> screenCapture(IRenderer ren, Map<String, Object> params) {

		if (ren == null)
			return null;
		
		if (params.containsKey("frame")) {
		
			String renId = ren.getRendererId();
			
			Map<String, IFrameable> frameables = (Map<String, IFrameable>) params.get("frameables");
			
			if (frameables == null) {
				
				// The cache is kept in params, so later calls that share this map reuse each
				// renderer's frameable across frames.
				params.put("frameables", frameables = new HashMap<String, IFrameable>());
			}
			
			IFrameable frameable = frameables.get(renId);
			
			if (frameable == null) {
				
				int[] size = (int[]) params.get("size");
				
				// The frameable is created at the size given in params; its parameters and key
				// frames are set only here, on creation.
				frameable = ((IFrameableProvider) ren).createFrameable(size[0], size[1]);
				frameables.put(renId, frameable);
				
				// Custom entries override the general parameters given to the frameable, all but the
				// compression: a tile of a merged display gives the raw pixels the merger asks for.
				Map<String, Object> defaults = new HashMap<String, Object>(params);
				Map<String, Object> custom = (Map<String, Object>) params.get("custom");
				
				if (custom != null) {
					
					defaults.putAll(custom);
					defaults.put("compression", params.get("compression"));
				}
				
				frameable.putCustomParameter(defaults);
				
				List<DicomObject> frames = (List<DicomObject>) params.get("frames");
				for (int i = 0; i < frames.size(); i++) {

					frameable.addKeyFrame(frames.get(i));
				}
			}
			
			double frame = (Double) params.get("frame");
						
			try {
				return frameable.captureFrame(frame);
			} catch(Throwable th) {
				// Any failure while capturing the frame is printed, and the method then returns
				// null.
				th.printStackTrace();
			}
			
			return null;
		}

		boolean dcm_standard = params.containsKey("dcm-standard");
		List<Map<String, Object>> dcmStandards = (List<Map<String, Object>>) params.get("dcm-standards");
		if (dcmStandards != null) {

			// The key stays present with a null value while a list of standards is given; whether
			// it was present before is saved in dcm_standard.
			params.put("dcm-standard", null);
		}
		
		IEvent sc = EventManager.getInstance().createEvent(eventSecondaryCapture);
		
	    sc.setDestination(null, ren.getRendererId() + ".back");
		sc.setPayload(params);
		
		IResultInfo captures = sc.sendSync();

		Map<String, Object> capture = (Map<String, Object>) captures.get("ren0");

		if (capture != null) {

			// The capture is separated into single-frame DICOM captures only when DICOM output was
			// asked for and SecondaryCaptures reports none in params yet.
			if ((dcm_standard || dcmStandards != null) && !SecondaryCaptures.hasCaptures(params)) {

				SecondaryCaptures dsc = SecondaryCaptures.assure(params);

				dsc.separateSingleFrame(capture, capture);
			}
			
			if (dcmStandards != null) {
				
				dcmStandards.add(capture);
			}
		}

		return capture;
	}
	
	/**
	 * Requests a capture with empty parameters from the renderer and returns its size
	 */
	@SuppressWarnings("unchecked")
	public static int[] determineSize(IRenderer ren) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		IEvent sc = EventManager.getInstance().createEvent(eventSecondaryCapture);
		
	    sc.setDestination(null, ren.getRendererId() + ".back");
		sc.setPayload(params);

		IResultInfo captures = sc.sendSync();
		// The size is read from the "ren0" answer, so the renderer must reply under that key.
		Map<String, Object> res = (Map<String, Object>) captures.get("ren0");
	    
		return (int[]) res.get("size");
	}
}
