package com.dalvelia.web.lib.shared.client.action;

/**
 * A widget turned by a rotate action, e.g. a disc of sections or images; its position counts in
 * elements, one turn is the rotation interval.
 */
public interface IRotatableWidget {

	public int getRotCenterX();

	public int getRotCenterY();

	public double getRotPos();

	public int getRotIntervall();

	public void updateRotPos(double pos);

	/**
	 * Called when a rotation came to rest.
	 */
	public void rotFinished();
}
