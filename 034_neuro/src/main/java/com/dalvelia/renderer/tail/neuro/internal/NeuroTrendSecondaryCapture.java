package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.neuro.NeuroTrendRenderer;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

/**
 * Builds a secondary capture image of the trend view and compresses it.
 */
public class NeuroTrendSecondaryCapture 
	extends AbstractSecondaryCapture
{

	protected NeuroTrendRenderer ren;
	protected Markers markers; 
	
	/**
	 * Create a secondary capture producer for the trend renderer.
	 * @param ren
	 * @param markers
	 */
	public NeuroTrendSecondaryCapture(
		NeuroTrendRenderer ren,
		Markers markers
	) {
		super();
		this.ren = ren;
		this.markers = markers;
	}

	
	protected byte[] captureRendition(
		Map<String, Object> params
	) throws Exception {
		
		// 1. Get basic information about what is being requested.
		TrafoStack tStackSecondary = (TrafoStack)params.get("tStack");
		// The params map must hold an int array "size" with width and height, and a TrafoStack
		// under "tStack"; if either is missing this fails.
		int[] size = (int[])params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];

		// Supersampling
		Integer supersampling = (Integer)params.get("supersampling");
		if(supersampling != null) {
			// The image is rendered at size times the factor, and scaled back down further on
			// unless "onlyRen" is set.
			scWidth *= supersampling.intValue();
			scHeight *= supersampling.intValue();
		}
		
		JSONObject renCnt = (JSONObject)params.get("renCnt");
		JSONObject renInf = (JSONObject)params.get("renInf");
		// The markers come from the params map and not from the field set in the constructor; if
		// that entry is absent, null is passed and the placeholder says so.
		Markers markers = (Markers)params.get("markers");
		
		// 2. Set up the tStack for the size.
		tStackSecondary.resizeDisplay(scWidth, scHeight);

		// 3. Create image.
		BufferedImage scImg = new BufferedImage(
			scWidth,
			scHeight,
			BufferedImage.TYPE_INT_RGB 
		);

		Graphics2D g2 = (Graphics2D)scImg.getGraphics();
		NeuroTrendResampler.resample(g2, scWidth, scHeight, renCnt, renInf, markers);
 
		
		// DOWNSAMPLING
		// If not set to just render, scale the supersampled image down
		// to the target size.
		if(
			!params.containsKey("onlyRen") && 
			supersampling != null &&
			supersampling.intValue() != 1
		) {
			// Integer division gives the original size back: 800 px rendered at a factor of 2
			// becomes 400 px.
			Image downSampledImg = scImg.getScaledInstance(
				scImg.getWidth()/supersampling.intValue(), 
				scImg.getHeight()/supersampling.intValue(), 
				java.awt.Image.SCALE_SMOOTH
			);
			BufferedImage downSampledBufImg = new BufferedImage(
				scImg.getWidth()/supersampling.intValue(), 
				scImg.getHeight()/supersampling.intValue(), 
				scImg.getType()
			);
			// The smooth scaled instance has to be drawn into a new BufferedImage of the same
			// type, because the compressor and the "bufferedImage" entry need a BufferedImage.
			downSampledBufImg.getGraphics().drawImage(downSampledImg, 0, 0, null);
			scImg = downSampledBufImg; 
		}
		
		// To save the callee some decoding/encoding we also put return the RGB buffer.
		params.put("bufferedImage", scImg);


		// 4. Compress the image (if initially requested). In this case the 
		// image must be in format RGB or greyscale.
		byte[] scData = ExifCompressor.compressData(
			((String)params.get("compression")),
			scImg,
			"jpeg-exif".equals((String)params.get("compression"))
				? captureSetLiveDicomHeader(params, new BasicDicomObject())
				: null
		);

		// Whatever compression was requested, the "bufferedImage" entry already holds the
		// uncompressed, downsampled image.
		return scData;
	}
	
	
	
	/**
	 * Returns the given DICOM header object unchanged.
	 * @param captureConfig
	 * @param dcm
	 * @return The given DICOM object.
	 */
	protected DicomObject captureStandardDicomHeader(
		Map<String, Object> captureConfig,
		DicomObject dcm
	) {
		return dcm;
	}
	
	
	
	
	
	/**
	 * Sets the transfer syntax, image type and a new SOP instance UID on the
	 * given DICOM header object.
	 * @param captureConfig
	 * @param dcm
	 * @return The given DICOM object with the fields set.
	 */
	protected DicomObject captureSetLiveDicomHeader(
		Map<String, Object> captureConfig,
		DicomObject dcm
	) {
		// 1. Set transfersyntax first if required
		dcm.putString(
			Tag.TransferSyntaxUID, 
			VR.UI,
			"1.2.840.10008.1.2"
		);

		dcm.putStrings(Tag.ImageType, VR.CS, new String[]{"DERIVED", "SECONDARY"});
		// Every capture gets a freshly generated SOP instance UID, so repeated captures never
		// share one.
		dcm.putString(Tag.SOPInstanceUID,VR.UI, UIDUtils.createUID());
		return dcm;
	} // function captureSetLiveDicomHeader

}
