/*
 * Handle that carries an opacity value alongside the relative position it gets from TFHandle, kept
 * in a list shared with the other alpha handles.
 */
package com.dalvelia.web.app.tfeditor.client.composite.handles;

import java.util.List;

public class TFAlphaHandle extends TFHandle<TFAlphaHandle>{

	protected double alpha;
	
	/**
	 * Maps alpha to an equal grey on every channel, darker as alpha rises: 1.0 gives 0 and
	 * "#000000", 0.5 gives 127 and "#7f7f7f", 0.0 gives 255 and "#ffffff".
	 */
	public static String toColorString(double alpha) {
		int orig = (int)((1.0-alpha)*255);
		// Two hex digits per channel
		String hex = (orig >= 0 && orig < 16 ? "0" : "") + Integer.toHexString(orig);
		String retVal = "#"+
			hex+
			hex+
			hex;
		return retVal;
	}

	public static TFAlphaHandle create(double relPos, List<TFAlphaHandle> my_alphas, double alpha){
		TFAlphaHandle retVal = new TFAlphaHandle(my_alphas, alpha);
		// Added to the list before its position is set, so the reordering in setRelPos already
		// includes this handle.
		my_alphas.add(retVal);
		retVal.setRelPos(relPos);
		return retVal;
	}
	
	public TFAlphaHandle(List<TFAlphaHandle> my_alphas, double alpha){
		super(my_alphas);
		this.alpha = alpha;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
	
}
