/*
 * Concrete renderer identical to the RGB variant except that its image buffer has an alpha
 * channel; conversion does nothing.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public class NeuroTherapyRendererSwing extends NeuroTherapyRenderer {

	public NeuroTherapyRendererSwing(List<IInstance> insts, Map<String, Object> params) {
		super(insts, params);
	}

	public BufferedImage createBufferedImage(int width, int height) 
	{
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	protected void convert(BufferedImage img, RenderingContent renContent) 
	{
	}
}
