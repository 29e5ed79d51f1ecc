/*
 * Builds the orientation overlay for one renderer: patient-direction labels and a calibration
 * caliper, both also drawn onto a Graphics2D when one is given. draw2d maps the trafo stack and
 * stops unless the patient-space trafo is oriented or measurable. It then creates the overlay with
 * a "cont" object that paintOri and paintCal fill. paintOri turns display directions into patient
 * direction strings. paintCal picks a pixel length from the display height, converts it to patient
 * length, rounds it to a tidy step and maps it back to pixels. The markup's right alignment
 * ("swap") moves the side label and the caliper to the left edge.
 */
package com.dalvelia.markup.basic.orientation;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.renderer.font.FontProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.util.MarkupDrawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrientationMarkupVisual extends MarkupVisual<OrientationMarkup> {

	protected TrafoStack tStackRen;

	public OrientationMarkupVisual(OrientationMarkup markup, TrafoStack tStackRen) {
		super(markup);
		this.tStackRen = tStackRen;
	}

	@Override
	public void meta2d(JSONObject content) {
		// Meta calls pass no Graphics2D, so only the JSON is built.
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void meta3d(JSONObject content) {
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// Painting needs a trafo map; without one nothing is emitted.
		if (trafoMap == null)
			return;
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// get transformation
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		boolean oriented = tStackRenderer.getPatientSpaceTrafo().isOriented();
		boolean measureable = tStackRenderer.getPatientSpaceTrafo().isMeasureable();
		// With neither orientation nor calibration, no overlay object is added at all.
		if (!oriented && !measureable)
			return;

		// generate
		JSONArray overlays = assureContainer(content);
		JSONObject oriOvl = new JSONObject();
		overlays.put(oriOvl);

		// store info
		JSONObject cont = new JSONObject();
		boolean swap = markup.isRightAligned();
		oriOvl.put("type", "markup.ori");
		oriOvl.put("id", "" + markup.getUid());
		oriOvl.put("cont", cont);
		// "swap" is written only when true, so its absence means the default left alignment.
		if (swap) // default LEFT
			cont.put("swap", true);

		// get patient coordinate directions
		Matrix4d di2pa = tStackRenderer.getDisplayToPatient();

		// paint ornientation
		if (oriented)
			paintOri(gc, tStackRenderer, cont, di2pa, swap);

		// paint calibration
		if (measureable)
			paintCal(gc, tStackRenderer, cont, di2pa, swap);
	}

	private void paintOri(Graphics2D gc, TrafoStack tStack, JSONObject cont, Matrix4d di2pa, boolean swap) {
		// get patient coordinate directions
		Vector3d up = new Vector3d(0, 1, 0);
		// Display up is +y; the side direction is -x by default and +x when swapped, matching the
		// side where the label is placed.
		Vector3d ri = swap ? new Vector3d(+1, 0, 0) : new Vector3d(-1, 0, 0);
		// Matrix4d.transform on a Vector3d applies only the rotation and scale part, so display
		// directions map to patient directions without translation.
		di2pa.transform(up);
		di2pa.transform(ri);
		up.normalize();
		ri.normalize();
		String upS = DcmValue.getOrientationPatient(up);
		String riS = DcmValue.getOrientationPatient(ri);
		cont.put("up", upS);
		cont.put("ri", riS);

		// burn in
		if (gc == null)
			return;
		burnInOri(gc, upS, riS, swap, tStack);
	}

	private void burnInOri(Graphics2D gc, String up, String ri, boolean swap, TrafoStack tStack) {
		// variables
		int fontSize = 18;
		Font f = FontProvider.getInstance().derive(Font.BOLD, fontSize);
		Rectangle rec = new Rectangle(0, 0, tStack.getDispWidth(), tStack.getDispHeight());
		int upX = (int) (rec.getWidth() * 0.5 - 10), upY = 15;
		// The up label sits at the top near the horizontal center; the side label sits near the
		// vertical middle, at x 25 when swapped and at width - 35 otherwise.
		int riX = swap ? 25 : (int) (rec.getWidth() - 35), riY = (int) (rec.getHeight() * 0.5 - 10) + 6;

		// paint text
		gc.setColor(Color.white);
		gc.setFont(f);
		gc.drawString(up, upX, upY);
		gc.drawString(ri, riX, riY);

		// outline
		gc.setStroke(new BasicStroke(.8f));
		gc.setColor(new Color(100, 100, 100));
		{
			// Each label's glyph outline is drawn in gray over the white text; the translate calls
			// must stay paired so later drawing is not offset.
			TextLayout tl = new TextLayout(up, f, gc.getFontRenderContext());
			Shape shape = tl.getOutline(null);
			gc.translate(upX, upY);
			gc.draw(shape);
			gc.translate(-upX, -upY);
		}
		{
			TextLayout tl = new TextLayout(ri, f, gc.getFontRenderContext());
			Shape shape = tl.getOutline(null);
			gc.translate(riX, riY);
			gc.draw(shape);
			gc.translate(-riX, -riY);
		}
	}

	private void paintCal(Graphics2D gc, TrafoStack tStack, JSONObject cont, Matrix4d di2pa, boolean swap) {
		// get maximum possible caliper length
		int calMaxLen = maxCaliperLength(tStack);
		// Displays shorter than 200 pixels get no caliper, and "cl" 0 tells consumers so.
		if (calMaxLen == 0) {
			cont.put("cl", 0);
			return;
		}

		// translate it to patient space
		Vector3d up = new Vector3d(0, calMaxLen, 0);
		di2pa.transform(up);
		// The pixel length mapped into patient space. Example: calibrated, 150 pixels at 0.5 units
		// per pixel gives 75, which fits to 70 with 7 ticks.
		double calImgLen = up.length();
		boolean calibrated = tStack.getPatientSpaceTrafo().isCalibrated();
		double calFitLen = fitCaliperLength(calImgLen, calibrated);
		int calTicks = fitCaliperTicks(calFitLen, calibrated);

		// small is small and even smaller
		boolean smallUnit = calibrated && calTicks <= 1;
		// A calibrated caliper with at most one tick is refitted at ten times the scale. Example:
		// 15 fits to 10 with 1 tick, so 150 fits to 150, giving length 15 with 15 ticks in the
		// small unit.
		if (smallUnit) {
			calFitLen = fitCaliperLength(calImgLen * 10, calibrated) / 10;
			calTicks = fitCaliperTicks(calFitLen * 10, calibrated);
		}

		// there is a size limit
		if (calFitLen == 0) {
			cont.put("cl", 0);
			return;
		}

		// and translate it back to display space
		up.normalize();
		up.scale(calFitLen);
		Matrix4d pa2di = tStack.getPatientToDisplay();
		pa2di.transform(up);
		// Because the vector started along display y, its y component after mapping back is the
		// caliper length in pixels.
		double calDisLen = up.y;
		String unit = smallUnit ? tStack.getUnit() : tStack.getUnitCm();
		double unitScale = smallUnit ? 1 : 10;
		// A calibrated label divides by 10 unless the small unit is used, e.g. 70 becomes "7" plus
		// getUnitCm(); an uncalibrated label uses the whole fitted length.
		unit = calibrated ? (int) (calFitLen / unitScale) + unit : (int) (calFitLen) + unit;
		// A unit containing '[' after its first character is split into two label lines: the
		// number and unit, then the bracketed part.
		int sep = unit.indexOf('[');
		List<String> units;
		if (sep > 0) {
			String u = unit.substring(0, sep);
			String m = unit.substring(sep);
			units = new ArrayList<String>(2);
			units.add(u);
			units.add(m);
		} else
			units = Collections.singletonList(unit);
		cont.put("cl", calDisLen);
		cont.put("ct", calTicks);
		cont.put("un", unit);

		// burn in
		if (gc == null)
			return;
		burnInCal(gc, units, calDisLen, calTicks, swap, tStack);
	}

	private int maxCaliperLength(TrafoStack tStack) {
		// The caliper's maximum length in pixels grows in steps with the display height: 75 below
		// 500, 150 below 1000, otherwise 250.
		int hi = tStack.getDispHeight();
		if (hi < 200)
			return 0;
		if (hi < 500)
			return 75;
		if (hi < 1000)
			return 150;
		return 250;
	}

	/**
	 * Rounds down to a step that depends on size. Calibrated: below 1 becomes 0, below 300 steps
	 * of 10, else steps of 100. Uncalibrated: steps of 10, 100 or 1000. Example: 347 becomes 300
	 * in both modes.
	 */
	private double fitCaliperLength(double len, boolean calib) {
		if (calib) {
			if (len < 1)
				len = 0; // smaller kills
			else if (len < 300)
				len = (int) (len / 10) * 10; // 1:10
			else
				len = (int) (len / 100) * 100; // 1:100
		} else {
			if (len < 100)
				len = (int) (len / 10) * 10; // 1:10
			else if (len < 1000)
				len = (int) (len / 100) * 100; // 1:100
			else
				len = (int) (len / 1000) * 1000; // 1:1000
		}
		return len;
	}

	/**
	 * Uses the same steps as fitCaliperLength, giving one tick per step, e.g. 70 gives 7 and 300
	 * gives 3.
	 */
	private int fitCaliperTicks(double len, boolean calib) {
		int ticks = 0;
		if (calib) {
			if (len < 300)
				ticks = (int) (len / 10);
			else
				ticks = (int) (len / 100);
		} else {
			if (len < 100)
				ticks = (int) (len / 10);
			else if (len < 1000)
				ticks = (int) (len / 100);
			else
				ticks = (int) (len / 1000);
		}
		return ticks;
	}

	private void burnInCal(Graphics2D gc, List<String> units, double len, int ticks, boolean swap, TrafoStack tStack) {
		// variables
		Rectangle rec = new Rectangle(0, 0, tStack.getDispWidth(), tStack.getDispHeight());
		// The bar stands 10 pixels in from the chosen edge, centered at height / 2 - 10; ticks
		// reach 10 pixels inward and the label sits 8 pixels from the edge.
		int riX = swap ? 10 : (int) (rec.getWidth() - 10), riY = (int) (rec.getHeight() * 0.5 - 10);
		int tiX = swap ? riX + 10 : riX - 10, teX = swap ? 8 : (int) (rec.getWidth() - 8);
		double sY = riY - len * 0.5, eY = riY + len * 0.5;
		// ticks + 1 marks are drawn, so both ends of the bar get one.
		double tL = len / ticks;

		// paint outline
		gc.setColor(new Color(100, 100, 100));
		// A wider gray pass is drawn first and a 1-pixel white pass on top, which leaves a dark
		// outline around the caliper.
		gc.setStroke(new BasicStroke(2));
		gc.draw(new Line2D.Double(riX, sY, riX, eY));
		for (int i = 0; i < ticks + 1; i++)
			gc.draw(new Line2D.Double(riX, sY + i * tL, tiX, sY + i * tL));

		// paint itself
		gc.setColor(Color.white);
		gc.setStroke(new BasicStroke(1));
		gc.draw(new Line2D.Double(riX, sY, riX, eY));
		for (int i = 0; i < ticks + 1; i++)
			gc.draw(new Line2D.Double(riX, sY + i * tL, tiX, sY + i * tL));
		// The unit label lines are drawn 18 pixels below the bar's lower end.
		MarkupDrawing.paint(gc, units, teX, (int) eY + 18, !swap, false, null);
	}

	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// not 3D
	}

}
