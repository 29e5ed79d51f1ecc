/*
 * Draws a caller-supplied bitmap mask over an image in a caller-chosen colour, reusing the
 * burnt-in overlay blending. The packed bit array and the Color are fixed at construction.
 * resample hands the array straight to the resampler under a lock on it, so no instance or pixel
 * container is involved. Every other interface method is empty or returns a fixed value, and the
 * handler reports itself ready at once.
 */
package com.dalvelia.renderer.tail.img.image.internal.burntinoverlay;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class MarkupOverlayHandler implements IImageSetHandler {

	/**
	 * Packed mask holding 32 pixels per int, kept by reference, so changes the caller makes to the
	 * array show up in the next resample.
	 */
	protected int[] src;
	protected BurntInOverlayResampler resampler;

	public MarkupOverlayHandler( int[] src, Color col  )
	{
		resampler = new BurntInOverlayResampler( col );
		this.src = src;
	}

	@Override
	public int getStatePixBTicket() {
		return 0;
	}

	@Override
	public int getStatePixFTicket() {
		return 0;
	}

	@Override
	public void resample(int[] dst, int dOff, int dWidth, int dHeight,
			int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row,
			Vector3d slc) {
		synchronized( resampler ){
			// slc is not used; the mask is sampled in the plane spanned by col and row from ori.
			resampler.resample( dst,  dOff,  dWidth,  dHeight, sWidth,  sHeight, ori, col, row, src );
		}
	}

	@Override
	public int getStateMetaTicket() {
		return 0;
	}

	@Override
	public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
	}

	@Override
	public void meta(JSONObject content) {
	}

	@Override
	public void secondaryCapture(DicomObject sc, Map<String, Object> params) {
	}

	@Override
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		return null;
	}

	@Override
	public boolean isInitDone() {
		// There is no loading step, because the mask is present from the constructor onward.
		return true;
	}

	@Override
	public void shrink() {
	}

	@Override
	public void finish() {
	}
}
