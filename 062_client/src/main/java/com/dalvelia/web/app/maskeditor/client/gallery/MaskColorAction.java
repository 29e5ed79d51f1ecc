/*
 * Handles dragging the color handle: the disc turns each drag point into a color value clamped to
 * 0..1, moves the handle to match, and sends the value as a color update for the selected mask.
 * Single clicks and scrolling are ignored, and no borders or property listener are offered.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

public class MaskColorAction implements IAction {

	protected MaskGalleryDisc disc;
	protected boolean interacting = false;
	
	public MaskColorAction(MaskGalleryDisc disc) {
		this.disc = disc;
	}
	
	@Override
	public boolean single(int x, int y, int ibxNr, int button) {
		// ignore
		return false;
	}

	@Override
	public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
		interacting = true;
	}

	@Override
	public void drag(int x, int y) {
		double value = disc.computeColorHandle(x, y);
		disc.setColorHandlePos(value, false);
		disc.sendUpdateColor(value);
	}

	@Override
	public void end() {
		interacting = false;
	}

	@Override
	public void scroll(int sx, int sy, int sz, int x, int y) {
		// ignore
	}

	@Override
	public boolean hideMenu() {
		return false;
	}

	@Override
	public boolean getBorders() {
		return false;
	}

	@Override
	public IPropertyListener getPropertyListener() {
		return null;
	}

}
