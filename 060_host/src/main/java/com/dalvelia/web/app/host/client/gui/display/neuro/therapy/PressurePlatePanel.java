/*
 * Draws pressure plate data at one moment on a canvas: the recent trails of the left and right
 * foot pressure points and of the body point, over outlines of both foot plates and faint foot
 * images. paintContent stores the data and time, then repaint reads windows of samples that end at
 * that time. It fills the background, draws the plates and feet, then draws lines and intensity
 * bars for each foot and a line for the body. The staticView flag controls both the drawing and
 * the coordinate limits: when it is off, plate X offsets are added so the feet move with their
 * plates and a wider area is shown. The menu toggles the flag, and nothing is drawn until
 * paintContent has supplied data.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;
import com.dalvelia.shared.vec.Point2;

public class PressurePlatePanel extends AbsolutePanel implements INeuroTherapyPanel, IDecorated {

	private Canvas cv;
	private Context2d gc;
	private PressurePlateDataClient plateData;
	/**
	 * Time that marks the end of every drawn window; set only by paintContent.
	 */
	private double dataTimeMillis;
	private boolean staticView = false;

	private CanvasHelper cvh;

	private HtmlColor colorBackground;
	private HtmlColor color1;
	private HtmlColor color2;
	private HtmlColor colorLeft;
	private HtmlColor colorRight;
	private HtmlColor colorBody;

	/**
	 * True when the background is dark, so the neutral colors are inverted to stay visible.
	 */
	private boolean invertColors = false;

	public PressurePlatePanel() {
		colorBackground = ITherapyConstants.colorBackground;
		color1 = new HtmlColor(0, 0, 0, 1);
		color2 = new HtmlColor(100, 100, 100, 1);
		colorLeft = ITherapyConstants.colorLeft;
		colorRight = ITherapyConstants.colorRight;
		colorBody = ITherapyConstants.colorBody;
		// A background luminance below 0.5 flips both neutral colors and brightens the right-foot
		// color by a factor of 1.3.
		invertColors = colorBackground.luminance() < 0.5;
		if (invertColors) {
			color1 = color1.invert();
			color2 = color2.invert();
			colorRight = colorRight.multiply(1.3);
		}

		cv = Canvas.createIfSupported();
		gc = cv.getContext2d();

		cvh = new CanvasHelper(cv);
		// Helper settings are made before applyLimits runs; staticView is still false here, so the
		// wide dynamic limits apply at start.
		cvh.switchXY = true;
		cvh.keepAspectRatio = true;
		cvh.mathCoordSystem = true;
		applyLimits();
		cvh.setReferenceSize(325);

		add(cv);

		// Repaints when the foot images finish loading, because drawFeet skips them until
		// imagesReady is true.
		TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {

			@Override
			public void imageLoaded() {
				PressurePlatePanel.this.repaint();
			}
		});
	}

	@Override
	public void fillMenu(final PopupPanel popup) {
		final MenuBar menu = new MenuBar(true);
		// The label names the action a click will take, based on the current mode.
		String txt1 = staticView ? "Show Movement" : "Freeze Movement";
		MenuItem item1 = new MenuItem(txt1, true, new Command() {

			public void execute() {
				popup.hide();
				executeStaticDynamicSwitch();
			}
		});
		menu.addItem(item1);
		menu.setVisible(true);
		popup.add(menu);
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		decorator.setMenuAvailable(true);
	}

	private void applyLimits() {
		// Static view shows a smaller area (-340..150 by -200..200) because plate offsets are not
		// added; dynamic view widens it to -590..400 by -440..440 to hold the plate movement.
		if (staticView) cvh.setLimits(-340, 150, -200, 200);
		else cvh.setLimits(-590, 400, -440, 440);
	}

	public void setStaticView(boolean staticView) {
		// The limits must be reapplied before repainting, or the new mode would be drawn in the
		// old area.
		this.staticView = staticView;
		applyLimits();
		repaint();
	}

	protected void executeStaticDynamicSwitch() {
		setStaticView(!staticView);
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		this.setWidgetPosition(cv, 0, 0);
		// Canvas CSS size and coordinate space get the same pixel size so one canvas unit is one
		// screen pixel, and then the helper recomputes its mapping.
		cv.setPixelSize(w, h);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);
		cvh.updateCoordinateSpace();
	}

	@Override
	public void repaint() {
		// Returns until paintContent has supplied data.
		if (plateData == null) return;
		// Foot trails cover the last 1.5 s and the body trail the last 3 s; foot samples below 4
		// weight units use the thin dashed style.
		long lastMsFeet = 1500;
		long lastMsBody = 3000;
		double minWeight = 4;

		// Each window runs from the index at (time - span) to one past the index at time; for
		// indices 40 and 55 the window holds 16 samples.
		int fromIdxFeet = plateData.getDataIndex(dataTimeMillis - lastMsFeet);
		int toIdxFeet = plateData.getDataIndex(dataTimeMillis) + 1;
		int countFeet = toIdxFeet - fromIdxFeet;
		int fromIdxBody = plateData.getDataIndex(dataTimeMillis - lastMsBody);
		int toIdxBody = plateData.getDataIndex(dataTimeMillis) + 1;
		int countBody = toIdxBody - fromIdxBody;

		double[] footXL = plateData.getChannel(PPChannelId.FOOT_L_X).get(fromIdxFeet, toIdxFeet);
		double[] footYL = plateData.getChannel(PPChannelId.FOOT_L_Y).get(fromIdxFeet, toIdxFeet);
		double[] footWL = plateData.getChannel(PPChannelId.FOOT_L_W).get(fromIdxFeet, toIdxFeet);
		double[] footXR = plateData.getChannel(PPChannelId.FOOT_R_X).get(fromIdxFeet, toIdxFeet);
		double[] footYR = plateData.getChannel(PPChannelId.FOOT_R_Y).get(fromIdxFeet, toIdxFeet);
		double[] footWR = plateData.getChannel(PPChannelId.FOOT_R_W).get(fromIdxFeet, toIdxFeet);

		double[] fpXL = plateData.getChannel(PPChannelId.FOOTPLATE_L_X).get(fromIdxFeet, toIdxFeet);
		double[] fpXR = plateData.getChannel(PPChannelId.FOOTPLATE_R_X).get(fromIdxFeet, toIdxFeet);

		// In dynamic view each foot X is shifted by its plate X, so the pressure point moves with
		// the plate.
		if (!staticView) {
			footXL = MathUtils.addArrays(footXL, fpXL);
			footXR = MathUtils.addArrays(footXR, fpXR);
		}

		double[] deload = plateData.getChannel(PPChannelId.DELOAD).get(fromIdxFeet, toIdxFeet);
		// Per-sample sum of deload and both foot weights, which drawIntensities uses to compute
		// each foot's share.
		double[] total = calculateTotalWeight(deload, footWL, footWR);

		// In dynamic view the body X comes from a channel that already includes plate motion.
		double[] bodyX = staticView ? plateData.getChannel(PPChannelId.BODY_X).get(fromIdxBody, toIdxBody) : plateData
				.getChannel(PPChannelId.BODY_X_PLUS_PLATE).get(fromIdxBody, toIdxBody);
		double[] bodyY = plateData.getChannel(PPChannelId.BODY_Y).get(fromIdxBody, toIdxBody);
		// Body weight is the sum of both feet, taken over the body window; drawLines indexes it
		// only up to countBody.
		double[] bodyW = MathUtils.addArrays(plateData.getChannel(PPChannelId.FOOT_L_W).get(fromIdxBody, toIdxBody),
				plateData.getChannel(PPChannelId.FOOT_R_W).get(fromIdxBody, toIdxBody));

		gc.setFillStyle(colorBackground.toString());
		gc.fillRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());

		// Plates and feet are drawn first so the trails paint over them.
		drawFootplates();
		drawFeet();
		String colorRight = this.colorRight.toString();
		String colorLeft = this.colorLeft.toString();
		String colorBody = this.colorBody.toString();
		String colorLittleWeight = color2.toString();
		double width1 = 3.0;
		double width2 = 0.5;
		drawLines(footXL, footYL, footWL, colorLeft, colorLittleWeight, width1, width2, minWeight, countFeet);
		drawIntensities(footXL, footYL, footWL, colorLeft, colorLittleWeight, minWeight, total, countFeet);

		drawLines(footXR, footYR, footWR, colorRight, colorLittleWeight, width1, width2, minWeight, countFeet);
		drawIntensities(footXR, footYR, footWR, colorRight, colorLittleWeight, minWeight, total, countFeet);

		drawLines(bodyX, bodyY, bodyW, colorBody, colorLittleWeight, width1, width2, 0, countBody);
	}

	private double[] calculateTotalWeight(double[] deload, double[] weightL, double[] weightR) {
		// The length comes from deload, so the two weight arrays must cover the same window.
		double[] total = new double[deload.length];
		for (int i = 0; i < total.length; i++) {
			total[i] = deload[i] + weightL[i] + weightR[i];
		}
		return total;
	}

	private void drawFeet() {
	    // Foot images are placed only when X and Y are switched, which the constructor sets.
	    if(!cvh.switchXY) return;
		TherapyManager mgr = TherapyManager.INSTANCE;
		if (!mgr.imagesReady()) return;

		gc.save();
		cvh.reset();
		// Foot images are drawn at 10% opacity as a faint backdrop.
		gc.setGlobalAlpha(0.1);
		double xOffL = staticView ? 0 : plateData.getDataInterpolated(PPChannelId.FOOTPLATE_L_X, dataTimeMillis);
		double xOffR = staticView ? 0 : plateData.getDataInterpolated(PPChannelId.FOOTPLATE_R_X, dataTimeMillis);

		ImageElement footImg = mgr.getFootImage(true);
		Point2 footPos = mgr.getFootPosition(true);
		Point2 footSize = mgr.getFootSize();
		cvh.drawImage(footImg, footPos.x + xOffL, footPos.y, footSize.x, footSize.y);

		footImg = mgr.getFootImage(false);
		footPos = mgr.getFootPosition(false);
		cvh.drawImage(footImg, footPos.x + xOffR, footPos.y, footSize.x, footSize.y);
		gc.restore();
	}

	private void drawFootplates() {
		gc.save();
		cvh.reset();
		gc.setStrokeStyle(color1.derive(0.2).toString());
		cvh.setLineWidth(1.0);
		double xOffL = staticView ? 0 : plateData.getDataInterpolated(PPChannelId.FOOTPLATE_L_X, dataTimeMillis);
		double xOffR = staticView ? 0 : plateData.getDataInterpolated(PPChannelId.FOOTPLATE_R_X, dataTimeMillis);
		// Each plate is a rectangle from -332 to 147 in X and from 21 to 259 in Y, with a heel
		// line at X 0; the right plate repeats this mirrored by yMod -1.
		double yOffset = 21;
		double yMod = 1;
		double xOff = xOffL;
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 147, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 147, yMod * (yOffset + 238));
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 238));
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 0));
		cvh.endLine();

		// heels
		cvh.lineCoord(xOff + 0, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 0, yMod * (yOffset + 238));
		cvh.endLine();
		// Mirrors the second plate to the other side and shifts it by the right plate offset.
		yMod = -1;
		xOff = xOffR;
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 147, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 147, yMod * (yOffset + 238));
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 238));
		cvh.lineCoord(xOff + -332, yMod * (yOffset + 0));
		cvh.endLine();

		// heels
		cvh.lineCoord(xOff + 0, yMod * (yOffset + 0));
		cvh.lineCoord(xOff + 0, yMod * (yOffset + 238));
		cvh.endLine();
		gc.restore();
	}

	private void drawIntensities(double[] dataX, double[] dataY, double[] dataW, String color1, String color2,
			double minWeight, double[] total, int count) {
		gc.save();
		cvh.reset();
		double x = 0;
		double y = 0;
		for (int i = 0; i < count; i++) {
			// Bar size follows the foot's share of the total weight: 30 of 60 gives a factor of
			// 0.5, width 3 and length 25. A total under 10 gives factor 0, so the bar has width 1
			// and length 0.
			double factor = total[i] < 10 ? 0 : dataW[i] / total[i];
			double lineWidth = factor * 4 + 1;
			double lineLength = factor * 50;
			cvh.setLineWidth(lineWidth);

			if (dataW[i] < minWeight) {
				gc.setStrokeStyle(color2);
			} else {
				gc.setStrokeStyle(color1);
			}
			x = dataX[i];
			y = dataY[i];
			// Opacity rises from 0 toward 1 with i, so older samples fade and the newest is
			// strongest.
			gc.setGlobalAlpha((double) i / (double) count);
			// The bar is drawn along the Y axis and centred on the sample point.
			cvh.lineCoord(x, y - lineLength / 2);
			cvh.lineCoord(x, y + lineLength / 2);
			cvh.endLine();
		}
		gc.restore();
	}

	private void drawLines(double[] dataX, double[] dataY, double[] dataW, String color1, String color2, double width1,
			double width2, double minWeight, int count) {

		gc.save();
		cvh.reset();
		double x = 0;
		double y = 0;
		double w = 0;
		for (int i = 0; i < count; i++) {
			if (i < 0) continue;

			x = dataX[i];
			y = dataY[i];
			w = dataW[i];

			// draw line from previous point + circle
			if (w < minWeight) {
				// Samples under minWeight get the thin dashed secondary style; the others get the
				// solid primary style.
				gc.setFillStyle(color2);
				gc.setStrokeStyle(color2);
				cvh.setLineWidth(width2);
				cvh.setLineDash(5, 5);
			} else {
				gc.setFillStyle(color1);
				gc.setStrokeStyle(color1);
				cvh.setLineWidth(width1);
				cvh.setLineDash();
			}

			// Same fading as the intensity bars: the oldest segment is transparent.
			gc.setGlobalAlpha((double) i / (double) count);
			cvh.repeatLast();
			cvh.lineCoord(x, y);

			cvh.endLine();
			// Each sample gets a dot of radius 1.5 units, scaled by the helper.
			double r = cvh.scaleUnit(1.5);
			cvh.circle(x, y, r, false, true);

		}
		// if a following sample exists, draw the point interpolated towards it
		if (count < dataX.length) {
			// The factor for the current time blends the last windowed sample with the next one,
			// and the resulting point is drawn fully opaque.
			double interPost = plateData.getInterpolationFactor(dataTimeMillis);
			w = MathUtils.LinearInterpolation.INSTANCE.interpol(dataW[count - 1], dataW[count], interPost);
			x = MathUtils.LinearInterpolation.INSTANCE.interpol(dataX[count - 1], dataX[count], interPost);
			y = MathUtils.LinearInterpolation.INSTANCE.interpol(dataY[count - 1], dataY[count], interPost);

			if (w < minWeight) {
				gc.setFillStyle(color2);
				gc.setStrokeStyle(color2);
				cvh.setLineWidth(width2);
				cvh.setLineDash(5, 5);
			} else {
				gc.setFillStyle(color1);
				gc.setStrokeStyle(color1);
				cvh.setLineWidth(width1);
				cvh.setLineDash();
			}

			gc.setGlobalAlpha(1.0);
			cvh.repeatLast();
			cvh.lineCoord(x, y);

			cvh.endLine();
			double r = cvh.scaleUnit(1.5);
			cvh.circle(x, y, r, false, true);
		}

		gc.restore();
	}

	@Override
	public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
		// Null data is rejected at once, because repaint treats null as nothing to draw.
		if (plateData == null) throw new NullPointerException();
		this.plateData = plateData;
		this.dataTimeMillis = dataTimeMillis;

		repaint();
	}

}
