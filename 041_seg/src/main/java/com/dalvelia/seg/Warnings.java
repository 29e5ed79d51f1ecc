/*
 * Shows a closable warning for a channel and frame of reference; clicking it sends an actionMarkup
 * event to markup.handler asking to remove the "VoxelHidden" object.
 */
package com.dalvelia.seg;

import com.dalvelia.renderer.Warning;

import org.json.JSONObject;

public class Warnings 
{
	public static void showWarning(String chan, String foR)
	{
		JSONObject payload=new JSONObject();
		payload.put("id",3);
		payload.put("act", "remove");
		JSONObject obj=new JSONObject();
		payload.put("obj",obj );
		obj.put("id", "VoxelHidden");
		
		JSONObject options=new JSONObject();
		options.put("type", "event");
		options.put("close", true);
		options.put("drag", false);
		options.put("borders", false);
		
		JSONObject event=new JSONObject();
		options.put("event", event);
		event.put("name", "actionMarkup");
		event.put("destination", "markup.handler");
		// The inner payload is passed on as a JSON string, not as an object.
		event.put("payload", payload.toString());
		
		
		Warning.showWarning(chan, foR, "VoxelHidden", "Some voxel might be hidden! (click to hide warning)", options);		
	}
}
