package com.dalvelia.renderer.img.trafo.center;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Implementation of centering for image mode.
 */
public class CenteringTrafo
	extends Trafo 
{
	/** Left aligment. */
	public static final int Left = -1;
	
	/** Center alignment. */
	public static final int Center = 0;
	
	/** Right alignment. */
	public static final int Right = 1;
	
	/** Top alignment. */
	public static final int Top = -1;
	
	/** Bottom alignment. */
	public static final int Bottom = 1;

	/** The trafo. */
	protected Matrix4d trafo;
	
	/** Display width [pixel] */
	protected int dispWi = -1;
	
	/** Display height [pixel] */
	protected int dispHi = -1;
	
	/** displayed data width [pixel]	 */
	protected int dataWi = -1;
	
	/** displayed data height [pixel] */
	protected int dataHi = -1;
	
	/** The horizontal justification. */
	protected int hJusty = 0;
	
	/** The vertical justification. */
	protected int vJusty = 0;
	
	/**
	 * Constructs the Centering instance.
	 *
	 */
	public CenteringTrafo(String id) {	
		super(id);
		trafo = new Matrix4d();
		trafo.setIdentity();
	}

	/**
	 * Sets the horizontal justification.
	 *
	 * @param hJustify the horizontal justification
	 */
	public void setHorizontalJustification(int hJustify) {
		hJusty = hJustify;
	}

	/**
	 * Sets the vertical justification.
	 *
	 * @param vJustify the vertical justification
	 */
	public void setVerticalJustification(int vJustify) {
		vJusty = vJustify;
	}
	
	/**
	 * Returns the horizontal justification.
	 *
	 * @return the horizontal justification
	 */
	public int getHorizontalJustification() {
		return hJusty;
	}

	/**
	 * Returns the vertical justification.
	 *
	 * @return the vertical justification
	 */
	public int getVerticalJustification() {
		return vJusty;
	}
	
	@Override
	public ITrafoView createTrafoView(TrafoStack stack) {
		return new Centering(this, stack);
	}

	/**
	 * Informs about a resize of the display.
	 *
	 * @param width Display width [pixel]
	 * @param height Display height [pixel]
	 */
	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		
		int daWi = displayedData.getXSize();
		int daHi = displayedData.getYSize();
		
		// The ticket goes up only when the display or data size really changes, so a resize to the
		// same sizes does not cause a new matrix.
		if(width != dispWi || height != dispHi || daWi != dataWi || daHi != dataHi) {
			
			dispWi = width;
			dispHi = height;
			dataWi = daWi;
			dataHi = daHi;
			ticket++;
		}
	}

	/**
	 * Returns the matrix of this trafo.
	 *
	 * @param prior The trafo matrix of the trafos further up the stack. prior is updated by matrix of <code>this</code>,
	 * and prior is return by the method as well.  
	 * @return the matrix
	 */
	public Matrix4d getMatrix(Matrix4d prior) 
	{
		Point3d orig = new Point3d(0,0,0);
		Point3d max = new Point3d(dataWi-1, dataHi-1,0);		
		
		prior.transform(orig);
		prior.transform(max);
		
		// If the prior trafo mirrors the data axis, the data side to align is swapped, so the edge
		// shown on the left is the one aligned with the left display edge.
		int hJ = (max.x - orig.x < 0) ? -hJusty : hJusty;  
		int vJ = (max.y - orig.y < 0) ? -vJusty : vJusty;  
		
		double x,y;
		
		if(hJ == Left)  
			x = 0;
		else
			if(hJ == Right)
				x = dataWi - 1;
			else
				x = 0.5 * (dataWi - 1);

		if(vJ == Top)  
			y = 0;
		else
			if(vJ == Bottom)
				y = dataHi - 1;
			else
				y = 0.5 * (dataHi - 1);
		
		Point3d iRef = new Point3d(x, y, 0);
		
		// The reference point of the data is moved into display space; its offset from the
		// transformed origin is what must be corrected.
		prior.transform(iRef);
		
		x = iRef.x - orig.x;
		y = iRef.y - orig.y;
		
		// Display target minus data reference gives the shift in display pixels; for example with
		// dispWi 512 and Center, x = 255.5 - x.
		if(hJusty == Left)
			x = (0) - x;
		else
			if(hJusty == Right)
				x = dispWi -1 - x;
			else
				x = 0.5 * (dispWi - 1) - x;
		
		if(vJusty == Top)
			y = (0) - y;
		else
			if(vJusty == Bottom)
				y = dispHi - 1 - y;
			else
				y = 0.5 * (dispHi - 1) - y;

		// The shift is taken back into data space through the inverse, using the difference of two
		// points so that the translation of prior cancels out.
		Matrix4d inv = new Matrix4d(prior);
		inv.invert();
		
		Point3d dataSpaceOrig = new Point3d(0,0,0);
		Point3d dataSpaceTrans = new Point3d(x,y,0);
		inv.transform(dataSpaceOrig);
		inv.transform(dataSpaceTrans);
				
		trafo.m03 = dataSpaceTrans.x - dataSpaceOrig.x;
		trafo.m13 = dataSpaceTrans.y - dataSpaceOrig.y;
		
		// prior is changed in place and also returned.
		prior.mul(trafo);
		
		return prior;		
	}	
	
	@Override
	public ITrafo clone() 
		throws CloneNotSupportedException 
	{
		CenteringTrafo c = (CenteringTrafo) super.clone();
		c.trafo = (Matrix4d) trafo.clone();
		return c;
	}

	@Override
	public String toString() {
		
		return "Centering " + MatrixFormatter.toString(trafo) + " dispWi=" + dispWi + " dispHi= " + dispHi + " dataWi= " + dataWi 
				+ " dataHi= " + dataHi + " hJus= " + hJusty + " vJus= " + vJusty;
	}

}
