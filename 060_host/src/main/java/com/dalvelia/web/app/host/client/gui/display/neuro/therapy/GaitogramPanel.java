/*
 * Draws gait data from the holder's pressure-plate channels onto a canvas as a body trajectory in
 * the BODY_X/BODY_Y plane. Normally this is a recent time series with its mean path and per-foot
 * stance lines. When events are shown, it is instead an index range spanning recent gait events,
 * with markers for each event. paintContent passes new data through the holder and then repaints,
 * and the therapy manager's cycle listener and the popup menu's view and event toggles also call
 * repaint. staticView selects the canvas limits, the x channel and whether foot-plate offsets are
 * added, so applyLimits must run after any change to it.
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
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleData;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;
import com.dalvelia.shared.vec.Point2;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class GaitogramPanel extends AbsolutePanel implements INeuroTherapyPanel, IDecorated {

	private Canvas cv;
	private Context2d gc;
	/**
	 * Keeps the latest data and time; repaint draws nothing until it holds data.
	 */
	private PressureDataHolder holder = new PressureDataHolder();
	private CanvasHelper cvh;

	private boolean staticView = false;
	private boolean showEvents = false;

	private HtmlColor colorBackground = ITherapyConstants.colorBackground;
	private HtmlColor color1 = new HtmlColor(0, 0, 0, 1);

	private HtmlColor colorLeft = ITherapyConstants.colorLeft;
	private HtmlColor colorRight = ITherapyConstants.colorRight;
	private HtmlColor colorBody = ITherapyConstants.colorBody;

	public GaitogramPanel() {
		// On a dark background (luminance below 0.5) the black zero-line color becomes white and
		// the right-foot color is scaled by 1.3, e.g. blue 178 becomes 231.4.
		if (colorBackground.luminance() < 0.5) {
			color1 = color1.invert();
			colorRight = colorRight.multiply(1.3);
		}
		cv = Canvas.createIfSupported();
		gc = cv.getContext2d();
		cvh = new CanvasHelper(cv);
		cvh.switchXY = true;
		cvh.keepAspectRatio = true;
		cvh.mathCoordSystem = true;
		applyLimits();
		cvh.setReferenceSize(325);
		add(cv);
		// Repaints on every cycle change the manager reports, ignoring the passed number.
		TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {

			@Override
			public void cyclesChanged(int number) {
				GaitogramPanel.this.repaint();
			}
		});
	}

	public void setShowEvents(boolean show) {
		// Returning early when nothing changes lets the toggling executeSwitchEvents always end
		// with showEvents equal to show.
		if (showEvents == show)
			return;
		holder.updatePerCycle = show;
		executeSwitchEvents();
	}

	public boolean getShowEvents() {
		return showEvents;
	}

	@Override
	public void fillMenu(final PopupPanel popup) {
		MenuBar menu = new MenuBar(true);
		// Each label names the mode a click switches to, not the current one.
		String txtView = staticView ? "Dynamic View" : "Static View";
		MenuItem itemView = new MenuItem(txtView, true, new Command() {

			@Override
			public void execute() {
				popup.hide();
				executeStaticDynamicSwitch();
			}
		});
		String txtEvents = showEvents ? "Hide Events" : "Show Events";
		MenuItem itemEvents = new MenuItem(txtEvents, true, new Command() {

			@Override
			public void execute() {
				popup.hide();
				setShowEvents(!showEvents);
			}
		});
		menu.addItem(itemView);
		menu.addItem(itemEvents);
		menu.setVisible(true);
		popup.add(menu);
	}

	@Override
	public void setDecorator(IDecorator decorator) {
		decorator.setMenuAvailable(true);
	}

	/**
	 * Static and dynamic views use different canvas limits, so this must run after staticView
	 * changes and before the next repaint.
	 */
	private void applyLimits() {
		if (staticView)
			cvh.setLimits(-220, 130, -150, 150);
		else
			cvh.setLimits(-440, 300, -150, 150);
	}

	protected void executeSwitchEvents() {
		showEvents = !showEvents;
		repaint();
	}

	public void setStaticView(boolean staticView) {
		this.staticView = staticView;
		// Limits are reapplied before repainting so the new view draws in its own range.
		applyLimits();
		repaint();
	}

	protected void executeStaticDynamicSwitch() {
		setStaticView(!staticView);
	}

	@Override
	public void setPixelSize(int w, int h) {
		super.setPixelSize(w, h);
		setWidgetPosition(cv, 0, 0);
		// Setting the coordinate space to the pixel size keeps one drawing unit per pixel, and the
		// helper then recomputes its mapping from the new space.
		cv.setPixelSize(w, h);
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);
		cvh.updateCoordinateSpace();
	}

	@Override
	public void repaint() {
		if (holder.data == null)
			return;

		// The static view plots plain body x, while the dynamic view uses the BODY_X_PLUS_PLATE
		// channel.
		PPGaitCycleData bX = staticView ? holder.data.getCycleData(PPChannelId.BODY_X)
				: holder.data.getCycleData(PPChannelId.BODY_X_PLUS_PLATE);
		PPGaitCycleData bY = holder.data.getCycleData(PPChannelId.BODY_Y);
		final int binCount = holder.data.getBinsPerCycle();
		// State saved here is restored after all drawing, so stroke and width changes below don't
		// carry into the next paint.
		gc.save();
		cvh.reset();
		{
			gc.setFillStyle(colorBackground.toString());
			gc.fillRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());
			if (staticView)
				drawFeet();
			{ // zero line
				gc.setStrokeStyle(color1.toString());
				cvh.setLineWidth(0.5);
				cvh.lineCoord(cvh.getXFrom(), 0);
				cvh.lineCoord(cvh.getXTo(), 0);
				cvh.endLine();
			}
			final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
			if (showEvents)
			{ // semi-static display showing full trajectories
				// MAX_VALUE and -1 mean no range yet; endIdx stays -1 when no single-cycle
				// statistics are found, and then nothing is drawn.
				int startIdx = Integer.MAX_VALUE, endIdx = -1;
				// Asks for one cycle more than the past-cycle count so that the last entry can act
				// as the current cycle.
				final PressurePlateStatistics.IMultiGaitCycleStatistics multi = PressurePlateStatistics.DEFAULT
						.getStatistics(pastXcycles + 1, holder.time);
				final PressurePlateStatistics.IGaitCycleStatistics[] stats = multi.getCycleStatistics();
				for (int i = 0; i < stats.length; i++) {
					PressurePlateStatistics.IGaitCycleStatistics st = stats[i];
					if (st instanceof PressurePlateStatistics.ISingleGaitCycleStatistics) {
						PressurePlateStatistics.ISingleGaitCycleStatistics singleStat = (PressurePlateStatistics.ISingleGaitCycleStatistics) st;
						PressurePlateStatistics.GaitEvent hsl = singleStat.getEvent(true, true);
						PressurePlateStatistics.GaitEvent tol = singleStat.getEvent(true, false);
						PressurePlateStatistics.GaitEvent hsr = singleStat.getEvent(false, true);
						PressurePlateStatistics.GaitEvent tor = singleStat.getEvent(false, false);
						// The last entry is treated as the current cycle only when the full number
						// of cycles is available and past cycles have set a range. Otherwise it
						// only widens the index range like the past cycles do.
						if (i >= stats.length - 1 && stats.length >= pastXcycles + 1 && endIdx != -1) {
							// current cycle
							int thisEndIdx = Math.max(hsl.upperIndex,
									Math.max(tol.upperIndex, Math.max(hsr.upperIndex, tor.upperIndex)));
							// If the current cycle's latest event lies before startIdx, start
							// candidates reach down to it; otherwise startIdx is the only
							// candidate.
							int lowerIdx = Math.min(startIdx, thisEndIdx);
							// End candidates run up to half a cycle past endIdx, capped at the
							// last sample: with binCount 100, endIdx 250 and 300 samples, upperIdx
							// is min(300, 299) = 299.
							int upperIdx = Math.min(endIdx + binCount / 2, bX.getLength() - 1);
							int closestStartIdx = lowerIdx, closestEndIdx = endIdx;
							double minDist = Double.MAX_VALUE;
							// Picks the start and end pair whose body points lie closest together,
							// so the drawn path nearly closes; on ties the first pair found is
							// kept.
							for (int ei = endIdx; ei <= upperIdx; ei++) {
								double xEnd = bX.get(ei);
								double yEnd = bY.get(ei);
								for (int j = lowerIdx; j <= startIdx; j++) {
									double xj = bX.get(j);
									double yj = bY.get(j);
									double dx = xj - xEnd;
									double dy = yj - yEnd;
									double dist = Math.sqrt(dx * dx + dy * dy);
									if (dist < minDist) {
										minDist = dist;
										closestStartIdx = j;
										closestEndIdx = ei;
									}
								}
							}
							startIdx = closestStartIdx;
							endIdx = closestEndIdx;
							// The current cycle is the last entry, so the scan stops here.
							break;
						} else {
							// Past cycles widen the range to their earliest lower and latest upper
							// event index.
							startIdx = Math.min(startIdx, Math.min(hsl.lowerIndex,
									Math.min(tol.lowerIndex, Math.min(hsr.lowerIndex, tor.lowerIndex))));
							endIdx = Math.max(endIdx, Math.max(hsl.upperIndex,
									Math.max(tol.upperIndex, Math.max(hsr.upperIndex, tor.upperIndex))));
						}
					}
				}
				if (endIdx != -1) {
					// Fades as more cycles are included: 4 entries give 0.25^0.4 ≈ 0.57.
					double alpha = Math.pow(1.0 / stats.length, 0.4);
					{ // body trajectory - current cycle
						gc.setStrokeStyle(colorBody.derive(alpha).toString());
						gc.setLineWidth(1);
						for (int i = startIdx; i <= endIdx; i++)
							cvh.lineCoord(bX.get(i), bY.get(i));
						cvh.endLine();
					}
					// dashed connection between start and end of the trajectory
					cvh.setLineDash(2, 3);
					cvh.lineCoord(bX.get(startIdx), bY.get(startIdx));
					cvh.lineCoord(bX.get(endIdx), bY.get(endIdx));
					cvh.endLine();
					// Resets the dash so that later strokes are solid.
					cvh.setLineDash();
					// Event markers run their own statistics query for pastXcycles cycles, one
					// fewer than above.
					plotEvents(colorLeft.toString(), true, bX, bY);
					plotEvents(colorRight.toString(), false, bX, bY);
				}
			} // semi-static display
			else { // full time series
				// The window ends at the sample for the holder's time and reaches back pastXcycles
				// cycles, clamped at 0.
				int endIdx = holder.data.getCycleDataIndex(holder.time).indexInData;
				int startIdx = Math.max(0, endIdx - pastXcycles * binCount);
				// Example: endIdx 250, binCount 100 and 3 past cycles give startIdx 0 and
				// round(2.5) = 3, so alpha ≈ 0.58; the floor of 1 avoids dividing by zero.
				int cyclesAvailable = (int) Math.max(1, Math.round((endIdx - startIdx) / (double) binCount));
				double alpha = Math.pow(1.0 / cyclesAvailable, 0.5);
				{ // current data
					gc.setStrokeStyle(colorBody.derive(alpha).toString());
					gc.setLineWidth(1);
					for (int i = startIdx; i <= endIdx; i++)
						cvh.lineCoord(bX.get(i), bY.get(i));
					// Extends the line to the value interpolated at the exact time when endIdx is
					// still inside the data.
					if (endIdx < bX.getLength()) {
						double x = holder.data.getCycleDataInterpolated(bX, holder.time);
						double y = holder.data.getCycleDataInterpolated(bY, holder.time);
						cvh.lineCoord(x, y);
					}
					cvh.endLine(false);
				}
				PPChannelStatistics channelStats = TherapyManager.INSTANCE.getChannelStats();
				double[] bXmean = channelStats.getMean(bX.id);
				double[] bYmean = channelStats.getMean(bY.id);
				{ // mean trajectory
					gc.setStrokeStyle(colorBody.toString());
					cvh.setLineWidth(2);
					// Walks back one cycle from endIdx - 1, using the same absolute indices into
					// the mean arrays and skipping any index outside them.
					for (int i = 0; i < binCount; i++) {
						int j = endIdx - 1 - i;
						if (j < 0 || j >= bXmean.length || j >= bYmean.length)
							continue;
						cvh.lineCoord(bXmean[j], bYmean[j]);
					}
					cvh.endLine(true);
				}
				// Stance samples with a weight below 4 are not drawn.
				final double minWeight = 4;
				PPGaitCycleData s = holder.data.getCycleData(PPChannelId.SYNC_DEG);
				{ // left foot
					PPGaitCycleData lX = holder.data.getCycleData(PPChannelId.FOOT_L_X);
					PPGaitCycleData lY = holder.data.getCycleData(PPChannelId.FOOT_L_Y);
					PPGaitCycleData lW = holder.data.getCycleData(PPChannelId.FOOT_L_W);
					PPGaitCycleData lFPX = holder.data.getCycleData(PPChannelId.FOOTPLATE_L_X);
					plotStanceLines(lX, lY, lW, s, lFPX, 0, colorLeft, alpha, minWeight, startIdx, endIdx);
				}
				{ // right foot, sync shifted by half a cycle
					PPGaitCycleData rX = holder.data.getCycleData(PPChannelId.FOOT_R_X);
					PPGaitCycleData rY = holder.data.getCycleData(PPChannelId.FOOT_R_Y);
					PPGaitCycleData rW = holder.data.getCycleData(PPChannelId.FOOT_R_W);
					PPGaitCycleData rFPX = holder.data.getCycleData(PPChannelId.FOOTPLATE_R_X);
					plotStanceLines(rX, rY, rW, s, rFPX, 50, colorRight, alpha, minWeight, startIdx, endIdx);
				}
			} // full time series
		} // content, restore gc
		gc.restore();
	} // repaint

	private void drawFeet() {
		if (!cvh.switchXY)
			return; // only drawn correctly with swapped axes
		TherapyManager mgr = TherapyManager.INSTANCE;
		// Skips drawing until the manager's foot images are ready.
		if (!mgr.imagesReady())
			return;
		// The separate save and restore keep the 0.1 global alpha away from the rest of the paint.
		gc.save();
		cvh.reset();
		final double alpha = 0.1;
		gc.setGlobalAlpha(alpha);
		ImageElement footImg = mgr.getFootImage(true);
		Point2 footPos = mgr.getFootPosition(true);
		Point2 footSize = mgr.getFootSize();
		cvh.drawImage(footImg, footPos.x, footPos.y, footSize.x, footSize.y);
		footImg = mgr.getFootImage(false);
		footPos = mgr.getFootPosition(false);
		cvh.drawImage(footImg, footPos.x, footPos.y, footSize.x, footSize.y);
		gc.restore();
	}

	/**
	 * For each single-cycle statistic, draws a rectangle at the body position of the event fetched
	 * with true and a circle at the one fetched with false; the color parameter hides the field of
	 * the same name.
	 */
	private void plotEvents(String color1, boolean left, PPGaitCycleData bodX, PPGaitCycleData bodY) {
		gc.save();
		gc.setStrokeStyle(color1);
		cvh.setLineWidth(1.5);
		final int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
		final PressurePlateStatistics.IMultiGaitCycleStatistics multi = PressurePlateStatistics.DEFAULT
				.getStatistics(pastXcycles, holder.time);
		final PressurePlateStatistics.IGaitCycleStatistics[] stats = multi.getCycleStatistics();
		final int cycleCount = stats.length;
		final double alphaFactor = 0.1;
		// Alpha is (1/n)^0.1, so many cycles fade only slightly: 10 cycles give about 0.79.
		gc.setGlobalAlpha(Math.pow(1.0 / cycleCount, alphaFactor));
		for (PressurePlateStatistics.IGaitCycleStatistics s : stats) {
			if (s instanceof PressurePlateStatistics.ISingleGaitCycleStatistics) {
				PressurePlateStatistics.ISingleGaitCycleStatistics singleStat = (PressurePlateStatistics.ISingleGaitCycleStatistics) s;
				PressurePlateStatistics.GaitEvent e = singleStat.getEvent(left, true);
				double x = e.eventValue(bodX);
				double y = e.eventValue(bodY);
				// Width comes from the y range and height from the x range because the axes are
				// swapped; ranges of 300 and 740 give size ≈ 20 and height ≈ 8.1.
				double spaceWidth = cvh.getYTo() - cvh.getYFrom();
				double spaceHeight = cvh.getXTo() - cvh.getXFrom();
				double size = 0.045 * Math.max(spaceWidth, spaceHeight) * 0.6;
				double rel = spaceWidth / spaceHeight;
				double w = size, h = size * rel;
				cvh.rect(x - w / 2, y - h / 2, w, h);
				gc.stroke();
				e = singleStat.getEvent(left, false);
				double x1 = e.eventValue(bodX);
				double y1 = e.eventValue(bodY);
				double size1 = cvh.scaleUnit(0.045 * 80);
				cvh.circle(x1, y1, size1, true, false);
			}
		}
		gc.restore();
	}

	/**
	 * @param aS
	 *            [deg] i.e. current stance value [%] = s/360 * 100
	 */
	private void plotStanceLines(PPGaitCycleData aX, PPGaitCycleData aY, PPGaitCycleData aW, PPGaitCycleData aS,
			PPGaitCycleData fpX, double syncCorr, HtmlColor color, double alpha, final double minWeight, int startIdx,
			int endIdx) {
		// Draws one foot's stance path from startIdx to endIdx, then its mean stance path over the
		// cycle before endIdx.
		gc.save();
		// Stance is the part of the shifted cycle from 10 to 50 percent.
		double stanceStart = 10, stanceEnd = 50;
		gc.setStrokeStyle(color.derive(alpha).toString());
		gc.setLineWidth(1);
		for (int i = startIdx; i <= endIdx; i++) {
			double w = aW.get(i);
			// Turns the sync angle into a wrapped percentage: with syncCorr 50, 270° gives (50 +
			// 75) % 100 = 25, inside stance, while 90° gives 75, outside it.
			double s = (syncCorr + aS.get(i) / 360.0 * 100) % 100;
			if (!(s >= stanceStart && s <= stanceEnd && w >= minWeight)) {
				// Ending the line at each non-stance sample leaves gaps, so separate stance phases
				// are not joined.
				cvh.endLine();
				continue;
			}
			final double fpx = fpX.get(i);
			double x = aX.get(i);
			double y = aY.get(i);
			// Only the dynamic view adds the foot-plate x offset.
			if (staticView)
				cvh.lineCoord(x, y);
			else
				cvh.lineCoord(x + fpx, y);
		}
		// The interpolated point at the exact time is added only if it also passes the stance and
		// weight test.
		if (endIdx < aX.getLength()) {
			double wint = holder.data.getCycleDataInterpolated(aW, holder.time);
			double sint = (syncCorr + holder.data.getCycleDataInterpolated(aS, holder.time) / 360.0 * 100) % 100;
			if (sint >= stanceStart && sint <= stanceEnd && wint >= minWeight) {
				double xint = holder.data.getCycleDataInterpolated(aX, holder.time);
				double yint = holder.data.getCycleDataInterpolated(aY, holder.time);
				double fpxint = holder.data.getCycleDataInterpolated(fpX, holder.time);
				if (staticView)
					cvh.lineCoord(xint, yint);
				else
					cvh.lineCoord(xint + fpxint, yint);
			}
		}
		cvh.endLine();
		gc.setStrokeStyle(color.toString());
		cvh.setLineWidth(2);
		PPChannelStatistics channelStats = TherapyManager.INSTANCE.getChannelStats();
		double[] aXmean = channelStats.getMean(aX.id);
		double[] aYmean = channelStats.getMean(aY.id);
		double[] aWmean = channelStats.getMean(aW.id);
		double[] aSmean = channelStats.getMean(aS.id);
		double[] fpXmean = channelStats.getMean(fpX.id);
		// Indices are checked against the x mean's length only.
		final int dataCount = aXmean.length;
		final int binCount = holder.data.getBinsPerCycle();
		// i runs up to binCount inclusive, one step more than the body mean path.
		for (int i = 0; i <= binCount; i++) {
			int j = endIdx - 1 - i;
			if (j >= dataCount || j < 0)
				continue;
			double w = aWmean[j];
			double s = (syncCorr + aSmean[j] / 360.0 * 100) % 100;
			if (!(s >= stanceStart && s <= stanceEnd && w >= minWeight)) {
				cvh.endLine();
				continue;
			}
			final double fpx = fpXmean[j];
			double x = aXmean[j];
			double y = aYmean[j];
			if (staticView)
				cvh.lineCoord(x, y);
			else
				cvh.lineCoord(x + fpx, y);
		}
		cvh.endLine();
		gc.restore();
	}

	@Override
	public void paintContent(final PressurePlateDataClient plateData, final double dataTimeMillis) {
		// A null argument fails at once, and repaint runs only when the holder's update returns
		// true.
		if (plateData == null)
			throw new NullPointerException();
		if (!holder.update(plateData, dataTimeMillis))
			return;
		repaint();
	}

	private void log(Level lvl, String message) {
		// Prefixes each message with the simple class name.
		ConsoleLog.log(lvl, getClass().getSimpleName() + " - " + message);
	}

}
