package com.dalvelia.renderer.img.trafo.scaletofit;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.IntHashtable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Fit-to-display scaling that can be linked to other screens so all linked images share one scale.
 */
public class ScaleToFitImgTrafo extends ScaleToFitTrafo implements ILinkableTrafo {
	
	protected TrafoLinker link;
	protected int dataWi;
	protected int dataHi;
	protected double spX = 1.0;
	protected double spY = 1.0;
	protected double eqScale = 0.0; // how much this scaling differs from the minimum of all linked screens
	
	public ScaleToFitImgTrafo(String id) {
		super(id);
	}


	/**
	 * A null link starts a new group; the returned linker is passed to the next trafo to join the
	 * same group.
	 */
	public Object linkTrafo(TrafoStack tra, Object link, int dsNr) {
		// update pointer to linked trafo
		if(link == null){
			this.link = new TrafoLinker();
		} else{
			this.link = (TrafoLinker) link;
		}
		this.link.register(tra, this, dsNr);

		// update image spacings
		spX = tra.getPatientSpaceTrafo().getInfo().getXSpacing();
		spY = tra.getPatientSpaceTrafo().getInfo().getYSpacing();
		return this.link;
	}

	
	public double getSpacing() {
		return Math.min(spX, spY);
	}
	
	
	public Vector3d getScaleDims(Matrix4d prior, double minSpac) {
		if(prior == null)
			return null;
		
		double spacing = getSpacing();
		// Data size is scaled by this image's spacing relative to minSpac so images of different
		// spacing compare in mm.
		Vector3d vec = new Vector3d(dataWi * spacing/minSpac, dataHi * spacing/minSpac, 0); 
		prior.transform(vec);
		return vec;
	}
	
	
	public static double getScale(Vector3d dims, int diWi, int diHi) {
		
		// Fits pixel centers: the span from first to last pixel, size minus one, must cover the
		// display span. Example: 512 to 1024 gives 1023/511, about 2.002.
		double fkX = (diWi-1)/(Math.abs(dims.x) - 1.0);
		double fkY = (diHi-1)/(Math.abs(dims.y) - 1.0);
		return Math.min(fkX, fkY);
	}
	
	
	public double getScale(Matrix4d prior) {
		Vector3d vec = new Vector3d(dataWi, dataHi, 0); 
		prior.transform(vec);
				
		double fkX = (dispWi-1)/(Math.abs(vec.x) - 1.0);
		double fkY = (dispHi-1)/(Math.abs(vec.y) - 1.0);
		return Math.min(fkX, fkY);
	}
	

	/**
	 * Computes fitting scale to fit image in the display
	 */
	protected double computeScale(Matrix4d prior) {
		/* eqScale is the chosen scale of this screen, relative to the possible scale,
		 * taking all other screens into account.
		 * compute this to achieve the same relation from a new image displaying */

		double scale;
		if(link == null)
		{
			// Unlinked, the scale keeps the relation last saved while linked; 0 means none was
			// saved.
			scale = getScale( prior) * (eqScale != 0.0 ? eqScale : 1.0);	// case: no linked trafos
		} 
		else {
			scale = link.getMinimumScale(this, prior);						// case: scale should be the same as on the linked trafos

			if(scale < 0.0)			
			{	// minimum scale is defined by a trafo that cant render
				return -1.0;	// tell caller that this trafo cant be rendered at the moment
			}
			
			// save the relation to the minimum scale
			eqScale = scale / getScale( prior);
		}
		return scale;
	}
	
	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		dataWi = displayedData.getXSize();
		dataHi = displayedData.getYSize();
		
		// for screen size change
		if(dispWi == width && dispHi == height && trafo.m00 != 0.0)
			return;
		dispWi = width;
		dispHi = height;
		ticket++;
	}
	

	/**
	 *  as long as the linked trafos cannot render, 
	 *  this trafo has no ticket at all
	 */
	public int getPixelTicket() {
		
		// A -1 ticket keeps every linked screen from rendering until all of them can.
		if(link != null && !link.isRenderingPossible()){
			return -1;
		}
		return super.getPixelTicket();
	}
	
	
	/**
	 * Without dsMap the link is dropped, since the clone could not be mapped to the right data
	 * sets.
	 */
	public ITrafo clone(IntHashtable<int[]> dsMap) throws CloneNotSupportedException {
		ScaleToFitImgTrafo c = (ScaleToFitImgTrafo) super.clone();
		if(link != null && dsMap != null)
			c.link = link.clone(dsMap);
		else
			c.link = null;
		
		return c;
	}
	
	public String toString() {
		return "ScaleToFitImg "+MatrixFormatter.toString(trafo) +" dataWi="+dataWi + " dataHi="+dataHi;
	}

}
