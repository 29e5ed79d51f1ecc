/*
 * A zoom trafo that can be tied to the zoom trafos of other datasets through a shared TrafoLinker,
 * joined by linkTrafo. Changes to the zoom center made from outside are sent as mirrored display
 * positions. Changes to the zoom factor are sent whether or not they are internal. Only the first
 * trafo of each dataset number keeps its link.
 */
package com.dalvelia.med.mammo.trafo.zoom;

import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoomTrafo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;

public class ImageSpaceZoomMammoTrafo
extends
	ImageSpaceZoomTrafo
implements
	ILinkableTrafo {


	protected TrafoLinker link;

	public int dsNr;

	public TrafoStack tStack;


	public ImageSpaceZoomMammoTrafo(String id) {
		super(id);
	}


	/**
	 * Returns the linker so that the caller can pass it in when linking the next trafo.
	 */
	public Object linkTrafo(TrafoStack tStack, Object linkObj, int dsNr) {
		this.dsNr = dsNr;
		this.tStack = tStack;

		if (linkObj == null) link = new TrafoLinker();
		else link = (TrafoLinker) linkObj;

		Object ret = link;
		link.register(tStack, this, dsNr);
		return ret;
	}

	public void markSuppressSending() {
		link = null;
	}


	@Override
	public void setZoomCenter(Point3d center, boolean internal) {
		setZoomCenter(center, internal, true);
	}

	/**
	 * An unchanged center is ignored. The linker calls this with doLink false, so a received
	 * center is not sent back.
	 */
	public void setZoomCenter(Point3d center, boolean internal, boolean doLink) {
		if (zoomCenter.x != center.x || zoomCenter.y != center.y || zoomCenter.z != center.z) {
			super.setZoomCenter(center, internal);

			if (doLink && !internal && link != null) {
				link.doZoom(center, internal, this);
			}
		}
	}

	/**
	 * Receivers go through this method too. The equality check, together with a link cleared by
	 * markSuppressSending, limits how far the factor is sent on again.
	 */
	@Override
	public void setZoomFactor(double zoom, boolean internal) {
		if (zoomFactor != zoom) {
			super.setZoomFactor(zoom, internal);

			if (link != null) {
				link.doZoom(zoom, internal, this);
			}
		}
	}
}
