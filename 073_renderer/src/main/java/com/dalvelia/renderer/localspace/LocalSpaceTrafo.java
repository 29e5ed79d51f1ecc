package com.dalvelia.renderer.localspace;

import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;

/**
 * Pan and zoom the client applies to a rendition without a new rendering (local manipulation):
 * display to local is T(offset) &middot; Z(current) &middot; Z(accumulated). Sub-classes fold it into
 * the trafos of a stack ({@link #applyTo(TrafoStack)}).
 */
public class LocalSpaceTrafo implements Cloneable {

	/**
	 * number of changes since the last reset; 0 means identity
	 */
	protected int localTicket;

	protected Matrix4d accumulatedZoom = identity();
	protected Matrix4d currentZoom = identity();
	protected double zoomFactor = 1.0;
	protected double ctrX, ctrY;
	protected Vector2d offset = new Vector2d();

	protected static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	public synchronized Vector2d getDisplaySpaceOffset() {
		return new Vector2d(offset);
	}

	public synchronized void setDisplaySpaceOffset(Vector2d off) {
		offset.set(off);
		localTicket++;
	}

	/**
	 * A new center folds the zoom so far into the accumulated zoom.
	 */
	public synchronized void setDisplaySpaceZoomCenter(int x, int y) {
		if (x != ctrX || y != ctrY) {
			doAccu();
			ctrX = x;
			ctrY = y;
		}
	}

	public synchronized double getZoomFactor() {
		return zoomFactor;
	}

	public synchronized void setZoomFactor(double zoom) {
		zoomFactor = zoom;
		localTicket++;
	}

	public synchronized double getAccumulatedZoomFactor() {
		return accumulatedZoom.m00;
	}

	/**
	 * Computes the current zoom around the center.
	 */
	protected synchronized void validate() {
		currentZoom.setIdentity();
		currentZoom.m00 = zoomFactor;
		currentZoom.m11 = zoomFactor;
		currentZoom.m03 = ctrX - zoomFactor * ctrX;
		currentZoom.m13 = ctrY - zoomFactor * ctrY;
	}

	/**
	 * Folds the current zoom into the accumulated zoom.
	 */
	protected synchronized void doAccu() {
		validate();
		Matrix4d m = new Matrix4d(currentZoom);
		m.mul(accumulatedZoom);
		accumulatedZoom = m;
		currentZoom.setIdentity();
		zoomFactor = 1.0;
	}

	/**
	 * Called when an interaction ends: the zoom so far becomes the accumulated zoom.
	 */
	public synchronized void notifyMerge() {
		doAccu();
		localTicket++;
	}

	public synchronized boolean isIdentity() {
		if (localTicket == 0) {
			return true;
		}
		validate();
		Matrix4d m = getDisplayToLocal();
		return m.epsilonEquals(identity(), 1e-9);
	}

	public synchronized Matrix4d getDisplayToLocal() {
		validate();
		Matrix4d m = identity();
		m.m03 = offset.x;
		m.m13 = offset.y;
		m.mul(currentZoom);
		m.mul(accumulatedZoom);
		return m;
	}

	public synchronized Matrix4d getLocalToDisplay() {
		Matrix4d m = getDisplayToLocal();
		m.invert();
		return m;
	}

	/**
	 * Moves the local pan and zoom into the trafos of the stack; without image trafos the local
	 * manipulation is just dropped.
	 */
	public void applyTo(TrafoStack tStack) {
		reset();
	}

	public synchronized void reset() {
		accumulatedZoom.setIdentity();
		currentZoom.setIdentity();
		zoomFactor = 1.0;
		ctrX = 0;
		ctrY = 0;
		offset.set(0, 0);
		localTicket = 0;
	}

	public synchronized LocalSpaceTrafo clone() {
		try {
			LocalSpaceTrafo c = (LocalSpaceTrafo) super.clone();
			c.accumulatedZoom = new Matrix4d(accumulatedZoom);
			c.currentZoom = new Matrix4d(currentZoom);
			c.offset = new Vector2d(offset);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
