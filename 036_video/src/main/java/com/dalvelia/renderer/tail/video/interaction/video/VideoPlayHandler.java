package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.video.VideoRenderer;

import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * This interaction handler handles received interaction events from the client
 * to change the playing state of the video.
 */
public class VideoPlayHandler extends InteractionHandler {

	protected VideoRenderer ren;

	public VideoPlayHandler(VideoRenderer ren) {
		this.ren = ren;
	}

	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject interaction) {
		// The payload will be a simple 3 token string
		// 0 - type (PLAY | PAUSE | TOGGLE | STOP)
		// 1 - playing (true | false)
		// 2 - moment (a double value)
		String info = interaction.getString("payload");
		// Exactly three tokens are needed; a shorter payload makes nextToken throw
		// NoSuchElementException, and extra tokens are ignored.
		StringTokenizer tok = new StringTokenizer(info, " ");
		String cmd = tok.nextToken();
		// parseBoolean yields false for anything other than "true" (case ignored), so a malformed
		// flag reads as not playing.
		boolean playing = Boolean.parseBoolean(tok.nextToken());
		double moment = Double.parseDouble(tok.nextToken());
		// TOGGLE inverts the state the client reported, not the renderer's state. An unknown
		// command keeps the reported state and moment as sent.
		if (cmd.equals("TOGGLE")) {
			playing = !playing;
		} else if (cmd.equals("PLAY")) {
			playing = true;
		} else if (cmd.equals("PAUSE")) {
			playing = false;
		} else if (cmd.equals("STOP")) {
			playing = false;
			// STOP also rewinds, e.g. "STOP true 12.5" ends as playing=false, moment=0.
			moment = 0;
		}
		ren.setPlaying(playing);
		ren.setMoment(moment);
		ren.updateState();
		return IInteractionHandler.Update.Single;
	}

}
