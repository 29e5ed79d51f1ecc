/*
 * Restores viewer state from a secondary capture header, either parsed from uploaded content or
 * given directly. Each recapture runs applyState (a no-op hook here), then the graphic layers,
 * then the markup annotations through MarkupReCapture. Layers and markup go as synchronous events
 * to "markup.handler". getTF turns the private transfer-function elements back into JSON, and
 * notifyPresets sends it asynchronously to the channel's preset and UI destinations, but only in
 * represent mode.
 */
package com.dalvelia.renderer.img.sc;

import com.dalvelia.dicom.extractor.DicomExtractor;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.tf.TF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class PixelSecondaryReCapture<R extends RendererState> {

	/**
	 * Event ids are resolved once, when the class is loaded.
	 */
	protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");
	protected static final int eventParamsTF = EventManager.getEventId("tfParams");

	protected static final int eventSetLayer = EventManager.getEventId("setLayer");
	
	protected R renState;
	protected String chan;
	protected boolean isRepresent;
	
	/**
	 * Defaults to represent mode, which lets layers and transfer-function notifications through.
	 */
	public PixelSecondaryReCapture(R renState, String chan) {
		this(renState, chan, true);
	}
	
	public PixelSecondaryReCapture(R renState, String chan, boolean isRepresent) {
		this.renState = renState;
		this.chan = chan;
		this.isRepresent = isRepresent;
	}
	
	/**
	 * Returns quietly when the content yields no header. Layers are always applied here, and
	 * markup only if the header references sopInstanceUID.
	 */
	public void recapture(String content, String sopInstanceUID, int dsNr) {
		DicomObject header = getHeader(content);
		
		if (header == null) return;

		System.out.println("recap:\n" + header);
		
		applyState(header, dsNr);

		applyLyrs(header, dsNr);
		
		applyOverlays(header, sopInstanceUID);
	}

	/**
	 * Passing null as the instance UID makes applyOverlays restore the markup without checking
	 * references.
	 */
	public void recapture(DicomObject header, String sopInstanceUID, int dsNr) {
		
		applyState(header, dsNr);

		if (isRepresent) {
			applyLyrs(header, dsNr);
		}
		
		applyOverlays(header, null);
	}

	protected void applyState(DicomObject state, int dsNr) {

	}
	
	protected void applyOverlays(DicomObject state, String sopInstanceUID) {
		// A null UID means apply unconditionally, so both loops are skipped.
		boolean apply = sopInstanceUID == null;
		
		String foR = renState.getTrafoStack().getPatientSpaceTrafo().getFoRUid();

		DicomElement ss = state.get(Tag.ReferencedSeriesSequence);
		if (ss == null) return;
		
		// Both loops stop at the first ReferencedSOPInstanceUID equal to the requested one.
		for (int sr = 0; ! apply && sr < ss.countItems(); sr++) {
			DicomObject refSer = ss.getDicomObject(sr);
			DicomElement refInstSeq = refSer.get(Tag.ReferencedInstanceSequence);
			int count = refInstSeq.countItems();
			
			for (int in = 0; ! apply && in < count; in++) {
				DicomObject obj = refInstSeq.getDicomObject(in);
				String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
				if (ins.equals(sopInstanceUID)) apply = true;
			}

		}

		if (apply) {
			MarkupReCapture.recapture(foR, renState.getTrafoStack(), state, isRepresent);
		}

		
	}

	/**
	 * Every GraphicLayerSequence item is sent in one event. The scope is "ren.*.back" and the
	 * default layer is "usr", the same fallback MarkupReCapture uses for annotations without a
	 * GraphicLayer.
	 */
	protected void applyLyrs(DicomObject header, int dsNr) {
		DicomElement glSeq = header.get(Tag.GraphicLayerSequence);
		if (glSeq == null) return;
		
		List<DicomObject> layers = new ArrayList<DicomObject>(glSeq.countItems());
		for (int i = 0; i < glSeq.countItems(); i++) {
			layers.add(glSeq.getDicomObject(i));
		}
		
		String scopePath = "ren.*.back";
		IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventSetLayer);
		// payload: the layer definition
		createMarkupEvent.setPayload(new Object[] {layers, scopePath, "usr"});
		// destination: markup.handler (the drawing machinery)
		createMarkupEvent.setDestination(null, "markup.handler");
		// no persistence for the moment!
		createMarkupEvent.sendSync();

	}
	
	protected DicomObject getHeader(String content) {
		return DicomExtractor.extractFromUpload(content);
	}
	
	protected JSONObject getTF(DicomObject state, int pGroup) {
		
		// "2D" applies when ImageType has three values or fewer. If ImageType is absent, no
		// rendering mode is set at all; a fourth value overrides the default.
		String renderingMode = "2D";
		
		// image type: the fourth value, if present, holds the rendering mode
		String[] imageType = state.getStrings(Tag.ImageType);
		if (imageType != null) {
			if (imageType.length > 3) {
				renderingMode = imageType[3];
			}
		} else {
			renderingMode = null;
		}
		
		double[] aPos = state.getDoubles(pGroup | 0x0012);
		double[] aVal = state.getDoubles(pGroup | 0x0013);
		String aInt = state.getString(pGroup | 0x0061, "Smooth");
		double[] cPos = state.getDoubles(pGroup | 0x0014);
		int[] cRed = state.getInts(pGroup | 0x0015);
		int[] cGreen = state.getInts(pGroup | 0x0016);
		int[] cBlue = state.getInts(pGroup | 0x0017);
		String cInt = state.getString(pGroup | 0x0062, "Linear");
		int range = state.getInt(pGroup | 0x0018);
		int intercept = state.getInt(pGroup | 0x0019);
		double slope = state.getDouble(pGroup | 0x0020);
		
		// copy additional items into the tf
		String addons = state.getString(pGroup | 0x0050);
		
		// A missing alpha-position element means no transfer function was stored, so null is
		// returned before any JSON is built.
		if (aPos == null) return null;
		
		JSONObject params = new JSONObject();
		if (renderingMode != null) {
			TF.setRenderingMode(params, renderingMode);
		}
		JSONArray alphas = new JSONArray();
		for (int i = 0; i < aPos.length; i++) {
			JSONArray alpha = new JSONArray();
			alpha.put(0, aPos[i]);
			alpha.put(1, aVal[i]);
			alphas.put(i, alpha);
		}
		TF.setAlphas(params, alphas);
		
		JSONArray colors = new JSONArray();
		for (int i = 0; i < cPos.length; i++) {
			JSONArray color = new JSONArray();
			color.put(0, cPos[i]);
			JSONArray rgb = new JSONArray();
			color.put(rgb);
			
			rgb.put(0, cRed[i]);
			rgb.put(1, cGreen[i]);
			rgb.put(2, cBlue[i]);
			colors.put(i, color);
		}
		
		TF.setColors(params, colors);
		
		TF.setAlphaInterpolation(params, aInt);
		TF.setColorInterpolation(params, cInt);
		
		TF.setScope(params, range, intercept, slope);
		
		// copy additional items into the tf
		if (addons != null) {
			JSONObject adds = new JSONObject(addons);
			Iterator<String> itr = adds.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				params.put(key, adds.get(key));
			};
		}

		// set tf equal fixed as default
		TF.setPolicy(params, "fixed");
		
		
		return params;
	}

	/**
	 * Does nothing outside represent mode. The presets update is discardable as progress. The
	 * params update is persistent and goes to the data set's UI destination named by dst.
	 */
	protected void notifyPresets(int dsNr, JSONObject params, int volIdx, String dst) {
		if (! isRepresent) return;
		
		JSONObject tfToSend = new JSONObject();
		tfToSend.put("vo", volIdx);
		tfToSend.put("ha", params);
		tfToSend.put("ds", dsNr);
		
		IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
		handlesUpdate.setPayload(tfToSend);
		handlesUpdate.setDestination(null, "ch." + chan + ".tf.display.presets");
		handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
		handlesUpdate.sendAsync();
		
		// notification to the transfer function
		if (isRepresent) {
			JSONObject tf = new JSONObject();
			tf.put("params", params);
			
			IEvent paramsUpdate = EventManager.getInstance().createEvent(eventParamsTF);
			paramsUpdate.setPayload(tf);
			paramsUpdate.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + "." + dst);
			paramsUpdate.setPersistent(true);
			paramsUpdate.sendAsync();
		}
	}
	
}
