/*
 * Contract for encoding frames from an iterator into a movie of given size and frame count,
 * written to a stream.
 */
package com.dalvelia.renderer.capture;

import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.capture.internal.FrameableIterator;

import java.io.OutputStream;

public interface IMovieCapture {
    boolean capture(FrameableIterator frames, int width, int height, int nrOfFrames, OutputStream out);
    void putCustomParameter(IFrameable frameable);
}
