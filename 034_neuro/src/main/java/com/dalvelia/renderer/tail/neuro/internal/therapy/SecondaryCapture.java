/*
 * Renders a secondary capture by allocating an RGB image at the requested size, scaled by an
 * optional supersampling factor, and compressing it with ExifCompressor under the requested
 * compression name. Only for "jpeg-exif" is a DICOM header built with captureSetLiveDicomHeader
 * and passed in; otherwise null is passed.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.neuro.NeuroTherapyRenderer;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class SecondaryCapture extends AbstractSecondaryCapture {

	protected IInstance instance;
	protected NeuroTherapyRenderer ren;

	public SecondaryCapture(NeuroTherapyRenderer ren, IInstance instance) {
		this.instance = instance;
		this.ren = ren;
	}

	protected byte[] captureRendition(Map<String, Object> params) throws Exception {
		// size holds width then height. For example, 400 by 300 with supersampling 2 gives an 800
		// by 600 image.
		int[] size = (int[]) params.get("size");
		int scWidth = (size[0]);
		int scHeight = (size[1]);
		Integer superSampling = (Integer)params.get("supersampling");
		if(superSampling != null) {
			scWidth *= superSampling;
			scHeight *= superSampling;
		}

		BufferedImage scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);

		return ExifCompressor.compressData((String) params.get("compression"),
				scImg, "jpeg-exif".equals((String) params.get("compression")) ?
						captureSetLiveDicomHeader(params, new BasicDicomObject()) : null);
	}

	/**
	 * The header is returned unchanged.
	 */
	protected DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm) {
		return dcm;
	}

	/**
	 * Each call creates a new SOP instance UID, so every capture gets a distinct one.
	 */
	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject dcm) {
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2");
		dcm.putStrings(Tag.ImageType, VR.CS, new String[] { "DERIVED", "SECONDARY" });
		dcm.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		return dcm;
	}

}
