package com.dalvelia.web.app.tfeditor.client.composite;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.hydro4ge.raphaelgwt.client.PathBuilder;
import com.hydro4ge.raphaelgwt.client.Raphael;
import com.dalvelia.web.app.tfeditor.client.EventComm;
import com.dalvelia.web.app.tfeditor.client.TFEditor;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel with functionality to add and remove Alpha and Color handles, and to edit their parameters
 * (e.g. their location, specific color, specific alpha value).
 */
public class TFHandlesPanel extends Raphael implements HasMouseDownHandlers, HasMouseMoveHandlers,
	HasMouseUpHandlers, MouseDownHandler, MouseMoveHandler, MouseUpHandler {

    public abstract class HandleWidget<T extends TFHandle<?>> extends Path implements HasMouseDownHandlers,
	    HasMouseMoveHandlers, HasMouseUpHandlers, MouseDownHandler, MouseMoveHandler, MouseUpHandler {

	protected int width;
	protected T handle;
	protected TFHandlesPanel parent;

	public HandleWidget(int x, int y, int width, int s, T handle, TFHandlesPanel parent) {
	    // The path starts at the handle's position on the unzoomed width, vertically offset by
	    // half the handle size; resize later corrects it for the current scale.
	    super(TFHandlesPanel.this, new PathBuilder()
		    .M(new double[] { x + handle.getRelPos() * width, y + 0.5 * s })
		    .c(new double[] { -2, 0, -s - 2, -s + 2, -s, -s, 2, -2, 2 * s - 2, -2, 2 * s, 0, 2, 2, 2 - s, s,
			    -s, s }).z());
	    this.width = width;
	    this.handle = handle;
	    this.parent = parent;

	    addMouseDownHandler(this);
	    addMouseMoveHandler(this);
	    addMouseUpHandler(this);
	    // Context-menu events are sunk so onBrowserEvent can suppress the browser menu and let the
	    // right-button mouse-up open the handle popup instead.
	    sinkEvents(Event.ONCONTEXTMENU);
	}

	public void resize(int width, int height) {
	    // Maps the handle's absolute relative position into the zoomed window before converting to
	    // pixels. Example: relPos 0.6, scaleLeft 0.5, scaleWidth 0.2 → 0.5 of the width. Handles
	    // outside the window map below 0 or above 1 and are drawn off the canvas.
	    double mappedRelPos = (handle.getRelPos() - scaleLeft) / scaleWidth;
	    // The path's start point is its current left x, so moving by the difference repositions
	    // the shape without rebuilding it.
	    int oldPos = (int) getPointAtLength(0).x();
	    int newPos = (int) (mappedRelPos * width);
	    translate(newPos - oldPos, 0);
	    this.width = width;
	}

	public void updatePosition(int newPos) {
	    int oldPos = (int) getPointAtLength(0).x();
	    translate(newPos - oldPos, 0);
	    // Inverse of the mapping in resize: pixel → window fraction → absolute position. Example:
	    // newPos 200 of width 400, scaleLeft 0.5, scaleWidth 0.2 → 0.6.
	    this.handle.setRelPos((double) newPos / width * scaleWidth + scaleLeft);
	}

	/**
	 * Returns the widget to be displayed in the handle's popup.
	 * 
	 * @return A widget with specific handle content
	 */
	protected abstract Widget getSpecificContent();

	public void onMouseDown(MouseDownEvent event) {
	    if (event.getNativeButton() == NativeEvent.BUTTON_LEFT) {
		// Only the left button starts a drag; stopping propagation keeps the panel's own
		// mouse-down from also reacting.
		parent.setInAction(this);
		event.stopPropagation();
		event.preventDefault();
	    }
	}

	public void onMouseMove(MouseMoveEvent event) {
	    // Coordinates are taken relative to the panel element so dragging over a handle gives the
	    // same x as moving over the panel background.
	    parent.onMouseMove(event.getRelativeX(parent.getElement()), event.getRelativeY(parent.getElement()),
		    event);
	}

	public void onMouseUp(MouseUpEvent event) {
	    if (event.getNativeButton() == NativeEvent.BUTTON_RIGHT) {
		final PopupPanel popup = new PopupPanel(true, false);
		VerticalPanel verti = new VerticalPanel();
		verti.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		ClickHandler hanRemove = new ClickHandler() {
		    public void onClick(ClickEvent sender) {
			handle.remove();
			updateBackground();
			popup.hide();
		    }
		};
		Button btnRemove = new Button("Remove", hanRemove);
		btnRemove.setWidth("60px");

		ClickHandler handler = new ClickHandler() {
		    public void onClick(ClickEvent sender) {
			popup.hide();
		    }
		};
		Button btn = new Button("Close", handler);
		btn.setWidth("60px");

		verti.add(btnRemove);
		verti.add(getSpecificContent());
		verti.add(btn);
		popup.setWidget(verti);

		// The popup is placed near the cursor and clamped so its 60 px width stays inside the
		// panel and it stays above the window bottom; the top is not clamped below zero.
		int posLeft = event.getClientX() + poputOffsetLeft;
		int posTop = event.getClientY() + poputOffsetTop;
		int maxLeft = TFHandlesPanel.this.getOffsetWidth() - 60;
		int maxTop = Window.getClientHeight() - 135;

		if (posLeft < 0) {
		    posLeft = 0;
		}
		if (posLeft > maxLeft) {
		    posLeft = maxLeft;
		}
		if (posTop > maxTop) {
		    posTop = maxTop;
		}

		popup.setPopupPosition(posLeft, posTop);
		// Showing after a short delay lets the current mouse-up finish first, so the auto-hide
		// popup is not closed by the same click.
		new Timer() {
		    public void run() {
			popup.show();
		    }
		}.schedule(10);
		event.stopPropagation();
		event.preventDefault();
	    }
	}

	@Override
	public void onBrowserEvent(Event event) {
	    if (event.getTypeInt() == Event.ONCONTEXTMENU) {
		event.stopPropagation();
		event.preventDefault();
	    }
	    super.onBrowserEvent(event);
	}

	public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
	    return addDomHandler(handler, MouseDownEvent.getType());
	}

	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
	    return addDomHandler(handler, MouseMoveEvent.getType());
	}

	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
	    return addDomHandler(handler, MouseUpEvent.getType());
	}
    }

    public class AlphaHandleWidget extends HandleWidget<TFAlphaHandle> {

	public AlphaHandleWidget(int x, int y, int width, int s, TFAlphaHandle handle, TFHandlesPanel parent) {
	    super(x, y, width, s, handle, parent);
	    attr("title", TFEditor.Msg.transparency());
	    updateAlpha();
	}

	@Override
	protected Widget getSpecificContent() {
	    TextBox tb = new TextBox();
	    tb.setText("" + handle.getAlpha());
	    tb.setWidth("50px");
	    tb.addValueChangeHandler(new ValueChangeHandler<String>() {
		public void onValueChange(ValueChangeEvent<String> event) {
		    String text = event.getValue();
		    // A comma is accepted as the decimal separator; values outside [0, 1] or unparsable
		    // text are ignored and the handle stays unchanged.
		    text = text.replace(',', '.');
		    try {
			double d = Double.parseDouble(text);
			if (d >= 0.0 && d <= 1.0) {
			    handle.setAlpha(d);
			    updateAlpha();
			    updateBackground();
			}
		    } catch (NumberFormatException e) {
			// invalid input is ignored
		    }
		}
	    });
	    return tb;
	}

	protected void updateAlpha() {
	    attr("fill", TFAlphaHandle.toColorString(handle.getAlpha()));
	}
    }

    public class ColorHandleWidget extends HandleWidget<TFColorHandle> {

	public ColorHandleWidget(int x, int y, int width, int s, TFColorHandle handle, TFHandlesPanel parent) {
	    super(x, y, width, s, handle, parent);
	    // Color handles are rotated so they point the opposite way from the alpha handles along
	    // the bottom edge.
	    rotate(180);
	    attr("title", TFEditor.Msg.color());
	    updateColor();
	}

	@Override
	protected Widget getSpecificContent() {
	    VerticalPanel veri = new VerticalPanel();

	    final TextBox red = new TextBox();
	    red.setText("" + handle.getRed());
	    red.setWidth("50px");
	    veri.add(red);

	    final TextBox green = new TextBox();
	    green.setText("" + handle.getGreen());
	    green.setWidth("50px");
	    veri.add(green);

	    final TextBox blue = new TextBox();
	    blue.setText("" + handle.getBlue());
	    blue.setWidth("50px");
	    veri.add(blue);

	    ValueChangeHandler<String> handler = new ValueChangeHandler<String>() {
		public void onValueChange(ValueChangeEvent<String> event) {
		    String text = event.getValue();
		    try {
			int c = Integer.parseInt(text);
			// Only values in 0–255 are applied; the shared handler picks the channel by comparing
			// the event source with each box.
			if (c >= 0 && c < 256) {
			    if (event.getSource() == red) {
				handle.setRed(c);
			    } else if (event.getSource() == green) {
				handle.setGreen(c);
			    } else if (event.getSource() == blue) {
				handle.setBlue(c);
			    }
			    updateColor();
			    updateBackground();
			}
		    } catch (NumberFormatException e) {
			// invalid input is ignored
		    }
		}
	    };

	    red.addValueChangeHandler(handler);
	    green.addValueChangeHandler(handler);
	    blue.addValueChangeHandler(handler);

	    return veri;
	}

	protected void updateColor() {
	    attr("fill", handle.getColorString());
	}
    }

    protected List<HandleWidget<?>> handles = new ArrayList<HandleWidget<?>>();

    protected int width, height;
    protected double scaleLeft = 0;
    protected double scaleWidth = 1;
    protected TFCompositePanel bgnd;

    protected int handleSize = 10;
    protected List<TFAlphaHandle> alphas = new ArrayList<TFAlphaHandle>();
    protected List<TFColorHandle> colors = new ArrayList<TFColorHandle>();
    protected JSONObject params;
    protected int volIdx;
    protected int dsNr;

    protected static final int poputOffsetLeft = -30;
    protected static final int poputOffsetTop = 10;

    public TFHandlesPanel(int width, int height, TFCompositePanel bgnd) {
	super(width, height);
	this.width = width;
	this.height = height;
	this.bgnd = bgnd;

	addMouseDownHandler(this);
	addMouseMoveHandler(this);
	addMouseUpHandler(this);
	sinkEvents(Event.ONCONTEXTMENU);
    }

    public void resize(int width, int height) {
	this.width = width;
	setSize(width, height);

	for (int i = 0; i < handles.size(); i++) {
	    handles.get(i).resize(width, height);
	}
    }

    public void setHandleSize(int size) {
	// -1 keeps the current size.
	if (size != -1) {
	    handleSize = size;
	}
    }

    /**
     * Set the list of handles to be displayed. Handles of the control point have a relative
     * position ({@link TFHandle#getRelPos()}, i.e. at which the specific control point is located
     * on the X-Axis of the TF texture), an absolute alpha value for TFAlphaHandles or an absolute
     * color for TFColorHandles.
     * 
     * @param alphaHandles
     *            Transparency handles of this control point
     * @param colorHandles
     *            Color handles of this control point
     * @param origParams
     *            original set of parameters handed to the TF Editor
     * @param volIdx
     *            index of the selected volume of this dataset
     * @param dsNr
     *            index of the current dataset
     */
    public void setHandles(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles,
	    final JSONObject origParams, int volIdx, int dsNr) {
	// no edits while a handle is being dragged
	if (inAction != null)
	    return;

	// The lists are kept by reference, so edits through handles and the popup act on the caller's
	// lists.
	alphas = alphaHandles;
	colors = colorHandles;
	params = origParams;
	this.volIdx = volIdx;
	this.dsNr = dsNr;
	drawHandles(alphaHandles, colorHandles);
	// Called with the current width so every new widget is moved from its unscaled start position
	// to the current zoom.
	resize(width, 0); // ensure that the scale parameters are applied
    }

    protected void drawHandles(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles) {
	// Removes all drawn shapes before the widget list is rebuilt so no stale handles remain on the
	// canvas.
	clear();
	handles.clear();
	// Create the handle widgets for each alpha handle, ...
	for (int i = 0; i < alphaHandles.size(); i++) {
	    // Alpha handles sit near the top edge, color handles near the bottom edge.
	    HandleWidget<TFAlphaHandle> widget = new AlphaHandleWidget(0, 8, width, handleSize,
		    alphaHandles.get(i), this);
	    handles.add(widget);
	}
	// ..and accordingly for each color handle
	for (int i = 0; i < colorHandles.size(); i++) {
	    HandleWidget<TFColorHandle> widget = new ColorHandleWidget(0, height - 7, width, handleSize,
		    colorHandles.get(i), this);
	    handles.add(widget);
	}
    }

    /**
     * Update the Alpha/Color lists and TF image according to the updated handles (called after an
     * edit adding/removing/moving/editing a handle) and raises an {@link UpdateTFEvent}.
     */
    public void updateBackground() {
	// The background and listeners receive the same lists the widgets edit, so every change is
	// pushed in full.
	bgnd.updateHandles(alphas, colors);
	bgnd.draw();
	EventComm.sendUpdateTFEvent(alphas, colors, params, volIdx, dsNr);
    }

    protected HandleWidget<?> inAction = null;

    protected class ScaleInteractionInfo {
	public int startX, startY;
	public double startScaleLeft, startScaleWidth;
    }
    protected ScaleInteractionInfo pickPos = null;

    /**
     * Set a {@link HandleWidget} as the active handle widget in order to change it's position.
     * 
     * @param widget
     *            Handle widget to be edited
     */
    public void setInAction(HandleWidget<?> widget) {
	inAction = widget;
    }

    /**
     * Initialize the specific scale parameters.
     * 
     * @param sLeft
     *            Left offset of the currently picked scale
     * @param sWidth
     *            Width of the currently picked scale
     */
    public void initScale(double sLeft, double sWidth) {
	scaleLeft = sLeft;
	scaleWidth = sWidth;
    }

    public void onMouseDown(MouseDownEvent event) {
	// The middle button starts zoom/pan; the start state is recorded so each move is computed from
	// the press point, not cumulatively.
	if (event.getNativeButton() == NativeEvent.BUTTON_MIDDLE) {
	    pickPos = new ScaleInteractionInfo();
	    pickPos.startX = event.getX();
	    pickPos.startY = event.getY();
	    pickPos.startScaleLeft = scaleLeft;
	    pickPos.startScaleWidth = scaleWidth;

	    event.stopPropagation();
	    event.preventDefault();
	}
    }

    public void onMouseMove(MouseMoveEvent event) {
	onMouseMove(event.getX(), event.getY(), event);
    }

    /**
     * Update the position of the active handle if it is being dragged (X-direction) or update the
     * scale if scaling is applied (x- and y-direction). Dragging also triggers an
     * {@link UpdateTFEvent} via {@link #updateBackground()}.
     * 
     * @param x
     *            mouse position in X-direction
     * @param y
     *            mouse position in Y-direction
     * @param event
     *            mouse event that occured
     */
    public void onMouseMove(int x, int y, MouseMoveEvent event) {
	// Dragging and scaling are checked separately, so both can act in the same move if both are
	// active.
	if (inAction != null) {
	    inAction.updatePosition(x);
	    updateBackground();
	    event.stopPropagation();
	    event.preventDefault();
	}
	if (pickPos != null) {
	    int xDiff = pickPos.startX - x;
	    int yDiff = pickPos.startY - y;

	    // Vertical drag zooms: each pixel upward shrinks the visible width by 0.01, so 50 px up
	    // from width 1.0 gives 0.5. The result is clamped to [0.05, 1.0].
	    scaleWidth = pickPos.startScaleWidth - 0.01 * yDiff;
	    if (scaleWidth > 1.0) {
		scaleWidth = 1.0;
	    }
	    if (scaleWidth < 0.05) {
		scaleWidth = 0.05;
	    }
	    // Keeps the data position under the press point fixed while zooming: the width change is
	    // split in proportion to where the press started. Example: startX = 100 of width 400,
	    // width shrinks 0.2 → left grows by 0.2 * 0.25 = 0.05.
	    double centeredLeft = pickPos.startScaleLeft
		    + (pickPos.startScaleWidth - scaleWidth) * (pickPos.startX / (double) width);
	    // Horizontal drag pans the window; dragging right (x > startX) gives a negative xDiff and
	    // moves the visible range left, scaled by the current zoom so one panel width pans one
	    // window width.
	    scaleLeft = centeredLeft + xDiff / (double) width * scaleWidth;
	    // Clamping left after width keeps the window inside [0, 1]; since scaleWidth is at most 1,
	    // left = 1 - width never goes negative.
	    if (scaleLeft < 0) {
		scaleLeft = 0;
	    }
	    if (scaleLeft + scaleWidth > 1.0) {
		scaleLeft = 1.0 - scaleWidth;
	    }

	    resize(width, height);
	    bgnd.rescale(scaleLeft, scaleWidth);

	    event.stopPropagation();
	    event.preventDefault();
	}
    }

    public void onMouseUp(MouseUpEvent event) {
	onMouseUp(event.getX(), event.getY(), event);
    }

    /**
     * Handles functionality for end of mouse-edit via dragging or scaling and opens up the Control
     * Popup on a right click on the canvas.
     * 
     * @param x
     *            mouse position in X-direction
     * @param y
     *            mouse position in Y-direction
     * @param event
     *            mouse event that occured
     */
    public void onMouseUp(int x, int y, MouseUpEvent event) {
	if (event.getNativeButton() == NativeEvent.BUTTON_LEFT) {
	    // Releasing the left button anywhere on the panel ends a drag.
	    inAction = null;
	    event.stopPropagation();
	    event.preventDefault();
	} else if (event.getNativeButton() == NativeEvent.BUTTON_RIGHT) {
	    // calculate the position of the popup
	    int posLeft = x, posTop = getAbsoluteTop() + (getAbsoluteTop() < 100 ? 30 : -145);
	    int maxLeft = getOffsetWidth() - 60;
	    int maxTop = Window.getClientHeight() - 140;

	    // fit popup on screen
	    if (posLeft < 30) {
		posLeft = 30;
	    }
	    if (posLeft > maxLeft) {
		posLeft = maxLeft;
	    }
	    if (posTop > maxTop) {
		posTop = maxTop;
	    }

	    // Create the popup with the size of the raphael canvas and show it after 10ms
	    final ControlPopup popup = new ControlPopup();
	    popup.setScale(scaleWidth, scaleLeft);
	    popup.initialize(this, alphas, colors, params, posLeft, posTop, width, dsNr);
	    new Timer() {
		public void run() {
		    popup.show();
		}
	    }.schedule(10);
	    event.stopPropagation();
	    event.preventDefault();
	} else if (event.getNativeButton() == NativeEvent.BUTTON_MIDDLE) {
	    pickPos = null;
	    event.stopPropagation();
	    event.preventDefault();
	}
    }

    public void onMouseOut(int x, int y, MouseOutEvent event) {
	// Leaving the panel cancels both drag and zoom so a release outside is not missed.
	inAction = null;
	pickPos = null;
	event.stopPropagation();
	event.preventDefault();
    }

    @Override
    public void onBrowserEvent(Event event) {
	// Every browser event on the panel has its default action suppressed, including the context
	// menu and text selection while dragging.
	event.stopPropagation();
	event.preventDefault();
	super.onBrowserEvent(event);
    }

    public HandlerRegistration addMouseDownHandler(MouseDownHandler handler) {
	return addDomHandler(handler, MouseDownEvent.getType());
    }

    public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
	return addDomHandler(handler, MouseMoveEvent.getType());
    }

    public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
	return addDomHandler(handler, MouseUpEvent.getType());
    }
}
