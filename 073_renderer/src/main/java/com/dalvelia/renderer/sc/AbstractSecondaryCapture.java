package com.dalvelia.renderer.sc;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

/**
 * Renders a secondary capture of a renderer. The parameters ask for what is made and get the
 * results: "rendition" (the encoded image, see {@link ExifCompressor} for "compression"),
 * "rendition-exif" (the image as "jpeg-exif"), "rendition-pdf" (the image as "pdf"), "dcm-setlive"
 * (the header that brings the view back), "dcm-standard" (a DICOM secondary capture file with the
 * image as JPEG), "bufferedImage" (the image).
 */
public abstract class AbstractSecondaryCapture {

	/**
	 * @return the parameters with the results
	 */
	public Map<String, Object> capture(Map<String, Object> params) throws Exception {
		Object size = params.get("size");
		TrafoStack view = (TrafoStack) params.get("tStack");
		if (size instanceof int[] && (((int[]) size)[0] <= 0 || ((int[]) size)[1] <= 0) && view != null) {
			// a size of -1 is not given (WADO-URI without rows and columns): the size of the view
			params.put("size", new int[] { view.getDispWidth(), view.getDispHeight() });
		}
		TrafoStack[] stacks = captureTrafo(params);
		if (stacks != null) {
			@SuppressWarnings("unchecked")
			Map<TrafoStack, TrafoStack> mapping = (Map<TrafoStack, TrafoStack>) params.get("trafomapping");
			if (mapping == null) {
				params.put("trafomapping", mapping = new HashMap<TrafoStack, TrafoStack>());
			}
			mapping.put(stacks[0], stacks[1]);
		}
		byte[] rendition = captureRendition(params);
		params.put("rendition", rendition);
		if (params.containsKey("rendition-exif")) {
			BufferedImage img = (BufferedImage) params.get("bufferedImage");
			params.put("rendition-exif", "jpeg-exif".equals(params.get("compression")) || img == null ? rendition
					: ExifCompressor.compressData("jpeg-exif", img, captureSetLiveDicomHeader(params, new BasicDicomObject())));
		}
		if (params.containsKey("rendition-pdf")) {
			BufferedImage img = (BufferedImage) params.get("bufferedImage");
			params.put("rendition-pdf", "pdf".equals(params.get("compression")) || img == null ? rendition
					: ExifCompressor.compressData("pdf", img, null));
		}
		if (params.containsKey("dcm-setlive")) {
			DicomObject hdr = (DicomObject) params.get("dcm-setlive");
			params.put("dcm-setlive", captureSetLiveDicomHeader(params, hdr != null ? hdr : new BasicDicomObject()));
		}
		if (params.containsKey("dcm-standard")) {
			DicomObject hdr = captureStandardDicomHeader(params, new BasicDicomObject());
			BufferedImage img = (BufferedImage) params.get("bufferedImage");
			List<?> insts = (List<?>) params.get("instances");
			// an image of the study of the captured instances
			if (insts != null && !insts.isEmpty()) {
				hdr.putString(Tag.StudyInstanceUID, VR.UI, ((IInstance) insts.get(0)).getDicomObject().getString(Tag.StudyInstanceUID));
			}
			if (img != null) {
				hdr.putInt(Tag.Rows, VR.US, img.getHeight());
				hdr.putInt(Tag.Columns, VR.US, img.getWidth());
			}
			byte[] jpeg = img != null ? ExifCompressor.compressData("jpeg", img, null) : rendition;
			params.put("dcm-standard", toBytes(hdr, jpeg));
		}
		return params;
	}

	/**
	 * @return the stack of the renderer and the stack the capture is rendered with, null when the
	 *         parameters already tell
	 */
	protected TrafoStack[] captureTrafo(Map<String, Object> params) {
		return null;
	}

	/**
	 * Renders the image, leaves it under "bufferedImage".
	 *
	 * @return the encoded image
	 */
	protected abstract byte[] captureRendition(Map<String, Object> params) throws Exception;

	/**
	 * Fills the header that brings the view of the capture back.
	 */
	protected abstract DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject dcm);

	/**
	 * Fills the header of a DICOM secondary capture (with file meta information, pixel data as
	 * JPEG baseline).
	 */
	protected abstract DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm);

	/**
	 * @return the DICOM file: header and the JPEG as encapsulated pixel data
	 */
	protected static byte[] toBytes(DicomObject dcm, byte[] jpeg) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(jpeg.length + 1000);
		DicomOutputStream dOut = new DicomOutputStream(bOut);
		dOut.writeDicomFile(dcm);
		dOut.writeHeader(Tag.PixelData, VR.OB, -1);
		dOut.writeHeader(Tag.Item, null, 0);
		dOut.writeHeader(Tag.Item, null, (jpeg.length + 1) & ~1);
		dOut.write(jpeg, 0, jpeg.length);
		if ((jpeg.length & 1) != 0) {
			dOut.write(0);
		}
		dOut.writeHeader(Tag.SequenceDelimitationItem, null, 0);
		dOut.close();
		return bOut.toByteArray();
	}
}
