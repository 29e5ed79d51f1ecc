package com.dalvelia.markup.basic.orientation;

import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class OrientationMarkup extends Markup {

	// ONLY DEFAULT ORIENTATION
	protected boolean alignRight = false;

	public OrientationMarkup(int uid, String chan, DicomObject ds) {
		super(uid);

		// get dataset number (tag 0072,0202)
		int dsNr = ds.getInt(7471618);

		// scoping
		this.scopePath = MarkupUtils.toDsKey(chan, dsNr);

		// alignment (tag 0072,0717)
		String align = ds.getString(7472919);
		if (align != null)
			if ("RIGHT".equals(align))
				alignRight = true;
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) {
		return new OrientationMarkupVisual(this, tStack);
	}

	@Override
	public MarkupType getMarkupType() {
		return MarkupType.Patient;
	}

	public boolean isRightAligned() {
		return alignRight;
	}

	// patient space orientation is not affected from calibration
	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		// do nothing
	}

	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public void modify(int idx, Point3d point) {
		// do nothing
	}

	@Override
	public boolean deleteMarkup() {
		// do nothing
		return false;
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
		// since it has only a label, who cares
	}

	@Override
	public int getStatePixTicket() {
		// no navi handle, no shared focus, single frame
		return 1;
	}

	@Override
	public int getStateMetaTicket() {
		// no navi handle, no shared focus, single frame
		return 1;
	}

}
