package com.dalvelia.renderer.tail.vol.mpr.interaction.par;

import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.vol.mpr.trafo.align.MPRAlign;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;

public class MPRParallelHandler extends InteractionHandler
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
	 * MPR-translation element for setting the center of rotation.
	 */
	protected MPRTranslation		objTrans;
	/**
	 * MPR-align element for setting the center of rotation.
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
	 * Constraint vector where the center of rotations can be shifted.
	 */
	protected Vector3d		constraintVec;
	
	/**
	 * Creates a new MPR Parallel-handler for the specified renderer.
	 * Only MPR renderers can be handled.
	 */
	public MPRParallelHandler(ITrafoStackProvider ren)
	{
		this.ren			= ren;
		this.tStack		= ren.getTrafoStack();
		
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
	public Update start( int xCoord, int yCoord, String payload )
	{
		synchronized (this.tStack)
		{
			this.initialCenter		= this.objTrans.getCenterPreMulObj();
			
			this.initialXCoord	= xCoord;
			this.initialYCoord	= yCoord;
			
			// The payload must be a JSON array of at least three numbers; anything else throws and
			// the drag never starts.
			JSONArray	vec			= new JSONArray( payload );
			// The vector is used as given; the projection below yields the true component along it
			// only if it has unit length.
			this.constraintVec		= new Vector3d( vec.getDouble( 0 ), vec.getDouble( 1 ), vec.getDouble( 2 ) );
		}
		
		return Update.None;
	}
	
	/**
	 * Apply a dragging update on the internal center of rotation.
	 */
	@Override
	public Update progress( int xCoord, int yCoord, String payload )
	{
		// Lock order is linker, then stack, matching the other MPR handlers.
		synchronized (this.objTrans.getLinker())
		{
			synchronized (this.tStack)
			{
				Matrix4d	matD2D	= this.tStack.getDisplayToData();
				Matrix4d	matD2P	= this.tStack.getPatientSpaceTrafo().getDataToPatient();
				Matrix4d	matBef	= new Matrix4d(this.tStack.getStackAfter("vol.mpr.trans"));
				
				// Calculate image difference.
				Point3d	ptImg1	= new Point3d(this.initialXCoord, this.initialYCoord, 0);
				Point3d	ptImg2	= new Point3d(xCoord, yCoord, 0);
				
				matBef.transform(ptImg1); matBef.transform(ptImg2);
				matD2D.transform(ptImg1); matD2D.transform(ptImg2);
				ptImg2.sub(ptImg1);
				
				// Apply projection of vector.
				Vector3d	vec		= new Vector3d(ptImg2);
				// Dot product with the constraint keeps only the motion along that direction; for
				// constraint (1,0,0) and delta (3,4,0) the result is (3,0,0).
				double		amount	= this.constraintVec.dot(vec);
				
				// This replaces the delta with amount times the constraint vector, dropping the
				// part across the constraint.
				ptImg2.scale(amount, this.constraintVec);
				ptImg2.add(this.initialCenter);
				
				// Calculate difference in world coordinates.
				Point3d	ptD1	= new Point3d(this.initialXCoord, this.initialYCoord, 0);
				Point3d	ptD2	= new Point3d(xCoord, yCoord, 0);
				
				// The data path repeats the projection without the stack step, so both points move
				// along the same constraint.
				matD2D.transform(ptD1); matD2D.transform(ptD2);
				ptD2.sub(ptD1);
				
				// Apply projection of vector.
				vec		= new Vector3d(ptD2);
				amount	= this.constraintVec.dot(vec);
				
				ptD2.scale(amount, this.constraintVec);
				ptD2.add(this.initialCenter);
				
				// Apply to patient coordinates.
				matD2P.transform(ptD2);
				matD2P.transform(ptImg2);
				
				// Update both coordinates.
				this.objTrans.setCenterPat(ptD2, ptImg2);
				this.objAlign.setCenterPat(ptD2, ptImg2);
				this.ren.tStackUpdated();				
			}
		} 
		
		return Update.Linked;
	}
	
	
	@Override
	public Update end(String payload)
	{
		return Update.Linked;
	}
	
}
