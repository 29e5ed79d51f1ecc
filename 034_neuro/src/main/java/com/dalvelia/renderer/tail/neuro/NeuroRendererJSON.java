/*
 * Signal renderer that passes instances and params to NeuroRenderer, creates RGB images without
 * alpha, and overrides convert with a method that does nothing.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public class NeuroRendererJSON extends NeuroRenderer {

	public NeuroRendererJSON(List<IInstance> insts, Map<String, Object> params) {
		super(insts, params);
	}

	public BufferedImage createBufferedImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	protected void convert(BufferedImage image, RenderingContent renContent) {

	}

}
