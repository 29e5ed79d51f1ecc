/*
 * Builds a JSON overlay of localizer lines for one markup and, when a Graphics2D is given, also
 * draws those lines onto it. A visual is either active or passive. A passive visual draws nothing:
 * it only watches its renderer's pixel ticket and asks the markup to refresh when that ticket
 * changes. An active visual maps the trafo stack and takes the markup's renderers. It builds or
 * reuses the Intersection objects cached for that renderer list and projects them through the
 * data-to-display matrix into visible and all-lines arrays. It then writes the overlay fields and
 * the draw commands, and burns the lines in. finish() unregisters the visual from the markup in
 * the way that matches its role.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoGeometry;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizerMarkupVisual extends InteractiveMarkupVisual<LocalizerMarkup> {

	/**
	 * True makes this visual draw the overlay and report the markup's pixel ticket; false makes it
	 * a passive watcher that reports ticket 0 and removes its renderer from the markup on finish.
	 */
	protected boolean active;

	protected TrafoStack tStackRenderer;
	protected IRenderer renderer;
	protected TrafoGeometry geo;

	// sorting
	protected static class RendererSorter implements Comparator<IRenderer> {
		// ---members---
		protected Map<String, Integer> lookup = new HashMap<String, Integer>();

		// ---methods---
		@Override
		public int compare(IRenderer o1, IRenderer o2) {
			try {
				// Orders renderers by the number after the "ren." prefix, so "ren.2" comes before
				// "ren.10" (2 - 10 < 0), which a plain string comparison would not give.
				return get(o1.getRendererId()) - get(o2.getRendererId());
			} catch (Throwable th) {
				// Any failure while comparing, such as an id without a numeric suffix, is logged
				// and the two renderers count as equal.
				th.printStackTrace();
				return 0;
			}
		}

		protected int get(String id) {
			// The parsed suffix is remembered per id; a new sorter is made for each sort, so the
			// lookup only lives for that one sort.
			Integer val = lookup.get(id);
			if (val == null) {
				String idx = id.substring("ren.".length());
				lookup.put(id, val = Integer.parseInt(idx));
			}
			return val.intValue();
		}
	}

	// framebuffer
	protected int ticketRenderer;

	// cache
	protected Map<List<IRenderer>, IntersectionContext> cache = new HashMap<List<IRenderer>, IntersectionContext>();

	// ===Interface===
	public LocalizerMarkupVisual(LocalizerMarkup markup, TrafoStack tStackRenderer, IRenderer renderer, boolean active) {
		super(markup);
		this.active = active;
		this.tStackRenderer = tStackRenderer;
		this.markup = markup;
		this.renderer = renderer;
		// The geometry is read once here; draw2d uses it to choose the renderer list and to decide
		// what a passive visual does.
		this.geo = tStackRenderer.getGeometry();
	}

	@Override
	public void meta2d(JSONObject content) {
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		if (trafoMap == null)
			return;
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// checks
		if (!active) {
			// Passive, non-planar case: when the renderer's pixel ticket differs from the one last
			// seen (the field starts at 0), bump the markup's navigation ticket and update its
			// display once, then remember the new ticket.
			if (geo != TrafoGeometry.Planar) {
				int ticket = tStackRenderer.getPixelTicket();
				if (ticketRenderer != ticket) {
					markup.incNaviTicket();
					markup.updateDisplay();
					this.ticketRenderer = ticket;
				}
			}
			return;
		}

		// get transformation
		TrafoStack tStack = StateMapper.mapTrafoStack(trafoMap, tStackRenderer);

		// get intersections
		List<IRenderer> rens = geo != TrafoGeometry.InPlane ? markup.getRenderers() : markup.getAllRenderers();
		// InPlane geometry uses every renderer of the markup; the other geometries use
		// getRenderers().
		if (rens == null)
			return;
		IntersectionContext isecCtx = cache.get(rens);
		// Intersections are rebuilt when nothing is cached for this list, or when the cached count
		// no longer matches the number of renderers.
		if (isecCtx == null || isecCtx.isecs.size() != rens.size()) {
			cache.put(rens, isecCtx = createInterscetions(tStack, rens));
		}
		List<Intersection> isecs = isecCtx.isecs;

		// get transformation
		Matrix4d da2di = tStack.getDataToDisplay();

		// get visible lines
		JSONArray visLines = new JSONArray();
		JSONArray allLines = new JSONArray();
		// Only the intersections visible for the current dataset number go into visLines; the
		// context fills allLines with every intersection.
		for (int i = 0; i < isecs.size(); i++) {
			Intersection isec = isecs.get(i);
			if (isec.isVisible(markup.getCurrDsNr()))
				isec.fill(da2di, visLines);
		}
		isecCtx.fill(da2di, allLines);

		// put all in overlay
		JSONArray overlays = assureContainer(content);
		JSONObject locOvl = new JSONObject();
		overlays.put(locOvl);
		locOvl.put("type", "markup.loci");
		locOvl.put("id", "" + markup.getUid());
		locOvl.put("ds", markup.getCurrDsNr());
		// Colors are stored as packed ARGB ints; "di" is the context's maxDist under the current
		// data-to-display matrix.
		locOvl.put("vc", markup.getVisibleCol().getRGB());
		locOvl.put("ic", markup.getInvisibleCol().getRGB());
		locOvl.put("vl", visLines);
		locOvl.put("ty", isecCtx.type);
		locOvl.put("di", isecCtx.maxDist(da2di));

		// draw stuff
		draw(locOvl, isecCtx, visLines, allLines);

		// burn in
		if (gc == null)
			return;
		// Burn-in runs only when a Graphics2D was given, as on the paint path; the display size is
		// used to clip open lines.
		burnIn(gc, isecCtx, visLines, allLines, tStack.getDispWidth(), tStack.getDispHeight());
	}

	private void draw(JSONObject ovl, IntersectionContext isecCtx, JSONArray visLines, JSONArray allLines) {
		// The gcs command list sets a white style with no shadow or fill, then adds one command
		// that carries all lines under "al".
		JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);
		MarkupUtils.drawStyle(cmds, MarkupStyle.ShadowStyle.Off, MarkupStyle.FillStyle.None, Color.white);
		JSONObject data = new JSONObject();
		cmds.put(new JSONObject().put("c", "p").put("p", "o").put("d", data));
		data.put("al", allLines);
	}

	/**
	 * Each allLines entry is drawn by its "t" type: "b" as a four-corner polygon, "g" as full grid
	 * segments, anything else as open lines. The visible lines are then drawn on top in the
	 * visible color.
	 */
	private void burnIn(Graphics2D gc, IntersectionContext isecCtx, JSONArray visLines, JSONArray allLines, int width, int height) {
		// all lines
		gc.setColor(markup.getInvisibleCol());
		for (int a = 0; a < allLines.length(); a++) {
			JSONObject area = allLines.getJSONObject(a);
			String type = area.getString("t");
			JSONArray lines = area.getJSONArray("l");

			// Bounding box
			if (type.equals("b")) {
				int[] xPts = new int[4];
				int[] yPts = new int[4];
				for (int i = 0; i < 4; i++) {
					JSONArray line = lines.getJSONArray(i);
					xPts[i] = line.getInt(0);
					yPts[i] = line.getInt(1);
				}
				gc.drawPolygon(xPts, yPts, 4);
				continue;
			}

			// Grid
			if (type.equals("g")) {
				for (int i = 0; i < lines.length(); i++) {
					JSONArray l = lines.getJSONArray(i);
					// Adding .5 before the int cast rounds non-negative coordinates to the nearest
					// pixel, e.g. 3.6 becomes 4.
					int fx = (int) (l.getDouble(0) + .5);
					int fy = (int) (l.getDouble(1) + .5);
					int tx = (int) (l.getDouble(2) + .5);
					int ty = (int) (l.getDouble(3) + .5);
					gc.drawLine(fx, fy, tx, ty);
				}
				continue;
			}

			// Lines
			for (int i = 0; i < lines.length(); i++) {
				JSONArray line = lines.getJSONArray(i);
				// The first and last line of an entry are drawn in full; every tenth line gets the
				// longer end marks.
				drawOpenLine(gc, width, height, line.getInt(0), line.getInt(1), line.getInt(2), line.getInt(3), i == 0 || i == lines.length() - 1, i % 10 == 0);
			}
		}

		// visible lines
		gc.setColor(markup.getVisibleCol());
		for (int i = 0; i < visLines.length(); i++) {
			JSONArray l = visLines.getJSONArray(i);
			int fx = (int) (l.getDouble(0) + .5);
			int fy = (int) (l.getDouble(1) + .5);
			int tx = (int) (l.getDouble(2) + .5);
			int ty = (int) (l.getDouble(3) + .5);
			gc.drawLine(fx, fy, tx, ty);
		}
	}

	/**
	 * Unless fullStrike is set, draws only short stubs at both ends of the segment after pulling
	 * each end back into the display. Example: width 100, from (-20,50) to (120,50) gives the unit
	 * vector (1,0) and the ends move to x=0 and x=100. That clipped length is 100, so the stubs
	 * span 0..7 and 93..100, or 0..10 and 90..100 when large.
	 */
	protected void drawOpenLine(Graphics2D gc, int width, int height, int fX, int fY, int tX, int tY, boolean fullStrike, boolean large) {
		// calculate start and end
		int dX = tX - fX;
		int dY = tY - fY;
		double len = Math.sqrt(dX * dX + dY * dY);

		// unclipped
		if (fullStrike) {
			gc.drawLine(fX, fY, tX, tY);
			return;
		}

		// clipped
		double uX = dX / len;
		double uY = dY / len;

		// clip from
		int fXb = Math.max(0, Math.min(width, fX));
		int fYb = Math.max(0, Math.min(height, fY));
		if (fXb != fX || fYb != fY) {
			int dXb = fXb - fX;
			int dYb = fYb - fY;
			// The clamp offset is projected onto the line direction; the start is moved forward
			// only when it lies before the region along that direction. The += casts back to int,
			// truncating.
			double shift = dXb * uX + dYb * uY; // positif amount the image is left of from region in direction
			if (shift > 0) {
				fX += shift * uX;
				fY += shift * uY;
			}
		}

		// clip to
		int tXb = Math.max(0, Math.min(width, tX));
		int tYb = Math.max(0, Math.min(height, tY));
		if (tXb != tX || tYb != tY) {
			int dXb = tXb - tX;
			int dYb = tYb - tY;
			double shift = dXb * uX + dYb * uY; // negative amount to is right of region in image
			if (shift < 0) {
				tX += shift * uX;
				tY += shift * uY;
			}
		}

		// draw direction as well
		dX = tX - fX;
		dY = tY - fY;
		len = Math.sqrt(dX * dX + dY * dY);
		// The stub length is 10% of the clipped length for large marks and 7% otherwise.
		double fL = len * (large ? .1 : .07);
		gc.drawLine(fX, fY, (int) (fX + uX * fL), (int) (fY + uY * fL));
		gc.drawLine(tX, tY, (int) (tX - uX * fL), (int) (tY - uY * fL));
	}

	@Override
	public void paint3d(Graphics2D gc2D, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// not 3D
	}

	protected static IntersectionContext createInterscetions(TrafoStack tStack, List<IRenderer> rens) {
		// sort renderers
		List<IRenderer> sorted = new ArrayList<>(rens);
		Collections.sort(sorted, new RendererSorter());
		rens = sorted;

		// create intersections
		List<Intersection> isecs = new ArrayList<Intersection>(rens.size());
		for (int i = 0; i < rens.size(); i++) {
			isecs.add(Intersection.create(tStack, rens.get(i)));
		}
		return new IntersectionContext(isecs);
	}

	@Override
	public void finish() {
		// An active visual removes the localizer from the markup; a passive one removes only its
		// own renderer.
		if (active)
			markup.removeLocalizer();
		else
			markup.removeRenderer(renderer);
	}

	// for renderers sc models
	@Override
	public int getStatePixTicket() {
		// A passive visual reports 0; an active one passes on the markup's pixel ticket.
		if (!active)
			return 0;
		return markup.getStatePixTicket();
	}

}
