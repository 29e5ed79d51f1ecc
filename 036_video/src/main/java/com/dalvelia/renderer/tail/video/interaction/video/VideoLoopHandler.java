package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.video.VideoRenderer;

import org.json.JSONObject;

/**
 * This interaction handler handles received interaction events from the client
 * to toggle the loop state of the video.
 */
public class VideoLoopHandler extends InteractionHandler {

	protected VideoRenderer ren;

	public VideoLoopHandler(VideoRenderer ren) {
		this.ren = ren;
	}

	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject interaction) {
		// Toggles from the renderer's own current state, so two events arriving in a row cancel
		// each other out; the payload is never read.
		ren.setLooping(!ren.isLooping());
		ren.updateState();
		return IInteractionHandler.Update.Single;
	}

}
