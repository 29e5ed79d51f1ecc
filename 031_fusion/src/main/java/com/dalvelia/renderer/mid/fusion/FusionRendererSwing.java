/*
 * Composes the children into a premultiplied ARGB buffer in two passes and draws it onto the
 * caller's graphics context. Unlike the JSON variant, all children share one RenderingContent in
 * both passes, carrying the caller's needRepaint flag, and only its JSON is renewed between
 * children. Child 0 paints with Src compositing to replace the cleared buffer, and the others
 * blend over it.
 */
package com.dalvelia.renderer.mid.fusion;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.json.JSONObject;

/**
 * FusionRendererSwing mixes up the input renderers into one image. A renderer does
 * draw into a graphics context. This image is used as output.<br>
 * 1. uses Graphics2D <br>
 * 2. Direct output to Graphics<br>
 * 
 * 
 */
public class FusionRendererSwing extends FusionRenderer {

	public FusionRendererSwing( String rendererId, Map<String, Object> params) {
		super(rendererId, params);
	}

	@Override
	public BufferedImage createBufferedImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
	}

	@Override
	protected void convert(BufferedImage img, RenderingContent renContent) {
		Graphics2D gc = renContent.gc;
		Graphics2D imgGc = (Graphics2D) img.getGraphics();
		imgGc.clearRect(0, 0, wi, hi);
		RenderingContent renContentChild = new RenderingContent(renContent.doPixels(), renContent.doMeta());
		renContentChild.gc = imgGc;
		renContentChild.json = new JSONObject();
		renContentChild.needRepaint = renContent.needRepaint;
		TrafoStack tStack = null;
		JSONObject json = null;
		Composite comp = imgGc.getComposite();
		renContentChild.setRenderPass(RenderingContent.RenderPass.Resample);
		for (int i = 0; i < next.size(); i++) {
			if( i == 0 ) {
				imgGc.setComposite(AlphaComposite.Src);
			}
			next.get(i).paint(renContentChild);
			if( i == 0 ) {
				imgGc.setComposite(comp);
			}
			if (tStack == null) {
				tStack = renContentChild.tStack;
			}
			if (json == null) {
				json = renContentChild.json;
			}
			renContentChild.json = new JSONObject();
		}
		renContentChild.setRenderPass(RenderingContent.RenderPass.Render);
		for (int i = 0; i < next.size(); i++) {
			next.get(i).paint(renContentChild);
		}
		// The buffer is drawn first; the caller's content then gets the first non-null transform
		// stack and JSON.
		gc.drawImage(img, 0, 0, null);
		renContent.tStack = tStack;
		renContent.json = json;
	}

	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {
		// Nothing is cached here: an unchanged ticket still leads to a full repaint, and
		// lastRendition is never read.
		convert(img, renContent);
	}

}
