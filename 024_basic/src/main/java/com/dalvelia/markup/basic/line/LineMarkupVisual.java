/*
 * Turns one line or polyline markup into a JSON overlay entry for the current view and, when a
 * Graphics2D is given, also burns it into that graphics. draw2d does the work for two callers:
 * meta2d emits overlay data for every fill style except shutter and then passes the measured
 * length to the markup's appender, while paint2d draws shutters, or any style once a trafo map is
 * given. Points are checked against the view's frame of reference and display plane before
 * anything is emitted. The shutter image is cached between calls, and burnIn and shrink share it
 * under the object's lock.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.FillStyle;
import com.dalvelia.markup.style.MarkupStyle.ShadowStyle;
import com.dalvelia.markup.util.ShutterPainter;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class LineMarkupVisual extends InteractiveMarkupVisual<LineMarkup> {
	/**
	 * Renderer trafo stack given at construction; draw2d maps it through the trafo map before use,
	 * but the empty-overlay check at the end of draw2d compares against this unmapped stack.
	 */
	protected TrafoStack				tStackRen;

	protected IInstance					refInst;

	/**
	 * Frame of reference UIDs of the markup and of the renderer, both fixed at construction;
	 * draw2d emits nothing unless they are equal.
	 */
	protected String					foRRen, foROvl;
	/**
	 * Cached shutter image, passed to and replaced by ShutterPainter.prepare in burnIn and set to
	 * null by shrink; both touch it only while holding this object's lock.
	 */
	protected BufferedImage				shutter;
	/**
	 * Polyline length in patient units from the last draw2d call; it is set before the plane
	 * check, so it can change even when no overlay is emitted.
	 */
	protected double					length;

	public LineMarkupVisual(LineMarkup markup, TrafoStack tStackRenderer,
			IInstance refInst) {
		super(markup);
		tStackRen = tStackRenderer;
		this.refInst = refInst;
		this.foROvl = markup.getFrameOfReference();
		this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
	}

	public LineMarkup getMarkup() {
		return markup;
	}

	public void meta2d(JSONObject content) {
		MarkupStyle style = markup.getStyle();
		if (style.getFillStyle() == FillStyle.Shutter
				) {
			return; // shutter style not supported here
		}
		// Null graphics and trafo map build only the overlay and update length, with nothing
		// burned in; zero displacement leaves display coordinates unshifted.
		draw2d(null, content, null, null, 0, 0);

		// Must follow draw2d, which refreshes length; if draw2d left at the frame-of-reference
		// check, the value from an earlier call is passed on.
		markup.updateAppender(refInst, length);
	}

	public void paint2d(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
		MarkupStyle style = markup.getStyle();
		// Without a trafo map only shutters are painted here; other styles reach draw2d only when
		// a trafo map is given.
		if (trafoMap == null && style.getFillStyle() != FillStyle.Shutter
				) {
			return; // only shutter style supported here;
		}
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	public void draw2d(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
		if (!foROvl.equals(foRRen)) {
			return; // not my frame of reference
		}

		// The mapped stack, not tStackRen, supplies every transform, the unit and the display size
		// used below.
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap,
				tStackRen);

		Matrix4d pa2di = tStackRenderer.getPatientToDisplay();

		JSONArray overlays = assureContainer(content);

		Point3d[] patientPoints = markup.getPoints(tStackRenderer);

		if (patientPoints != null) {

			// Length is the sum of segment distances in patient space, e.g. points (0,0,0),
			// (3,4,0), (3,4,12) give 5 + 12 = 17.
			double len = 0;
			for (int i = 0; i < patientPoints.length - 1; i++) {
				len += patientPoints[i].distance(patientPoints[i + 1]);
			}
			length = len;

			// Copies are needed because Matrix4d.transform changes a point in place; the patient
			// points stay as they are for the pixel length in the annotation.
			Point3d[] points = new Point3d[patientPoints.length];
			for (int i = 0; i < patientPoints.length; i++) {
				points[i] = new Point3d(patientPoints[i]);
			}

			for (int i = 0; i < points.length; i++) {
				pa2di.transform(points[i]);
				points[i].x -= xDisplace;
				points[i].y -= yDisplace;
				// After patient-to-display, z is the offset from the displayed plane; any point
				// more than half a unit off means the markup is not on this slice, and no overlay
				// entry is added.
				if (Math.abs(points[i].z) > 0.5) {
					return; // not my plane
				}
			}

			Point3d[] patientInterpolatedPoints = markup
					.getInterpolatedPoints(tStackRenderer);
			Point3d[] interpolatedPoints = null;
			if (patientInterpolatedPoints != null) {
				interpolatedPoints = new Point3d[patientInterpolatedPoints.length];
				for (int i = 0; i < patientInterpolatedPoints.length; i++) {
					interpolatedPoints[i] = new Point3d(
							patientInterpolatedPoints[i]);
				}

				// When interpolated points exist, their summed length replaces the control-point
				// length, so the annotation and the appender see the length of the drawn curve.
				len = 0;
				for (int i = 0; i < interpolatedPoints.length - 1; i++) {
					len += interpolatedPoints[i]
							.distance(interpolatedPoints[i + 1]);
				}
				length = len;

				for (int i = 0; i < interpolatedPoints.length; i++) {
					pa2di.transform(interpolatedPoints[i]);
					interpolatedPoints[i].x -= xDisplace;
					interpolatedPoints[i].y -= yDisplace;
					if (Math.abs(interpolatedPoints[i].z) > 0.5) {
						return; // not my plane
					}
				}
			}

			JSONObject lineOvl = new JSONObject();

			overlays.put(lineOvl);
			lineOvl.put("type", "markup.line");
			lineOvl.put("id", "" + markup.getUid());

			// Control points go out as p0, p1 and so on in display coordinates, even when the
			// interpolated points are what gets drawn.
			for (int i = 0; i < points.length; i++) {
				lineOvl.put("p" + i,
						MarkupUtils.createPoint(points[i].x, points[i].y));
			}

			if (interpolatedPoints != null) {
				points = interpolatedPoints;
			}

			MarkupStyle style = markup.getStyle();
			ShadowStyle shadow = style.getShadowStyle();
			FillStyle fill = style.getFillStyle();

			draw(lineOvl, points, shadow, fill, style);

			if (gc != null) {
				burnIn(gc, points, shadow, fill, style, tStackRenderer);
			}

			if (style.isShowAnnotation()) {
				double emrf = DcmValue.getERMF(refInst.getDicomObject());
				// An EMRF of zero shows only the length; otherwise three more lines give the
				// length in data pixels, the EMRF and the imager pixel spacing.
				String[] s = new String[emrf == 0 ? 1 : 4];
				s[0] = QRndDouble.rnd1(this.length) + tStackRenderer.getUnit();
				if (emrf != 0) {
					Matrix4d pa2da = tStackRenderer.getPatientSpaceTrafo()
							.getPatientToData();
					Point3d pts[] = new Point3d[patientPoints.length];
					for (int i = 0; i < pts.length; i++) {
						pts[i] = new Point3d(patientPoints[i]);
					}
					for (int i = 0; i < pts.length; i++) {
						pa2da.transform(pts[i]);
					}
					// Pixel length comes from the control points after the patient-to-data
					// transform, never from the interpolated points.
					double lenPix = 0;
					for (int i = 0; i < pts.length - 1; i++) {
						lenPix += pts[i].distance(pts[i + 1]);
					}
					s[1] = lenPix + "pix";
					s[2] = emrf + " EMRF";
					s[3] = DcmValue
							.getImagerPixelSpacing(refInst.getDicomObject())
							+ "mm ImagerPixelSpacing";
				}

				MarkupUtils
						.drawAnnotation(lineOvl, s, points,
								style.getColor(markup
										.getLayer()));

				if (gc != null) {
					burnInAnnotation(gc, s, points,
							style.getColor(markup.getLayer()),
							style.getFont());
				}
			}

		} else {
			// Reference comparison of the two PatientSpaceTrafo instances: when the markup yields
			// no points, only the view it was made on gets an entry with type and id but no gcs
			// commands.
			if (tStackRen.getPatientSpaceTrafo() == markup
					.getPatientSpaceTrafo()) {
				// no points for this view: emit an empty overlay entry only
				JSONObject lineOvl = new JSONObject();

				overlays.put(lineOvl);
				lineOvl.put("type", "markup.line");
				lineOvl.put("id", "" + markup.getUid());
			}
		}
	}

	private void draw(JSONObject ovl, Point3d[] pts, ShadowStyle shadow,
			FillStyle fill, MarkupStyle style) {
		// Shutter entries keep only type, id and control points; their visible form comes from
		// burnIn alone.
		if (fill == FillStyle.Shutter) {
			return; // shutters are only burned in
		}

		JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);

		MarkupUtils.drawStyle(cmds, shadow, fill,
				style.getColor(markup.getLayer()));

		// Style commands go first in gcs, followed by one path command holding all points.
		cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d",
				MarkupUtils.createPoints(pts)));
	}

	private void burnIn(Graphics2D gc, Point3d[] pts, ShadowStyle shadow,
			FillStyle fill, MarkupStyle style, TrafoStack tStack) {

		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);

		// Outline draws a grey line one unit wider under the colored line, leaving a rim on both
		// sides; Normal draws it at the same width shifted one pixel right and down.
		if (shadow == ShadowStyle.Outline) {
			// draw shadow
			gc.setColor(new Color(100, 100, 100));
			gc.setStroke(new BasicStroke(style.getLineWidth() + 1));
			for (int i = 0; i < pts.length - 1; i++) {
				gc.draw(new Line2D.Double(pts[i].x, pts[i].y, pts[i + 1].x,
						pts[i + 1].y));
			}
		} else if (shadow == ShadowStyle.Normal) {
			// draw shadow
			gc.setColor(new Color(100, 100, 100));
			gc.setStroke(new BasicStroke(style.getLineWidth()));
			for (int i = 0; i < pts.length - 1; i++) {
				gc.draw(new Line2D.Double(pts[i].x + 1, pts[i].y + 1,
						pts[i + 1].x + 1, pts[i + 1].y + 1));
			}
		}

		// now draw the color line
		Color col = style.getColor(markup.getLayer());
		gc.setColor(col);
		gc.setStroke(new BasicStroke(style.getLineWidth()));
		if (fill == FillStyle.Filled) {
			int[] xPts = new int[pts.length];
			int[] yPts = new int[pts.length];
			for (int i = 0; i < pts.length; i++) {
				// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
				// pixel, e.g. 3.5 becomes 4 and 3.4 becomes 3; the cast truncates toward zero.
				xPts[i] = (int) (pts[i].x + 0.5);
				yPts[i] = (int) (pts[i].y + 0.5);
			}
			gc.fillPolygon(xPts, yPts, pts.length);
		} else if (fill == FillStyle.Shutter) {
			Path2D shape = new Path2D.Double();
			shape.moveTo(pts[0].x, pts[0].y);
			for (int i = 1; i < pts.length; i++) {
				shape.lineTo(pts[i].x, pts[i].y);
			}
			shape.closePath();
			// The lock keeps shrink from clearing shutter between prepare and drawImage.
			synchronized (this) {
				shutter = ShutterPainter.prepare(shutter,
						tStack.getDispWidth(), tStack.getDispHeight(), col,
						shape);
				// drawn over the image: the shutter's open area is transparent
				gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
				gc.drawImage(shutter, 0, 0, null);
			}
		} else {
			// Open polyline: each consecutive pair of points forms one segment, and nothing joins
			// the last point back to the first.
			for (int i = 0; i < pts.length - 1; i++) {
				gc.draw(new Line2D.Double(pts[i].x, pts[i].y, pts[i + 1].x,
						pts[i + 1].y));
			}
		}
	}

	@Override
	public void paint3d(Graphics2D gc, JSONObject content,
			Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
	}

	public void shrink() {
		synchronized (this) {
			// ShutterPainter.prepare receives null on the next shutter burn-in after this.
			shutter = null;
		}
	}

	@Override
	public void secondaryCapture(DicomObject sc) {
		LineMarkupDcmConstr.storeMarkup(sc, this);
	}
}
