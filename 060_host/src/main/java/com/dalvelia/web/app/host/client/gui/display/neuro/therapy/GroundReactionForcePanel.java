/*
 * Draws a canvas chart of a left and a right data channel over one gait cycle, with the x axis in
 * percent of the cycle and the y axis in percent. In live mode each side shows a mean curve, a
 * filled mean±std band and the current cycle. In past mode it shows the traces of earlier cycles
 * plus event markers. When synchronized and live, a difference strip is added below the main
 * chart. Data arrives through paintContent into the holder, and repaint redraws everything. The
 * toggles and menu actions change state, then call applyNewLimits before repaint, so the canvas
 * helper's limits always match the current layout.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasPattern;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleData;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleDataIndex;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class GroundReactionForcePanel extends AbsolutePanel implements INeuroTherapyPanel, IDecorated {

	/**
	 * Default y range of the force area, in percent. repaint only widens the range, and
	 * executeChangeFactor restores these values.
	 */
	private static final double	GRF_YLIM_START_DEF	= -10;
	private static final double	GRF_YLIM_END_DEF	= 100;

	/**
	 * Margins and band sizes in data units, not pixels. They are added around the plotted area in
	 * applyNewLimits and used to stack the difference band below it.
	 */
	private static final double	SPACE_HOR			= 25.0;
	private static final double	SPACE_VER			= 15.0;
	private static final double	SEPARATOR			= 9.0;
	private static final double	SPACE_SMALL			= 3.0;
	/**
	 * Height of the difference strip. plotDiffLine maps the scaled difference into ±DIF_HEIGHT/2
	 * around its midline.
	 */
	private static final double	DIF_HEIGHT			= 30.0;

	private Canvas				cv;
	private Context2d			gc;
	private CanvasHelper		cvh;
	private CanvasPattern		stripePattern;

	private PressureDataHolder	holder				= new PressureDataHolder();

	/**
	 * Shift in percent applied to the right-side curves and events. A value of 50 counts as
	 * synchronized and 0 as chronological, as tested in isSynchronized.
	 */
	private double				moveRightBy			= 50;

	private boolean				showLiveData		= true;
	private boolean				showLiveDataOnly	= false;
	private boolean				showIndicator		= true;

	private double				grfYlimStart		= GRF_YLIM_START_DEF;
	private double				grfYlimEnd			= GRF_YLIM_END_DEF;

	/**
	 * Bottom of the difference strip, placed below the force area with separator gaps. With the
	 * defaults this is -10 - 3 - 9 - 3 - 30 = -55.
	 */
	private double				difYlimStart		= grfYlimStart - SPACE_SMALL - SEPARATOR - SPACE_SMALL - DIF_HEIGHT;

	/**
	 * Percent of the cycle repeated beyond each edge. At 25 the x range runs from -25 to 125.
	 */
	private double				repetition			= 25;
	private double				grfXlimStart		= 0.0 - repetition;
	private double				grfXlimEnd			= 100.0 + repetition;

	private PPChannelId			dataIdLeft			= PPChannelId.GRF_L;
	private PPChannelId			dataIdRight			= PPChannelId.GRF_R;

	private HtmlColor			colorBackground		= ITherapyConstants.colorBackground;
	private HtmlColor			color1				= new HtmlColor(0.0, 0.0, 0.0, 1.0);
	private HtmlColor			color2				= new HtmlColor(150.0, 150.0, 150.0, 1.0);
	private HtmlColor			color3				= new HtmlColor(50.0, 50.0, 50.0, 1.0);

	private HtmlColor			colorLeft			= ITherapyConstants.colorLeft;
	private HtmlColor			colorRight			= ITherapyConstants.colorRight;
	private HtmlColor			colorBody			= ITherapyConstants.colorBody;

	/**
	 * On a dark background (luminance below 0.5) the grey tones are inverted and the right color
	 * is multiplied by 1.3. This happens before the stripe pattern is built, because the pattern
	 * uses color2.
	 */
	public GroundReactionForcePanel() {
		if (colorBackground.luminance() < 0.5) {
			color1 = color1.invert();
			color2 = color2.invert();
			color3 = color3.invert();
			colorRight = colorRight.multiply(1.3);
		}

		this.cv = Canvas.createIfSupported();
		this.gc = cv.getContext2d();
		// Must follow getContext2d, because createStripePattern creates the pattern through gc.
		this.stripePattern = createStripePattern();

		this.cvh = new CanvasHelper(cv);
		cvh.mathCoordSystem = true;
		cvh.switchXY = false;
		cvh.keepAspectRatio = false;

		cvh.setReferenceSize(387);

		// Needs cvh to exist, since applyNewLimits pushes the computed limits into it.
		applyNewLimits();

		add(cv);

		// Redraws whenever the therapy manager reports a change in the cycle count.
		TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {

			@Override
			public void cyclesChanged(final int number) {
				repaint();
			}

		});

	}

	/**
	 * Sets the overlap of the gait cycles, in percent.
	 */
	public void setRepetition(final double repetition) {
		this.executeChangeRepetition(repetition);
	}

	/**
	 * Returns the previously set overlap of the gait cycles
	 */
	public double getRepetition() {
		return this.repetition;
	}

	/**
	 * Acts only on an actual change, because executeSynchronization toggles the state and would
	 * otherwise flip it back.
	 */
	public void setSynchronized(final boolean sync) {
		if (isSynchronized() == sync) {
			return;
		}
		this.executeSynchronization();
	}

	public boolean isSynchronized() {
		if (this.moveRightBy != 0) {
			return true;
		}
		return false;
	}

	public void setShowLiveData(final boolean live) {
		this.showLiveData = live;
		// Past-cycle mode sets the holder's updatePerCycle flag to true, and live mode sets it to
		// false.
		holder.updatePerCycle = !showLiveData;
		applyNewLimits();
		repaint();
	}

	public void setShowLiveDataOnly(final boolean liveOnly) {
		this.showLiveDataOnly = liveOnly;
		// Live-only implies live. fillMenu then hides the entry that switches to past cycles.
		if (liveOnly) {
			showLiveData = true;
		}
		applyNewLimits();
		repaint();
	}

	/**
	 * The difference strip needs both the 50% right shift and live mean data. applyNewLimits,
	 * plotBackground, plotOverlays and plotDiff all branch on this.
	 */
	private boolean showDifferencePlot() {
		if (this.isSynchronized() && this.showLiveData) {
			return true;
		}
		return false;
	}

	@Override
	public void setDecorator(final IDecorator decorator) {
		decorator.setMenuAvailable(true);
	}

	@Override
	public void fillMenu(final PopupPanel popup) {
		final MenuBar menu = new MenuBar(true);

		// Each item closes the popup before running its action. The labels offer the opposite of
		// the current state.
		final String txt1 = isSynchronized() ? "Show Chronologically" : "Show Synchronized";
		final MenuItem item1 = new MenuItem(txt1, true, new Command() {
			@Override
			public void execute() {
				popup.hide();
				executeSynchronization();
			}
		});

		final String txt2 = showLiveData ? "Show Past Cycles" : "Show Live Data";
		final MenuItem item2 = new MenuItem(txt2, true, new Command() {
			@Override
			public void execute() {
				popup.hide();
				executeToggleLiveData();
			}
		});

		final MenuBar repetitionMenu = new MenuBar(true);
		repetitionMenu.addStyleName(popup.getStyleName());
		// Each repetition choice is captured per item by the final loop variable r.
		final int[] repetitions = { 0, 25, 50 };
		for (final int r : repetitions) {
			final MenuItem si = new MenuItem(r + " %", true, new Command() {
				@Override
				public void execute() {
					popup.hide();
					executeChangeRepetition(r);
				}
			});
			repetitionMenu.addItem(si);
		}

		menu.addItem(item1);
		if (!showLiveDataOnly) {
			menu.addItem(item2);
		}
		menu.addItem("Repetition", repetitionMenu);

		menu.setVisible(true);
		popup.add(menu);
	}

	protected void executeToggleLiveData() {
		setShowLiveData(!showLiveData);
	}

	protected void executeChangeRepetition(final double overlap) {
		this.repetition = overlap;
		applyNewLimits();
		repaint();
	}

	/**
	 * Only the left channel id is compared, so a call with the same left id returns without
	 * changing anything. The y limits are reset because repaint can only widen them, and the new
	 * channel would otherwise keep the old channel's range.
	 */
	protected void executeChangeFactor(final PPChannelId factorL, final PPChannelId factorR) {
		if (dataIdLeft.equals(factorL)) {
			return;
		}
		grfYlimStart = GRF_YLIM_START_DEF;
		grfYlimEnd = GRF_YLIM_END_DEF;

		dataIdLeft = factorL;
		dataIdRight = factorR;

		applyNewLimits();
		repaint();
	}

	/**
	 * X range example with repetition 25: -25..125 for data, and -50..about 141.7 after the
	 * horizontal margins (25 on the left, 25/1.5 on the right). The y range gets SPACE_VER on both
	 * ends. Its lower end is difYlimStart, which equals grfYlimStart when no difference strip is
	 * shown.
	 */
	private void applyNewLimits() {
		grfXlimStart = 0.0 - repetition;
		grfXlimEnd = 100.0 + repetition;

		if (showDifferencePlot()) {
			difYlimStart = grfYlimStart - SPACE_SMALL - SEPARATOR - SPACE_SMALL - DIF_HEIGHT;
		} else {
			difYlimStart = grfYlimStart;
		}

		cvh.setLimits(grfXlimStart - SPACE_HOR, grfXlimEnd + SPACE_HOR / 1.5, difYlimStart - SPACE_VER, grfYlimEnd + SPACE_VER);
	}

	protected void executeSynchronization() {
		// Toggles between 0 and 50. Any nonzero value other than 50 would become 0.
		this.moveRightBy = (this.moveRightBy == 0.0) ? 50 : 0;
		applyNewLimits();
		repaint();
	}

	/**
	 * Builds a 32×16 tile with three parallel diagonal strokes. They run from (36,-2) to (-4,18),
	 * plus copies shifted by ±32. The copies and the overshoot past the tile edges let the stripes
	 * join seamlessly when the tile repeats.
	 */
	private CanvasPattern createStripePattern() {
		final Canvas cvPattern = Canvas.createIfSupported();
		cvPattern.setCoordinateSpaceWidth(32);
		cvPattern.setCoordinateSpaceHeight(16);
		final Context2d gcPattern = cvPattern.getContext2d();
		final int x0 = 9 * 4;
		final int x1 = x0 - 8 * 5;
		final int y0 = -4 / 2;
		final int y1 = 16 + 4 / 2;
		final int offset = 32;

		gcPattern.setFillStyle(colorBackground.toString());
		gcPattern.fillRect(0, 0, 32, 16);

		gcPattern.setStrokeStyle(color2.toString());
		gcPattern.setLineWidth(2.0);
		gcPattern.beginPath();
		gcPattern.moveTo(x0, y0);
		gcPattern.lineTo(x1, y1);
		gcPattern.moveTo(x0 - offset, y0);
		gcPattern.lineTo(x1 - offset, y1);
		gcPattern.moveTo(x0 + offset, y0);
		gcPattern.lineTo(x1 + offset, y1);
		gcPattern.stroke();

		return gc.createPattern(cvPattern.getCanvasElement(), Context2d.Repetition.REPEAT);
	}

	@Override
	public void setPixelSize(final int w, final int h) {
		super.setPixelSize(w, h);
		setWidgetPosition(cv, 0, 0);
		cv.setPixelSize(w, h);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);
		cvh.updateCoordinateSpace();
	}

	@Override
	public void repaint() {
		// Nothing is drawn until paintContent has delivered data.
		if (holder.data == null) {
			return;
		}
		final double sync = holder.data.getDataInterpolated(PPChannelId.SYNC_DEG, holder.time);
		// Converts the sync angle from degrees to percent of the cycle, then wraps it with modulo
		// 100. For example, 270° gives 75, and 360° gives 100, which wraps to 0.
		double currentSync = 100 * sync / 360.0;

		final double globalCorrection = 0.0;
		currentSync = (currentSync + globalCorrection) % (100);

		final int binCount = holder.data.getBinsPerCycle();

		final PPGaitCycleData facL = holder.data.getCycleData(dataIdLeft);
		final PPGaitCycleData facR = holder.data.getCycleData(dataIdRight);
		PPGaitCycleData bodY = holder.data.getCycleData(PPChannelId.BODY_Y);

		final PPChannelStatistics channelStats = TherapyManager.INSTANCE.getChannelStats();
		final double[] facLmean = channelStats.getMean(facL.id);
		final double[] facRmean = channelStats.getMean(facR.id);

		// The current cycle of each mean is used only to find the extremes for the y range.
		final double[] mL = extractGaitCycle(binCount, facLmean);
		final double[] mR = extractGaitCycle(binCount, facRmean);

		double maxL = MathUtils.max(mL);
		double minL = MathUtils.min(mL);
		final double maxR = MathUtils.max(mR);
		final double minR = MathUtils.min(mR);

		final boolean showBodyY = false;
		if (showBodyY && showLiveData) {
			maxL = +175;
			minL = -75;
		}

		// The y range only grows. A new bound 5 beyond the extremes triggers the change, and the
		// stored limit gets 5 more. For example, minL = -20 gives -25, which is below -10, so
		// grfYlimStart becomes -30.
		final double grfYlimStartNew = Math.min(minL, minR) - 5.0;
		final double grfYlimEndNew = Math.max(maxL, maxR) + 5.0;

		boolean changedLimits = false;
		if (grfYlimStartNew < grfYlimStart) {
			grfYlimStart = grfYlimStartNew - 5.0;
			changedLimits = true;
		}
		if (grfYlimEndNew > grfYlimEnd) {
			grfYlimEnd = grfYlimEndNew + 5.0;
			changedLimits = true;
		}

		if (changedLimits) {
			applyNewLimits();
		}

		// The whole frame is drawn between save and restore, so stroke, fill and dash settings do
		// not leak into the next repaint.
		gc.save();
		cvh.reset();

		gc.setFillStyle(colorBackground.toString());
		gc.fillRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());

		plotBackground(colorLeft, colorRight, showBodyY);

		if (showBodyY) {
			if (!showLiveData) {
				// normalize the body Y data of the shown past cycles to 0..100
				final double[] bodYdata = new double[bodY.getLength()];
				System.arraycopy(bodY.getData(), 0, bodYdata, 0, bodY.getLength());

				final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles() + 1;
				final int bins = holder.data.getBinsPerCycle();
				final int endIdx = Math.min(bodY.getLength() - 1, Math.max(0, holder.data.getCycleDataIndex(holder.time).startCycleIdx));
				final int startIdx = Math.max(0, endIdx - (pastXcycles * bins));

				double min = Double.MAX_VALUE;
				double max = Double.MIN_VALUE;
				for (int i = startIdx; i <= endIdx; i++) {
					if (bodYdata[i] < min) {
						min = bodYdata[i];
					}
					if (bodYdata[i] > max) {
						max = bodYdata[i];
					}
				}
				for (int i = startIdx; i <= endIdx; i++) {
					bodYdata[i] = 100 * ((bodYdata[i] - min) / (max - min));
				}
				bodY = new PPGaitCycleData(bodY.id, bodYdata);
			}

			plotGRF(bodY, colorBody, colorLeft, globalCorrection, 0.0, binCount, true);
			plotGRF(bodY, colorBody, colorRight, moveRightBy + globalCorrection, 0.0, binCount, false);
		} else {
			// Both sides use the same x axis. The right side is shifted by moveRightBy, so in
			// synchronized mode its cycle phase lines up with the left one.
			plotGRF(facL, colorLeft, colorLeft, globalCorrection, 0.0, binCount, true);
			plotGRF(facR, colorRight, colorRight, moveRightBy + globalCorrection, 0.0, binCount, false);
		}
		plotDiff(facL, facR, color1.toString(), globalCorrection, moveRightBy + globalCorrection, binCount);

		plotOverlays();

		if (this.showLiveData && this.showIndicator) {

			// In synchronized mode the right indicator sits 50% after the left one, wrapped into
			// 0..100. For example, currentSync 70 puts the right line at 20.
			if (this.isSynchronized()) {
				gc.setStrokeStyle(colorLeft.toString());
				cvh.setLineWidth(2.0);
				cvh.setLineDash();
				cvh.lineCoord(currentSync, grfYlimStart);
				cvh.lineCoord(currentSync, grfYlimEnd);
				cvh.endLine();
				gc.setStrokeStyle(colorRight.toString());
				cvh.setLineWidth(2.0);
				cvh.setLineDash();
				cvh.lineCoord((currentSync + moveRightBy) % 100.0, grfYlimStart);
				cvh.lineCoord((currentSync + moveRightBy) % 100.0, grfYlimEnd);
				cvh.endLine();
			} else {
				gc.setStrokeStyle(color1.toString());
				cvh.setLineWidth(2.0);
				cvh.setLineDash();
				cvh.lineCoord(currentSync, grfYlimStart);
				cvh.lineCoord(currentSync, grfYlimEnd);
				cvh.endLine();

			}
		}

		gc.restore();
	}

	/**
	 * Greys out the repeated portions left of 0% and right of 100% with a translucent color1, in
	 * the force area and, if shown, the difference strip.
	 */
	private void plotOverlays() {
		gc.save();

		gc.setFillStyle(color1.derive(0.3).toString());
		cvh.fillRect(0.0 + 100, grfYlimStart, grfXlimEnd - (0.0 + 100), grfYlimEnd - grfYlimStart);
		cvh.fillRect(grfXlimStart, grfYlimStart, (0.0) - grfXlimStart, grfYlimEnd - grfYlimStart);

		if (showDifferencePlot()) {
			{
				cvh.fillRect(0.0 + 100, difYlimStart, grfXlimEnd - (0.0 + 100), DIF_HEIGHT);
				cvh.fillRect(grfXlimStart, difYlimStart, (0.0) - grfXlimStart, DIF_HEIGHT);
			}
			{
				gc.setFillStyle(stripePattern);
				// The striped separator runs from the strip top + 3 up to grfYlimStart - 3. With
				// the defaults that is -22 to -13, widened by 9 on each side.
				cvh.fillRect(grfXlimStart - SEPARATOR, difYlimStart + DIF_HEIGHT + SPACE_SMALL, (grfXlimEnd - grfXlimStart) + 2 * SEPARATOR, SEPARATOR);
			}
		}
		gc.restore();
	}

	/**
	 * Draws the grid, the axes, the tick and event labels and the difference-strip shading beneath
	 * the curves. The showCopY parameter switches the y labels to Left/Midway/Right.
	 */
	private void plotBackground(final HtmlColor colorLeft, final HtmlColor colorRight, final boolean showCopY) {
		gc.save();

		gc.setStrokeStyle(color1.derive(0.25).toString());
		cvh.setLineWidth(0.5);
		{
			cvh.lineCoord(grfXlimStart, 0.0);
			cvh.lineCoord(grfXlimEnd, 0.0);
			cvh.endLine();
		}
		{
			double p = 10.0;
			// The start is truncated toward zero to a multiple of the step. An xlim start of -25
			// gives the first vertical line at -20.
			for (double x = p * (int) (grfXlimStart / p); x <= grfXlimEnd; x += p) {
				cvh.lineCoord(x, difYlimStart);
				cvh.lineCoord(x, grfYlimEnd);
				cvh.endLine();
			}
		}
		{
			double p = 25.0;
			// With the default grfYlimStart of -10, (int)(-0.4) is 0, so the horizontal lines
			// start at 0 and repeat every 25.
			for (double y = p * (int) (grfYlimStart / p); y <= grfYlimEnd; y += p) {
				cvh.lineCoord(grfXlimStart, y);
				cvh.lineCoord(grfXlimEnd, y);
				cvh.endLine();
			}
		}

		if (showDifferencePlot()) {
			cvh.lineCoord(grfXlimStart, difYlimStart + DIF_HEIGHT);
			cvh.lineCoord(grfXlimEnd, difYlimStart + DIF_HEIGHT);
			cvh.endLine();
			cvh.lineCoord(grfXlimStart, difYlimStart);
			cvh.lineCoord(grfXlimEnd, difYlimStart);
			cvh.endLine();
		}

		gc.setStrokeStyle(color1.toString());
		cvh.setLineWidth(1.0);
		{
			// Solid lines mark the cycle borders at 0 and 100 and the 0% and 100% levels, each
			// extended by SPACE_SMALL past the grid.
			cvh.lineCoord(100.0, difYlimStart - SPACE_SMALL);
			cvh.lineCoord(100.0, grfYlimEnd + SPACE_SMALL);
			cvh.endLine();
			cvh.lineCoord(0.0, difYlimStart - SPACE_SMALL);
			cvh.lineCoord(0.0, grfYlimEnd + SPACE_SMALL);
			cvh.endLine();
			cvh.lineCoord(grfXlimStart - SPACE_SMALL, 0.0);
			cvh.lineCoord(grfXlimEnd + SPACE_SMALL, 0.0);
			cvh.endLine();
			cvh.lineCoord(grfXlimStart - SPACE_SMALL, 100.0);
			cvh.lineCoord(grfXlimEnd + SPACE_SMALL, 100.0);
			cvh.endLine();
		}

		gc.setStrokeStyle(color1.derive(0.5).toString());
		cvh.setLineDash(20.0, 5.0);
		cvh.setLineWidth(0.5);
		{
			// Dashed guides at 10, 50 and 60 match the x positions where the event labels below
			// are drawn.
			cvh.lineCoord(10.0, difYlimStart - SPACE_SMALL);
			cvh.lineCoord(10.0, grfYlimEnd + SPACE_SMALL);
			cvh.endLine();
			cvh.lineCoord(50.0, difYlimStart - SPACE_SMALL);
			cvh.lineCoord(50.0, grfYlimEnd + SPACE_SMALL);
			cvh.endLine();
			cvh.lineCoord(60.0, difYlimStart - SPACE_SMALL);
			cvh.lineCoord(60.0, grfYlimEnd + SPACE_SMALL);
			cvh.endLine();
		}

		if (showDifferencePlot()) {
			gc.setStrokeStyle(color1.derive(0.25).toString());
			cvh.setLineDash(20.0, 5.0);
			cvh.setLineWidth(0.5);
			{
				cvh.lineCoord(grfXlimStart - SPACE_SMALL, difYlimStart + DIF_HEIGHT / 2.0);
				cvh.lineCoord(grfXlimEnd + SPACE_SMALL, difYlimStart + DIF_HEIGHT / 2.0);
				cvh.endLine();
			}
		}

		final double fontSize = cvh.scaleUnit(15.0);
		gc.setFont(fontSize + "px serif");
		gc.setFillStyle(color3.toString());
		gc.setTextAlign(Context2d.TextAlign.RIGHT);
		gc.setTextBaseline(Context2d.TextBaseline.MIDDLE);

		if (showCopY) {
			cvh.fillText("Left", grfXlimStart - 5.0, 100);
			cvh.fillText("Right", grfXlimStart - 5.0, 0);
			cvh.fillText("Midway", grfXlimStart - 5.0, 50);
		} else {
			cvh.fillText("100%", grfXlimStart - 5.0, 100);
			cvh.fillText("50%", grfXlimStart - 5.0, 50);
			cvh.fillText("0%", grfXlimStart - 5.0, 0);
			if (grfYlimStart < -50) {
				cvh.fillText("-50%", grfXlimStart - 5.0, -50);
			}
		}

		gc.setTextBaseline(Context2d.TextBaseline.BOTTOM);
		gc.setTextAlign(Context2d.TextAlign.CENTER);
		// Tick labels go below the lowest plotted band. That is the difference strip when
		// synchronized, otherwise the force area.
		final double gcLabelY = this.isSynchronized() ? difYlimStart - SPACE_VER : grfYlimStart - SPACE_VER;
		cvh.fillText("0", 0.0, gcLabelY);
		cvh.fillText("10", 10.0, gcLabelY);
		cvh.fillText("20", 20.0, gcLabelY);
		cvh.fillText("30", 30.0, gcLabelY);
		cvh.fillText("40", 40.0, gcLabelY);
		cvh.fillText("50", 50.0, gcLabelY);
		cvh.fillText("60", 60.0, gcLabelY);
		cvh.fillText("70", 70.0, gcLabelY);
		cvh.fillText("80", 80.0, gcLabelY);
		cvh.fillText("90", 90.0, gcLabelY);
		cvh.fillText("100%", 100.0, gcLabelY);

		// Past mode labels the repeated part as negative percentages, e.g. "-10" and "-20" for
		// repetition 25. Live mode labels the left margin by its wrapped phase, so -25 is labelled
		// "75".
		if (!showLiveData) {
			for (int i = 10; i <= repetition; i += 10) {
				cvh.fillText("-" + i, -i, gcLabelY);
			}
			if (repetition >= 50.0) {
				cvh.fillText("50", 100.0 + 50.0, gcLabelY);
			} else if (repetition >= 25.0) {
				cvh.fillText("25", 100.0 + 25.0, gcLabelY);
			}
		} else {
			if (repetition >= 50.0) {
				cvh.fillText("50", -50, gcLabelY);
				cvh.fillText("50", 100 + 50, gcLabelY);
			} else if (repetition >= 25.0) {
				cvh.fillText("75", -25, gcLabelY);
				cvh.fillText("25", 100 + 25, gcLabelY);
			}
		}

		if (this.isSynchronized()) {
			gc.setTextAlign(Context2d.TextAlign.CENTER);
			gc.setFont("italic " + fontSize + "px serif");
			cvh.fillText("HS", 0.0, grfYlimEnd + SPACE_SMALL);
			cvh.fillText("TO", 60.0, grfYlimEnd + SPACE_SMALL);
		} else {
			gc.setTextAlign(Context2d.TextAlign.CENTER);
			gc.setFont("italic " + fontSize + "px serif");
			gc.setFillStyle(colorLeft.toString());
			cvh.fillText("HSL", 0.0, grfYlimEnd + SPACE_SMALL);
			gc.setFillStyle(colorRight.toString());
			cvh.fillText("TOR", 10.0, grfYlimEnd + SPACE_SMALL);
			gc.setFillStyle(colorRight.toString());
			cvh.fillText("HSR", 50.0, grfYlimEnd + SPACE_SMALL);
			gc.setFillStyle(colorLeft.toString());
			cvh.fillText("TOL", 60.0, grfYlimEnd + SPACE_SMALL);

			gc.setFillStyle(color3.toString());
		}

		// The width of "M" stands in for the text height. Both measurements are converted into
		// data units for positioning the axis captions.
		final double height100 = cvh.convertHeight(gc.measureText("M").getWidth());
		final double width100 = cvh.convertWidth(gc.measureText("100%").getWidth());

		if (showDifferencePlot()) {
			gc.setFont("italic " + cvh.scaleUnit(12.0) + "px sans serif");
			{
				// The half of the strip with larger y values is tinted with the left color, and
				// the other half with the right color.
				gc.setFillStyle(colorLeft.derive(0.3).toString());
				cvh.fillRect(grfXlimStart, difYlimStart + DIF_HEIGHT / 2.0, grfXlimEnd - grfXlimStart, DIF_HEIGHT / 2.0);
			}
			{
				gc.setFillStyle(colorRight.derive(0.3).toString());
				cvh.fillRect(grfXlimStart, difYlimStart, grfXlimEnd - grfXlimStart, DIF_HEIGHT / 2.0);
			}
			gc.setFillStyle(color3.toString());

			gc.setTextAlign(Context2d.TextAlign.RIGHT);
			gc.setTextBaseline(Context2d.TextBaseline.MIDDLE);
			cvh.fillText("Difference", grfXlimStart - 5.0, difYlimStart + DIF_HEIGHT / 2.0);
		}

		gc.setFont("italic " + cvh.scaleUnit(10.0) + "px serif");
		if (!showCopY) {
			gc.setTextAlign(Context2d.TextAlign.RIGHT);
			gc.setTextBaseline(Context2d.TextBaseline.MIDDLE);
			cvh.fillText("body weight", (grfXlimStart - 5.0) + (width100 / 2.5), 98.0 - height100);
		}
		gc.setTextAlign(Context2d.TextAlign.CENTER);
		gc.setTextBaseline(Context2d.TextBaseline.BOTTOM);
		cvh.fillText("gait cycle", 100 + 2.0 + width100, gcLabelY + height100 / 4.0);

		gc.restore();
	}

	/**
	 * Draws sample-by-sample traces of past cycles from the sync channel phase. cycleOffset shifts
	 * the window end by whole cycles. For example, with 3 past cycles, 100 bins and a cycle start
	 * at index 1000, offset 0 covers 700..1000 and offset -1 covers 600..900, both clamped to the
	 * data.
	 */
	private void plotPastCycles(final PPGaitCycleData data, final double moveXby, final double xOffset, final double yOffset, final int cycleOffset) {
		final PPGaitCycleData sync = holder.data.getCycleData(PPChannelId.SYNC_DEG);

		final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
		final int bins = holder.data.getBinsPerCycle();
		final int endIdx = Math.min(sync.getLength() - 1, Math.max(0, holder.data.getCycleDataIndex(holder.time).startCycleIdx + (cycleOffset * bins)));
		final int startIdx = Math.max(0, endIdx - (pastXcycles * bins));

		double lastS = 0.0;
		boolean end = false;
		for (int i = startIdx; i <= endIdx; i++) {
			if (i == endIdx && cycleOffset == 0) {
				end = true;
				i = startIdx;
			}

			// The sync channel is in degrees, so dividing by 3.6 gives percent. For example, 180°
			// becomes 50.
			double s = sync.get(i) / 3.60;
			s = s + moveXby;
			final double d = data.get(i);

			// A drop in phase means a new cycle started. The current polyline is finished at the
			// right cycle edge and a new one begins.
			if (s < lastS) {
				cvh.lineCoord(100.0 + xOffset + moveXby, d + yOffset);
				cvh.endLine();
			}
			lastS = s;

			cvh.lineCoord(s + xOffset, d + yOffset);

			if (end) {
				break;
			}
		}
		cvh.endLine();

		final double rad = cvh.scaleUnit(1.0);

		// Marks each sample with a small dot, up to but not including endIdx.
		for (int i = startIdx; i < endIdx; i++) {
			final double s = sync.get(i) / 3.6 + moveXby;
			final double d = data.get(i);
			cvh.circle(s + xOffset, d + yOffset, rad, true, true);

		}

	}

	/**
	 * Draws a square and a dot per past cycle for the two events returned by getEvent(left,
	 * true/false), at their y values interpolated from fac. The parameter color1 shadows the
	 * field.
	 */
	private void plotEvents(final String color1, final double moveXby, final double yOffset, final boolean left, final PPGaitCycleData fac) {
		gc.save();
		try {
			{
				cvh.clip(grfXlimStart, grfYlimStart, grfXlimEnd - grfXlimStart, grfYlimEnd - grfYlimStart);
			}
			{
				gc.setStrokeStyle(color1);
				cvh.setLineWidth(1.5);

				final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
				final PressurePlateStatistics.IMultiGaitCycleStatistics multi = PressurePlateStatistics.DEFAULT.getStatistics(pastXcycles, holder.time);
				final PressurePlateStatistics.IGaitCycleStatistics[] stats = multi.getCycleStatistics();

				final int cycleCount = stats.length;
				// Transparency scales with the number of cycles drawn. For example, 4 cycles give
				// 0.25^0.05 ≈ 0.93.
				gc.setGlobalAlpha(Math.pow(1.0 / cycleCount, 0.05));

				for (final PressurePlateStatistics.IGaitCycleStatistics s : stats) {
					if (s instanceof PressurePlateStatistics.ISingleGaitCycleStatistics) {
						final PressurePlateStatistics.ISingleGaitCycleStatistics singleStat = (PressurePlateStatistics.ISingleGaitCycleStatistics) s;

						final PressurePlateStatistics.GaitEvent e = singleStat.getEvent(left, true);
						// The event phase is shifted and wrapped into 0..100, but phases above 100
						// stay in the right margin. For example, 60 with a shift of 50 gives 10,
						// and 110 with no shift gives 110.
						double x = (e.userEvent + moveXby) % 100.0;
						x = e.userEvent > 100.0 ? x + 100.0 : x;
						final double y = e.interpol(fac) + yOffset;

						final double spaceWidth = cvh.getXTo() - cvh.getXFrom();
						final double spaceHeight = cvh.getYTo() - cvh.getYFrom();

						final double size = cvh.scaleUnit(15.0);
						// Converts a 15-unit screen size into data units along each axis, so the
						// square looks the same size whatever the axis ranges.
						final double w = size / cv.getCoordinateSpaceWidth() * spaceWidth;
						final double h = size / cv.getCoordinateSpaceHeight() * spaceHeight;

						cvh.rect(x - w / 2, y - h / 2, w, h);
						gc.stroke();

						final PressurePlateStatistics.GaitEvent e1 = singleStat.getEvent(left, false);
						double x1 = (e1.userEvent + moveXby) % 100.0;
						x1 = e1.userEvent > 100.0 ? x1 + 100.0 : x1;
						final double y1 = e1.interpol(fac) + yOffset;
						final double size1 = cvh.scaleUnit(6.0);
						cvh.circle(x1, y1, size1, true, false);
					}
				}

			}
		} finally {
			gc.restore();
		}
	}

	/**
	 * Draws one side's curves, clipped to the force area. In live mode it draws the std band, the
	 * mean and the current cycle. In past mode it draws traces and events. Each is repeated at
	 * -100 and +100 to fill the repetition margins.
	 */
	private void plotGRF(final PPGaitCycleData data, final HtmlColor color, final HtmlColor eventColor, final double moveXby, final double yOffset, final int binCount,
			final boolean left) {
		gc.save();
		cvh.clip(grfXlimStart, grfYlimStart, grfXlimEnd - grfXlimStart, grfYlimEnd - grfYlimStart);

		gc.setStrokeStyle(color.toString());
		if (showLiveData) {
			cvh.setLineWidth(2.0);

			final PPChannelStatistics channelStats = TherapyManager.INSTANCE.getChannelStats();
			final double[] datamean = channelStats.getMean(data.id);
			final double[] datastd = channelStats.getStd(data.id);

			{ // GRF floating std
				gc.setStrokeStyle("rgba(0,0,0,0)");
				gc.setFillStyle(color.derive(0.2).toString());
				cvh.setLineWidth(0.0);
				cvh.setLineDash();

				final double[] dataC = extractGaitCycle(binCount, data.getData());
				final double[] meanC = extractGaitCycle(binCount, datamean);
				final double[] stdC = extractGaitCycle(binCount, datastd);

				final double[] add = MathUtils.addArrays(meanC, stdC);
				final double[] sub = MathUtils.subArrays(meanC, stdC);

				// The band is one polygon: mean+std traced forward, then mean-std traced backward,
				// closed and filled.
				prepareLine(binCount, add, false, moveXby, 0.0, yOffset);
				prepareLine(binCount, sub, true, moveXby, 0.0, yOffset);
				cvh.endLine(true);
				gc.fill();
				prepareLine(binCount, add, false, moveXby, 0.0 + 100, yOffset);
				prepareLine(binCount, sub, true, moveXby, 0.0 + 100, yOffset);
				cvh.endLine(true);
				gc.fill();
				prepareLine(binCount, add, false, moveXby, 0.0 - 100, yOffset);
				prepareLine(binCount, sub, true, moveXby, 0.0 - 100, yOffset);
				cvh.endLine(true);
				gc.fill();

				gc.setStrokeStyle(color.toString());
				cvh.setLineWidth(2.0);
				cvh.setLineDash();
				prepareLine(binCount, meanC, false, moveXby, 0.0, yOffset);
				cvh.endLine();
				prepareLine(binCount, meanC, false, moveXby, 0.0 + 100, yOffset);
				cvh.endLine();
				prepareLine(binCount, meanC, false, moveXby, 0.0 - 100, yOffset);
				cvh.endLine();

				gc.setStrokeStyle(color.toString());
				cvh.setLineWidth(1.0);
				cvh.setLineDash(10.0, 5.0);
				// The current cycle from extractGaitCycle is drawn thin and dashed over the mean.
				prepareLine(binCount, dataC, false, moveXby, 0.0, yOffset);
				cvh.endLine();
				prepareLine(binCount, dataC, false, moveXby, 0.0 + 100, yOffset);
				cvh.endLine();
				prepareLine(binCount, dataC, false, moveXby, 0.0 - 100, yOffset);
				cvh.endLine();

			}
		} else {
			final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
			final PressurePlateStatistics.IMultiGaitCycleStatistics multi = PressurePlateStatistics.DEFAULT.getStatistics(pastXcycles, holder.time);
			final PressurePlateStatistics.IGaitCycleStatistics[] stats = multi.getCycleStatistics();

			final int cycleCount = stats.length;
			// Fainter traces as more cycles are stacked. For example, 4 cycles give 0.25^0.2 ≈
			// 0.76.
			gc.setGlobalAlpha(Math.pow(1.0 / cycleCount, 0.2));
			gc.setLineWidth(1.0);

			// The -100 copy uses the window one cycle earlier, so the left margin shows the cycles
			// that preceded those in the main area.
			plotPastCycles(data, moveXby, 0.0, yOffset, 0);
			plotPastCycles(data, moveXby, 0.0 - 100, yOffset, -1);
			plotPastCycles(data, moveXby, 0.0 + 100, yOffset, 0);
			plotEvents(eventColor.toString(), moveXby, yOffset, left, data);
		}

		gc.restore();
	}

	/**
	 * Computes left minus right per bin after applying each side's shift. The parameter
	 * moveRightBy shadows the field, and the caller passes the panel's shift.
	 */
	private void plotDiff(final PPGaitCycleData facL, final PPGaitCycleData facR, final String color, final double moveLeftBy, final double moveRightBy,
			final int binCount) {
		if (!showDifferencePlot()) {
			return;
		}
		gc.save();
		gc.setStrokeStyle(color);

		final double[] cycleL = extractGaitCycle(binCount, facL.getData());
		final double[] cycleR = extractGaitCycle(binCount, facR.getData());
		final double[] cycleDiff = new double[binCount];

		for (int i = 0; i < binCount; i++) {

			// Adding 200 keeps the modulo argument positive for shifts up to 200. For example,
			// with 100 bins, i = 10 and a shift of 50, (10 + 200 - 50) % 100 = 60, so bin 10 of
			// the difference uses the right curve at 60%.
			double xL = ((100.0 * i / binCount) + 200 - moveLeftBy) % 100.0;
			double di = (xL / 100.0) * binCount;
			int j = (int) Math.floor(di);
			double r = di - j;
			int jp1 = j + 1;
			// Indices wrap so that interpolation past the last bin reads from bin 0.
			j = j % binCount;
			jp1 = jp1 % binCount;
			final double yL = MathUtils.LinearInterpolation.INSTANCE.interpol(cycleL[j], cycleL[jp1], r);

			double xR = ((100.0 * i / binCount) + 200 - moveRightBy) % 100.0;
			di = (xR / 100.0) * binCount;
			j = (int) Math.floor(di);
			r = di - j;
			jp1 = j + 1;
			j = j % binCount;
			jp1 = jp1 % binCount;
			final double yR = MathUtils.LinearInterpolation.INSTANCE.interpol(cycleR[j], cycleR[jp1], r);

			cycleDiff[i] = yL - yR;
		}

		final double spacing = 5.0;
		final double minL = MathUtils.min(cycleL);
		final double maxL = MathUtils.max(cycleL);
		final double minR = MathUtils.min(cycleR);
		final double maxR = MathUtils.max(cycleR);
		// The scale is the largest difference the two ranges allow, plus 5. For example, maxL 110,
		// minR -5, maxR 105 and minL -3 give max(115, 108) + 5 = 120, which keeps the line inside
		// the strip.
		final double maxDiff = Math.max(maxL - minR, maxR - minL) + spacing;

		{
			cvh.clip(grfXlimStart, difYlimStart, grfXlimEnd - grfXlimStart, DIF_HEIGHT);
		}
		{
			cvh.setLineWidth(1.0);

			plotDiffLine(binCount, cycleDiff, maxDiff, 0.0);
			plotDiffLine(binCount, cycleDiff, maxDiff, 0.0 + 100);
			plotDiffLine(binCount, cycleDiff, maxDiff, 0.0 - 100);
		}

		gc.restore();
	}

	private void plotDiffLine(final int binCount, final double[] cycleDiff, final double maxDiff, final double xOffset) {
		// Runs one point past the last bin, wrapping j back to 0, so the line closes at x = 100.
		for (int i = 0; i <= binCount; i++) {
			final int j = i % binCount;
			final double x = (100.0 * i / binCount);
			double y = cycleDiff[j] / maxDiff;
			y = y * DIF_HEIGHT / 2.0;
			cvh.lineCoord(x + xOffset, difYlimStart + DIF_HEIGHT / 2.0 + y);
		}
		cvh.endLine();
	}

	/**
	 * Fills one cycle of bins from the most recent samples ending at indexInData, placed backwards
	 * from indexInCycle. For example, with 100 bins, index 250 and cycle position 30, sample 250
	 * goes to bin 30, 220 to bin 0 and 219 to bin 99, so bins after the current position hold the
	 * previous cycle. With fewer than binCount samples the remaining bins stay 0.
	 */
	private double[] extractGaitCycle(final int binCount, final double[] data) {
		final PPGaitCycleDataIndex di = holder.data.getCycleDataIndex(holder.time);
		final int idx = di.indexInData;
		final int cycleIndex = di.indexInCycle;

		final double[] cycle = new double[binCount];
		final int size = Math.min(idx + 1, binCount);
		for (int i = 0; i < size; i++) {
			final double d = data[idx - i];
			final int j = (binCount + cycleIndex - i) % binCount;
			cycle[j] = d;
		}
		return cycle;
	}

	/**
	 * Adds binCount + 1 points covering x = 0..100, or 100..0 when reversed so a band outline can
	 * be closed. Each point samples the cycle at x - moveXby with wrapping and linear
	 * interpolation, which shifts the curve right by moveXby.
	 */
	private void prepareLine(final int binCount, final double[] cycle, final boolean reverse, final double moveXby, final double xOffset, final double yOffset) {
		final int start = reverse ? binCount : 0;
		final int end = reverse ? 0 : binCount;
		final int inc = reverse ? -1 : 1;

		for (int i = start; i != end + inc; i = i + inc) {
			final double x = (100.0 * i / binCount);
			final double di = (((200.0 + x - moveXby) % 100.0) / 100.0) * binCount;
			int j = (int) Math.floor(di);
			final double r = di - j;
			int jp1 = j + 1;
			j = j % binCount;
			jp1 = jp1 % binCount;

			final double y = MathUtils.LinearInterpolation.INSTANCE.interpol(cycle[j], cycle[jp1], r);
			cvh.lineCoord(x + xOffset, y + yOffset);
		}
	}

	@Override
	public void paintContent(final PressurePlateDataClient plateData, final double dataTimeMillis) {
		if (plateData == null) {
			throw new NullPointerException();
		}
		// The holder decides whether the new data warrants a redraw. A false result skips repaint.
		if (!holder.update(plateData, dataTimeMillis)) {
			return;
		}

		repaint();
	}

	/**
	 * Prefixes every message with the simple class name.
	 */
	protected void log(final Level lvl, final String message) {
		ConsoleLog.log(lvl, getClass().getSimpleName() + " - " + message);
	}
}
