/*
 * Variant of the trend renderer that creates ARGB images with an alpha channel; convert is
 * overridden with an empty body, as in the base class.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.awt.image.BufferedImage;
import java.util.Map;

public class NeuroTrendRendererSwing extends NeuroTrendRenderer{

	public NeuroTrendRendererSwing( Map<String,Object> params, Markers markers) {
		super(params, markers);
	}

	public BufferedImage createBufferedImage(int width, int height) {
		return new BufferedImage(width, height , BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	protected void convert( BufferedImage img, RenderingContent renContent ) {

	}
}
