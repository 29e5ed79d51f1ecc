/*
 * Draws a cross-hair at the markup's live point in every display set except the sending one, as
 * JSON overlay commands and, when a Graphics2D is given, also burnt into the image. draw2d maps
 * the point into the renderer's frame of reference through the registration container. It then
 * gives way to any other visible renderer of the same display set that holds the point at a
 * smaller display depth, so only the nearest one draws. The label gives the distance between the
 * point and the displayed plane. The meta and paint entry points for 2D and 3D all end in draw2d,
 * and the paint entry points skip drawing when no trafo map is given.
 */
package com.dalvelia.markup.basic.livesync;

import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.font.FontProvider;
import com.dalvelia.renderer.reg.RegistrationContainer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveSyncMarkupVisual extends InteractiveMarkupVisual<LiveSyncMarkup> {
	protected TrafoStack tStackRenderer;
	protected int dsNrRenderer;
	/**
	 * Fetched on the first checkFor that needs a transform between frames of reference, then
	 * reused.
	 */
	protected RegistrationContainer cont;
	
	public LiveSyncMarkupVisual(LiveSyncMarkup markup, TrafoStack tStackRenderer, int dsNrRenderer) {
		super(markup);
		
		this.tStackRenderer=tStackRenderer;
		this.dsNrRenderer=dsNrRenderer;
	}
		
	/**
	 * With gc null, draw2d only builds the JSON overlay and compares other renderers by their
	 * unmapped trafo stacks.
	 */
	public void meta2d(JSONObject content) {		
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		if (trafoMap==null) return;
		
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}
	
	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		if (dsNrRenderer==markup.getSendingDsNr()) return;															// Ignore markups created in this renderer's displayset
		Point3dFoR livePt=markup.getLiveSyncPoint();  													
		// A NaN x coordinate stops all drawing.
		if (Double.isNaN(livePt.x)) return;
		
		TrafoStack tStack=StateMapper.mapTrafoStack(trafoMap, tStackRenderer);		
				
		// checkFor returns the same object when the frames match, otherwise a transformed copy, so
		// the markup's stored point is never changed here.
		livePt=checkFor(tStack, livePt);
		if (livePt==null) return;									// No registration between the frames of reference
		
		Point3d lPt=new Point3d(livePt);		
		tStack.getPatientToDisplay().transform(lPt);
		// thisDist is the absolute display-space z of the point for this renderer, the value the
		// loop below compares against.
		double thisDist=Math.abs(lPt.z);
		
		Point3d otherPt=new Point3d();

		List<IRenderer> otherRens=markup.getOtherRenderer(dsNrRenderer);
		// The list exists because createVisual added this renderer's own entry before building
		// this visual.
		synchronized(otherRens) {
			for (Iterator<IRenderer> itr=otherRens.iterator(); itr.hasNext(); ) {
				IRenderer otherRen=itr.next();
				if (!otherRen.isVisible()) continue;
				
				TrafoStack otherStack=otherRen.getTrafoStackProvider().getTrafoStack();
				if (gc!=null) { 
					// Paint2d and otherStack could be from stack or volumetric
					otherStack=StateMapper.mapTrafoStack(trafoMap, otherStack);
					if (otherStack==null) continue;
				}
	
				otherPt.set(livePt);
				otherStack.getPatientToDisplay().transform(otherPt);
				// For example, if this renderer has 3.0 and another visible one has 1.5, this
				// renderer draws nothing. Equal depths let both draw.
				if (Math.abs(otherPt.z) < thisDist) return;
			}
		}

		// Drops the point onto the display plane (z=0) and maps it back to patient space. A NaN
		// result only removes the label; the cross-hair is still drawn.
		Point3d visPt=new Point3d(livePt);
		
		tStack.getPatientToDisplay().transform(visPt);		
		visPt.z=0.0;
		tStack.transformVisibleToPatient(visPt);
		boolean invalid=Double.isNaN(visPt.x);
		
		tStack.getPatientToDisplay().transform(visPt);
		// For example, lPt.z 2.4 and visPt.z 0.0 give 2.4, rounded by QRndDouble and followed by
		// the renderer's patient-space unit.
		thisDist=Math.abs(lPt.z-visPt.z);								// Distance cross-hair origin in patient space to displayed display space point
				
		JSONArray overlays=assureContainer(content);
		JSONObject locOvl=new JSONObject();
		overlays.put(locOvl);
		
		locOvl.put("type", "markup.live");		
		locOvl.put("id", Integer.toString(markup.getUid()));
		
		String diff=QRndDouble.rnd(thisDist)+tStackRenderer.getPatientSpaceTrafo().getUnit();
		if (invalid) diff=null;
		
		// The label is anchored 10 right of the point and 19 above it, in the same coordinates for
		// JSON and burn-in.
		draw(locOvl, lPt, tStack.getDispWidth(), tStack.getDispHeight(), diff, (int)lPt.x+10, (int)lPt.y-19);
		if (gc!=null) burnIn(gc, lPt, tStack.getDispWidth(), tStack.getDispHeight(), diff, (int)lPt.x+10, (int)lPt.y-19);		
	}
		
	/**
	 * Each arm starts 10 units from the point and runs out to 1 or to width-1/height-1, which
	 * leaves a 20-unit gap around the centre.
	 */
	private void draw(JSONObject ovl, Point3d pt, int width, int height, String sDiff, int xDiff, int yDiff) {

		JSONArray cmds=new JSONArray();
		ovl.put("gcs", cmds);
		
		MarkupUtils.drawStyle(cmds, MarkupStyle.ShadowStyle.Outline, MarkupStyle.FillStyle.None, Color.white);
		 
		cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createLine(pt.x+10.0, pt.y, width-1,  pt.y)));
		cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createLine(pt.x-10.0, pt.y, 1,          pt.y)));
		cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createLine(pt.x, pt.y+10.0, pt.x, height-1)));
		cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createLine(pt.x, pt.y-10.0, pt.x,         1)));		

		if (sDiff!=null) MarkupUtils.drawAnnotation(ovl, sDiff, xDiff, yDiff, Color.white);
	}
	
	private void burnIn(Graphics2D gc, Point3d pt, int width, int height, String sDiff, int xDiff, int yDiff) {
		drawLine(gc, pt.x+10.0, pt.y, width-1,  pt.y);
		drawLine(gc, pt.x-10.0, pt.y, 1,          pt.y);
		drawLine(gc, pt.x, pt.y+10.0, pt.x, height-1);
		drawLine(gc, pt.x, pt.y-10.0, pt.x,         1);

		if (sDiff!=null) burnInAnnotation(gc, sDiff, new Point2d(xDiff, yDiff), Color.white, FontProvider.getInstance().derive(Font.BOLD, 18.0f));	
	}
	
	/**
	 * Each line is drawn twice, first 2 px grey and then 1 px white on top, which gives it an
	 * outline. gc is left set to white with a 1 px stroke.
	 */
	private void drawLine(Graphics2D gc, double fx, double fy, double tx, double ty) {
		gc.setColor(new Color(100, 100, 100));
		gc.setStroke(new BasicStroke(2.0f));
		gc.draw(new Line2D.Double(fx, fy, tx, ty));
		gc.setColor(Color.white);
		gc.setStroke(new BasicStroke(1.0f));
		gc.draw(new Line2D.Double(fx, fy, tx, ty));
	}
	
	// 3D ///////////////////////////////////////////////////////////////////////////////////////////////////	
	@Override
	public void meta3d(JSONObject content) {
		// 3D uses the same path as 2D, with no graphics and no trafo map.
		draw2d(null, content, null, null, 0, 0);
	}	
	
	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) { 		
		if (trafoMap==null) return;
			
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);					
	}
	
	/**
	 * When the frame of reference UIDs differ, looks up the matrix from the point's frame to the
	 * renderer's frame. It returns null if there is no registration; otherwise it transforms a
	 * copy tagged with the renderer's UID.
	 */
	protected Point3dFoR checkFor(TrafoStack tStackRen, Point3dFoR livePoint) {
		String forUidRen=tStackRen.getPatientSpaceTrafo().getFoRUid();		
		
		if (!forUidRen.equals(livePoint.getFoRUid())) {
			if(cont==null) cont=RegistrationContainer.accessCont();
			
			Matrix4d trans=cont.get(livePoint.getFoRUid(), forUidRen);

			if (trans==null) return null;
			
			livePoint=new Point3dFoR(livePoint, forUidRen);
			
			trans.transform(livePoint);
		}
		
		return livePoint;
	}
}
