package com.dalvelia.renderer;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.imageset.ImageSetHandlerFactory;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The image set handlers of a renderer, used like one.
 */
public class ImageSetHandlers {

	protected static final long InitTimeout = 30000;

	protected List<IImageSetHandler> hans;

	public ImageSetHandlers(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan) {
		hans = ImageSetHandlerFactory.getInstance().createHandlers(imgSet, tStack, renderer, chan);
	}

	public int getStatePixBTicket() {
		int ticket = 0;
		for (int i = 0; i < hans.size(); i++) {
			ticket += hans.get(i).getStatePixBTicket();
		}
		return ticket;
	}

	public int getStatePixFTicket() {
		int ticket = 0;
		for (int i = 0; i < hans.size(); i++) {
			ticket += hans.get(i).getStatePixFTicket();
		}
		return ticket;
	}

	public int getStateMetaTicket() {
		int ticket = 0;
		for (int i = 0; i < hans.size(); i++) {
			ticket += hans.get(i).getStateMetaTicket();
		}
		return ticket;
	}

	public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori,
			Vector3d col, Vector3d row, Vector3d slc) {
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).resample(dst, dOff, dWidth, dHeight, sWidth, sHeight, ori, col, row, slc);
		}
	}

	public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).paint(gc, content, trafoMap, params, xDisplace, yDisplace);
		}
	}

	/**
	 * The overlays the handlers write replace those of the same type and id that content holds
	 * already: the meta data of a rendition written again, or copied from the last rendition.
	 */
	public void meta(JSONObject content) {
		JSONArray had = content.optJSONArray("ovls");
		content.remove("ovls");
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).meta(content);
		}
		JSONArray written = content.optJSONArray("ovls");
		if (had == null || written == null) {
			content.put("ovls", written == null ? had : written);
			return;
		}
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < written.length(); i++) {
			keys.add(key(written.getJSONObject(i)));
		}
		JSONArray ovls = new JSONArray();
		for (int i = 0; i < had.length(); i++) {
			if (!keys.contains(key(had.getJSONObject(i)))) {
				ovls.put(had.get(i));
			}
		}
		ovls.putAll(written);
		content.put("ovls", ovls);
	}

	protected static String key(JSONObject ovl) {
		return ovl.optString("type") + "/" + ovl.optString("id");
	}

	public void secondaryCapture(DicomObject sc, Map<String, Object> params) {
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).secondaryCapture(sc, params);
		}
	}

	/**
	 * @return the strongest update any handler asks for, None when no handler took the event
	 */
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		IInteractionHandler.Update update = IInteractionHandler.Update.None;
		for (int i = 0; i < hans.size(); i++) {
			IInteractionHandler.Update u = hans.get(i).handleEvent(event, undo, result);
			if (u != null && u.ordinal() > update.ordinal()) {
				update = u;
			}
		}
		return update;
	}

	/**
	 * Blocks until all handlers are initialized (at most 30 s).
	 */
	public void waitForInitializationDone() {
		long end = System.currentTimeMillis() + InitTimeout;
		for (int i = 0; i < hans.size(); i++) {
			while (!hans.get(i).isInitDone() && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void shrink() {
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).shrink();
		}
	}

	public void finish() {
		for (int i = 0; i < hans.size(); i++) {
			hans.get(i).finish();
		}
	}
}
