package com.dalvelia.renderer.img.trafo.trans;

import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * This interface allows view-interactions with an ImageSpaceTranslationTrafo instance.
 * We use the {@link ITrafoView} mechanism to update the respective "core" trafo instance
 * which belongs to the renderer's internal trafo-stack.
 * @see ImageSpaceTranslationTrafo
 * @see com.dalvelia.renderer.trafo.TrafoStack
 */
public class ImageSpaceTranslation implements ITrafoView {
	
	/**
	 * The trafo view's actual trafo (linked to core trafo).
	 */
	protected ImageSpaceTranslationTrafo trafo;
	/**
	 * The trafo view's trafo stack.
	 */
	protected TrafoStack tStack;
	
	//////////////////////////////////////////
	//                                      //
	//  con-/destruction                    //
	//                                      //
	//////////////////////////////////////////
	
	
	/**
	 * Creates a new linked view to an ImageSpaceTranslationTrafo instance. 
	 */
	public ImageSpaceTranslation(ImageSpaceTranslationTrafo trafo, TrafoStack tStack) {
		this.trafo=trafo;
		this.tStack=tStack;
	}
	
	
	//////////////////////////////////////////
	//                                      //
	//  ITrafoView interface impl.          //
	//                                      //
	//////////////////////////////////////////
	
	/**
	 * @return the display space offset compared to default viewport center.
	 */
	public Vector2d getDisplaySpaceOffset() {
		// Returns the offset as rescaled by the last display resize.
		return trafo.getDisplaySpaceOffset();
	}

	/**
	 * Sets the translation offset of the image slice relative to the default
	 * viewport center.
	 * @param dispOffset the offset in display-space
	 */	
	public void setDisplaySpaceOffset(Vector2d dispOffset) {
		setDisplaySpaceOffset(dispOffset, false);
	}
	
	/**
	 * internal is passed through to the trafo; when true, the trafo's base ticket is not
	 * incremented.
	 */
	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal) {
		trafo.setDisplaySpaceOffset(dispOffset, internal);
	}
	
	/**
	 * doLink is accepted but the trafo ignores it and behaves like the two-argument form.
	 */
	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal, boolean doLink) {
		trafo.setDisplaySpaceOffset(dispOffset, internal, doLink);
	}

	/**
	 * copies the parameters from the trafo-view to the core trafo instance.
	 */
	public void apply(ITrafoView trafo) {
		// The other view must be an ImageSpaceTranslation, otherwise this throws
		// ClassCastException.
		ImageSpaceTranslation t = (ImageSpaceTranslation)trafo;
		
		setDisplaySpaceOffset(t.getDisplaySpaceOffset());
	}
	
	
	/**
	 * Blends two parameter sets to support smooth stepping between
	 * data slices.
	 * @param prevStack the previous data slice
	 * @param nextStack the next data slice
	 * @param prevPrevStack the data slice two steps before the current data slice
	 * @param nextNextStack the data slice two steps after the current data slice
	 * @param prev the ITrafoView instance of the previous slice
	 * @param next the ITrafoView instance of the next/current slice
	 * @param factor the blending factor (0..1)
	 */
	public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack, ITrafoView prev, ITrafoView next,
			double factor) {
		
		// The centre of the data volume serves as the common reference point for both slices.
		Point3d orig = new Point3d(prevStack.getPatientSpaceTrafo().getXSize()/2.0,
				prevStack.getPatientSpaceTrafo().getYSize()/2.0,
				prevStack.getPatientSpaceTrafo().getZSize()/2.0);

		// map data slice origin points to display space in order to find the same "hot-spot"
		Point3d originPrev = new Point3d(orig), originNext = new Point3d(orig);
		// Both slices map the same data point, so the difference shows how far the image moved on
		// screen.
		prevStack.getDataToDisplay().transform(originPrev);
		nextStack.getDataToDisplay().transform(originNext);
		
		// Only the previous stack's display size is used; both stacks are assumed to share the
		// viewport.
		double width = prevStack.getDispWidth()/2.0d;
		double height = prevStack.getDispHeight()/2.0d;
		
		// X: shift by global screen center -> offset relative to center in viewport(default)
		originPrev.sub(new Vector3d(width,height,0));
		originNext.sub(new Vector3d(width,height,0));
		
		// X: originNext = originPrev + (originNext-originPrev)*factor
		originNext.sub(originPrev);
		originNext.scale(factor);
		originNext.add(originPrev);
		
		// The Z component is dropped; the offset is two-dimensional.
		Vector2d trans =new Vector2d(originNext.x,originNext.y);
		setDisplaySpaceOffset(trans);
	}
	
	
	/**
	 * Returns true if this trafo is linked with another ITrafoView.
	 * @return
	 */
	public boolean isLinked() {
		// True only when the trafo also implements ILinkableTrafo.
		return (trafo instanceof ILinkableTrafo);
	}
	

}
