package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.vec.Matrix;

public interface IOverlay
{

	/**
	 * When the static properties for an overlay are
	 * received, this method is called.
	 * Descriptor changes <b>should</b> be applied now.
	 * @param ovlDescr New descriptor.
	 */
	public void updateProperties(JSONObject ovlDescr);
	
	/**
	 * Applies the current overlay descriptor.
	 * Descriptor changes <b>should</b> be applied now, and canvas
	 * paint commands <b>should</b> be ready to execute now, if the
	 * underlying canvas support requires it.
	 * Updates can be scheduled for later if the canvas is not yet
	 * ready to paint immediately, using {@code dp}, i.e. the delayed painter
	 * class.
	 * @param ovlDescr Current overlay descriptor, including both static and dynamic parts.
	 * @param dp DelayedPainter instance to delay the canvas drawing until the browser component is ready.
	 * @param renInfo important rendition properties
	 */
	public void update(JSONObject ovlDescr, DelayedPainter dp, RenditionInfo renInfo);

	/**
	 * Overlays that need 'local' image adaptations such as
	 * greyscale colors or channel selection can paint their contents
	 * here.
	 * @param ovlDescr Current overlay descriptor.
	 * @param fb Frame buffer with image content and previous overlays to paint upon.
	 * @param width Rendition image width.
	 * @param height Rendition image height.
	 */
	public void paint(JSONObject ovlDescr, Context2d fb, int width, int height);

	/**
	 * Yields a number of gwt widgets representing the overlay in some
	 * fashion.
	 * @return the widgets of this overlay
	 */
	public Widget[] getWidgets();

	/**
	 * Called when the overlay is resized. Note that the panel will be
	 * resized, not the actual contents.
	 * @param panel Singular hover widget that be added.
	 * @param width Logical rendition width in pixels.
	 * @param height Logical rendition height in pixels.
	 */
	public void resize(AbsolutePanel panel, int width, int height);

	/**
	 * Returns {@code true} if the mouse down is processed within the overlay, i.e. 
	 * if something happened, most likely a selection of the overlay object, this method
	 * should return {@code true} so that no other overlays are considered to be affected
	 * as well.<br/>
	 * @param x X coordinate, relative to upper left corner in pixels.
	 * @param y Y coordinate, relative to upper left corner in pixels.
	 * @param button -1 for no mouse button, 0 for left, 1 for middle, 2 for right.
	 * @param toImgRef For overlays placed on multiple images, the right-one can be chosen.
	 * @return {@code true} if the overlay is interacted with.
	 */
	public boolean checkOverlayMouseDown(int x, int y, int button, Matrix toImgRef);
	
	/**
	 * Returns {@code true} if the mouse move is processed within the overlay, i.e. 
	 * if something happened, most likely a grab and move of the overlay object, this method
	 * should return {@code true} so that no other overlays are considered to be affected
	 * as well.<br/>
	 * @param x X coordinate, relative to upper left corner in pixels.
	 * @param y Y coordinate, relative to upper left corner in pixels.
	 * @param toImgRef For overlays placed on multiple images, the right-one can be chosen.
	 * @return {@code true} if the overlay is interacted with.
	 */
	public boolean checkOverlayMouseMove(int x, int y, Matrix toImgRef);

	/**
	 * Returns {@code true} if the mouse up is processed within the overlay, i.e. 
	 * if something happened, most likely a grab and move of the overlay object ends, 
	 * this method should return {@code true} so that no other overlays are considered 
	 * to be affected as well.<br/>
	 * @param x X coordinate, relative to upper left corner in pixels.
	 * @param y Y coordinate, relative to upper left corner in pixels.
	 * @param button mouse button.
	 * @param toImgRef For overlays placed on multiple images, the right-one can be chosen.
	 * @return {@code true} if the overlay is interacted with.
	 */
	public boolean checkOverlayMouseUp(int x, int y, int button, Matrix toImgRef);
	
	/**
	 * Returns the tooltip to display for the object under the pointer.
	 * If the pointer hovers above no object, {@code null} should be returned.
	 * @param x X coordinate, relative to upper left corner in pixels.
	 * @param y Y coordinate, relative to upper left corner in pixels.
	 * @param toImgRef For overlays placed on multiple images, the right-one can be chosen.
	 * @return Tooltip to display. Can be HTML.
	 */
	public String checkOverlayMouseHover(int x, int y, Matrix toImgRef);
	
}
