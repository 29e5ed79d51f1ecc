/*
 * Draws a horizontal gradient bar with a value marker on a canvas, with left, right and title
 * labels in one row beneath it. The setters for range, colors and stops only store values; the
 * canvas is redrawn only by setValue or setPixelSize. setPixelSize splits the height between the
 * canvas and the labels, sizes the label fonts to fill the label row and then repaints.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasGradient;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;

import java.util.HashMap;
import java.util.Map;

public class BarIndicator extends AbsolutePanel { 
	private Canvas cv;
	private Context2d gc;
	private CanvasHelper cvh;

	private Label labTitle, labLeft, labRight;

	/**
	 * Keyed by offset in value units, so adding the same offset again replaces its color.
	 */
	private Map<Double, String> colorStopMap = new HashMap<>();
	private double rangeMin = 0, rangeMax = 0, value = 0;
	private String indicatorInnerColor = "#000000";
	private String indicatorOuterColor = "#FFFFFF";
	private String borderColor = "#333333";
	private double fontTitleScale = 1.0;

	public BarIndicator() {
		cv = Canvas.createIfSupported();
		gc = cv.getContext2d();
		labTitle = new Label();
		labLeft = new Label();
		labRight = new Label();
		cvh = new CanvasHelper(cv);
		cvh.switchXY = false;
		cvh.keepAspectRatio = false;
		cvh.setReferenceSize(35);

		add(cv);
		add(labTitle);
		add(labLeft);
		add(labRight);
	}
	
	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);

		double spacing = 0.005;
		// A larger title scale gives the canvas a smaller share of the height.
		double upper = 0.65 / fontTitleScale;
		// Example with h = 100 and scale 1: cvH = (int)(65 - 0.25) = 64, labY = (int)(64 + 0.5) =
		// 64, and the label font is 100 - 64 - 3 = 33 px.
		int cvH = (int)(h * upper - h * spacing / 2);
		setWidgetPosition(cv, 0, 0);
		cv.setPixelSize(w, cvH);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(cvH);
		cvh.updateCoordinateSpace();
		
		int labY = (int)(cvH + h * spacing);
		int labH = h - labY - 3;
		labLeft.getElement().getStyle().setFontSize(labH, Style.Unit.PX);
		labRight.getElement().getStyle().setFontSize(labH, Style.Unit.PX);
		labTitle.getElement().getStyle().setFontSize(labH, Style.Unit.PX);
		
		// adjust x-positions to actual width (depends on text)
		setWidgetPosition(labRight, 0, labY);
		setWidgetPosition(labTitle, 0, 0);
		setWidgetPosition(labLeft, 0, labY);
		
		// The right label is aligned to the right edge and the title is centered, both on the
		// label row.
		setWidgetPosition(labRight, w - labRight.getOffsetWidth(), labY);
		setWidgetPosition(labTitle, (w - labTitle.getOffsetWidth())/2, labY);
		
		repaint();
	}

	protected void repaint() {
		gc.clearRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());
		// save and restore keep the style and line width changes made here from carrying over into
		// later drawing.
		gc.save();
		
		double indicatorWidth = cvh.scaleUnit(4);
		double spacingH = cvh.scaleUnit(1);
		double spacingV = cvh.scaleUnit(5);
		double x1 = +spacingH;
		double y1 = +spacingV;
		// The indicator width is left out of the bar width, so a marker at the maximum still fits
		// inside the canvas.
		double w1 = cv.getCoordinateSpaceWidth() - 2 * spacingH - indicatorWidth;
		double h1 = cv.getCoordinateSpaceHeight() - 2 * spacingV;

		// The gradient runs diagonally from the bar's top-left corner to its bottom-right corner.
		CanvasGradient grad = gc.createLinearGradient(x1, y1,
				x1 + w1, y1 + h1);
		for (Map.Entry<Double, String> entry : colorStopMap.entrySet()) {
			double v = entry.getKey().doubleValue();
			// Stop offsets are mapped from the value range to 0..1; for example, a stop at 25 with
			// range 0..100 gives 0.25.
			v = (v - rangeMin) / (rangeMax - rangeMin);
			grad.addColorStop(v, entry.getValue());
		}

		gc.setFillStyle(grad);
		gc.setStrokeStyle(borderColor);
		cvh.setLineWidth(2);
		cvh.roundRectangle(x1, y1, w1, h1, 5, true, true);

		// The value is clamped to the range, so 150 with range 0..100 puts the marker at the right
		// end of the bar.
		double v = Math.min(rangeMax, Math.max(rangeMin, value));
		double relVal = (v - rangeMin) / (rangeMax - rangeMin);
		
		gc.setFillStyle(indicatorInnerColor);
		gc.setStrokeStyle(indicatorOuterColor);
		cvh.setLineWidth(3);		
		gc.beginPath();
		// The marker reaches spacingV/2 above and below the bar.
		gc.rect(x1 + relVal * w1, y1 - spacingV / 2, indicatorWidth, h1 +  spacingV);
		gc.stroke();
		gc.fill();
		
		gc.restore();
	}

	public void setRange(double min, double max) {
		rangeMin = min;
		rangeMax = max;
	}

	public void setValue(double value) {
		this.value = value;
		repaint();
	}

	public void addColorStop(double offset, String color) {
		colorStopMap.put(offset, color);
	}

	public void setLeftText(String text) {
		labLeft.setText(text);
	}

	public void setRightText(String text) {
		labRight.setText(text);
	}

	public void setTitle(String text) {
		labTitle.setText(text);
	}

	public void setTitleFontScale(double value) {
		fontTitleScale = value;
		// setPixelSize also reads fontTitleScale, so calling this before sizing lets it change the
		// canvas height.
		labTitle.getElement().getStyle().setFontSize(value*100, Style.Unit.PCT);
	}
	
	public void setIndicatorInnerColor(String color) {
		indicatorInnerColor = color;
	}
	
	public void setIndicatorOuterColor(String color) {
		indicatorOuterColor = color;
	}

}
