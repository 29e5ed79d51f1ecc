/*
 * A Raphael canvas that previews the combined opacity and color of two handle lists as a strip
 * over a striped background. updateHandles merges both lists into a list of sampling points from
 * position 0 to 1, filling each point's other channel by linear interpolation; draw maps each
 * neighbouring pair of points to pixels through scaleLeft and scaleWidth and paints a gradient
 * segment. draw runs on load, resize and rescale, but updateHandles does not call it. The merge
 * walks each list front to back, so it expects them ordered by relative position.
 */
package com.dalvelia.web.app.tfeditor.client.composite;

import com.hydro4ge.raphaelgwt.client.Raphael;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;

import java.util.ArrayList;
import java.util.List;

public class TFCompositePanel extends Raphael {

	/**
	 * Used for the first sampling point when a list is empty: transparent, and a packed color of
	 * 0.
	 */
	protected static final double defAlpha = 0.0;
	protected static final int defColor = 0;

	/**
	 * The background stripes alternate between these two colors.
	 */
	protected String colEven = "#ffffff";
	protected String colOdd = "#777777";

	protected int width;
	protected int height;

	protected double scaleLeft = 0.0;
	protected double scaleWidth = 1.0;

	/**
	 * Rebuilt by updateHandles and read by draw.
	 */
	protected List<SamplingPt> samplePts = new ArrayList<SamplingPt>();

	/**
	 * pos is a relative position, alpha an opacity, color a packed value that TFColorHandle's
	 * getters take apart.
	 */
	private class SamplingPt {
		public double pos;
		public double alpha;
		public int color;
	}

	public TFCompositePanel(int width, int height) {
		super(width, height);

		this.width = width;
		this.height = height;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		draw();
	}

	/**
	 * A null argument keeps that stripe's current color.
	 */
	public void setBackgroundColor(String even, String odd) {
		if (even != null)
			this.colEven = even;

		if (odd != null)
			this.colOdd = odd;
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;

		this.setSize(this.width, this.height);

		draw();
	}

	public void rescale(double scaleLeft, double scaleWidth) {
		this.scaleLeft = scaleLeft;
		this.scaleWidth = scaleWidth;

		draw();
	}

	public void updateHandles(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles) {
		samplePts.clear();
		this.updateBackground(alphaHandles, colorHandles);
	}

	/**
	 * Appends to samplePts without clearing it, so it relies on updateHandles clearing first.
	 */
	protected void updateBackground(List<TFAlphaHandle> alphaHandles, List<TFColorHandle> colorHandles) {
		// initialization: take 1st of each type as sampling point at pos=0
		SamplingPt first = new SamplingPt();
		first.pos = 0.0;
		first.alpha = (alphaHandles.size() == 0) ?
				defAlpha : alphaHandles.get(0).getAlpha();
		first.color = (colorHandles.size() == 0) ?
				defColor : colorHandles.get(0).getColor();

		samplePts.add(first);

		int currAlphaIdx = -1;
		int currColorIdx = -1;

		// skip all below, sharing same position as 1st entry
		while (currAlphaIdx + 1 < alphaHandles.size() &&
				alphaHandles.get(currAlphaIdx + 1).getRelPos() == first.pos)
			currAlphaIdx++;
		// Handles at exactly 0 are consumed here, so they do not add a second point at 0. If
		// several sit at 0, the first handle's value wins.
		while (currColorIdx + 1 < colorHandles.size() &&
				colorHandles.get(currColorIdx + 1).getRelPos() == first.pos)
			currColorIdx++;

		SamplingPt prev = first;
		SamplingPt curr = null;

		// 2.0 marks a list with no handles left; it is larger than any gap within 0..1. On a tie,
		// the color branch runs first and the alpha handle follows with distance 0, giving two
		// points at the same position. The loop ends once a point reaches 1.0.
		do {
			// determine distance to next handle for each type
			double alphaDist = (currAlphaIdx + 1 < alphaHandles.size()) ?
					alphaHandles.get(currAlphaIdx + 1).getRelPos() - prev.pos : 2.0;
			double colorDist = (currColorIdx + 1 < colorHandles.size()) ?
					colorHandles.get(currColorIdx + 1).getRelPos() - prev.pos : 2.0;

			// no more handles, fill up with last sampled value
			if (alphaDist == 2.0 && colorDist == 2.0) {
				curr = new SamplingPt();
				curr.pos = 1.0;
				curr.alpha = prev.alpha;
				curr.color = prev.color;

			// alpha handle closer than color handle
			} else if (alphaDist < colorDist) {
				curr = new SamplingPt();
				curr.pos = alphaHandles.get(currAlphaIdx + 1).getRelPos();
				curr.alpha = alphaHandles.get(currAlphaIdx + 1).getAlpha();

				// interpolate color to next color handle
				if (currColorIdx + 1 < colorHandles.size()) {
					TFColorHandle next = colorHandles.get(currColorIdx + 1);

					double p1 = prev.pos;
					double p2 = next.getRelPos();

					int c1_r = TFColorHandle.getRed(prev.color);
					int c1_g = TFColorHandle.getGreen(prev.color);
					int c1_b = TFColorHandle.getBlue(prev.color);

					int c2_r = next.getRed();
					int c2_g = next.getGreen();
					int c2_b = next.getBlue();

					// Example: prev at 0.2 with red 100, next color handle at 0.6 with red 200,
					// alpha handle at 0.3: 100 + 100 * (0.1 / 0.4) = 125. The cast truncates.
					int c_r = (int) (c1_r + (c2_r - c1_r) * ((curr.pos - p1) / (p2 - p1)));
					int c_g = (int) (c1_g + (c2_g - c1_g) * ((curr.pos - p1) / (p2 - p1)));
					int c_b = (int) (c1_b + (c2_b - c1_b) * ((curr.pos - p1) / (p2 - p1)));

					curr.color = TFColorHandle.toColor(c_r, c_g, c_b);

				// take previous color if no more handles
				} else {
					curr.color = prev.color;
				}

				currAlphaIdx++;

			// color handle closer than alpha handle
			} else {
				curr = new SamplingPt();
				curr.pos = colorHandles.get(currColorIdx + 1).getRelPos();
				curr.color = colorHandles.get(currColorIdx + 1).getColor();

				// interpolate alpha to next alpha handle
				if (currAlphaIdx + 1 < alphaHandles.size()) {
					TFAlphaHandle next = alphaHandles.get(currAlphaIdx + 1);

					double p1 = prev.pos;
					double p2 = next.getRelPos();

					double a1 = prev.alpha;
					double a2 = next.getAlpha();

					double a = a1 + (a2 - a1) * ((curr.pos - p1) / (p2 - p1));
					curr.alpha = a;

				// take previous alpha if no more handles
				} else {
					curr.alpha = prev.alpha;
				}

				currColorIdx++;
			}

			samplePts.add(curr);
			prev = curr;

		} while (curr.pos < 1.0);
	}

