package com.dalvelia.renderer.img.trafo.center;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * View on a CenteringTrafo that only changes its justification; blending leaves it as it is.
 */
public class Centering implements ITrafoView {
	
	protected CenteringTrafo trafo;

	public Centering(CenteringTrafo trafo, TrafoStack stack) {
		
		this.trafo = trafo;
	}

	/**
	 * Sets the justification.
	 *
	 * @param hori the horizontal part. Can be "RIGHT" or "LEFT".
	 * @param verti the vertical alignment. Can be "TOP" or "BOTTOM".
	 */
	public void setJustification(String hori, String verti) {	
		
		// Values other than "RIGHT" or "LEFT", including null, keep the current horizontal
		// justification; there is no way to set Center here.
		if("RIGHT".equals(hori))
			trafo.setHorizontalJustification(CenteringTrafo.Right);		
		else
			if("LEFT".equals(hori))
				trafo.setHorizontalJustification(CenteringTrafo.Left);
			
		if("TOP".equals(verti))
			trafo.setVerticalJustification(CenteringTrafo.Top);		
		else
			if("BOTTOM".equals(verti))
				trafo.setVerticalJustification(CenteringTrafo.Bottom);
	}

	/**
	 * Returns the horizontal justification.
	 *
	 * @return the horizontal justification
	 */
	public int getHoriJustification() {
		return trafo.getHorizontalJustification();
	}

	/**
	 * Returns the vertical justification.
	 *
	 * @return the vertical justification
	 */
	public int getVertJustification() {
		return trafo.getVerticalJustification();
	}

	public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack, 
			ITrafoView prev, ITrafoView next, double factor) 
	{}
}
