/*
 * Marker renderer whose only addition is an image factory giving RGB images without alpha of the
 * requested size.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.awt.image.BufferedImage;
import java.util.Map;

public class NeuroMarkerRendererJSON extends NeuroMarkerRenderer {

	public NeuroMarkerRendererJSON(Map<String, Object> params, Markers markers) {
		super(params, markers);
	}

	public BufferedImage createBufferedImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

}
