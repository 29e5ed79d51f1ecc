/*
 * Builds a horizontal time scroller: large and small back/forward step buttons around an Auto
 * toggle, then a track with a draggable knob whose pixel position maps linearly to a start time
 * between 0 and maxVal milliseconds. Each position, step or auto-mode change is published as a
 * "time.set.therapy" event carrying time, auto flag and signed step ("speed"), and knob drags are
 * coalesced through a 20 ms timer. init supplies the range and step sizes, and layout must run
 * once the panel has a size so the track geometry is known. Range changes that arrive during a
 * drag or while updates are disabled are held back and applied afterward.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.display.neuro.DateTimeHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroButton;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroMouseHandler;
import com.dalvelia.web.app.host.client.gui.display.neuro.NeuroToggle;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

@SuppressWarnings("deprecation")
public class NeuroTherapyTimeScroller extends AbsolutePanel {
	
	private String destination;
	private DateTimeHandler dateTimeHandler;
	/**
	 * Optional; every fire method checks it for null before calling it.
	 */
	private NeuroTimeScrollerListener listener;

	/**
	 * Largest start time that can be selected: data length minus view width, never below 0; a
	 * value of 0 hides the knob.
	 */
	private long maxVal = 0;
	private long curVal = 0;
	
	protected NeuroButton btnDecSmall;
	protected NeuroButton btnIncSmall;
	protected NeuroButton btnDecLarge;
	protected NeuroButton btnIncLarge;
	
	private ButtonHandler btnHandlerDecSmall;
	private ButtonHandler btnHandlerIncSmall;
	private ButtonHandler btnHandlerDecLarge;
	private ButtonHandler btnHandlerIncLarge;
	private ButtonHandler lastAutoScrollBtnHandler;
	
	protected NeuroToggle toggleAutoScroll;
	
	private AbsolutePanel knobArea;
	private NeuroButton knob;
	
	/**
	 * Track geometry set by layout: cx is the track's left pixel, cw its width and ch the control
	 * height; all are 0 until layout runs.
	 */
	private int cx;
	private int cw;
	private int ch;
	
	/**
	 * Knob left pixel and width; a width of 0 means the knob is hidden and detached.
	 */
	private int knobX;
	private int knobW;
	/**
	 * Pointer and knob x captured at drag start, so each drag event places the knob by the total
	 * pointer offset instead of accumulating per-event deltas.
	 */
	private int dragStartEventX;
	private int dragStartKnobX;
	
	protected long stepSmallMillis;
	protected long stepLargeMillis;
	/**
	 * Signed millis that applyStep adds, picked by doStep from the small or large step.
	 */
	private long stepMillis;
	
	private boolean isAutoScroll = false;
	/**
	 * Handler of the button currently shown pressed in auto mode; null when none is pressed.
	 */
	private ButtonHandler curAutoScrollHandler;
	private boolean isDraggingKnob;
	private boolean isUpdateEnabled = true;
	/**
	 * Set when init arrives during a drag or with updates disabled; only the data and view lengths
	 * are kept, because curVal and the steps are applied at once.
	 */
	private boolean isDeferredInitPending;
	private long deferredDataLengthMillis;
	private long deferredViewWidthMillis;
	
	/**
	 * Sends the event 20 ms after the last knob move; fireDrag reschedules it on every move, so a
	 * fast drag sends one event when it pauses.
	 */
	private Timer timerDrag;
	
	/**
	 * Signed step last used, ±1 small or ±2 large, sent as "speed".
	 */
	private int lastStep = 0;
	
	/**
	 * Tooltips for normal mode, with the *Auto variants used while auto scroll is on; they only
	 * replace the constructor's titles once a setter or an auto-mode change calls
	 * updateButtonTexts.
	 */
	private String txtIncSmall = "Scroll forward one second";
	private String txtDecSmall = "Scroll back one second";
	private String txtIncLarge = "Scroll forward one page";
	private String txtDecLarge = "Scroll back one page";
	
	private String txtIncSmallAuto = txtIncSmall;
	private String txtDecSmallAuto = txtDecSmall;
	private String txtIncLargeAuto = txtIncLarge;
	private String txtDecLargeAuto = txtDecLarge;
	
	public NeuroTherapyTimeScroller(String destination, DateTimeHandler dateTimeHandler) {
		this.destination = destination;
		this.dateTimeHandler = dateTimeHandler;
		
		this.setSize("100%", "100%");
		
		btnDecSmall = new NeuroButton();
		btnDecLarge = new NeuroButton();
		btnIncSmall = new NeuroButton();
		btnIncLarge = new NeuroButton();
		
		btnDecSmall.setTitle("Scroll back one step");
		btnDecLarge.setTitle("Scroll back one page");
		btnIncSmall.setTitle("Scroll forward one step");
		btnIncLarge.setTitle("Scroll forward one page");
		
		toggleAutoScroll = new NeuroToggle(null, null, "Auto");
		toggleAutoScroll.setTitle("Auto scroll");
		toggleAutoScroll.setDown(isAutoScroll);
		
		add(btnDecLarge);
		add(btnDecSmall);
		add(toggleAutoScroll);
		add(btnIncSmall);
		add(btnIncLarge);
		
		knobArea = new AbsolutePanel();
		knobArea.setStylePrimaryName("gwt-Button neuro-scrollbar-back");
		add(knobArea);
		
		// Added after knobArea so it is positioned over the track.
		knob = new NeuroButton("");
		knob.setStyleName("gwt-ToggleButton gwt-ToggleButton-down neuro-scrollbar-knob");
		add(knob);
		
		// Knob drags are only tracked when exactly one button, the left one, is down; other
		// presses are ignored but still reported as handled.
		new NeuroMouseHandler(knob) {
			
			private boolean isDragging;
			
			@Override
			public boolean onDragStart(boolean isMouse) {
				isDragging = getButtonDownCount() == 1 && isLmbDown();
				if (!isDragging)
					return true;
				
				onKnobDragStart(getClientX(0));
				return true;
			}
			
			@Override
			public void onDragStop(boolean isMouse) {
				if (!isDragging)
					return;
						
				onKnobDragStop();
			}
			
			@Override
			public void onDrag(boolean isMouse) {
				if (!isDragging)
					return;
				
				onKnobDrag(getClientX(0));
			}

			@Override
			public boolean onMove() {
				return true;
			}

			@Override
			public boolean onWheel() {
				return true;
			}
		};
		
		// Step codes: the sign gives the direction and magnitude 1 selects stepSmallMillis, 2
		// stepLargeMillis (see doStep).
		btnHandlerDecSmall = new ButtonHandler(btnDecSmall, -1, "neuro-scrollbar-bwd");
		btnHandlerDecLarge = new ButtonHandler(btnDecLarge, -2, "neuro-scrollbar-fbwd");
		btnHandlerIncSmall = new ButtonHandler(btnIncSmall, 1, "neuro-scrollbar-fwd");
		btnHandlerIncLarge = new ButtonHandler(btnIncLarge, 2, "neuro-scrollbar-ffwd");
		// Default button to resume when auto scroll is switched on: forward by the small step.
		lastAutoScrollBtnHandler = btnHandlerIncSmall;
		
		// Switching auto on re-presses the button last used in auto mode, which sends its step
		// straight away.
		toggleAutoScroll.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setAutoScroll(toggleAutoScroll.isDown());
				if (isAutoScroll)
					lastAutoScrollBtnHandler.resumeAutoScroll();
			}
		});
		
		timerDrag = new Timer() {
			
			@Override
			public void run() {
				sendTimeEvent();
			}
		};
	}
	
	/**
	 * Each setter replaces both tooltips of one button, rejects null with NullPointerException and
	 * refreshes the titles at once.
	 */
	public void setSmallIncrementText(String txt, String txtAutoScroll) {
		if (txt == null || txtAutoScroll == null)
			throw new NullPointerException("text cannot be null");
		txtIncSmall = txt;
		txtIncSmallAuto = txtAutoScroll;
		updateButtonTexts();
	}
	public void setSmallDecrementText(String txt, String txtAutoScroll) {
		if (txt == null || txtAutoScroll == null)
			throw new NullPointerException("text cannot be null");
		txtDecSmall = txt;
		txtDecSmallAuto = txtAutoScroll;
		updateButtonTexts();
	}
	public void setLargeIncrementText(String txt, String txtAutoScroll) {
		if (txt == null || txtAutoScroll == null)
			throw new NullPointerException("text cannot be null");
		txtIncLarge = txt;
		txtIncLargeAuto = txtAutoScroll;
		updateButtonTexts();
	}
	public void setLargeDecrementText(String txt, String txtAutoScroll) {
		if (txt == null || txtAutoScroll == null)
			throw new NullPointerException("text cannot be null");
		txtDecLarge = txt;
		txtDecLargeAuto = txtAutoScroll;
		updateButtonTexts();
	}
	
	private void updateButtonTexts() {
		if (isAutoScroll()) {
			btnIncSmall.setTitle(txtIncSmallAuto);
			btnDecSmall.setTitle(txtDecSmallAuto);
			btnIncLarge.setTitle(txtIncLargeAuto);
			btnDecLarge.setTitle(txtDecLargeAuto);
		} else {
			btnIncSmall.setTitle(txtIncSmall);
			btnDecSmall.setTitle(txtDecSmall);
			btnIncLarge.setTitle(txtIncLarge);
			btnDecLarge.setTitle(txtDecLarge);
		}
	}
	
	public void setListener(NeuroTimeScrollerListener listener) {
		this.listener = listener;
	}
	
	public long getCurrentValue() {
		return curVal;
	}
	
	public long getMaxValue() {
		return maxVal;
	}
	
	public String getDestination() {
		return destination;
	}
	
	/**
	 * Releases any pressed auto-scroll button; auto mode itself is left on until fireDrag runs on
	 * the first actual movement.
	 */
	private void onKnobDragStart(int clientX) {
		isDraggingKnob = true;
		stopAutoScroll();
		dragStartEventX = clientX;
		dragStartKnobX = knobX;
		fireKnobDragStart();
	}
	
	/**
	 * Order matters: listeners first hear the drag ended, then any init held back during the drag
	 * is applied, then onKnobDragEndUpdated reports the updated state.
	 */
	private void onKnobDragStop() {
		isDraggingKnob = false;
		fireKnobDragEnd();
		initDeferred();
		fireKnobDragEndUpdated();
	}
	
	/**
	 * Example: start knob 120, pointer moved by -50, minKnobX 101 gives knobX 101. Returns false
	 * and fires nothing when the clamped position is unchanged.
	 */
	private boolean onKnobDrag(int clientX) {
		int dx = clientX - dragStartEventX;
		int knobX = dragStartKnobX + dx;
		int minKnobX = getMinKnobX();
		int maxKnobX = getMaxKnobX();
		if (knobX < minKnobX)
			knobX = minKnobX;
		if (knobX > maxKnobX)
			knobX = maxKnobX;
		
		if (this.knobX == knobX)
			return false;
		this.knobX = knobX;
		setPosition(knob, knobX, 1);
		// The value is derived from the pixel position, so during a drag it moves in steps of one
		// track pixel.
		curVal = knobPosToValue();
		
		fireKnobDrag();
		fireDrag();
		return true;
	}
	
	/**
	 * Re-enabling updates applies any init held back while they were disabled.
	 */
	public void setUpdateEnabled(boolean isUpdateEnabled) {
		if (this.isUpdateEnabled == isUpdateEnabled)
			return;
		this.isUpdateEnabled = isUpdateEnabled;
		if (isUpdateEnabled)
			initDeferred();
	}
	
	/**
	 * Example: data 60000 ms and view 10000 ms give maxVal 50000; a view longer than the data
	 * gives 0. curVal itself is not clamped here.
	 */
	public void init(long dataLengthMillis, long viewWidthMillis, long viewFirstSampleMillis,
			long stepSmallMillis, long stepLargeMillis) {
		
		// When deferring, maxVal keeps its old value while the new position and steps take effect,
		// so the knob is redrawn against the old range.
		if (isDraggingKnob || !isUpdateEnabled) {
			deferredDataLengthMillis = dataLengthMillis;
			deferredViewWidthMillis = viewWidthMillis;
			isDeferredInitPending = true;
		} else {
			isDeferredInitPending = false;
			maxVal = dataLengthMillis - viewWidthMillis;
			if (maxVal < 0)
				maxVal = 0;
		}
		
		curVal = viewFirstSampleMillis;
		this.stepSmallMillis = stepSmallMillis;
		this.stepLargeMillis = stepLargeMillis;
		updateKnob();
	}
	
	/**
	 * Replays the held-back init using the current position, which during a drag has followed the
	 * knob.
	 */
	private void initDeferred() {
		if (!isDeferredInitPending)
			return;
		isDeferredInitPending = false;
		init(
			deferredDataLengthMillis,
			deferredViewWidthMillis,
			curVal,
			stepSmallMillis,
			stepLargeMillis
		);
	}
	
	public boolean isAutoScroll() {
		return isAutoScroll;
	}
	
	/**
	 * No-op when the mode is unchanged. Switching off releases the pressed button; switching on
	 * with no previous step starts at +1, so the event does not carry speed 0 on entering auto
	 * mode.
	 */
	public void setAutoScroll(boolean isAutoScroll, boolean sendEvent) {
		boolean wasAutoScroll = isAutoScroll();
		if (wasAutoScroll == isAutoScroll)
			return;
		
		this.isAutoScroll = isAutoScroll;
		if (!isAutoScroll)
			stopAutoScroll();
		
		toggleAutoScroll.setDown(isAutoScroll);
		
		if (!wasAutoScroll && isAutoScroll)
			lastStep = lastStep == 0 ? 1 : lastStep;
		
		if (sendEvent)
			sendTimeEvent();
		
		updateButtonTexts();
	}
	/**
	 * Always sends the event.
	 */
	public void setAutoScroll(boolean isAutoScroll) {
		setAutoScroll(isAutoScroll, true);
	}
	
	/**
	 * Buttons take the full panel height, large ones 1.5 times as wide, 2 px apart, and the track
	 * fills the rest; with height 20 large buttons are 30 px and small ones 20 px, while the
	 * toggle keeps its rendered width.
	 */
	public void layout() {
		int w = getOffsetWidth();
		int h = getOffsetHeight();
		ch = h;
		
		int bs = h;
		int space = 2;
		btnDecLarge.setPixelSize((int)(bs * 1.5), bs);
		btnDecSmall.setPixelSize(bs, bs);
		btnIncSmall.setPixelSize(bs, bs);
		btnIncLarge.setPixelSize((int)(bs * 1.5), bs);
		toggleAutoScroll.setPixelSize(-1, bs);
		
		int x = 0;
		x += setPosition(btnDecLarge, x, 0) + space;
		x += setPosition(btnDecSmall, x, 0) + space;
		x += setPosition(toggleAutoScroll, x, 0) + space;
		x += setPosition(btnIncSmall, x, 0) + space;
		x += setPosition(btnIncLarge, x, 0) + space;
		
		// Drops the trailing gap and adds it back, so cx lands exactly after the last button's
		// gap.
		x -= space;
		cx = x + space;
		cw = w - cx;
		
		setPosition(knobArea, cx, 0);
		knobArea.setPixelSize(cw, h);
		
		updateKnob();
	}
	
	/**
	 * Knob width is track width minus maxVal, at least twice the height: cw 400 and maxVal 300
	 * give 100; maxVal 390 gives 10, raised to 2*ch.
	 */
	private void updateKnob() {
		int knobW = 0;
		if (maxVal > 0) {
			int minKnobW = ch * 2;
			knobW = (int)(cw - maxVal);
			if (knobW < minKnobW)
				knobW = minKnobW;
		}
		this.knobW = knobW;
		if (knobW == 0) {
			knob.setVisible(false);
			if (knob.getParent() != null)
				knob.removeFromParent();
		} else {
			if (knob.getParent() == null)
				add(knob);
			// Inset 1 px top and bottom, matching the y of 1 and the ±1 bounds of getMinKnobX and
			// getMaxKnobX.
			knob.setPixelSize(knobW, ch - 2);
			knob.setVisible(true);
		}
		knobX = valueToKnobPos();
		if (knob.isVisible())
			setPosition(knob, knobX, 1);
	}
	
	/**
	 * Maps [0,maxVal] linearly onto [minKnobX,maxKnobX], rounded to the nearest pixel: range
	 * 101..301 and curVal 250 of 1000 give t 0.25 and 151.5, so 151.
	 */
	private int valueToKnobPos() {
		if (knobW == 0)
			return cx;
		int minKnobX = getMinKnobX();
		int maxKnobX = getMaxKnobX();
		double t = (double)curVal / maxVal;
		int pos = (int)((1 - t) * minKnobX + t * maxKnobX + 0.5);
		if (pos < minKnobX)
			pos = minKnobX;
		if (pos > maxKnobX)
			pos = maxKnobX;
		return pos;
	}
	
	/**
	 * Inverse of valueToKnobPos: knobX 151 on range 101..301 with maxVal 1000 gives t 0.25 and
	 * value 250, then clamps to [0,maxVal].
	 */
	private long knobPosToValue() {
		int minKnobX = getMinKnobX();
		int maxKnobX = getMaxKnobX();
		double t = (double)(knobX - minKnobX) / (maxKnobX - minKnobX);
		long val = (long)(t * maxVal + 0.5);
		if (val < 0)
			val = 0;
		if (val > maxVal)
			val = maxVal;
		return val;
	}
	
	private int getMinKnobX() {
		return cx + 1;
	}
	
	private int getMaxKnobX() {
		return cx + cw - knobW - 1;
	}
	/**
	 * Returns the widget's rendered width so layout can accumulate x.
	 */
	private int setPosition(Widget widget, int x, int y) {
		setWidgetPosition(widget, x, y);
		return widget.getOffsetWidth();
	}
	
	/**
	 * Only releases the pressed button; the auto-mode flag is left as it is.
	 */
	private void stopAutoScroll() {
		if (curAutoScrollHandler != null)
			curAutoScrollHandler.stopAutoScroll();
	}
	
	/**
	 * Leaving auto mode sends its own event; the position event is then debounced while the
	 * date/time display is updated immediately.
	 */
	protected void fireDrag() {
		if (isAutoScroll())
			setAutoScroll(false);
		
		timerDrag.schedule(20);
		dateTimeHandler.update(curVal);
	}
	
	/**
	 * Clamps to [0,maxVal] and sends the event; the knob is not redrawn here.
	 */
	public void moveTo(long millis) {
		stopAutoScroll();
		
		if (millis < 0)
			millis = 0;
		if (millis > maxVal)
			millis = maxVal;
		this.curVal = millis;
		
		sendTimeEvent();
	}
	
	/**
	 * Payload reads curVal, the auto flag and lastStep at send time; the event is marked
	 * EventDiscardInfo.Single and sent asynchronously.
	 */
	protected void sendTimeEvent() {
		JSONObject payload = new JSONObject();
		payload.put("time", new JSONNumber(getCurrentValue()));
		payload.put("auto", JSONBoolean.getInstance(isAutoScroll()));
		payload.put("speed", new JSONNumber(lastStep));
		
		IEvent e = EventManager.getInstance().createEvent("time.set.therapy");
		e.setDestination(getDestination());
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(payload);
		e.sendAsync();
	}
	
	public int getSpeedFactor() {
		return lastStep;
	}
	
	public void doStep(int step) {
		doStep(step, true);
	}
	
	/**
	 * Example: step -2 gives dir -1, stepMillis -stepLargeMillis and lastStep -2. In auto mode
	 * curVal is not moved locally; only the new signed step goes out as speed.
	 */
	protected void doStep(int step, boolean stopAutoScroll) {
		if (stopAutoScroll)
			stopAutoScroll();
		int dir = (int)Math.signum(step);
		step = Math.abs(step);
		stepMillis = dir * (step == 1 ? stepSmallMillis : stepLargeMillis);
		if (!isAutoScroll())
			applyStep();
		lastStep = step * dir;
		sendTimeEvent();
	}
	
	/**
	 * Clamps to [0,maxVal] and returns true when the result reaches or passes either bound; curVal
	 * 900, step 200 and maxVal 1000 give 1000 and true.
	 */
	protected boolean applyStep() {
		boolean outOfBounds = false;
		long curVal = this.curVal + stepMillis;
		if (curVal <= 0) {
			curVal = 0;
			outOfBounds = true;
		}
		if (curVal >= maxVal) {
			curVal = maxVal;
			outOfBounds = true;
		}
		if (this.curVal != curVal)
			this.curVal = curVal;
		return outOfBounds;
	}
	
	private void fireKnobDragStart() {
		if (listener != null)
			listener.onKnobDragStart();
	}
	
	private void fireKnobDragEnd() {
		if (listener != null)
			listener.onKnobDragEnd();
	}
	
	private void fireKnobDragEndUpdated() {
		if (listener != null)
			listener.onKnobDragEndUpdated();
	}
	
	private void fireKnobDrag() {
		if (listener != null)
			listener.onKnobDrag();
	}
	
	private void fireButtonStart(Button btn) {
		if (listener != null)
			listener.onButtonStart(btn);
	}
	
	private void fireButtonEnd(Button btn) {
		if (listener != null)
			listener.onButtonEnd(btn);
	}
	
	protected void log(Object o) {
		ConsoleLog.log(Level.SEVERE, "NeuroScroller: "+o);
	}
	
	/**
	 * Press-and-release logic for one step button; the outer curAutoScrollHandler and
	 * lastAutoScrollBtnHandler decide which button shows pressed in auto mode.
	 */
	private class ButtonHandler extends NeuroMouseHandler {
		
		private boolean isDragging;
		private Button btn;
		private int step;
		private String styleName;
		
		public ButtonHandler(Button elem, int step, String styleName) {
			super(elem);
			btn = elem;
			this.step = step;
			this.styleName = styleName;
			
			updateButtonColor(false);
		}
		
		@Override
		public boolean onDragStart(boolean isMouse) {
			isDragging = getButtonDownCount() == 1 && isLmbDown();
			if (!isDragging)
				return true;
			
			fireButtonStart(btn);
			// Pressing the button already held in auto mode only releases it and sends nothing;
			// any other press takes over and, in auto mode, becomes the one to resume.
			boolean isCurAutoScrollHandler = this == curAutoScrollHandler;
			NeuroTherapyTimeScroller.this.stopAutoScroll();
			if (isAutoScroll && isCurAutoScrollHandler)
				return true;
			
			if (isAutoScroll) {
				curAutoScrollHandler = this;
				lastAutoScrollBtnHandler = this;
			}
			updateButtonColor(true);
			doStep(step, false);
			return true;
		}
		
		@Override
		public void onDragStop(boolean isMouse) {
			if (!isDragging)
				return;
			fireButtonEnd(btn);
			
			// In auto mode the button stays shown pressed after release.
			if (isAutoScroll)
				return;
			
			updateButtonColor(false);
		}

		@Override
		public void onDrag(boolean isMouse) {
		}

		@Override
		public boolean onMove() {
			return true;
		}

		@Override
		public boolean onWheel() {
			return true;
		}
		
		/**
		 * Un-highlights this button and clears the current handler, whichever handler that was.
		 */
		public void stopAutoScroll() {
			updateButtonColor(false);
			curAutoScrollHandler = null;
		}
		
		/**
		 * Called by the Auto toggle; acts like a fresh press in auto mode.
		 */
		private void resumeAutoScroll() {
			NeuroTherapyTimeScroller.this.stopAutoScroll();
			curAutoScrollHandler = this;
			lastAutoScrollBtnHandler = this;
			updateButtonColor(true);
			doStep(step, false);
		}
		
		/**
		 * Rebuilds the whole style name so the direction style and up/down state replace the
		 * previous ones.
		 */
		private void updateButtonColor(boolean isDown) {
			String style = styleName;
			style += " gwt-ToggleButton";
			style += " gwt-ToggleButton-"+(isDown ? "down" : "up");
			style += " neuro-togglebutton-"+(isDown ? "down" : "up");
			btn.setStyleName(style);
		}
	}
	
	/**
	 * Default no-op callbacks, so a listener overrides only what it needs.
	 */
	public static class NeuroTimeScrollerListener {
		public void onKnobDragStart() {}
		public void onKnobDragEnd() {}
		public void onKnobDragEndUpdated() {}
		public void onKnobDrag() {}
		public void onButtonStart(Button btn) {}
		public void onButtonEnd(Button btn) {}
	}
	
}
