/*
 * Composes the children into an RGB buffer in two passes and hands it to the caller, together with
 * the first child's JSON and transform stack. In the resample pass each child paints into its own
 * fresh RenderingContent; child 0 uses Src compositing to replace the cleared buffer, and later
 * children blend over it with the original composite. The render pass then repaints all children
 * through one shared content whose JSON is reset after each child. When the ticket is unchanged,
 * the stored last content is copied instead of painting.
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
 * FusionRendererJSON mixes up the input renderers into one image. A renderer
 * does draw into a BufferedImage.<br>
 * 1. produce JSON output<br>
 * 
 * 
 */
public class FusionRendererJSON extends FusionRenderer {

	public FusionRendererJSON( String rendererId, Map<String, Object> params) {
		super(rendererId, params);
	}

	@Override
	public BufferedImage createBufferedImage(int width, int height) {
		// TYPE_INT_RGB has no alpha channel, so the finished image is opaque.
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	@Override
	protected void convert(BufferedImage img, RenderingContent renContent) {
		Graphics2D imgGc = (Graphics2D) img.getGraphics();
		imgGc.clearRect(0, 0, wi, hi);
		RenderingContent renContentChild = new RenderingContent(renContent.doPixels(), renContent.doMeta());
		renContentChild.gc = imgGc;
		renContentChild.json = new JSONObject();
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
			// The first non-null transform stack and JSON are kept, normally those of child 0.
			if (tStack == null) {
				tStack = renContentChild.tStack;
			}
			if (json == null) {
				json = renContentChild.json;
			}
			// a child keeps the content it painted as its last rendition: the next one gets its own
			renContentChild = new RenderingContent(renContent.doPixels(), renContent.doMeta());
			renContentChild.gc = imgGc;
			renContentChild.json = new JSONObject();
			renContentChild.setRenderPass(RenderingContent.RenderPass.Resample);
		}
		renContentChild.setRenderPass(RenderingContent.RenderPass.Render);
		for (int i = 0; i < next.size(); i++) {
			next.get(i).paint(renContentChild);
			renContentChild.json = new JSONObject();
		}
		// The caller's content gets the kept JSON and stack before the buffer is drawn onto its
		// graphics context.
		renContent.json = json;
		renContent.tStack = tStack;
		renContent.gc.drawImage(img, 0, 0, null);
	}

	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {
		// Relies on paint having stored lastRendition during an earlier full conversion.
		lastRendition.copyTo(renContent);
	}

}
