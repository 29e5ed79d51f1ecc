/*
 * Writes the frames as a QuickTime movie through a new JMFExport for each call. It sets no custom
 * parameters and reports true whatever the export does.
 */
package com.dalvelia.renderer.capture.internal;

import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.capture.IMovieCapture;

import java.io.OutputStream;

public class MovCapture implements IMovieCapture{

	public boolean capture(FrameableIterator fraItr, int width, int height, int fps, OutputStream out) {
		new JMFExport(out).doIt(width, height, fps, fraItr);
		return true;
	}

	public void putCustomParameter(IFrameable fraRen) {
	}
	
	
	
}
