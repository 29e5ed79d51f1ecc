/*
 * Makes preset preview images by sending a synchronous secondary-capture event to a channel's
 * data-set back end and turning the returned JPEG into a base64 data URL. handlePreviewDynamic and
 * capture both request a 100 by 100 image and read the rendition map stored under ren0 in the
 * result. The static convertAndCut overloads encode the bytes, either unchanged or as a PNG in
 * which everything outside a centred circle is transparent.
 */
package com.dalvelia.renderer.tf.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.tf.PresetHandler;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.utils.Base64;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class RenderedPresets {
	
	
	protected static final int defaultPreviewSize = 100;
	
	
	public JSONObject handlePreviewDynamic(JSONObject presetObj, int dsNr, String chan, String presetId, boolean cut) {

		JSONObject tf = TF.getParams(presetObj);
		String renMethod = TF.getRenderingMode(tf);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tf", tf);
		params.put("RenderingMode", renMethod);
		// The image is defaultPreviewSize square with supersampling 3; tStackMod and croppingMod
		// are reset only here, not in capture.
		params.put("size", new int[] { defaultPreviewSize, defaultPreviewSize });
		params.put("supersampling", 3);
		params.put("tStackMod", "reset");
		params.put("croppingMod", "reset");
		params.put("rendition", null);

		IEvent sc = EventManager.getInstance().createEvent(PresetHandler.eventSecondaryCapture);
		// Addressed by channel and data-set number, e.g. chan 2 and dsNr 0 give
		// ch.2.represent.ds.0.back.
		sc.setDestination(null, "ch."+chan+".represent.ds."+dsNr+".back");
		sc.setPayload(params);	
		IResultInfo captures = sc.sendSync();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
		// A missing ren0 entry or missing image bytes means nothing to show, and null is returned;
		// encoding failures below also give null.
		if (rendition == null) {
			return null;
		}
		
		byte[] jpeg = (byte[]) rendition.get("rendition");
		if (jpeg == null) {
			return null;
		}
		
		// Base64 encode; if cut is set, convert to png and cut it first.
		try {
			
			String base64Img = RenderedPresets.convertAndCut(jpeg, cut);
			
			JSONObject preview = new JSONObject();
			preview.put("id", presetId);
			preview.put("img", base64Img);
			return preview;

		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}
		
	}
	
	
	public byte[] createPreset(JSONObject newPreset, int dsNr, int chan) {
		return this.capture(newPreset, dsNr, chan, TF.getParams(newPreset));
	}
	
	
	public byte[] capture(JSONObject newPreset, int dsNr, int chan, JSONObject tf) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tf", tf);
		params.put("RenderingMode", null);
		params.put("size", new int[] { defaultPreviewSize, defaultPreviewSize });
		params.put("supersampling", 3);
		params.put("rendition", null);
		
		IEvent sc = EventManager.getInstance().createEvent(PresetHandler.eventSecondaryCapture);
		sc.setDestination(null, "ch."+chan+".represent.ds."+dsNr+".back");
		sc.setPayload(params);
		IResultInfo captures = sc.sendSync();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
		if (rendition == null) {
			return null;
		}
		
		byte[] jpeg = (byte[]) rendition.get("rendition");
		// The rendering mode reported by the capture and the policy fixed are set on the
		// parameters from TF.createParams, but only the image bytes, possibly null, are returned.
		JSONObject newParams = TF.createParams(newPreset);
		TF.setRenderingMode(newParams, (String)rendition.get("RenderingMode"));
		TF.setPolicy(newParams, "fixed");

		return jpeg;
		
	}
	
	
	public static String convertAndCut(byte[] jpeg, boolean cut) throws Exception {
		// The whole array is taken as the image.
		return RenderedPresets.convertAndCut(jpeg, jpeg.length, cut);
	}
	
	
	public static String convertAndCut(byte[] jpeg, int length, boolean cut) throws Exception {

		if (cut) {

			byte[] png = RenderedPresets.convertAndCut(jpeg, length);
			// The data URL prefix is passed to Base64.encode with the PNG; the other branch
			// encodes the first length bytes of the JPEG unchanged.
			return new String(Base64.encode("data:image/png;base64,", png, png.length));
			
		} else {
			
			return new String(Base64.encode("data:image/jpeg;base64,", jpeg, length));
			
		}
		
	}
	
	public static byte[] convertAndCut(byte[] jpeg, int length) throws Exception {
		
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(jpeg, 0, length));
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		// Drawing into an ARGB image adds an alpha channel and gives the int pixel buffer that the
		// DataBufferInt cast below depends on.
		BufferedImage ri = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		ri.getGraphics().drawImage(bi, 0, 0, null);

		// Make every pixel outside the centred circle transparent.
		int[] pixels = ((DataBufferInt) ri.getRaster().getDataBuffer()).getData();
		int hw = width / 2;
		int hh = height / 2;
		// The radius comes from the width only, one pixel inside half of it: for 100 by 100, hw is
		// 50 and r2 is 2401, so pixel (0,50), at squared distance 2500, turns transparent while
		// the centre stays.
		int r2 = (hw - 1) * (hw - 1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int x2 = x - hw;
				int y2 = y - hh;
				if (x2*x2 + y2*y2 >= r2) {
					// Zero is a fully transparent pixel.
					pixels[x + y*width] = 0;
				}
			}
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// PNG is used because it keeps the alpha channel.
		ImageIO.write(ri, "png", bo);
		
		return bo.toByteArray();
		
	}
	
	
}
