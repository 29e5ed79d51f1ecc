/*
 * Signal renderer built the same way as the JSON variant, but its images are ARGB and so keep an
 * alpha channel; convert does nothing.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public class NeuroRendererSwing extends NeuroRenderer {

	public NeuroRendererSwing(List<IInstance> insts, Map<String, Object> params) {
		super(insts, params);
	}

	public BufferedImage createBufferedImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	protected void convert(BufferedImage image, RenderingContent renContent) {

	}

}
