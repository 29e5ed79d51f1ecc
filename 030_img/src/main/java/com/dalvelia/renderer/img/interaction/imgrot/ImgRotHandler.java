/*
 * Rotates the image in display space from mouse drags and wheel steps. For a drag, start and
 * progress compute angles of the pointer around the display centre and only send them as RotStart
 * and RotProgress events. mappedStart and mappedProgress take those payloads and apply them to the
 * "img.rot" view of the trafo stack. A wheel step in single rotates directly. initialize must have
 * succeeded first, because each handler method uses imgRot.
 */
package com.dalvelia.renderer.img.interaction.imgrot;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.img.trafo.rot.ImageSpaceRotation;
import com.dalvelia.renderer.interaction.InteractionHandlerMapped;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

public class ImgRotHandler extends InteractionHandlerMapped {

	/**
	 * The event id is resolved once per class and used for both the start and the progress events.
	 */
	protected static final int eventImgRot = EventManager.getEventId("action.img.rot");

	protected static class RotStart implements IInteractionStart {
		public double angle;

		public RotStart(double angle) { this.angle = angle; }
	}

	protected static class RotProgress implements IInteractionProgress {
		public double angle;

		public RotProgress(double angle) { this.angle = angle; }
	}

	protected ITrafoStackProvider ren;
	protected TrafoStack tStack;
	protected ImageSpaceRotation imgRot;

	public ImgRotHandler(ITrafoStackProvider ren, String chan, int dsNr) {
		super(chan, dsNr);
		this.ren = ren;
		this.tStack = ren.getTrafoStack();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean initialize() {
		imgRot = (ImageSpaceRotation)tStack.createTrafoView("img.rot");

		if (imgRot != null) return true;
		else return false;
	}

	/**
	 * NaN while no drag is active. start or mappedStart sets it, and end resets it.
	 */
	private double initialImageRot = Double.NaN;

	@Override
	public Update start(int xCoord, int yCoord) {
		// The display size and current rotation are read while holding the stack's monitor.
		synchronized (tStack) {
			int wi = tStack.getDispWidth();
			int hi = tStack.getDispHeight();
			imgRot.setRotationCenterDisp(wi*0.5, hi*0.5);

			// The stored offset is the pointer angle minus the current rotation. With the pointer
			// straight right of centre (angle 0) and a rotation of pi/4, it stores -pi/4, so
			// progress at the same point gives pi/4 again. wi / 2 is integer division, so an odd
			// width puts this centre half a pixel left of the one set on imgRot.
			double x = xCoord - wi / 2;
			double y = yCoord - hi / 2;
			double r = Math.atan2(y, x);
			initialImageRot = r - imgRot.getRotation();
		}

		// The start offset is sent outside the lock, and mappedStart takes it from a RotStart
		// payload.
		send(eventImgRot, new RotStart(initialImageRot));

		// nothing to do atm.
		return Update.None;
	}

	@Override
	protected Update mappedStart(IInteractionStart payload) {
		// Resets the rotation centre and takes the offset from the payload instead of computing it
		// from a pointer position.
		int wi = tStack.getDispWidth();
		int hi = tStack.getDispHeight();
		imgRot.setRotationCenterDisp(wi*0.5, hi*0.5);

		initialImageRot = ((RotStart)payload).angle;

		// nothing to do atm.
		return Update.None;
	}

	@Override
	public Update progress(int xCoord, int yCoord) {
		double angle = 0;

		synchronized (tStack) {
			int wi = tStack.getDispWidth();
			int hi = tStack.getDispHeight();
			double x = xCoord - wi / 2;
			double y = yCoord - hi / 2;
			double r = Math.atan2(y, x);
			// This is an absolute rotation, not an increment: the current pointer angle minus the
			// stored offset.
			angle = r - initialImageRot;
		}

		// Nothing is applied here; the angle reaches the image only through mappedProgress.
		send(eventImgRot, new RotProgress(angle));

		return Update.None;
	}

	@Override
	protected Update mappedProgress(IInteractionProgress payload) {
		// Applies the sent angle and reports the stack change to the renderer, which is the only
		// place a drag alters the image.
		imgRot.setRotation(((RotProgress)payload).angle);
		ren.tStackUpdated();
		return Update.Single;
	}

	@Override
	public Update end() {
		initialImageRot = Double.NaN;

		// does nothing, like start...
		return Update.None;
	}

	@Override
	public Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
		synchronized (tStack) {
			// The final centre is the wheel position, so each step turns the image around the
			// pointer.
			imgRot.setRotationCenterDisp(0, 0);
			imgRot.setRotationCenterDisp(xCoord, yCoord);
			// Only the sign of the wheel ticks counts: one step of pi/8 each way from the current
			// rotation, or none when yTicks is 0.
			imgRot.setRotation(imgRot.getRotation() + Math.signum(yTicks)*Math.PI*0.125);
			ren.tStackUpdated();

			return Update.Single;
		}
	}
}
