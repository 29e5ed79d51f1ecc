/*
 * Renders the key frames into a QuickTime .mov file in the working directory, using the renderer
 * as the frame provider.
 */
package com.dalvelia.renderer.capture.interaction.movie;

import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.capture.internal.MovieCaptureFactory;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MovieCreationHandler extends InteractionHandler {

	protected IFrameableProvider fraProv;
	

	public MovieCreationHandler(IFrameableProvider fraProv) {
		super();
		this.fraProv = fraProv;
	}

	/**
	 * nrOfFrames counts frames between neighbouring key frames, not frames in total. With 3 key
	 * frames, 2*60+1 = 121 frames are rendered, about 6 seconds at 20 fps. Any failure is only
	 * printed, and None is still returned.
	 */
	protected IInteractionHandler.Update handleSingle(JSONObject o){
		int w = 256;
		int h = 256;
		int nrOfFrames = 60;
		int fps = 20;
		
		try {
			String destDir = System.getProperty("user.dir") + File.separator + "dalvelia_movie.mov";
			OutputStream out = new FileOutputStream(new File(destDir));
			MovieCaptureFactory.getInstance().capture("mov", fraProv, "D:\\tmp\\movie3", w, h, out, nrOfFrames, fps);
			out.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		


		return IInteractionHandler.Update.None;
	}
}
