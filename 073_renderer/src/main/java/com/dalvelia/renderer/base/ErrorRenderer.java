package com.dalvelia.renderer.base;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.font.FontProvider;
import com.dalvelia.renderer.trafo.TrafoState;
import com.dalvelia.renderer.util.MarkupDrawing;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

/**
 * The renderer of the method "error": shows the title and the info of the container meta "error"
 * ({handler, title, info, extended}) that a failed load or protocol selection left.
 */
public class ErrorRenderer extends EmptyRenderer {

	public ErrorRenderer(Map<String, Object> params) {
		super(params);
	}

	@Override
	public void resample(BufferedImage img, RenderingContent renContent, int width, int height, int xDisplace,
			int yDisplace) {
		ImageSetContainer cont = (ImageSetContainer) params.get("ImageSetContainer");
		Map<?, ?> error = (cont != null) ? (Map<?, ?>) cont.getMetaContainer().get("error") : null;
		if (error == null) {
			return;
		}
		List<String> lines = new ArrayList<String>();
		lines.add((String) error.get("title"));
		lines.add("");
		if (error.get("info") != null) {
			lines.addAll(Arrays.asList(((String) error.get("info")).split("\n")));
		}
		Graphics2D gc = img.createGraphics();
		gc.setFont(FontProvider.getInstance().getFont());
		MarkupDrawing.paint(gc, lines, xDisplace + 10, yDisplace + 10 + gc.getFontMetrics().getAscent(), false, false, null);
		gc.dispose();
	}

	@Override
	protected synchronized void meta(RenderingContent renContent) {
		super.meta(renContent);
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		JSONResponse.writeResponse(renContent.json, new TrafoState(identity), null, getRendererId(), null);
	}
}
