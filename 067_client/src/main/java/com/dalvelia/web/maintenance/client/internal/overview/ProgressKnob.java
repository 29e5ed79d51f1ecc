package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * Simple class to display the timeout of a device.
 */
public class ProgressKnob extends FlowPanel {
	
	/**
	 * The ball state last applied, so each style change is made only once per transition.
	 */
	protected static final int Ok = 0, Warn = 1, Dead = 2;

	/** Displays the current state.  */
	protected SimplePanel ball;
	
	/** Displays the abolute remaining time. */
	protected Label text;
	
	protected ProgressTimer timer;
	
	protected int interval, remaining;
	protected int state = Ok;
	
	public ProgressKnob() {
		setStylePrimaryName("progr-knob");
		
		ball = new SimplePanel();
		ball.setStylePrimaryName("progr-ball-ok");
		add(ball);
		
		text = new Label();
		text.setStylePrimaryName("progr-text");
		add(text);
		
		timer = new ProgressTimer();
		// Ticks once per second for the whole life of the widget; nothing here cancels it.
		timer.scheduleRepeating(1000);
	}
	
	/**
	 * Updates the interval and time remaining.
	 * The time remaining is decreased by the timer every second.
	 * 
	 * @param interval
	 * @param remaining
	 */
	public void updateTiming(int interval, int remaining) {
		// Only stores the values; the display changes on the next timer tick, up to one second
		// later.
		this.interval = interval;
		this.remaining = remaining;
	}
	
	protected class ProgressTimer extends Timer {
		
		@Override
		public void run() {
			// Keeps counting below zero; the negative overrun is what drives the warn and dead
			// states.
			remaining--;

			update();
		}
		
		public void update() {
			// Warn is entered only when the count passes exactly -5, so updateTiming jumping past
			// -5 skips straight from ok towards dead at below -20.
			if (remaining > 0 && state != Ok) {
				state = Ok;
				ball.setStylePrimaryName("progr-ball-ok");
			} else if (remaining == -5 && state != Warn) {
				state = Warn;
				ball.setStylePrimaryName("progr-ball-warn");
			}  else if (remaining < -20 && state != Dead) {
				state = Dead;
				ball.setStylePrimaryName("progr-ball-dead");
			}
			
			// Display minutes and seconds, or "offline" from one hour on.
			int r = Math.abs(remaining);
			int s = r % 60;
			int m = r / 60;
			
			final String t;
			// 3600 seconds or more, either remaining or overdue, shows "offline".
			if (m >= 60) {
				t = "offline";
			} else if (m > 0) {
				t = m + "m " + s + "s";
			} else {
				t = s + "s";
			}
			text.setText(t);
		}
		
	}
	
}
