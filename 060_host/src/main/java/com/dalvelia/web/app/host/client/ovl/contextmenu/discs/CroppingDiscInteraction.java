package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.dalvelia.web.lib.shared.client.action.IAction;

public class CroppingDiscInteraction extends DiscInteraction {

	public CroppingDiscInteraction(CroppingDisc croppingDisc) {
		super(croppingDisc);
	}

	@Override
	public boolean isInside(int x, int y) {
		// Clicks are never captured by the disc itself, so getAction is never used.
		return false; //For cropping the disc is just the track for the cropping-planes.
	}

	@Override
	public IAction getAction() {
		return null;
	}

}
