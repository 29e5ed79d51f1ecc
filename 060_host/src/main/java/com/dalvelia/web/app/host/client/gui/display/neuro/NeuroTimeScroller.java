/*
 * Horizontal time scroller built from five buttons (large back, small back, auto toggle, small
 * forward, large forward), a track panel and a draggable knob. The position curVal, in
 * milliseconds, runs from 0 to maxVal, where maxVal is the data length minus the view width, and
 * the knob's x position maps linearly onto that range. Each new position is posted asynchronously
 * as a "time.set" event to destination, with the value as a JSON string payload. init() sets the
 * range and step sizes, but it is deferred while the knob is dragged or updates are disabled.
 * layout() must run once the panel has a size, because the knob math reads cx, cw and ch.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class NeuroTimeScroller extends AbsolutePanel {

	private String destination;
	private DateTimeHandler dateTimeHandler;

	// Value range in milliseconds.
	private long maxVal = 0; 
	/**
	 * Kept within 0..maxVal by knob dragging, moveTo and applyStep; init() stores it as given.
	 */
	private long curVal = 0; // Current value.

	protected NeuroButton btnDecSmall;
	protected NeuroButton btnIncSmall;
	protected NeuroButton btnDecLarge;
	protected NeuroButton btnIncLarge;
	private ButtonHandler btnHandlerDecSmall;
	private ButtonHandler btnHandlerIncSmall;
	private ButtonHandler btnHandlerDecLarge;
	private ButtonHandler btnHandlerIncLarge;
	/**
	 * Handler resumed when the Auto toggle is switched on; it starts as small-forward and is
	 * replaced by whichever button was pressed while auto scroll was on.
	 */
	private ButtonHandler lastAutoScrollBtnHandler;
	protected NeuroToggle toggleAutoScroll;

	private AbsolutePanel knobArea; // Scroller default styling: "gwt-Button neuro-scrollbar-back".
	private NeuroButton knob; // Scroller default styling: "gwt-ToggleButton gwt-ToggleButton-down neuro-scrollbar-knob".

	/**
	 * cx, cw and ch are the track's x, width and height in pixels, set by layout() and zero until
	 * then.
	 */
	private int cx; // Scroller content area.
	private int cw;
	private int ch;
	/**
	 * knobX is the knob's x within this panel; knobW 0 means there is no scroll range and the knob
	 * is removed.
	 */
	private int knobX;
	private int knobW;

	private int dragStartEventX; // Mouse position when starting dragging knob.
	private int dragStartKnobX; // Knob position when starting dragging knob.

	protected long stepSmallMillis;
	protected long stepLargeMillis;
	/**
	 * Signed millisecond offset added by each applyStep(), set by doStep().
	 */
	private long stepMillis;

	private boolean isAutoScroll = false;
	private ButtonHandler curAutoScrollHandler; // Scroll button handler currently running during auto scroll.
	private boolean isDraggingKnob;
	/**
	 * Null when the scroller was built with fireDelayed false, in which case drag events are sent
	 * at once.
	 */
	private Timer timerDrag; // Delays sending knob drag events.
	private Timer timerStep; // Auto scrolling timer.

	// While dragging the knob or while updates are disabled, init() updates are deferred.
	private boolean isUpdateEnabled = true; // When disabled, init() updates are deferred.
	/**
	 * Only the data length and view width are kept for replay; the replay uses the then-current
	 * curVal and step sizes.
	 */
	private boolean isDeferredInitPending; // Deferred init() update executed at end of knob dragging.
	private long deferredDataLengthMillis;
	private long deferredViewWidthMillis;

	/**
	 * Listener with empty default methods, so a subclass overrides only the callbacks it needs.
	 */
	public static class NeuroTimeScrollerListener {

		public void onKnobDragStart() {
		}

		public void onKnobDragEnd() {
		}

		public void onKnobDragEndUpdated() {
		}

		public void onKnobDrag() {
		}

		public void onButtonStart(Button btn) {
		}

		public void onButtonEnd(Button btn) {
		}
	}

	private NeuroTimeScrollerListener listener;

	public void setListener(NeuroTimeScrollerListener listener) {
		this.listener = listener;
	}

	public NeuroTimeScroller(String destination, DateTimeHandler dateTimeHandler, boolean fireDelayed) {
		this.destination = destination;
		this.dateTimeHandler = dateTimeHandler;

		setSize("100%", "100%");

		if (fireDelayed) {
			timerDrag = new Timer() {
				@Override
				public void run() {
					sendEvent();
				}
			};
		}

		timerStep = new Timer() {
			@Override
			public void run() {
				fireStep();
			}
		};

		btnDecSmall = new NeuroButton();
		btnDecLarge = new NeuroButton();
		btnIncSmall = new NeuroButton();
		btnIncLarge = new NeuroButton();

		btnDecSmall.setTitle("Scroll back one step");
		btnDecLarge.setTitle("Scroll back one page");
		btnIncSmall.setTitle("Scroll forward one step");
		btnIncLarge.setTitle("Scroll forward one page");

		// Null destination and event mean the toggle's own click only flips its state and sends
		// nothing.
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

		knob = new NeuroButton("");
		knob.setStyleName("gwt-ToggleButton gwt-ToggleButton-down neuro-scrollbar-knob");
		// Added after knobArea so the knob is drawn over the track.
		add(knob);
		new NeuroMouseHandler(knob) {

			private boolean isDragging;

			@Override
			public boolean onDragStart(boolean isMouse) {
				// Only a press with exactly one button down, the left one, starts a knob drag;
				// other presses are ignored for the rest of the gesture.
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

		// Step values: magnitude 1 selects the small step, 2 the large step, and the sign gives
		// the direction.
		btnHandlerDecSmall = new ButtonHandler(btnDecSmall, -1, "neuro-scrollbar-bwd");
		btnHandlerDecLarge = new ButtonHandler(btnDecLarge, -2, "neuro-scrollbar-fbwd");
		btnHandlerIncSmall = new ButtonHandler(btnIncSmall, 1, "neuro-scrollbar-fwd");
		btnHandlerIncLarge = new ButtonHandler(btnIncLarge, 2, "neuro-scrollbar-ffwd");

		lastAutoScrollBtnHandler = btnHandlerIncSmall;

		toggleAutoScroll.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The toggle registered its own click handler first, so isDown() already reflects
				// the flipped state here.
				setAutoScroll(toggleAutoScroll.isDown());
				if (isAutoScroll)
					lastAutoScrollBtnHandler.resumeAutoScroll();
			}
		});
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
	 * Auto scroll is stopped so the step timer cannot move the value while the pointer holds the
	 * knob.
	 */
	private void onKnobDragStart(int clientX) {
		isDraggingKnob = true;
		stopAutoScroll();
		dragStartEventX = clientX;
		dragStartKnobX = knobX;
		fireKnobDragStart();
	}

	/**
	 * isDraggingKnob is cleared before initDeferred() so the pending init is applied instead of
	 * being deferred again, and onKnobDragEndUpdated then sees the new range.
	 */
	private void onKnobDragStop() {
		isDraggingKnob = false;
		fireKnobDragEnd();
		initDeferred();
		fireKnobDragEndUpdated();
	}

	/**
	 * Example: a drag starting at clientX 100 with knobX 50 and now at 130 gives knobX 80, clamped
	 * to the track. If the clamped position equals the current one, nothing is sent and false is
	 * returned.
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

		curVal = knobPosToValue();
		fireKnobDrag();
		fireDrag();

		return true;
	}

	// While disabled, scroller updates are deferred.
	public void setUpdateEnabled(boolean isUpdateEnabled) {
		// Re-enabling applies any pending init at once; if the knob is still being dragged, init
		// defers it again.
		if (this.isUpdateEnabled == isUpdateEnabled) return;

		this.isUpdateEnabled = isUpdateEnabled;
		if (isUpdateEnabled) initDeferred();
	}

	public void init(long dataLengthMillis, long viewWidthMillis, long viewFirstSampleMillis,
				long stepSmallMillis, long stepLargeMillis) {

		// The deferred branch keeps the old maxVal, but still takes the new position and steps and
		// redraws the knob.
		if (isDraggingKnob || !isUpdateEnabled) {
			deferredDataLengthMillis = dataLengthMillis;
			deferredViewWidthMillis = viewWidthMillis;
			isDeferredInitPending = true;
		}
		else {
			isDeferredInitPending = false;

			// Example: 60000 ms of data with a 10000 ms view gives maxVal 50000; a view longer
			// than the data gives 0.
			maxVal = dataLengthMillis - viewWidthMillis;
			if (maxVal < 0) maxVal = 0;
		}

		curVal = viewFirstSampleMillis;
		this.stepSmallMillis = stepSmallMillis;
		this.stepLargeMillis = stepLargeMillis;
		updateKnob();
	}

	private void initDeferred() {
		if (isDeferredInitPending) {
			isDeferredInitPending = false;
			init(deferredDataLengthMillis, deferredViewWidthMillis, curVal, stepSmallMillis, stepLargeMillis);
		}
	}

	public boolean isAutoScroll() {
		return isAutoScroll;
	}

	public void setAutoScroll(boolean isAutoScroll) {
		this.isAutoScroll = isAutoScroll;
		if (!isAutoScroll)
			stopAutoScroll();
	}

	public void layout() {
		// Example with height 20: large buttons are 30 px wide, small ones 20 px, and the toggle
		// keeps its natural width at height 20.
		int w = getOffsetWidth();
		int h = getOffsetHeight();
		ch = h;

		int bs = h; // Button size.
		int space = 2; // Space between the buttons.

		btnDecLarge.setPixelSize((int)(bs * 1.5), bs);
		btnDecSmall.setPixelSize(bs, bs);
		btnIncSmall.setPixelSize(bs, bs);
		btnIncLarge.setPixelSize((int)(bs * 1.5), bs);
		toggleAutoScroll.setPixelSize(-1, bs);

		int x = 0;

		// Each call returns the widget's rendered width, so x advances by that width plus the 2 px
		// gap.
		x += setPosition(btnDecLarge, x, 0) + space;
		x += setPosition(btnDecSmall, x, 0) + space;
		x += setPosition(toggleAutoScroll, x, 0) + space;
		x += setPosition(btnIncSmall, x, 0) + space;
		x += setPosition(btnIncLarge, x, 0) + space;

		x -= space;

		// Undoing and re-adding the last gap leaves the track starting one gap after the last
		// button.
		cx = x + space;
		cw = w - cx;
		setPosition(knobArea, cx, 0);
		knobArea.setPixelSize(cw, h);

		updateKnob();
	}

	/**
	 * The knob width is cw minus maxVal, taken directly as pixels, with a floor of twice the
	 * height. Example: cw 400 and maxVal 100 give 300 px; maxVal 50000 gives the 40 px floor when
	 * ch is 20.
	 */
	private void updateKnob() {
		int knobW = 0;
		if (maxVal > 0) {
			int minKnobW = 2 * ch;
			knobW = (int)(cw - maxVal);
			if (knobW < minKnobW)
				knobW = minKnobW;
		}

		this.knobW = knobW;
		if (knobW == 0) {
			knob.setVisible(false);
			if (knob.getParent() != null)
				knob.removeFromParent();
		}
		else {
			if (knob.getParent() == null)
				add(knob);
			knob.setPixelSize(knobW, ch - 2);
			knob.setVisible(true);
		}

		knobX = valueToKnobPos();
		if (knob.isVisible())
			setPosition(knob, knobX, 1);
	}

	/**
	 * Linear interpolation between the knob limits, rounded. Example: cx 150, cw 400, knobW 40
	 * give limits 151 and 509, and curVal 25000 of 50000 gives position 330.
	 */
	private int valueToKnobPos() {
		if (knobW == 0) return cx;

		int minKnobX = getMinKnobX();
		int maxKnobX = getMaxKnobX();
		double t = (double)curVal / maxVal;

		int pos = (int)((1.0 - t) * minKnobX + t * maxKnobX + 0.5);
		if (pos < minKnobX) pos = minKnobX;
		if (pos > maxKnobX) pos = maxKnobX;
		return pos;
	}

	/**
	 * Inverse of valueToKnobPos. Example: knobX 330 between 151 and 509 gives t 0.5, which yields
	 * 25000 of 50000.
	 */
	private long knobPosToValue() {
		int minKnobX = getMinKnobX();
		int maxKnobX = getMaxKnobX();
		double t = (double)(knobX - minKnobX) / (maxKnobX - minKnobX);

		long val = (long)(t * maxVal + 0.5);
		if (val < 0) val = 0;
		if (val > maxVal) val = maxVal;
		return val;
	}

	private int getMinKnobX() {
		return  cx + 1;
	}

	private int getMaxKnobX() {
		return cx + cw - knobW - 1;
	}

	/**
	 * Returns the widget's rendered width so layout() can place the next widget after it.
	 */
	private int setPosition(Widget widget, int x, int y) {
		setWidgetPosition(widget, x, y);
		return widget.getOffsetWidth();
	}

	private void stopAutoScroll() {
		if (curAutoScrollHandler != null)
			curAutoScrollHandler.stopAutoScroll();
		timerStep.cancel();
	}

	protected void fireDrag() {
		// The date/time display is updated immediately; only the event may be delayed.
		// Rescheduling the 20 ms timer restarts it, so rapid drags send one event.
		dateTimeHandler.update(curVal);

		if (timerDrag != null)
			timerDrag.schedule(20);
		else
			sendEvent();
	}

	/**
	 * Clamps to 0..maxVal and always sends an event, even if the value is unchanged; the knob is
	 * not repositioned here.
	 */
	public void moveTo(long millis) {
		stopAutoScroll();

		if (millis < 0)
			millis = 0;
		if (millis > maxVal)
			millis = maxVal;

		curVal = millis;
		sendEvent();
	}

	public void doStep(int step) {
		doStep(step, true);
	}

	protected void doStep(int step, boolean stopAutoScroll) {
		if (stopAutoScroll) stopAutoScroll();

		// Example: step -2 gives dir -1 and the large step; step 0 gives stepMillis 0.
		int dir = (int)Math.signum(step);
		step = Math.abs(step);

		stepMillis = dir * (step == 1 ? stepSmallMillis : stepLargeMillis);
		fireStep();
	}

	/**
	 * Returns true when the value reaches or passes either end, which makes fireStep stop auto
	 * scroll; an event is sent only when the value actually changes.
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

		if (this.curVal != curVal) {
			this.curVal = curVal;
			sendEvent();
		}

		return outOfBounds;
	}

	protected void fireStep() {
		boolean stopTimer = applyStep();
		if (stopTimer) stopAutoScroll();
	}

	protected void sendEvent() {
		IEvent e = EventManager.getInstance().createEvent("time.set");
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(new JSONString(curVal + ""));
		e.sendAsync();
	}

	/**
	 * A press takes one step at once, then repeats on the shared timerStep every 250 ms for small
	 * steps or 1000 ms for large ones. In auto-scroll mode a release does not stop the repeat; it
	 * continues until a press, a knob drag, a range end or the toggle turning off.
	 */
	private class ButtonHandler extends NeuroMouseHandler {
		private boolean isDragging;

		private Button btn;
		private int step;
		private String styleName;

		public ButtonHandler(Button elem, int step, String styleName) {
			super(elem);
			this.btn = elem;
			this.step = step;
			this.styleName = styleName;
			updateButtonColor(false);
		}

		@Override
		public boolean onDragStart(boolean isMouse) {
			isDragging = getButtonDownCount() == 1 && isLmbDown();
			if (!isDragging) return true;

			fireButtonStart(btn);

			// Read before stopAutoScroll() clears curAutoScrollHandler, so pressing the button
			// that is already auto scrolling just stops it.
			boolean isCurAutoScrollHandler = this == curAutoScrollHandler;

			NeuroTimeScroller.this.stopAutoScroll();
			if (isAutoScroll && isCurAutoScrollHandler) return true;

			if (isAutoScroll) {
			    curAutoScrollHandler = this;
				lastAutoScrollBtnHandler = this;
            }

			updateButtonColor(true);

			doStep(step, false);
			// Small steps repeat every 250 ms; large steps repeat every 1000 ms.
			timerStep.scheduleRepeating(Math.abs(step) == 1 ? 250 : 1000);

			return true;
		}

		@Override
		public void onDragStop(boolean isMouse) {
			if (!isDragging) return;

			fireButtonEnd(btn);

			if (isAutoScroll) return;
			updateButtonColor(false);
			timerStep.cancel();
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
		 * timerStep is shared by all buttons, so cancelling it here stops any repeating step.
		 */
		public void stopAutoScroll() {
			updateButtonColor(false);
			timerStep.cancel();
			curAutoScrollHandler = null;
		}

		private void resumeAutoScroll() {
			NeuroTimeScroller.this.stopAutoScroll();
			curAutoScrollHandler = this;
			lastAutoScrollBtnHandler = this;
			updateButtonColor(true);
			doStep(step, false);
			timerStep.scheduleRepeating(Math.abs(step) == 1 ? 250 : 1000);
		}

		private void updateButtonColor(boolean isDown) {
			// The button's own style name is kept and followed by the up or down toggle classes.
			String style = styleName;
			style += " gwt-ToggleButton";
			style += " gwt-ToggleButton-" + (isDown ? "down" : "up");
			style += " neuro-togglebutton-" + (isDown ? "down" : "up");

			btn.setStyleName(style);
		}
	}

	private void fireKnobDragStart() {
		if (listener != null) listener.onKnobDragStart();
	}

	private void fireKnobDragEnd() {
		if (listener != null) listener.onKnobDragEnd();
	}

	private void fireKnobDragEndUpdated() {
		if (listener != null) listener.onKnobDragEndUpdated();
	}

	private void fireKnobDrag() {
		if (listener != null) listener.onKnobDrag();
	}

	private void fireButtonStart(Button btn) {
		if (listener != null) listener.onButtonStart(btn);
	}

	private void fireButtonEnd(Button btn) {
		if (listener != null) listener.onButtonEnd(btn);
	}

	protected void log(Object o) {
		ConsoleLog.log(Level.SEVERE, "NeuroScroller: " + o);
	}

}
