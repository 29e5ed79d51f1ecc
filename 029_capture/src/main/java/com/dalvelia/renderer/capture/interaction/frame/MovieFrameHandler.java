/*
 * Handles a capture interaction in two steps. It sends a screenCapture event with jpeg-exif
 * compression to the channel's GUI handler, using the request payload as the scope. It then
 * forwards the reply's ren0 rendition as a captures.add event to the channel's capture handler.
 */
package com.dalvelia.renderer.capture.interaction.frame;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MovieFrameHandler extends InteractionHandler{

	protected static final int eventScreenCapture = EventManager.getEventId("screenCapture");
	protected static final int eventCapturesAdd = EventManager.getEventId("captures.add");
	
	protected String rendererId;
	protected String chan;
	
	public MovieFrameHandler(String rendererId, String chan) {
		super();
		this.rendererId = rendererId;
		this.chan = chan;
	}

    /**
     * The payload string becomes the capture scope. The update returned is always None.
     */
    protected IInteractionHandler.Update handleSingle(JSONObject o, IResultInfo res) {
		String uiPath = o.getString("payload");
		
		captureImage(uiPath, res);
		
		return IInteractionHandler.Update.None;
	}
	
    /**
     * With a null res, the add is sent asynchronously and the caller gets nothing back. Otherwise
     * the call blocks until the capture handler replies, and that reply's capture entry is copied
     * into res.
     */
    protected void captureImage(String disp, IResultInfo res){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("compression", "jpeg-exif");
		params.put("rendition-exif", null);
		params.put("scope", disp);
		
		IEvent sc = EventManager.getInstance().createEvent(eventScreenCapture);
		sc.setDestination(null, "ch." + chan + ".gui.handler");
		sc.setPayload(params);
		IResultInfo captures = sc.sendSync();
		Map<String, Object> rendition = (Map<String, Object>) captures.get("ren0");
		
		IEvent addCapture = EventManager.getInstance().createEvent(eventCapturesAdd);
		addCapture.setPayload(rendition);
		addCapture.setDestination(null, "ch." + chan + ".capturehandler");
		if (res == null) addCapture.sendAsync();
		else{
			IResultInfo ret = addCapture.sendSync();
			res.put("capture", ret.get("capture"));
		}
	}
	
	
}
