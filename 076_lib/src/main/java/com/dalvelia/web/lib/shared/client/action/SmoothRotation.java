package com.dalvelia.web.lib.shared.client.action;

import com.google.gwt.user.client.Timer;

/**
 * Turns a rotatable widget in steps, the short way round, to a whole position, then tells it the
 * rotation finished. Positions handed to the widget are kept within [0, rotation interval).
 */
public class SmoothRotation {

	public static class RotationTimer extends Timer {

		/** Number of steps of one rotation */
		public static int RotUpdate = 20;

		/** Duration of one rotation in ms */
		public static int RotTime = 250;

		protected SmoothRotation rotation;
		protected double from;
		protected double to;
		protected int step = 0;

		protected RotationTimer(SmoothRotation rotation, double from, double to) {
			this.rotation = rotation;
			this.from = from;
			this.to = to;
		}

		@Override
		public void run() {
			step++;
			int steps = Math.max(RotUpdate, 1);
			if (step >= steps) {
				rotation.finish();
				return;
			}
			rotation.update(from + (to - from) * step / steps);
			schedule(Math.max(RotTime / steps, 1));
		}
	}

	/**
	 * The position within [0, n); n of 0 or less leaves it as it is.
	 */
	public static double wrap(double pos, int n) {
		if (n <= 0)
			return pos;
		double wrapped = pos % n;
		return wrapped < 0 ? wrapped + n : wrapped;
	}

	protected IRotatableWidget widget;
	protected int desiredPos;
	protected RotationTimer timer;

	public SmoothRotation(IRotatableWidget widget) {
		this.widget = widget;
		this.desiredPos = (int) Math.round(widget.getRotPos());
	}

	/**
	 * The position the widget is turning to or resting at.
	 */
	public int getDesiredPos() {
		return desiredPos;
	}

	/**
	 * Turns the widget smoothly from where it is to the position.
	 */
	public void rotatePos(int pos) {
		stop();
		int n = widget.getRotIntervall();
		double from = widget.getRotPos();
		// the same position one turn more or less, whichever is nearer
		double to = n > 0 ? pos + n * Math.round((from - pos) / n) : pos;
		desiredPos = (int) wrap(pos, n);
		timer = new RotationTimer(this, from, to);
		timer.run();
	}

	/**
	 * Stops a running rotation where it is.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	protected void update(double pos) {
		widget.updateRotPos(wrap(pos, widget.getRotIntervall()));
	}

	protected void finish() {
		timer = null;
		widget.updateRotPos(desiredPos);
		widget.rotFinished();
	}
}
