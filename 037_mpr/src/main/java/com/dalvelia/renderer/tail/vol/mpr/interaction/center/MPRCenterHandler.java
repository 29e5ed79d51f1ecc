package com.dalvelia.renderer.tail.vol.mpr.interaction.center;

import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.vol.mpr.trafo.align.MPRAlign;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * Implementation of the center tool of the gui.
 * 
 * Transfers the mouse position to the patient space in
 * which the center of rotations is set.
 */
public class MPRCenterHandler extends InteractionHandler
{
	/**
	 * Handled downstream rendering.
	 */
	protected ITrafoStackProvider	ren;
	/**
	 * Reference on the trafo stack.
	 */
	protected TrafoStack				tStack;
	/**
	 * Mpr-translation element for setting the center of rotation.
	 */
	protected MPRTranslation		objTrans;
	/**
	 * Mpr-align element for setting the center of rotation.
	 */
	protected MPRAlign				objAlign;
	/**
	 * Initial x-coordinate of the mouse position.
	 */
	protected int				initialXCoord;
	/**
	 * Initial y-coordinate of the mouse position.
	 */
	protected int				initialYCoord;
	/**
	 * Initial center of rotations.
	 */
	protected Point3d			initialCenter;
	
	
	/**
	 * Creates a new MPR center-handler for the specified renderer.
	 * Only MPR renderers can be handled.
	 */
	public MPRCenterHandler(ITrafoStackProvider ren)
	{
		this.ren		= ren;
		this.tStack	= ren.getTrafoStack();
	} 
	
	/**
	 * Initialize the MPR objects.
	 */
	@Override
	protected boolean initialize()
	{
		this.objTrans	= (MPRTranslation)tStack.createTrafoView("vol.mpr.trans");
		this.objAlign	= (MPRAlign)tStack.createTrafoView("vol.mpr.align");
		
		return (this.objTrans != null && this.objAlign != null);
	}
	
	/**
	 * Initialize a new dragging action.
	 */
	@Override
	public Update start( int xCoord, int yCoord )
	{
		synchronized (this.tStack)
		{
			// Snapshot taken under the stack lock so that every later progress step offsets from
			// the same center, not from one already moved.
			this.initialCenter		= this.objTrans.getCenterPreMulObj();
			
			this.initialXCoord	= xCoord;
			this.initialYCoord	= yCoord;
		}
		
		return Update.None;
	}
	
	/**
	 * Apply a dragging update on the internal center of rotation.
	 */
	@Override
	public Update progress( int xCoord, int yCoord )
	{
		// Lock order is linker, then stack; start takes only the stack, and any other path taking
		// both must keep this order to avoid deadlock.
		synchronized (this.objTrans.getLinker())
		{
			synchronized (this.tStack)
			{
				Matrix4d	matD2D	= this.tStack.getDisplayToData();
				Matrix4d	matD2P	= this.tStack.getPatientSpaceTrafo().getDataToPatient();
				// Copied because transform works in place on the points; the matrix itself is only
				// read, but the copy keeps it independent of later stack changes.
				Matrix4d	matBef	= new Matrix4d(this.tStack.getStackAfter("vol.mpr.trans"));
				
				Point3d	ptImg1	= new Point3d(this.initialXCoord, this.initialYCoord, 0);
				Point3d	ptImg2	= new Point3d(xCoord, yCoord, 0);
				
				// The image point passes the stack after the translation and then display-to-data,
				// while the data point below skips the first step; both are set together so the
				// two spaces stay consistent.
				matBef.transform(ptImg1); matBef.transform(ptImg2);
				matD2D.transform(ptImg1); matD2D.transform(ptImg2);
				// Only the drag delta is used, so a drag with zero motion sets the center back to
				// the snapshot exactly.
				ptImg2.sub(ptImg1);
				ptImg2.add(this.initialCenter);
				
				Point3d	ptD1	= new Point3d(this.initialXCoord, this.initialYCoord, 0);
				Point3d	ptD2	= new Point3d(xCoord, yCoord, 0);
				
				matD2D.transform(ptD1); matD2D.transform(ptD2);
				ptD2.sub(ptD1);
				ptD2.add(this.initialCenter);
				
				// Both points are converted to patient space last, after the offset is added in
				// data space.
				matD2P.transform(ptD2);
				matD2P.transform(ptImg2);
				
				this	.objTrans.setCenterPat(ptD2, ptImg2);
				this	.objAlign.setCenterPat(ptD2, ptImg2);
				this.ren.tStackUpdated();
			}
		} 
		
		return Update.Linked;
	}
	
	
	@Override
	public Update end()
	{
		return Update.Linked;
	}
	
	
	@Override
	protected Update handleSingle( JSONObject obj )
	{
		// A missing message changes nothing and requests no update.
		if (obj == null) return Update.None;
		
		double	x	= obj.getDouble( "xPos" );
		double	y	= obj.getDouble( "yPos" );
		double	z	= obj.getDouble( "zPos" );
		
		Point3d	ptD	= new Point3d(x, y, z);
		// The same position is used for both the data and the image point, so no stack mapping is
		// applied to a direct set.
		Point3d	ptP	= new Point3d(x, y, z);
		
		this.objTrans.setCenterPat(ptD, ptP);
		this.objAlign.setCenterPat(ptD, ptP);
		this.ren.tStackUpdated();
		
		return Update.Linked;
	}
	
}
