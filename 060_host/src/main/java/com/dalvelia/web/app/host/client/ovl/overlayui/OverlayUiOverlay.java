/*
 * Overlay that places one content pane near the left edge of the view and stacks the configured
 * areas inside it by their top and height fractions. Every hit test returns false or null, since
 * the pane forwards its own mouse events. A property update that carries a da2di matrix is passed
 * to every area together with a scale-to-fit factor.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.vec.Matrix;

import java.util.List;

public class OverlayUiOverlay extends Overlay {

	/**
	 * One-element array, so getWidgets can return it directly.
	 */
	protected OverlayUiContentPane[] contentPane = new OverlayUiContentPane[1];
	
	protected List<IOverlayUiContent> content;
	
	/**
	 * Pane bounds in parent pixels, set by resize and read by inBounds.
	 */
	protected int left;
	protected int top;
	protected int width;
	protected int height;

	public OverlayUiOverlay(List<IOverlayUiContent> content, IOverlayRemoveCallback callback) {
		contentPane[0] = new OverlayUiContentPane(callback);
		this.content = content;
		for (int i = 0; i < content.size(); i++) {
			contentPane[0].add(content.get(i).getWidget());
		}
	}

	@Override
	public void update(JSONObject ovlDescr, DelayedPainter dp) {
	}

	@Override
	public Widget[] getWidgets() {
		return contentPane;
	}

	@Override
	public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
		return false;
	}

	@Override
	public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
		return false;
	}

	@Override
	public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
		return false;
	}

	@Override
	public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
		return null;
	}
	
	protected boolean inBounds(int xPos, int yPos) {
		if (xPos < left || xPos > left + width) {
			return false;
		}
		if (yPos < top || yPos > top + height) {
			return false;
		}
		return true;
	}

	@Override
	public void resize(AbsolutePanel parent, int parentWidth, int parentHeight) {
		// Height is 72% of the parent, width a quarter of 60% of it, and top a tenth of the
		// height. A parent 500 px high gives height 360, width 75 and top 36.
		height = (int) (parentHeight * 0.6 * 1.2);
		width = (int) (height / 1.2 * 0.25);
		top = (int) (height * 0.1);
		left = 10;
		
		contentPane[0].setSize(width + "px", height + "px");
		parent.setWidgetPosition(contentPane[0], left, top);
		
		for (int i = 0; i < content.size(); i++) {
			IOverlayUiContent con = content.get(i);
			// An area with height fraction 0.25 and top fraction 0.5 in a 360 px pane gets 90 px
			// at y 180.
			int widgetHeight = (int) (height * con.getHeightFrac());
			int widgetTop = (int) (height * con.getTopFrac());
			contentPane[0].setWidgetPosition(con.getWidget(), 0, widgetTop);
			con.resize(contentPane[0], width, widgetHeight);
		}
	}

	@Override
	public void updateProperties(JSONObject info) {
		if (info.containsKey("da2di") == false) {
			return;
		}
	
		Matrix da2di = new Matrix(info.get("da2di").isArray());
		// Without scale2fit the factor defaults to 1.0.
		JSONValue sc2ftJSON = info.containsKey("scale2fit") ? info.get("scale2fit") : null;
		double scale2fit = sc2ftJSON != null ? sc2ftJSON.isNumber().doubleValue() : 1.0;
		
		for (int i = 0; i < content.size(); i++) {
			IOverlayUiContent con = content.get(i);
			con.setData2Display(da2di, scale2fit);
		}
	}

}
