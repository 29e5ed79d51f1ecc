package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.TextMetrics;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.AbsolutePanel;

import java.util.Date;

/**
 * Draws time grid lines and date/time labels into a canvas whose coordinate space is scaled by
 * canvasScale.
 */
public class TimeLinePanel extends AbsolutePanel {

	public final static DateTimeFormat dateFmt = DateTimeFormat.getFormat("yyyy-MM-dd");
	public final static DateTimeFormat timeFmt = DateTimeFormat.getFormat("HH:mm:ss");
	
	private double canvasScale;
	private Canvas canvas; 
	private Context2d gc;
	
	private int canvasPixelW;
	private int canvasPixelH;
	private int canvasCoordW;
	private int canvasCoordH;
	
	/**
	 * -1 means not yet computed; it is worked out from the trafo on first use.
	 */
	private long gridStepMinor = -1; 
	
	
	
	/**
	 * Create new panel.
	 * @param canvasScale - Used for drawing into a canvas which pixel dimensions are scaled.
	 */ 
	public TimeLinePanel (double canvasScale) {
		this.canvasScale = canvasScale;
		
		setStylePrimaryName("neuro-timelinepanel");
		
		// The canvas.
		canvas = Canvas.createIfSupported();
		gc = canvas.getContext2d();
		add(canvas);
	}
	
	public long getGridStepMinor () {
		return gridStepMinor;
	}
	
	public void setGridStepMinor (long gridStepMinor) {
		this.gridStepMinor = gridStepMinor;
	}
	
	/**
	 * Caches the minor step on first use, but the major step is computed again on every call.
	 */
	public long getGridStepMajor (NeuroTrafo trafo) {
		if (gridStepMinor == -1) {
			gridStepMinor = calcGridStepMinor (gc, trafo);
		}
		return calcGridStepMajor (gc, trafo, gridStepMinor);
	}
	
	/**
	 * Returns the time line canvas.
	 * 
	 * @return - The canvas on which the time line is painted.
	 */
	public Canvas getCanvas () {
		return canvas;
	}
	
	@Override
	public void setPixelSize (int w, int h) {
		super.setPixelSize(w, h);
		canvasPixelW = w;
		canvasPixelH = h;
		// The backing store is scaled by canvasScale, so 100 px at scale 2 gives 200 coordinates.
		canvasCoordW = (int)Math.round(canvasPixelW * canvasScale);
		canvasCoordH = (int)Math.round(canvasPixelH * canvasScale);
		canvas.setPixelSize(canvasPixelW, canvasPixelH);
		canvas.setCoordinateSpaceWidth(canvasCoordW);
		canvas.setCoordinateSpaceHeight(canvasCoordH);
	}

	/**
	 * Paints grid and timestamps into the canvas.
	 * @param trafo - Unit transformation of view.
	 * @param viewFirstSampleMillis - The time (relative to the recording's start) of the trafo's first visible sample.
	 * @param viewLastSampleMillis - The time (relative to the recording's start) of the trafo's last visible sample.
	 * @param color - Grid color.
	 */
	public void paint (NeuroTrafo trafo, long dataAcqTimeMillis, long viewFirstSampleMillis, long viewLastSampleMillis, String color) {
		final int w = canvasCoordW;
		final int h = canvasCoordH;
		// The panel itself always paints the major grid with labels, using the cached minor step.
		paintMajor (gc, 0, 0, w, h, trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, color, gridStepMinor, true);
	}
	
