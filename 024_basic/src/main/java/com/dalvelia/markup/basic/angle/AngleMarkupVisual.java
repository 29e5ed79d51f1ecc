/*
 * Builds the display output of an angle markup made of two line segments: it turns the markup's
 * patient-space points into display points, measures the angle between the segments and writes a
 * JSON overlay entry that can also be painted onto a Graphics2D. meta2d and paint2d both go
 * through draw2d, which transforms and displaces the points, runs calc to fill the shared info
 * object and then hands info to draw (JSON commands), burnIn (Java2D strokes) and the annotation
 * code. Calc finds where the two lines meet, orders each segment's ends by distance from that
 * point and derives the inner and outer arc radii, the extension points and the arc's start and
 * sweep. Info keeps only the result of the latest pass, so meta2d reads info.angleDegs right after
 * its own draw2d call.
 */
package com.dalvelia.markup.basic.angle;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.FillStyle;
import com.dalvelia.markup.style.MarkupStyle.ShadowStyle;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class AngleMarkupVisual extends InteractiveMarkupVisual<AngleMarkup> {

	/**
	 * Stores the renderer stack and both frame-of-reference UIDs once; draw2d compares the two
	 * UIDs on every call and draws nothing when they differ.
	 */
	public AngleMarkupVisual(AngleMarkup markup, TrafoStack tStackRenderer, IInstance refInst) {
		super(markup);
		this.tStackRen = tStackRenderer;
		this.refInst = refInst;
		this.foROvl = markup.getFrameOfReference();
		this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
	}
	
	public AngleMarkup getMarkup() {
		return markup;
	}
	
	/**
	 * A JSON-only pass with no Graphics2D or trafo map. If draw2d stops before calc, the angle
	 * passed to the appender is 0 after an out-of-slice stop, or the earlier value after a
	 * frame-of-reference mismatch or an empty point set.
	 */
	public void meta2d(JSONObject content) {
		MarkupStyle style = markup.getStyle();
		if (style.getFillStyle() == FillStyle.Shutter) {
			return;	// will be handled by shutter visual therefore ignore that one here
		}
		draw2d(null, content, null, null, 0, 0);
		markup.updateAppender(this.refInst, this.info.angleDegs);
	}

	/**
	 * A null trafo map marks an optional pass, so only shutter-filled markups still draw in it.
	 */
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		MarkupStyle style = markup.getStyle();
		if ((trafoMap == null) && (style.getFillStyle() != FillStyle.Shutter)) {
			return;	// null-trafo-map signals optional drawing step, so cancel here for non-shutter markup
		}
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	/**
	 * A null gc limits the output to the JSON overlay. xDisplace and yDisplace shift every display
	 * point before both the JSON and the Java2D output.
	 */
	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		// sanity checks
		if (!foROvl.equals(foRRen)) {
			return;
		}

		// render here
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		Matrix4d pa2di = tStackRenderer.getPatientToDisplay();
		JSONArray overlays = assureContainer(content);
		// A null result takes the else branch below, which adds only an id entry.
		Point3d[] patientPoints = markup.getPoints(tStackRenderer);
		if (patientPoints != null) {
			info.angleDegs = 0d;
			// The transform below works in place, so it runs on these new Point3d objects and not
			// on the array the markup returned.
			Point3d[] points = new Point3d[patientPoints.length];
			for (int i = 0; i < patientPoints.length; i++) {
				points[i] = new Point3d(patientPoints[i]);
			}
			for (int i = 0; i < points.length; i++) {
				pa2di.transform(points[i]);
				points[i].x -= xDisplace;
				points[i].y -= yDisplace;
				// A display z within 0.5 of zero counts as on the shown slice. One point at z 0.7
				// ends the call before any overlay entry is added.
				if (Math.abs(points[i].z) > 0.5) {
					return;	// out of slice range
				}
			}
			// False asks for the angle between the segments as drawn, not its supplement.
			calc(points, points.length, info, false);
			
			// create overlay entry
			JSONObject ovl = new JSONObject();
			overlays.put(ovl);
			ovl.put("type", "markup.angle");
			ovl.put("id", "" + markup.getUid());
			// Keys run p0, p1, ... in the markup's own point order, before calc reorders the ends
			// inside info.
			for (int i = 0; i < points.length; i++) {
				ovl.put("p" + i, MarkupUtils.createPoint(points[i].x, points[i].y));
			}
			
			// draw markup
			MarkupStyle style = markup.getStyle();
			MarkupStyle.ShadowStyle shadow = style.getShadowStyle();
			MarkupStyle.FillStyle fill = style.getFillStyle();
			// draw and burnIn read the same info, so the JSON commands and the burned-in strokes
			// show the same geometry.
			draw(ovl, info, shadow, fill, style);
			if (gc != null) {
				burnIn(gc, info, shadow, fill, style);
			}

			// annotation
			if (info.isReady && style.isShowAnnotation()) {
				int dispW = tStackRenderer.getDispWidth();
				int dispH = tStackRenderer.getDispHeight();
				// A null Graphics makes calcTextPos measure the text with the shared Canvas font
				// metrics.
				Point2d textPos = calcTextPos(null, dispW, dispH, info, style);
				MarkupUtils.drawAnnotation(ovl, info.getText(), textPos.x, textPos.y, style.getColor(markup.getLayer()));
				if (gc != null) {
					burnInAnnotation(gc, textPos, info, style);
				}
			}
		} else {
			// no points on this plane: add an empty overlay entry if the patient space is the same
			if (tStackRen.getPatientSpaceTrafo() == markup.getPatientSpaceTrafo()) {
				JSONObject ovl = new JSONObject();
				overlays.put(ovl);
				ovl.put("type", "markup.angle");
				ovl.put("id", "" + markup.getUid());
			}
		}
	}
	
	/**
	 * Emits the style commands and then one primitive holding the segment ends. Shutter fills
	 * return before the "gcs" key is written.
	 */
	private void draw(JSONObject ovl, AngleMarkupInfo info, ShadowStyle shadow, FillStyle fill, MarkupStyle style) {
		if (fill == FillStyle.Shutter) {
			return;		// shutter is added at last
		}
		final JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);
		MarkupUtils.drawStyle(cmds, shadow, fill, style.getColor(markup.getLayer()));
		{
			JSONObject cmd = new JSONObject()
			.put("c", "p")
			.put("p", "a");
			cmds.put(cmd);
			JSONObject primitive = new JSONObject();
			cmd.put("d", primitive);
			primitive.put("c", 150);	// code
			primitive.put("r", info.isReady);
			primitive.put("p", info.isParallel);
			primitive.put("a1x", info.linePtA1.x);
			primitive.put("a1y", info.linePtA1.y);
			primitive.put("a2x", info.linePtA2.x);
			primitive.put("a2y", info.linePtA2.y);
			// Extension, intersection and arc keys are written only when calc got as far as
			// computing them in this pass.
			if (info.isReady && !info.isParallel) {
				primitive.put("ae1x", info.lineExtPtA1.x);
				primitive.put("ae1y", info.lineExtPtA1.y);
				primitive.put("ae2x", info.lineExtPtA2.x);
				primitive.put("ae2y", info.lineExtPtA2.y);
			}
			primitive.put("b1x", info.linePtB1.x);
			primitive.put("b1y", info.linePtB1.y);
			primitive.put("b2x", info.linePtB2.x);
			primitive.put("b2y", info.linePtB2.y);
			if (info.isReady && !info.isParallel) {
				primitive.put("be1x", info.lineExtPtB1.x);
				primitive.put("be1y", info.lineExtPtB1.y);
				primitive.put("be2x", info.lineExtPtB2.x);
				primitive.put("be2y", info.lineExtPtB2.y);
			}
			if (info.isReady && !info.isParallel) {
				primitive.put("ix", info.intersectPt.x);
				primitive.put("iy", info.intersectPt.y);
				primitive.put("ri", info.arcRadiusInner);
				primitive.put("ro", info.arcRadiusOuter);
				primitive.put("as", info.arcAngleStartDegs);
				primitive.put("ad", info.arcAngleDeltaDegs);
			}
		}
	}

	/**
	 * Strokes go in order: the optional shadow, then the main pass. The extension lines and arcs
	 * use the fixed gray colorExt in place of the style color.
	 */
	private void burnIn(Graphics2D g, AngleMarkupInfo info, ShadowStyle shadow, FillStyle fill, MarkupStyle style) {
		// rendering hints
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		
		final Color colorShadow = new Color(100, 100, 100);
		final Color colorMain = style.getColor(markup.getLayer());
		final Color colorExt = new Color(150, 150, 150);
		
		// shadow
		if (shadow == ShadowStyle.Outline) {
			g.setStroke(new BasicStroke(style.getLineWidth() + 1f));
			drawInfo(g, info, 0d, colorShadow, colorShadow);
		} else if (shadow == ShadowStyle.Normal) {
			g.setStroke(new BasicStroke(style.getLineWidth()));
			drawInfo(g, info, 1d, colorShadow, colorShadow);
		}
		// main
		if ((fill == FillStyle.Filled) || (fill == FillStyle.Shutter)) {
			// fill? -> shutter added on top separately
		} else {
			g.setStroke(new BasicStroke(style.getLineWidth()));
			drawInfo(g, info, 0d, colorMain, colorExt);
		}
	}

	/**
	 * Draws nothing until both lines exist. It passes the text, colour and font to the overload
	 * that takes a string.
	 */
	private void burnInAnnotation(Graphics2D g, Point2d textPos, AngleMarkupInfo info, MarkupStyle style) {
		if (info.isReady) {
			Color colorMain = style.getColor(markup.getLayer());
			Font font = style.getFont();
			String s = info.getText();
			burnInAnnotation(g, s, textPos, colorMain, font);
		}
	}

	/**
	 * The translation is undone at the end, so later drawing on g keeps its original origin.
	 */
	private void drawInfo(Graphics2D g, AngleMarkupInfo info, double trans, Color colorMain, Color colorExt) {
		g.translate(trans, trans);
		// Extension lines and arcs come first so the main segments drawn after them sit on top.
		if (info.isReady && !info.isParallel) {
			g.setColor(colorExt);
			drawLine(g, info.linePtA1, info.lineExtPtA1);
			drawLine(g, info.linePtA2, info.lineExtPtA2);
			drawLine(g, info.linePtB1, info.lineExtPtB1);
			drawLine(g, info.linePtB2, info.lineExtPtB2);
			drawArc(g, info.intersectPt, info.arcRadiusInner, info.arcAngleStartDegs, info.arcAngleDeltaDegs);
			drawArc(g, info.intersectPt, info.arcRadiusOuter, info.arcAngleStartDegs, info.arcAngleDeltaDegs);
		}
		g.setColor(colorMain);
		// A single finished line A is drawn while the second line is still missing.
		if (info.isLineAReady) {
			drawLine(g, info.linePtA1, info.linePtA2);
		}
		if (info.isLineBReady) {
			drawLine(g, info.linePtB1, info.linePtB2);
		}
		g.translate(-trans, -trans);
	}
	
	/**
	 * Reuses the line field on each call instead of allocating a shape.
	 */
	private void drawLine(Graphics2D g, Point3d p1, Point3d p2) {
		line.setLine(p1.x, p1.y, p2.x, p2.y);
		g.draw(line);
	}
	
	private void drawArc(Graphics2D g, Point3d center, double radius, double startDegs, double deltaDegs) {
		// The bounding square is centred on the intersection. Arc2D measures degrees
		// counterclockwise from three o'clock, which matches the atan2(-y, x) angles that calc
		// stores.
		arc.setArc(center.x - radius, center.y - radius, radius * 2d, radius * 2d, startDegs, deltaDegs, Arc2D.OPEN);
		g.draw(arc);
	}

	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
	}

	/**
	 * Locks on the visual while clearing the cached shutter image.
	 */
	public void shrink() {
		synchronized (this) {
			this.shutter = null;	// clear cached shutter image
		}
	}

	public void secondaryCapture(DicomObject sc) {
		AngleMarkupDcmConstr.storeMarkup(sc, this);
	}
	
	/**
	 * Writes to standard output, prefixed with the class's simple name.
	 */
	protected final static void log(Object o) {
		System.out.println(AngleMarkupVisual.class.getSimpleName() + ": " + o);
	}

	/**
	 * Stack given at construction; draw2d passes it to StateMapper and compares its patient space
	 * in the no-points branch.
	 */
	protected TrafoStack tStackRen;
	/**
	 * Passed to the markup's appender in meta2d.
	 */
	protected IInstance refInst;
	protected String foRRen;
	protected String foROvl;
	/**
	 * Cached shutter image; shrink sets it to null.
	 */
	protected BufferedImage shutter;
	/**
	 * Overwritten by calc on each draw2d that reaches it, and read afterwards by meta2d, draw,
	 * burnIn and the text code.
	 */
	protected AngleMarkupInfo info = new AngleMarkupInfo();

	// graphics resources recycled
	private static Canvas canvas;
	protected Arc2D.Double arc = new Arc2D.Double();
	protected Line2D.Double line = new Line2D.Double();
	
	/**
	 * isLineAReady and isLineBReady allow a partial drawing. isReady means both lines exist, and
	 * the arc fields are valid only when isReady is true and isParallel is false.
	 */
	class AngleMarkupInfo {
		public boolean isReady;
		public boolean isLineAReady;
		public boolean isLineBReady;
		
		public boolean isParallel;
		public double angleDegs;
		
		public final Point3d intersectPt = new Point3d();

		public final Point3d linePtA1 = new Point3d();
		public final Point3d linePtA2 = new Point3d();

		public final Point3d linePtB1 = new Point3d();
		public final Point3d linePtB2 = new Point3d();
		
		public final Point3d lineExtPtA1 = new Point3d();
		public final Point3d lineExtPtA2 = new Point3d();

		public final Point3d lineExtPtB1 = new Point3d();
		public final Point3d lineExtPtB2 = new Point3d();
		
		public double arcRadiusInner;
		public double arcRadiusOuter;
		public double arcAngleStartDegs;
		public double arcAngleDeltaDegs;
		
		/**
		 * Reads the enclosing visual's info field. Gives the angle formatted by QRndDouble.rnd1
		 * with a degree sign, or "Parallel".
		 */
		public String getText() {
			String s;
			if (!info.isParallel) {
				s = QRndDouble.rnd1(info.angleDegs) + "\u00b0";
			} else {
				s = "Parallel";
			}
			return s;
		}
	}


	// -------- line line angle calc logic
	
	private static final double calc(Point3d[] pts, int nPts, AngleMarkupInfo info, boolean isSupplementAngle) {
		// Clears the readiness flags and the angle first, so each early return below leaves a
		// consistent partial state.
		info.isReady = false;
		info.isLineAReady = false;
		info.isLineBReady = false;
		info.angleDegs = 0d;
		
		if (nPts >= 2) {
			// A zero-length first segment stops with nothing marked ready; a zero-length second
			// one leaves only line A ready.
			if (getLineLengthSq(pts[0], pts[1]) == 0d) {
				return 0d;
			}
			info.isLineAReady = true;
			final Point3d p1, p2;
			info.linePtA1.set(p1 = pts[0]);
			info.linePtA2.set(p2 = pts[1]);
			if (nPts >= 4) {
				if (getLineLengthSq(pts[2], pts[3]) == 0d) {
					return 0d;
				}
				info.isLineBReady = true;
				final Point3d p3, p4;
				info.linePtB1.set(p3 = pts[2]);
				info.linePtB2.set(p4 = pts[3]);
				info.isReady = true;
				{
					// When the lines are parallel, isReady stays true, so getText and the
					// annotation show "Parallel" and no arc is drawn.
					if (!intersectLines(p1, p2, p3, p4, info.intersectPt)) {
						info.isParallel = true;
						return 0d;
					}
					info.isParallel = false;
					
					Point3d nearEndPointA = null;
					Point3d nearEndPointB = null;
					Point3d farEndPointA = null;
					Point3d farEndPointB = null;

					// get far endpoints that they can be output to the angle calc routine
					int pei = getLineSegmentFarEndPoint(p1, p2, info.intersectPt);
					if (pei == 0) {
						farEndPointA = p1;
						nearEndPointA = p2;
					} else if (pei == 1) {
						farEndPointA = p2;
						nearEndPointA = p1;
					}
					pei = getLineSegmentFarEndPoint(p3, p4, info.intersectPt);
					if (pei == 0) {
						farEndPointB = p3;
						nearEndPointB = p4;
					} else if (pei == 1) {
						farEndPointB = p4;
						nearEndPointB = p3;
					}

					// calc angle
					if (!isSupplementAngle) {
						return calc(nearEndPointA, nearEndPointB, farEndPointA, farEndPointB, info);
					} else {
						// do supplement angle using end points of B reversed
						Point3d negNearEndPointB = new Point3d(nearEndPointB);
						// Mirrors each B end through the intersection (p' = 2i - p). With i (0,0),
						// the point (1,2) becomes (-1,-2), so the angle measured becomes 180
						// degrees minus the inner one.
						negNearEndPointB.sub(info.intersectPt);
						negNearEndPointB.negate();
						negNearEndPointB.add(info.intersectPt);
						Point3d negFarEndPointB = new Point3d(farEndPointB);
						negFarEndPointB.sub(info.intersectPt);
						negFarEndPointB.negate();
						negFarEndPointB.add(info.intersectPt);
						return calc(nearEndPointA, negNearEndPointB, farEndPointA, negFarEndPointB, info);
					}
				}
			}
		}
		return 0d;
	}
	
	/**
	 * Places the arc between the closest near end and the farthest far end, and writes the angle,
	 * the arc and the reordered segment ends into info.
	 */
	private static final double calc(Point3d nearEndPointA, Point3d nearEndPointB, Point3d farEndPointA, Point3d farEndPointB, AngleMarkupInfo info) {
		final Point3d intersectPt = info.intersectPt;
		
		// calc minimum and maximum arc radius
		double minDist = getMinDist(nearEndPointA, nearEndPointB, intersectPt);
		// Example: intersection (0,0), A near (3,0) far (5,0), B near (0,2) far (0,8) gives
		// minDist 2 and maxDist 8.
		double maxDist = getMaxDist(farEndPointA, farEndPointB, intersectPt);
		
		// near point beyond the line intersection? then anchor at line intersection
		boolean isMinPointAOutside = (farEndPointA.distanceSquared(nearEndPointA) > farEndPointA.distanceSquared(intersectPt));
		boolean isMinPointBOutside = (farEndPointB.distanceSquared(nearEndPointB) > farEndPointB.distanceSquared(intersectPt));
		// True when the segment itself crosses the intersection. A from (-2,0) to (4,0) with
		// intersection (0,0): far end (4,0), and 6 > 4, so the inner radius drops to 0.
		if ((isMinPointAOutside) || (isMinPointBOutside)) {
			minDist = 0d;
		}
	
		// calculate points for extended lines
		Point3d pMinA = new Point3d();
		Point3d pMinB = new Point3d();
		Point3d pMaxA = new Point3d();
		Point3d pMaxB = new Point3d();
		// Unit vector from the intersection toward A's far end. The extension points lie minDist
		// and maxDist along it, e.g. (2,0) and (8,0) in the example above.
		final Vector3d va = new Vector3d(farEndPointA);
		va.sub(intersectPt);
		va.normalize();
		pMinA.set(va);
		pMaxA.set(va);
		pMinA.scale(minDist);
		pMaxA.scale(maxDist);
		pMinA.add(intersectPt);
		pMaxA.add(intersectPt);
		va.scale(maxDist);

		final Vector3d vb = new Vector3d(farEndPointB);
		vb.sub(intersectPt);
		vb.normalize();
		pMinB.set(vb);
		pMaxB.set(vb);
		pMinB.scale(minDist);
		pMaxB.scale(maxDist);
		pMinB.add(intersectPt);
		pMaxB.add(intersectPt);
		vb.scale(maxDist);
		
		// calc angle
		double arcAngA = Math.atan2(-va.y, va.x);
		// Negating y turns screen coordinates, where y points down, into counterclockwise angles.
		// Direction (1,0) gives 0, and (0,1), which points down on screen, gives -pi/2.
		double arcAngB = Math.atan2(-vb.y, vb.x);
		// The signed sweep from B to A is brought into (-pi, pi]. A at 170 degrees and B at -170
		// degrees give 340, which becomes -20.
		double arcPaintAng = arcAngA - arcAngB;
		if (arcPaintAng < -Math.PI) {
			arcPaintAng += Math.PI * 2;	// wrap
		}
		if ((arcPaintAng > Math.PI) || (arcPaintAng < -Math.PI)) {
			arcPaintAng = -(2d * Math.PI - arcPaintAng);
		}
		// Both angles are moved into [0, 2pi) before the displayed angle is taken from them.
		if (arcAngA < 0) {
			arcAngA += Math.PI * 2;
		}
		if (arcAngB < 0) {
			arcAngB += Math.PI * 2;
		}
		
		// angle calc
		double arcDispAng = Math.abs(arcAngA - arcAngB);
		arcDispAng = Math.abs(arcDispAng);
		// In the example above, A is 0 and B is 3pi/2, a difference of 270 degrees, so the
		// reported angle is 90 degrees.
		if (arcDispAng > Math.PI) {
			// take the smaller of the two angles
			arcDispAng = 2d * Math.PI - arcDispAng;
		}
		
		info.angleDegs = Math.toDegrees(arcDispAng);
		
		info.arcRadiusInner = minDist;
		info.arcRadiusOuter = maxDist;
		// The arc starts on B and sweeps arcAngleDeltaDegs toward A; in the example it runs from
		// 270 to 360 degrees.
		info.arcAngleStartDegs = Math.toDegrees(arcAngB);
		info.arcAngleDeltaDegs = Math.toDegrees(arcPaintAng);

		// From here on, index 1 holds the near end and index 2 the far end of each segment, which
		// calcTextPos relies on.
		info.linePtA1.set(nearEndPointA);
		info.linePtA2.set(farEndPointA);
		info.linePtB1.set(nearEndPointB);
		info.linePtB2.set(farEndPointB);
		
		// A segment that crosses the intersection gets a zero-length inner extension, drawn from
		// the near end to itself.
		if (!isMinPointAOutside) {
			info.lineExtPtA1.set(pMinA);
		} else {
			info.lineExtPtA1.set(info.linePtA1);	// equal - no difference
		}
		if (!isMinPointBOutside) {
			info.lineExtPtB1.set(pMinB);
		} else {
			info.lineExtPtB1.set(info.linePtB1);	// equal - no difference
		}
		info.lineExtPtA2.set(pMaxA);
		info.lineExtPtB2.set(pMaxB);
		
		return info.angleDegs;
	}

	/**
	 * Includes z, unlike the 2D-only helpers below.
	 */
	private static final double getLineLengthSq(Point3d p1, Point3d p2) {
		final Vector3d v = new Vector3d(p2);
		v.sub(p1);
		return v.lengthSquared();
	}
	
	/**
	 * Uses the A*x + B*y = C form and Cramer's rule. A from (0,0) to (2,0) and B from (1,-1) to
	 * (1,1) give det 4 and the point (1,0).
	 */
	private static final boolean intersectLines(Point3d pa1, Point3d pa2, Point3d pb1, Point3d pb2, Point3d out) {
		// intersection of two lines in the form A*x + B*y = C
		double A1 = pa2.y - pa1.y;
		double B1 = pa1.x - pa2.x;
		double C1 = A1 * pa1.x + B1 * pa1.y;
		
		double A2 = pb2.y - pb1.y;
		double B2 = pb1.x - pb2.x;
		double C2 = A2 * pb1.x + B2 * pb1.y;
		
		double det = A1 * B2 - A2 * B1;
		
		// A near-zero determinant means parallel or collinear lines, and out is left unchanged.
		if (Math.abs(det) < 0.0000001d) {
			return false;
		}
		
		// Only x and y are written, so out keeps its previous z.
		out.x = (B2 * C1 - B1 * C2) / det;
		out.y = (A1 * C2 - A2 * C1) / det;

		return true;
	}

	/**
	 * Compares squared 2D distances; equal distances return 0.
	 */
	private static final int getLineSegmentFarEndPoint(Point3d p1, Point3d p2, Point3d p) {
		// return index of the end point farther from given point p
		double d1 = (p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y);
		double d2 = (p.x - p2.x) * (p.x - p2.x) + (p.y - p2.y) * (p.y - p2.y);
		if (d1 >= d2) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Equal distances return the first point's distance.
	 */
	private static final double getMinDist(Point3d p1, Point3d p2, Point3d p) {
		double d1 = (p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y);
		double d2 = (p.x - p2.x) * (p.x - p2.x) + (p.y - p2.y) * (p.y - p2.y);
		if (d1 <= d2) {
			return Math.sqrt(d1);
		} else {
			return Math.sqrt(d2);
		}
	}
	
	private static final double getMaxDist(Point3d p1, Point3d p2, Point3d p) {
		double d1 = (p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y);
		double d2 = (p.x - p2.x) * (p.x - p2.x) + (p.y - p2.y) * (p.y - p2.y);
		if (d1 >= d2) {
			return Math.sqrt(d1);
		} else {
			return Math.sqrt(d2);
		}
	}
	
	/**
	 * Returns null only when info is not ready, and draw2d calls it only when info is ready.
	 */
	private static final Point2d calcTextPos(Graphics2D g, int dispW, int dispH, AngleMarkupInfo info, MarkupStyle style) {
		if (info.isReady) {
			// calc text pos
			Font font = style.getFont();
			FontMetrics fm;
			if (g == null) {
				// use normal Canvas instance
				if (canvas == null) {
					canvas = new Canvas();
				}
				fm = canvas.getFontMetrics(font);
			} else {
				// use shared graphics
				fm = g.getFontMetrics(font);
			}
			String s = info.getText();
			Point2d textPos = new Point2d();
			calcTextPos(fm, info, s, font, textPos);
			
			// clamp and convert to display coords
			final int margin = 10;
			// With a 512-pixel-wide display the allowed x range is 10 to 501; the clamp also
			// converts textPos in place.
			int minX = margin;
			int minY = margin;
			int maxX = dispW - margin - 1;
			int maxY = dispH - margin - 1;
			clampAndConvertTextPos(fm, s, font, minX, minY, maxX, maxY, textPos, textPos);
			return textPos;
		} else {
			return null;
		}
	}

	/**
	 * Puts the text on the bisector of the drawn arc, outside the outer radius.
	 */
	private static final void calcTextPos(FontMetrics fm, AngleMarkupInfo info, String s, Font font, Point2d out) {
		// calc center dist
		int sw = fm.stringWidth(s);
		// Half the text width plus a little keeps the label clear of the outer arc: with a radius
		// of 8 and a width of 40 the distance is 30.
		double tDist = info.arcRadiusOuter + sw * 0.55;
		
		// get any vector pointing at right direction and rotate upright
		final Vector3d va = new Vector3d(info.linePtA2);
		va.sub(info.intersectPt);
		va.normalize();
		va.scale(tDist);
		out.set(va.x, va.y);

		// calc roto
		final double halfAng = Math.PI / 2d + Math.toRadians(info.arcAngleDeltaDegs) * 0.5;
		final double sin = Math.sin(halfAng);
		final double cos = Math.cos(halfAng);
		// Rotates the far-A direction by half the sweep toward B. With A along (1,0) and a sweep
		// of 90 degrees, the result points to (0.707, 0.707) times tDist, between A and B on
		// screen.
		double xx = out.x * sin + out.y * cos;
		double yy = out.y * sin - out.x * cos;
		// Offset from the intersection to give the label position before clamping.
		out.set(xx + info.intersectPt.x, yy + info.intersectPt.y);
	}
}
