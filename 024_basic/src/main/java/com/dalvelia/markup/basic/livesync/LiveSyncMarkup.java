/*
 * Keeps one shared live point together with the number of the display set that sent it, and
 * records, per display set number, every renderer that has been given a visual for it.
 * createVisual registers the renderer and returns a visual bound to its display set number. Those
 * visuals later read the point, the sender and the renderer lists back. modify replaces the point
 * and the sender and raises the meta ticket, so each change shows up in getStateMetaTicket.
 */
package com.dalvelia.markup.basic.livesync;

import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;
import com.dalvelia.utils.IntHashtable;

import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class LiveSyncMarkup extends Markup {			
	/**
	 * Starts at 1 and rises by one on each modify. The pixel ticket stays 0, so only this value
	 * changes with the point.
	 */
	protected int metaTicket=1;
	protected Point3dFoR livePoint;           
	protected int liveDsNr;
	/**
	 * Keyed by display set number. createVisual appends to each list under that list's own
	 * monitor, and LiveSyncMarkupVisual.draw2d locks the same list while it iterates.
	 */
	protected IntHashtable<List<IRenderer>> renderers=new IntHashtable<List<IRenderer>>();
	
	
	public LiveSyncMarkup(int uid, int dsNr, String foR, String scopePath, Point3dFoR livePoint) {
		super(uid);
		this.scopePath=scopePath;
		this.livePoint=livePoint;
		
		liveDsNr=dsNr;
	}
	
	@Override
	public MarkupType getMarkupType() {
		return MarkupType.UserInterface;
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		// Renderers whose downstream type is "mpr" get no visual and are not recorded in
		// renderers.
		if (renderer instanceof IDownstream && "mpr".equals(((IDownstream)renderer).getRendererType())) return null;
		
		List<IRenderer> rensInDs = renderers.get(renderer.getDisplaySetNr());
		
		// The first renderer of a display set creates that set's list.
		if (rensInDs==null) renderers.put(renderer.getDisplaySetNr(), rensInDs=new LinkedList<IRenderer>());
		
		synchronized(rensInDs) {
			rensInDs.add(renderer);
		}
				
		return new LiveSyncMarkupVisual(this, tStackRenderer, renderer.getDisplaySetNr());
	}

	/**
	 * idx is ignored. point must be a Point3dFoR and info an Integer display set number, or the
	 * casts throw; a null info fails on unboxing.
	 */
	public void modify(int idx, Point3d point, Object info) {						
		livePoint=(Point3dFoR) point;
		liveDsNr=(Integer)info;		
		
		metaTicket++;
	}
	
	public int getSendingDsNr() {
		return liveDsNr;
	}
	
	public Point3dFoR getLiveSyncPoint() {
		return livePoint;
	}
	
	/**
	 * Returns null for a display set that never received a visual.
	 */
	public List<IRenderer> getOtherRenderer(int dsNr) {
		return renderers.get(dsNr);
	}

	@Override
	 public int getStatePixTicket() {	
		return 0;
	}
	
	@Override
	 public int getStateMetaTicket() {	
		return metaTicket;
	}

	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		
	}

	@Override
	public boolean deleteMarkup() {
		return true;
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
		
	}

}
