/*
 * Handles dragging the transparency handle: the disc turns each drag point into an alpha value,
 * moves the handle there without adding it again, and sends the value as an alpha update for the
 * selected mask. Single clicks and scrolling are ignored, and start and end only switch the
 * interacting flag.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

public class MaskAlphaAction implements IAction {

	protected MaskGalleryDisc disc;
	protected boolean interacting = false;
	
	public MaskAlphaAction(MaskGalleryDisc disc) {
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
		double value = disc.computeAlphaHandle(x, y);
		disc.setAlphaHandlePos(value, false);
		disc.sendUpdateAlpha(value);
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
