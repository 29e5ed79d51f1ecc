package com.dalvelia.web.lib.shared.client.action;

/**
 * Turns a rotatable widget: dragging turns it with the pointer around its center, a scroll tick
 * turns it by one position; on release it comes to rest at the nearest whole position.
 */
public class RotateDiscAction implements IAction {

	protected IRotatableWidget widget;
	protected SmoothRotation rotation;
	protected double lastAngle;
	protected double pos;

	public RotateDiscAction(IRotatableWidget widget) {
		this.widget = widget;
		this.rotation = new SmoothRotation(widget);
	}

	/**
	 * The angle of the vector in [0, 2PI); NaN for the zero vector.
	 */
	public static double calcAngle(double x, double y) {
		double angle = Math.acos(x / Math.sqrt(x * x + y * y));
		return y < 0 ? 2 * Math.PI - angle : angle;
	}

	public SmoothRotation getRotationBehaviour() {
		return rotation;
	}

	@Override
	public boolean single(int x, int y, int ibxNr, int button) {
		return false;
	}

	@Override
	public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
		rotation.stop();
		pos = widget.getRotPos();
		lastAngle = calcAngle(x - widget.getRotCenterX(), y - widget.getRotCenterY());
	}

	@Override
	public void drag(int x, int y) {
		double angle = calcAngle(x - widget.getRotCenterX(), y - widget.getRotCenterY());
		if (Double.isNaN(angle) || Double.isNaN(lastAngle)) {
			lastAngle = angle;
			return;
		}
		// the change since the last position, taken the short way round
		double delta = angle - lastAngle;
		if (delta > Math.PI)
			delta -= 2 * Math.PI;
		else if (delta < -Math.PI)
			delta += 2 * Math.PI;
		lastAngle = angle;
		int n = widget.getRotIntervall();
		pos = SmoothRotation.wrap(pos + delta / (2 * Math.PI) * n, n);
		widget.updateRotPos(pos);
	}

	@Override
	public void end() {
		rotation.rotatePos((int) Math.round(widget.getRotPos()));
	}

	@Override
	public void scroll(int sx, int sy, int sz, int x, int y) {
		rotation.rotatePos(rotation.getDesiredPos() + sy);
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