	public void draw() {
		this.clear();

		if (width <= 0)
			return;

		// draw background
		drawBackground(0, 0, width, 1.0);

		// draw opacity/color combination in-between
		if (samplePts.size() < 2)
			return;

		SamplingPt prev = samplePts.get(0);

		for (int i = 1 ; i < samplePts.size() ; i++) {
			SamplingPt curr = samplePts.get(i);

			// Example: scaleLeft 0.25, scaleWidth 0.5, width 400, pos 0.5 gives (0.5 - 0.25) / 0.5
			// = 0.5, or pixel 200.
			double prevScale = (prev.pos - scaleLeft) / scaleWidth;
			double currScale = (curr.pos - scaleLeft) / scaleWidth;

			drawSegment(0, (int) (prevScale * this.width), (int) (currScale * this.width),
					prev.alpha, TFColorHandle.toColorString(prev.color),
					curr.alpha, TFColorHandle.toColorString(curr.color));

			prev = curr;
		}
	}

	/**
	 * Both fill strings put fromRgb on the left and toRgb on the right. The rectangle's opacity is
	 * the lower opacity divided by the higher one; the first check keeps the divisor above zero.
	 * Example: fromO 0.8, toO 0.4 gives a rectangle opacity of 0.5 and stripes at 0.2.
	 */
	protected void drawSegment(int y, int from, int to, double fromO, String fromRgb, double toO, String toRgb) {
		// return immediately if segment is completely transparent
		if (fromO == 0.0 && toO == 0.0)
			return;

		// return if segment is invisible
		if (to - from <= 0)
			return;

		// draw segment with gradient
		if (fromO > toO) {
			Rect r = new Rect(this, from, y, to - from, height);
			r.attr("fill", "0-" + fromRgb + "-" + toRgb);
			r.attr("opacity", "" + toO / fromO);
			r.attr("stroke", "none");

			drawBackground(y, from, to, 1 - fromO);
		} else {
			Rect r = new Rect(this, from, y, to - from, height);
			r.attr("fill", "180-" + toRgb + "-" + fromRgb);
			r.attr("opacity", "" + fromO / toO);
			r.attr("stroke", "none");

			drawBackground(y, from, to, 1 - toO);
		}
	}

	/**
	 * Four stripes of height / 4 each. The integer division leaves a gap at the bottom: with a
	 * height of 30, the stripes are 7 px and cover 28 px.
	 */
	protected void drawBackground(int y, int from, int to, double o) {
		int stripH = height / 4;

		// draw background with stripes
		Rect r1 = new Rect(this, from, y, to - from, stripH);
		r1.attr("fill", colEven);
		r1.attr("opacity", "" + o);
		r1.attr("stroke", "none");

		Rect r2 = new Rect(this, from, y + stripH, to - from, stripH);
		r2.attr("fill", colOdd);
		r2.attr("opacity", "" + o);
		r2.attr("stroke", "none");

		Rect r3 = new Rect(this, from, y + 2* stripH, to - from, stripH);
		r3.attr("fill", colEven);
		r3.attr("opacity", "" + o);
		r3.attr("stroke", "none");

		Rect r4 = new Rect(this, from, y + 3*stripH, to - from, stripH);
		r4.attr("fill", colOdd);
		r4.attr("opacity", "" + o);
		r4.attr("stroke", "none");
	}
}
