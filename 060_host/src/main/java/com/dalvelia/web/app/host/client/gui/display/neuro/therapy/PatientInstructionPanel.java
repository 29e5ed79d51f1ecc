/*
 * PatientInstructionPanel draws gait advice for the left and right leg on a canvas, with "LIFT"
 * advice in the upper slot and "PUSH DOWN" advice in the lower one, from the mean statistics
 * passed to update. It loads arrow and check-mark images and, once both have loaded, builds
 * colored left and right copies of them. repaint draws nothing until statistics have been set and
 * those copies exist. onLoad rebuilds the copies and repaints when an image arrives late. Drawing
 * coordinates go through CanvasHelper in a 0..100 range on both axes.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.Context2d.TextAlign;
import com.google.gwt.canvas.dom.client.Context2d.TextBaseline;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.GaitCycleStatId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.StatType;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class PatientInstructionPanel extends AbsolutePanel implements LoadHandler {

	private Canvas cv;
	private Context2d gc;
	private CanvasHelper cvh;
	private IGaitCycleStatistics statistics;

	private ImageElement arrowImg;
	private ImageElement arrowLeftImg;
	private ImageElement arrowRightImg;
	private ImageElement okImg;
	private ImageElement okLeftImg;
	private ImageElement okRightImg;
	/**
	 * Set true only by createImages, after both source images have loaded. repaint checks it
	 * before drawing.
	 */
	private boolean imagesReady;

	private HtmlColor colorBackground;
	/**
	 * Foreground colour for text and lines. It is black, inverted on a dark background.
	 */
	private HtmlColor color1;
	private HtmlColor colorLeft;
	private HtmlColor colorRight;

	public PatientInstructionPanel() {

		imagesReady = false;

		colorBackground = ITherapyConstants.colorBackground;
		color1 = new HtmlColor(0, 0, 0, 1);
		colorLeft = ITherapyConstants.colorLeft;
		colorRight = ITherapyConstants.colorRight;

		if (colorBackground.luminance() < 0.5) {
			color1 = color1.invert();
			colorRight = colorRight.multiply(1.3);
		}

		cv = Canvas.createIfSupported();

		gc = cv.getContext2d();
		cvh = new CanvasHelper(cv);
		cvh.switchXY = false;
		cvh.keepAspectRatio = false;
		cvh.setReferenceSize(325);
		// All coordinates passed to cvh below use this 0..100 range on both axes.
		cvh.setLimits(0, 100, 0, 100);

		Image arrow = new Image("arrowgray.png");
		arrowImg = ImageElement.as(arrow.getElement());
		// An image that is not yet loaded is added hidden, and this panel registers as its load
		// handler so onLoad can retry. An already-loaded image needs no handler, and createImages
		// below handles it at once.
		if (!ImageUtils.isImageOk(arrowImg)) {
			arrow.setVisible(false);
			add(arrow);
			arrow.addLoadHandler(this);
		}

		Image ok = new Image("okgray.png");
		okImg = ImageElement.as(ok.getElement());
		if (!ImageUtils.isImageOk(okImg)) {
			ok.setVisible(false);
			add(ok);
			ok.addLoadHandler(this);
		} 

		createImages();
		add(cv);
	}

	private void createImages() {
		// Both source images are needed. onLoad calls this once per image, and the imagesReady
		// check keeps the copies from being rebuilt after the second load.
		if (!ImageUtils.isImageOk(arrowImg) || !ImageUtils.isImageOk(okImg)) {
			return;
		}
		if (imagesReady) {
			return;
		}
		arrowLeftImg = ImageUtils.DEFAULT.colorizeImage(arrowImg, colorLeft, null);
		arrowRightImg = ImageUtils.DEFAULT.colorizeImage(arrowImg, colorRight, null);
		// Check marks get white as a second colour. The arrows pass null instead.
		okLeftImg = ImageUtils.DEFAULT.colorizeImage(okImg, colorLeft, HtmlColor.white);
		okRightImg = ImageUtils.DEFAULT.colorizeImage(okImg, colorRight, HtmlColor.white);

		imagesReady = true;
	}

	@Override
	public void onLoad(LoadEvent event) {
		createImages();
		repaint();
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		// The coordinate space matches the pixel size, so one canvas unit is one pixel. cvh is
		// then told to remap. No repaint happens here, so the next update draws at the new size.
		cv.setPixelSize(w, h);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);
		cvh.updateCoordinateSpace();
	}

	protected void repaint() {
		if (statistics == null) {
			return;
		}
		if (!imagesReady) {
			return;
		}
		// Reset background
		gc.setFillStyle(colorBackground.toString());
		gc.fillRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());

		// Large labels "LIFT" and "PUSH DOWN"

		double stanceDiff = statistics.get(GaitCycleStatId.STANCE_DIFF, StatType.MEAN);
		double swingDiff = statistics.get(GaitCycleStatId.SWING_DIFF, StatType.MEAN);

		double swingFactorL = statistics.get(GaitCycleStatId.SWING_FACTOR_LEFT, StatType.MEAN);
		double hsL = statistics.get(GaitCycleStatId.TIMING_HS_LEFT, StatType.MEAN);
		double toL = statistics.get(GaitCycleStatId.TIMING_TO_LEFT, StatType.MEAN);

		double swingFactorR = statistics.get(GaitCycleStatId.SWING_FACTOR_RIGHT, StatType.MEAN);
		double hsR = statistics.get(GaitCycleStatId.TIMING_HS_RIGHT, StatType.MEAN);
		double toR = statistics.get(GaitCycleStatId.TIMING_TO_RIGHT, StatType.MEAN);

		// save/restore keeps the fill, font and alignment changes from leaking past this repaint.
		gc.save();

		gc.setFillStyle(color1.toString());
		double fontSize = cvh.scaleUnit(30);
		gc.setFont("italic " + fontSize + "px sans-serif");
		gc.setTextAlign(TextAlign.CENTER);
		gc.setTextBaseline(TextBaseline.TOP);
		cvh.fillText("LIFT", 50, 0);
		gc.setTextBaseline(TextBaseline.BOTTOM);
		cvh.fillText("PUSH DOWN", 50, 100);

		// Plot each leg
		double heightTextPx = fontSize * 1.2;
		// The label height is converted to logical units so the leg areas clear both labels.
		// Horizontally, availableW=90 and widthSide=40, giving a left area of 5..45, a right area
		// of 55..95 and the divider at 50.
		double heightText = cvh.convertHeight(heightTextPx);
		double spacingP = 5;
		double availableW = 100 - 2 * spacingP;
		double availableH = 100 - 2 * spacingP - 2 * heightText;
		double spacingMiddle = 10;

		double widthSide = (availableW - spacingMiddle) / 2;

		plotLegStats(arrowLeftImg, okLeftImg, spacingP, heightText + spacingP, widthSide, availableH, hsL, toL,
				swingFactorL, stanceDiff, -swingDiff);

		plotLegStats(arrowRightImg, okRightImg, spacingP + widthSide + spacingMiddle, heightText + spacingP, widthSide,
				availableH, hsR, toR, swingFactorR, -stanceDiff, swingDiff);

		// Line in middle
		gc.setStrokeStyle(color1.toString());
		cvh.setLineWidth(1);
		cvh.lineCoord(50, heightText + spacingP);
		cvh.lineCoord(50, 100 - heightText - spacingP);
		cvh.endLine();

		gc.restore();
	}

	private void plotLegStats(ImageElement imgArrow, ImageElement imgOk, double x, double y, double width, double height,
			double hs, double to, double swingFactor, double stanceDiff, double swingDiff) {
		double thresholdTiming = 8;
		double thresholdDiff = 0.2;
		double thresholdSwing = 0.1;

		double alpha = 0.18;
		double alphaOk = 0.4;
		String bp = Character.toString('\u2022');

		double arrowWidth = cvh.convertWidth(imgArrow.getWidth());
		double arrowHeight = cvh.convertHeight(imgArrow.getHeight());
		double okWidth = cvh.convertWidth(imgOk.getWidth());
		double okHeight = cvh.convertHeight(imgOk.getHeight());

		// A leg area is one arrow wide and 2.2 arrow heights tall: two arrows 1.2 heights apart.
		// For an arrow of 100×50 units in a 40×80 box, resultingHeight=44, so y moves down 18 and
		// height becomes 44. Otherwise the width shrinks and the area is centred horizontally.
		double resultingHeight = arrowHeight * 2.2 * width / arrowWidth;
		if (resultingHeight < height) {
			// height is not the restriction
			y += (height - resultingHeight) / 2;
			height = resultingHeight;
		} else {
			// width is the restriction
			double widthNew = height * arrowWidth / (arrowHeight * 2.2);
			x += (width - widthNew) / 2;
			width = widthNew;
		}

		double scaleArrow = width / arrowWidth;
		// The small check mark spans a quarter of the area width.
		double scaleOk = 0.25 * width / okWidth;
		double arrowHeightScaled = arrowHeight * scaleArrow;
		double arrowWidthScaled = arrowWidth * scaleArrow;
		double okWidthScaled = okWidth * scaleOk;
		double okHeightScaled = okHeight * scaleOk;

		// width/height scaling of text.
		gc.setTextBaseline(TextBaseline.BOTTOM);
		// The font is measured at 100% and rescaled so "• harder" spans the area width. If it
		// measures 20 units and the width is 40, the font becomes 200%.
		gc.setFont("100% sans-serif");
		double maxTextW = cvh.convertWidth(gc.measureText(bp + " harder").getWidth());
		double fontSize = Math.floor(100 * width / maxTextW);
		gc.setFont(fontSize + "% sans-serif");

		double offsetOkX = (arrowWidthScaled - okWidthScaled) / 2;
		double offsetOkY = (arrowHeightScaled - okHeightScaled) / 2;

		// A timing beyond ±8 triggers advice. to>8 gives "lift earlier", hs<-8 "lift longer", hs>8
		// "push earlier" and to<-8 "push longer".
		boolean liftEarlier = to > thresholdTiming;
		boolean liftLonger = hs < -thresholdTiming;
		boolean pushEarlier = hs > thresholdTiming;
		boolean pushLonger = to < -thresholdTiming;

		boolean swingDiffSmall = swingDiff < thresholdDiff;
		boolean enoughSwing = swingFactor < thresholdSwing;

		// Lifting harder is advised when swingFactor≥0.1 or swingDiff≥0.2. For example,
		// swingFactor 0.05 with swingDiff 0.3 still sets it.
		boolean liftHarder = !enoughSwing || !swingDiffSmall;
		boolean pushHarder = stanceDiff > thresholdDiff;
		
		double yLift = y;
		// The push slot starts 1.2 scaled arrow heights below the lift slot.
		double yPush = y + arrowHeightScaled * 1.2;
		
		// No horizontal alignment -> left
		gc.setTextAlign(TextAlign.LEFT);
		gc.setTextBaseline(TextBaseline.TOP);
		
		boolean liftInstructions = liftLonger || liftEarlier || liftHarder;
		boolean pushInstructions = pushHarder || pushEarlier || pushLonger;
		

		// Draw background images in highlighted colors, disabled, to provide the
		// arrow image base.
		if (liftInstructions) {
			gc.setGlobalAlpha(alpha);
			// The arrow is rotated by π for the lift slot and drawn faint at alpha 0.18, with the
			// advice text over it.
			cvh.drawImageTransformed(imgArrow, x, yLift, scaleArrow, Math.PI);
			gc.setGlobalAlpha(1);

			plotInstructions(x, yLift, liftHarder, liftEarlier, liftLonger, bp);
		}
		if (pushInstructions) {
			gc.setGlobalAlpha(alpha);
			cvh.drawImageTransformed(imgArrow, x, yPush, scaleArrow, 0);
			gc.setGlobalAlpha(1);

			plotInstructions(x, yPush, pushHarder, pushEarlier, pushLonger, bp);
		}

		// Alpha 0.4 applies to the check marks and divider until it is reset at the end.
		gc.setGlobalAlpha(alphaOk);
		// no instructions at all: one large check-mark
		if (!pushInstructions && !liftInstructions) {
			// draw the OK image!
			double scale = scaleArrow * 0.75;
			double xOffset = (arrowWidthScaled - (okWidth * scale)) / 2;
			cvh.drawImageTransformed(imgOk, x + xOffset,
					yLift + (1.2 * arrowHeightScaled + arrowHeightScaled) / 2 - (okHeight * scale) / 2, scale, 0);
		} else {
			// Draw a line in the middle and checkmarks if needed
			gc.setStrokeStyle(color1.toString());
			cvh.setLineWidth(1);
			cvh.lineCoord(x, y+height/2);
			cvh.lineCoord(x+width, y+height/2);
			
			cvh.endLine();
			
			
			// A slot without advice gets a small check mark centred in its arrow area.
			if (!pushInstructions) {
				cvh.drawImageTransformed(imgOk, x + offsetOkX, yPush+offsetOkY, scaleOk, 0);
			}
			if (!liftInstructions) {
				cvh.drawImageTransformed(imgOk, x + offsetOkX, yLift+offsetOkY, scaleOk, 0);
			}
		}

		gc.setGlobalAlpha(1);
	}

	/**
	 * The rows are always in the order earlier, harder, longer, with empty rows for absent advice,
	 * so each piece of advice keeps its row.
	 */
	private void plotInstructions(double x, double y, boolean harder, boolean earlier, boolean longer, String bp) {
		StringBuilder builder = new StringBuilder();
		if (earlier) {
			builder.append(bp + " earlier");
		}
		builder.append('\n');
		if (harder) {
			builder.append(bp + " harder");
		}
		builder.append('\n');
		if (longer) {
			builder.append(bp + " longer");
		}
		cvh.fillText(builder.toString(), x, y);
	}


	/**
	 * If the images are not ready yet, repaint skips drawing, and onLoad later repaints with the
	 * stored statistics.
	 */
	public void update(IGaitCycleStatistics stats) {
		this.statistics = stats;
		repaint();
	}

	/**
	 * Prefixes the message with the simple class name before sending it to ConsoleLog.
	 */
	protected void log(Level lvl, String message) {
		ConsoleLog.log(lvl, getClass().getSimpleName() + ": " + message);
	}

}
