/*
 * MPR renderer that uses ARGB images, skips drawing when the content has no graphics context, and
 * sends cached frames back through convert.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class MPRRendererSwing extends MPRRenderer {
	
	public MPRRendererSwing(Map<String,Object> params, MPRInit init) {
		super(params, init);
	}
	
	@Override
	public BufferedImage createBufferedImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap, Map<String,Object> params, int xDisplace, int yDisplace) {
		Graphics2D gc = renContent.gc;
		if (gc != null)
			gc.drawImage(img, 0, 0, null);
		renContent.tStack = tStack;
	}
	
	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {
		// Nulls and zero displacements are passed because convert reads only img and renContent.
		convert(img, renContent, null, null, 0, 0);
	}
}
