/*
 * Wraps an ImageRescaleTrafo as a trafo view. Spacing changes go straight to the trafo, and blend
 * does nothing, so this scaling is never interpolated between stacks.
 */
package com.dalvelia.renderer.img.trafo.rescale;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

public class ImageRescale implements ITrafoView {
	
	protected ImageRescaleTrafo trafo;
	
	public ImageRescale(ImageRescaleTrafo trafo, TrafoStack stack) {
		this.trafo = trafo;
	}
	
	public void setSpacing(double xSpacing, double ySpacing){
		trafo.setSpacing(xSpacing, ySpacing);
	}
	
	public void blend(TrafoStack prev, TrafoStack next, TrafoStack prevPrev, TrafoStack nextNext, ITrafoView mine, ITrafoView other, double w) {
		// no blending possible
	}

}
