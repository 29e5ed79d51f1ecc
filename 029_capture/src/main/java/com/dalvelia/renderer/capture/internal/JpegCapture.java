/*
 * Captures a single still rather than a movie: it writes the bytes of the first frame the iterator
 * yields and ignores size and fps.
 */
package com.dalvelia.renderer.capture.internal;

import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.capture.IMovieCapture;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class JpegCapture implements IMovieCapture{

    protected String compression;

	public JpegCapture(String compression){
		this.compression = compression;
	}

	/**
	 * Only one next() call is made, so later frame positions are never rendered. true is returned
	 * even if the write throws.
	 */
	public boolean capture(FrameableIterator fraItr, int width, int height, int fps, OutputStream out) {
		try{
			byte[] jpegImage = fraItr.next();
			out.write(jpegImage);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * A non-null compression is passed to the frameable as a custom parameter before rendering;
	 * null adds nothing.
	 */
	public void putCustomParameter(IFrameable fraRen) {
		if (compression == null) return;
		
		Map<String, Object> custom = new HashMap<String, Object>();
		custom.put("compression", compression);
		fraRen.putCustomParameter(custom);
	}
	
}
