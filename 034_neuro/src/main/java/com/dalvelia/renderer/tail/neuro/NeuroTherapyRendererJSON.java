/*
 * Concrete renderer that inherits all streaming and event handling and only chooses an RGB image
 * buffer, with a conversion step that does nothing.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

public class NeuroTherapyRendererJSON extends NeuroTherapyRenderer {

	public NeuroTherapyRendererJSON(List<IInstance> insts, Map<String, Object> params) {
		super(insts, params);
	}

	public BufferedImage createBufferedImage(int width, int height) 
	{
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Left empty; output is produced by the base class's JSON and binary path.
	 */
	protected void convert(BufferedImage img, RenderingContent renContent) 
	{
	}
}
