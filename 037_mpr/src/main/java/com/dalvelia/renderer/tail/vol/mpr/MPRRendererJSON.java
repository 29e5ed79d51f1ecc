/*
 * MPR renderer that draws each frame as an opaque INT_RGB image into the content's graphics
 * context and fills cached requests by copying the last rendition.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class MPRRendererJSON extends MPRRenderer  {
	
	public MPRRendererJSON(Map<String,Object> params, MPRInit init) {
		super(params, init);
	}
	
	@Override
	public BufferedImage createBufferedImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}
	
	@Override
	public void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap, Map<String,Object> params, int xDisplace, int yDisplace) {
		Graphics2D gc = renContent.gc;
		gc.drawImage(img, 0, 0, null);
		renContent.tStack = tStack;
	}
	
	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {
		lastRendition.copyTo(renContent);
	}
}
