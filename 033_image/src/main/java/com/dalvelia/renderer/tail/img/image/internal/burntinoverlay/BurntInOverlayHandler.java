/*
 * Plugs a burnt-in overlay into the image-set handler interface by handing all pixel work to a
 * BurntInOverlayResampler built from one instance. Only resample and isInitDone do any work, and
 * both go to the resampler. The other interface methods are empty or return fixed values: tickets
 * of 0 and a null update. The resampler is the only state, and resample locks on it so that calls
 * on one handler run one at a time.
 */
package com.dalvelia.renderer.tail.img.image.internal.burntinoverlay;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class BurntInOverlayHandler implements IImageSetHandler {

	protected BurntInOverlayResampler resampler;

	public BurntInOverlayHandler( IInstance inst )
	{
		resampler = new BurntInOverlayResampler( inst );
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
			// The cast to Set selects the overload that reads the overlay bits from the instance
			// itself, since a bare null would match both the Set and the int[] overloads. slc is
			// not passed on, so sampling stays in the plane spanned by col and row from ori.
			resampler.resample( dst,  dOff,  dWidth,  dHeight, sWidth,  sHeight, ori, col, row, (Set<String>)null );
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
		// Ready only once the instance's pixel container holds a non-empty overlay bit array, and
		// this check may itself load the pixels.
		return resampler.isInitDone();
	}

	@Override
	public void shrink() {
	}

	@Override
	public void finish() {
	}
}
