/*
 * Variant of the trend renderer for the JSON client; it creates RGB images without an alpha
 * channel and keeps all other behavior.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.awt.image.BufferedImage;
import java.util.Map;

public class NeuroTrendRendererJSON extends NeuroTrendRenderer{
	public NeuroTrendRendererJSON( Map<String,Object> params, Markers markers) {
		super(params, markers);
	}

	public BufferedImage createBufferedImage(int width, int height){
		return new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
	}
}
