/*
 * Renders the plot of a DVHRenderer into an RGB image and returns it compressed. captureRendition
 * reads the target size, scales it by an optional supersampling factor, resizes the transformation
 * stack to match and resamples the plot into the image. It then draws overlays if they are
 * requested and compresses the result with the codec named by "compression". For "jpeg-exif" it
 * embeds the small header built by captureSetLiveDicomHeader. The standard header hook returns its
 * input unchanged.
 */
package com.dalvelia.renderer.tail.rt.internal.dvh;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.rt.DVHRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

public class SecondaryCapture extends AbstractSecondaryCapture {
	
	protected IInstance instance;
	protected DVHRenderer ren;

	public SecondaryCapture(DVHRenderer ren, IInstance instance) {
		this.instance = instance;
		this.ren = ren;
	}

	@Override
	protected byte[] captureRendition(Map<String, Object> params) {
		//get transformation stack
		TrafoStack tStackSecondary = (TrafoStack)params.get("tStack");
		//static dest image dim
		int[] size = (int[])params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];

		// Both sides are scaled by the factor, e.g. 400x300 with a factor of 2 renders at 800x600;
		// if the key is absent the size stays the same.
		Integer superSampling = (Integer)params.get("supersampling");
		if(superSampling != null) {
			scWidth *= superSampling;
			scHeight *= superSampling;
		}
		
		//resize the plot (to get correct height)
		tStackSecondary.resizeDisplay(scWidth, scHeight);

		//create dest image
		BufferedImage scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);
		
		//resample plot into dest image
		ren.resample(scImg, null, scWidth, scHeight, 0, 0);
		
		if(params.containsKey("overlays")) {
			//create rendering context
			RenderingContent renContext = new RenderingContent(true, true);
			renContext.json = new JSONObject();
			renContext.gc = (Graphics2D)scImg.getGraphics();

			// With "onlyRes" present the context is still created, but nothing is drawn over the
			// resampled plot.
			if(!params.containsKey("onlyRes")) {
				//render overlays
				ren.render(scImg, renContext, 
					(Map)params.get("trafomapping"), params, 0, 0);
			}
		}
		
		//compress image result with exif dict
		return ExifCompressor.compressData((String)params.get("compression"), scImg, ("jpeg-exif".equals((String)params.get("compression"))) ? captureSetLiveDicomHeader(params, new BasicDicomObject()) : null);
	}
	
	@Override
	protected DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm) {
		return dcm;
	}

	@Override
	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc) {
		// The transfer syntax is set to DICOM Implicit VR Little Endian, and each call creates a
		// new SOP Instance UID.
		sc.putString(org.dcm4che2.data.Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2");
		sc.putStrings(org.dcm4che2.data.Tag.ImageType, VR.CS, new String[] {"DERIVED","SECONDARY"});
		sc.putString(org.dcm4che2.data.Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		return sc;
	}
}
