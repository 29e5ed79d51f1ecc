/*
 * Represents a bitmap annotation tied to one frame of reference. It holds an int array of bitmap
 * data and a style, and takes no point edits, recalibration or deletion. The DICOM constructors
 * call setData and setStyle right after construction. BitmapMarkupVisual then reads getData,
 * getStyle and getLayer to build an image set handler, so data should be set before createVisual
 * is called.
 */
package com.dalvelia.markup.basic.bitmap;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class BitmapMarkup extends Markup {

	protected String foR;
	
	protected IMarkupLayer layer;
	protected MarkupStyle style;
	
	protected int[] shutterData;
	
	public BitmapMarkup(int uid, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid);
		this.foR = pTrafo.getFoRUid();
		// The scope path is built from the same frame-of-reference uid that getFrameOfReference
		// returns.
		this.scopePath = MarkupUtils.toForKey(foR);
		this.layer = layer;
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		return new BitmapMarkupVisual(this, renderer);
	}

	@Override
	public int getStatePixTicket() {
		// Both tickets are constants, so this markup never reports a pixel or metadata change.
		return 0;
	}

	@Override
	public int getStateMetaTicket() {
		return 1;
	}

	@Override
	public void modify(int idx, Point3d point) {
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
	}

	@Override
	public String getFrameOfReference() {
		return foR;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
	}

	@Override
	public boolean deleteMarkup() {
		return false;
	}
	
	@Override
	public MarkupType getMarkupType() {
		return MarkupType.Markup;
	}
	
	public void setStyle(MarkupStyle style) {
		this.style = style;
	}
	
	public MarkupStyle getStyle() {
		if(this.style == null) this.style = MarkupStyleFactory.getInstance().createStyle();
		return this.style;
	}
	
	public IMarkupLayer getLayer() {
		return this.layer;
	}
	
	public void setData(int[] shutterData) {
		this.shutterData = shutterData;
	}

	public int[] getData() {
		return this.shutterData;
	}
	
}
