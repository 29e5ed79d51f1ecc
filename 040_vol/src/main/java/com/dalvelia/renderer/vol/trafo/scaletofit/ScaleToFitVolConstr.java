package com.dalvelia.renderer.vol.trafo.scaletofit;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

/**
 * ScaleToFitVolConstr is a transformation which adjusts the zoom factor of a patient space 
 * according to the coordinates of the uppermost left and the lowermost right volume voxel
 * and according to the size of the target display.
 * The current patient-to-display transformation affects which patient points 
 * determine the size of the patient frame.
 */
public class ScaleToFitVolConstr extends TrafoConstr {

	public ScaleToFitVolConstr(){ super(); }

	/**
	 * Each call builds a fresh ScaleToFitVolTrafo that carries this constraint's id, so views
	 * never share one trafo's display size or volume bounds.
	 */
	public ITrafo createTrafoView(){ return new ScaleToFitVolTrafo(id); }
	
}
