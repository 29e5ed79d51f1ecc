/*
 * Produces a rendered image of neuro signal data as a secondary capture. captureRendition reads
 * the size, an optional supersampling factor and the render inputs from the params map. It draws
 * through NeuroSignalResampler at the enlarged size, scales the image back down unless "onlyRen"
 * is set, and compresses it. For "jpeg-exif" compression, the minimal DICOM header built by
 * captureSetLiveDicomHeader is embedded.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.neuro.NeuroRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

public class NeuroSignalSecondaryCapture extends AbstractSecondaryCapture
{
	protected IInstance instance;
	protected NeuroRenderer ren;
	
	public NeuroSignalSecondaryCapture(NeuroRenderer ren, IInstance instance)
	{
		this.instance = instance;
		this.ren = ren;
	}

	protected byte[] captureRendition(Map<String,Object> params) throws Exception
	{
		TrafoStack tStackSecondary = (TrafoStack) params.get("tStack");
		int[] size = (int[]) params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];
		// Example: a size of 400x300 with supersampling 2 renders at 800x600 and is reduced back
		// to 400x300.
		Integer superSampling = (Integer) params.get("supersampling");
		if (superSampling != null)
		{
			scWidth *= superSampling;
			scHeight *= superSampling;
		}
		JSONObject renCnt = (JSONObject) params.get("renCnt");
		byte[] renDat = (byte[]) params.get("renDat");
		JSONObject renInf = (JSONObject) params.get("renInf");
		// The transform stack gets the enlarged size, matching the size the image is drawn at.
		tStackSecondary.resizeDisplay(scWidth, scHeight);
		BufferedImage scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);
		NeuroSignalResampler.resample((Graphics2D) scImg.getGraphics(), scWidth, scHeight, renCnt, renDat, renInf);
		// The mere presence of "onlyRen", whatever its value, keeps the full supersampled image; a
		// factor of 1 also skips the downscale.
		if (!params.containsKey("onlyRen") && superSampling != null && superSampling != 1)
		{
			Image sampledImg = scImg.getScaledInstance(scImg.getWidth()/superSampling, scImg.getHeight()/superSampling, Image.SCALE_SMOOTH);
			BufferedImage sampled = new BufferedImage(scImg.getWidth()/superSampling, scImg.getHeight()/superSampling, scImg.getType());
			sampled.getGraphics().drawImage(sampledImg, 0, 0, null);
			scImg = sampled;

		}
		
		// The image stored in params is the final one, downscaled when that step ran.
		params.put("bufferedImage", scImg);
		return ExifCompressor.compressData((String) params.get("compression"), scImg, "jpeg-exif".equals(params.get("compression")) ? captureSetLiveDicomHeader(params, new BasicDicomObject()) : null);
	}
	
	/**
	 * Adds no attributes and returns the object unchanged.
	 */
	protected DicomObject captureStandardDicomHeader(Map<String,Object> params, DicomObject dcm)
	{
		return dcm;
	}

	protected DicomObject captureSetLiveDicomHeader(Map<String,Object> params, DicomObject dcm)
	{
		// Each call creates a new SOP Instance UID, so each capture carries a distinct one, marked
		// DERIVED and SECONDARY.
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
		dcm.putStrings(Tag.ImageType, VR.CS, new String[]{"DERIVED","SECONDARY"});
		dcm.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		return dcm;
	}
}