	/**
	 * Paints the minor grid into the gc.
	 * 
	 * @param gc - The graphics context.
	 * @param x - Top-left corner.
	 * @param y - Top-left corner.
	 * @param w - Width of rectangle to be drawn.
	 * @param h - Height of rectangle to be drawn.
	 * @param trafo - Unit transformation of view.
	 * @param viewFirstSampleMillis - The time (relative to the recording's start) of the trafo's first visible sample.
	 * @param viewLastSampleMillis - The time (relative to the recording's start) of the trafo's last visible sample.
	 * @param color - Grid color.
	 * @param gridStepMinor - See {@link #getGridStepMinor()}.
	 */
	public void paintMinor (Context2d gc, int x, int y, int w, int h, NeuroTrafo trafo, long dataAcqTimeMillis, long viewFirstSampleMillis, long viewLastSampleMillis, String color, long gridStepMinor) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (viewLastSampleMillis <= viewFirstSampleMillis) {
			return;
		}
		if (trafo.getViewScaleX() <= 0) {
			return;
		}
		if (gridStepMinor == -1) {
			gridStepMinor = calcGridStepMinor(gc, trafo);
		}
		long gridStepMajor = calcGridStepMajor(gc, trafo, gridStepMinor);
		paint (gc, x, y, w, h, trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, color, gridStepMinor, gridStepMajor, false);
	}

	/**
	 * Paints the major grid and optionally timestamps into the gc.
	 * 
	 * @param gc - The graphics context.
	 * @param x - Top-left corner.
	 * @param y - Top-left corner.
	 * @param w - Width of rectangle to be drawn.
	 * @param h - Height of rectangle to be drawn.
	 * @param trafo - Unit transformation of view.
	 * @param viewFirstSampleMillis - The time (relative to the recording's start) of the trafo's first visible sample.
	 * @param viewLastSampleMillis - The time (relative to the recording's start) of the trafo's last visible sample.
	 * @param color - Grid color.
	 * @param gridStepMinor - See {@link #getGridStepMinor()}.
	 * @param paintText - If true also timestamps will be displayed.
	 */
	public void paintMajor (Context2d gc, int x, int y, int w, int h, NeuroTrafo trafo, long dataAcqTimeMillis, long viewFirstSampleMillis, long viewLastSampleMillis, String color, long gridStepMinor, boolean paintText) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (viewLastSampleMillis <= viewFirstSampleMillis) {
			return;
		}
		if (trafo.getViewScaleX() <= 0) {
			return;
		}
		if (gridStepMinor == -1) {
			gridStepMinor = calcGridStepMinor(gc, trafo);
		}
		long gridStepMajor = calcGridStepMajor(gc, trafo, gridStepMinor);
		// Passes the major step as the line step, so only major lines are drawn.
		paint (gc, x, y, w, h, trafo, dataAcqTimeMillis, viewFirstSampleMillis, viewLastSampleMillis, color, gridStepMajor, gridStepMajor, paintText);
	}
	
	private void paint (Context2d gc, int x, int y, int w, int h, NeuroTrafo trafo, long dataAcqTimeMillis, long viewFirstSampleMillis, long viewLastSampleMillis, String color, long gridStep, long gridStepMajor, boolean paintText) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (gridStep <= 0) {
			return;
		}
		if (viewLastSampleMillis <= viewFirstSampleMillis) {
			return;
		}
		if (trafo.getViewScaleX() <= 0) {
			return;
		}

		Date date = null;
		double dateY = -1;
		double timeY = -1;
		
		gc.setStrokeStyle(color);
		gc.setLineWidth(1);

		if (paintText) {
			date = new Date();
			// The label font height is 40% of the canvas height.
			int fh = setFont (gc);

			gc.setFillStyle("#e0e0e0"); 
			gc.fillRect(x, y, w, h);
			gc.setFillStyle("#000000"); 
			
			// Date label in the upper half and time label in the lower half, placed near the
			// vertical centre of each half.
			dateY = y + h/4 + fh/2;
			timeY = y + h/2 + h/4 + fh/2 - 1;
		}

		final double y1 = y;
		final double y2 = y + h;
		
		// Draw grid lines.
		long gridOffset = -(viewFirstSampleMillis % gridStep);
		long timeOffset = viewFirstSampleMillis / gridStep;

		// The end time is rounded up to the next major step after the last sample.
		long maxTime = (viewLastSampleMillis / gridStepMajor + 1) * gridStepMajor;
		double maxX = x + trafo.ms2pix(gridOffset + (viewLastSampleMillis / gridStepMajor + 1) * gridStepMajor);
		double clearW = w - maxX;
		// Fills with the parent's background colour to the right of the last grid line, wiping
		// what was painted there before.
		if (clearW > 0) {
			gc.setFillStyle(getParent().getElement().getStyle().getBackgroundColor());
			gc.fillRect(maxX, y, clearW, h);
			gc.setFillStyle("#000000");
		}
		
		int i = 0;
		while (true) {
			double gridTimeRel = gridStep * i;
			double gridTimeAbs = gridStep * (timeOffset + i);
			i++;
			if (gridTimeAbs > maxTime) {
				break;
			}
			double lx = x + trafo.ms2pix(gridOffset + gridTimeRel);
			if (lx >= w) {
				break;
			}
			gc.beginPath();
			// The half-pixel shift places the 1-px line on a pixel centre so it stays sharp.
			gc.moveTo(lx+0.5, y1);
			gc.lineTo(lx+0.5, y2);
			gc.stroke();

			if (!paintText) {
				continue;
			}

			long timeAbs = (long)gridTimeAbs + dataAcqTimeMillis;
			// No label is drawn for the final line at maxTime.
			if (gridTimeAbs >= maxTime) {
				break;
			}

			date.setTime(timeAbs);
			String strDate = dateFmt.format(date);
			String strTime = timeFmt.format(date);
			
			gc.fillText(strDate, lx + 5, dateY);
			gc.fillText(strTime, lx + 5, timeY);
		}
		
	}
	
	/**
	 * The minor step covers at least 10 mm, rounded up to whole seconds; 2300 ms becomes 3000.
	 */
	private long calcGridStepMinor (Context2d gc, NeuroTrafo trafo) {
		double minMM = 10;
		long minMS = (long)Math.ceil(trafo.mm2ms(minMM));
		
		// Round up to the next time value in seconds.
		long n = (long)Math.ceil(minMS / 1000.0);
		minMS = 1000 * n;
		
		return minMS;
	}

	private long calcGridStepMajor (Context2d gc, NeuroTrafo trafo, long gridStepMinor) {
		setFont (gc);
		// The width of a sample string sets the least spacing between labels.
		TextMetrics textSize = gc.measureText("XXXX-XX-XX---");
		
		long minMS = (long)Math.ceil(trafo.pix2ms(textSize.getWidth()));
		
		// Round up to the next time value given by gridStepMinor.
		int n = (int)Math.ceil((double)minMS / gridStepMinor);
		minMS = gridStepMinor * n;
		
		return minMS;
	}
	
	private int setFont (Context2d gc) {
		int h = canvasCoordH;
		int fh = (int)(h * 0.4);
		String font = gc.getFont();
		// Keeps the font family and replaces only the size before the first space.
		gc.setFont(fh+"px "+font.substring(font.indexOf(' ') + 1));
		return fh;
	}
	
}
