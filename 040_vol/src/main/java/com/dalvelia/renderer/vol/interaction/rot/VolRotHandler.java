package com.dalvelia.renderer.vol.interaction.rot;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;

import javax.vecmath.Matrix4d;

/**
 * Class that implements a rotation of volumes.
 * 
 * The rotation can either be done per drag and drop interaction (trackball) or in discrete steps.
 */
public class VolRotHandler extends InteractionHandler {

	/** Renderer that owns the TrafoStack */
	protected ITrafoStackProvider ren;
	/** TrafoStack controlled by this InteractionHandler */
	protected TrafoStack tStack;
	/** Contained Rotation transformation */
	protected ObjectSpaceRotation objRot;
	/** Helper object for calculating trackball motion */
	protected TrackballRotation trackball = new TrackballRotation();

	/**
	 * Pointer position captured in start(); progress() measures the drag relative to it.
	 */
	protected int initialXCoord, initialYCoord;
	
	/**
	 * Create the new interaction handler
	 * 
	 * @param ren
	 *            The renderer that provides the TrafoStack controlled by this handler
	 */
	public VolRotHandler(ITrafoStackProvider ren) {
		this.ren = ren;
		this.tStack = ren.getTrafoStack();
	}

	@Override
	public Update start(int xCoord, int yCoord) {
		synchronized (tStack) {
			int wi = tStack.getDispWidth();
			int hi = tStack.getDispHeight();

			if (objRot == null) {
				objRot = (ObjectSpaceRotation) tStack.createTrafoView("vol.rot");
			}
			
			// The trackball pivots about the display centre, so the rotation centre is reset on
			// every drag start.
			objRot.setRotationCenterDisp(wi * 0.5, hi * 0.5);

			initialXCoord = xCoord;
			initialYCoord = yCoord;

			return Update.None;
		}
	}

	@Override
	public Update progress(int xCoord, int yCoord) {
		synchronized (tStack) {
			int wi = tStack.getDispWidth();
			int hi = tStack.getDispHeight();

			float[] q = new float[16];
			Matrix4d m = new Matrix4d();

			float p1x = 0;
			float p1y = 0;

			// The drag is normalised by half the display size, so dragging from the start point to
			// the display edge gives 1.0. Example: a 400 px wide display and a 100 px drag give
			// 0.5.
			float p2x = (float) ((xCoord - initialXCoord) / (wi * 0.5));
			float p2y = (float) ((yCoord - initialYCoord) / (hi * 0.5));

			// The trackball always starts at the origin, so the result depends only on the drag
			// offset, not on the absolute start position.
			trackball.computeRotation(q, p1x, p1y, p2x, p2y);
			trackball.build_rotmatrix(m, q);

			// The matrix replaces the rotation and is not accumulated, so each progress() call is
			// measured from the start point.
			objRot.setRotationMatrix(m);
			ren.tStackUpdated();
			return Update.Single;
		}
	}

	@Override
	public Update end() {
		return Update.None;
	}

	@Override
	public Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
		synchronized (tStack) {

			// Created lazily here too, because single() can be called without a preceding start().
			if (objRot == null) {
				objRot = (ObjectSpaceRotation) tStack.createTrafoView("vol.rot");
			}

			objRot.setRotationCenterDisp(0,0);
			objRot.setRotationCenterDisp(xCoord, yCoord);
			
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			if(xTicks != 0) {
				// Each rotX/rotY/rotZ call overwrites the whole matrix, so when several tick
				// counts are nonzero only the last axis set takes effect. One tick rotates by
				// PI/24 (7.5 degrees).
				m.rotY(0.25 * (Math.PI / 3) * xTicks * -.5);
			}
			if(yTicks != 0) { 
				m.rotX(0.25 * (Math.PI / 3) * yTicks *  .5);
			}
			if(zTicks != 0) {
				m.rotZ(0.25 * (Math.PI / 3) * zTicks *  .5);			
			}
			objRot.setRotationMatrix(m);

			ren.tStackUpdated();
			return Update.Single;
		}
	}

}
