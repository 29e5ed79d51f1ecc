package com.dalvelia.renderer;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * Adds to the rendering of a renderer: pixels (overlays, masks), drawings (markups), meta data.
 */
public interface IImageSetHandler {

	public int getStatePixBTicket();

	public int getStatePixFTicket();

	public int getStateMetaTicket();

	/**
	 * Works on the display raster after the image is resampled; parameters as
	 * {@link IResampler#resample}, slc the data step of one slice.
	 */
	public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori,
			Vector3d col, Vector3d row, Vector3d slc);

	public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace);

	public void meta(JSONObject content);

	public void secondaryCapture(DicomObject sc, Map<String, Object> params);

	/**
	 * @return null or None when the event is not its one
	 */
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	public boolean isInitDone();

	/**
	 * Frees memory while the renderer is hidden.
	 */
	public void shrink();

	public void finish();
}
