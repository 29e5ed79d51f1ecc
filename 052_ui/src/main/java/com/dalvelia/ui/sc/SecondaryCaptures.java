/*
 * Stands for one generated secondary-capture series and turns per-tile capture maps into finished
 * DICOM instances for it. assure keeps a single object in the params map under "dsc" and
 * "scSeries", so captures built through the same map share one series UID, date and running
 * instance number. Each public method takes capture maps holding "dcm-standard" bytes and
 * "instances". modify re-reads the bytes, copies patient and study tags from the first source
 * instance and stamps series identity and the next instance number. The results are one instance,
 * one per capture, a multi-frame instance assembled from each capture's pixel fragment, or one
 * instance carrying a composite JPEG. toBytes writes the pixel data as encapsulated items.
 */
package com.dalvelia.ui.sc;

import com.dalvelia.dicom.IInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryCaptures {

	private static final Logger Log = LoggerFactory.getLogger(SecondaryCaptures.class);

	/**
	 * True only when a non-null series is stored under "dsc".
	 */
	public static boolean hasCaptures(Map<String,Object> params) {
		if (params.get("dsc")!=null) return true;
		else return false;
	}
	/**
	 * Find or create a capture series.
	 */
	public static SecondaryCaptures assure(Map<String, Object> params) {
		// If "dsc" is absent, an existing "scSeries" is reused or a new series is created, and it
		// is recorded under both keys, so repeated calls on the same map return the same object.
		SecondaryCaptures dsc = (SecondaryCaptures) params.get("dsc");

		if (dsc == null) {
			SecondaryCaptures series = (SecondaryCaptures) params.get("scSeries");
			if (series == null) {
				params.put("scSeries", series = new SecondaryCaptures());
			}
			params.put("dsc", dsc = series);
		}

		return dsc;
	}

	/**
	 * Fixed for the life of this object: every instance it produces shares this UID and series
	 * date/time.
	 */
	private String seriesInstanceUID = UIDUtils.createUID();
	private Date seriesDate = new Date();
	/**
	 * Running counter starting at 1, advanced by each successful modify, so numbering continues
	 * across method calls on the same series.
	 */
	private int instanceNumber = 1;

	/**
	 * PNG inParams
	 */
	public void separateSingleFrame(Map<String, Object> inParams, Map<String, Object> outParams) {

		if (Log.isTraceEnabled()) Log.trace("SEPARATE SingleFrame Instance");

		// Finishes the single capture held directly in inParams; when it has no "dcm-standard"
		// bytes, outParams is left unchanged.
		DicomObject dcmSty = getStudy(inParams);
		DicomObject dcm = modify(inParams, dcmSty);

		if (dcm != null) {
			outParams.put("dcm-standard", toBytes(dcm));
			outParams.put("instanceNr", dcm.getInt(Tag.InstanceNumber));
		}
	}

	/**
	 * Put the DICOM dcm-standard into it's own instance -> Series with SINGLE
	 * FRAME sc!
	 * 
	 * @param inParams
	 *            PNG (= dcm-standards), PNG, PNG, ...
	 * @param outParams
	 *            DCM (= dcm-standards), DCM, DCM, ...
	 */
	public void separateSingleFrames(Map<String, Object> inParams, Map<String, Object> outParams) {

		if (Log.isTraceEnabled()) Log.trace("SEPARATE SingleFrame Instances");

		if (inParams.get("dcm-standards") == null) {
			if (Log.isTraceEnabled()) Log.trace("no dcm-standards -> skipping");
			return;
		}

		List<Map<String, Object>> outCaptures = new ArrayList();
		outParams.put("dcm-standards", outCaptures);

		List<Map<String, Object>> inCaptures = (List<Map<String, Object>>) inParams.get("dcm-standards");
		// Each capture map is updated in place and added to the output list, even one without
		// bytes, which passes through unchanged; each finished capture gets its own instance
		// number.
		for (int i = 0; i < inCaptures.size(); i++) {

			Map<String, Object> capture = inCaptures.get(i);

			DicomObject dcmSty = getStudy(capture);

			DicomObject dcm = modify(capture, dcmSty);

			if (dcm != null) {
				capture.put("dcm-standard", toBytes(dcm));
				capture.put("instanceNr", dcm.getInt(Tag.InstanceNumber));
			}

			outCaptures.add(capture);
		}
	}

	/**
	 * Put multiple Single Frame in a Multi Frame structure.
	 * 
	 * @param inParams
	 *            PNG (= dcm-standards), DCM, DCM, ...
	 * @param outParams
	 *            DCM (= dcm-standard w/ multi image frames), SC-dcm, SC-dcm...
	 */
	public void combineMultiFrame(Map<String, Object> inParams, Map<String, Object> outParams) {

		if (Log.isTraceEnabled()) Log.trace("COMBINE MultiFrame Instance");

		if (inParams.get("dcm-standards") == null) {
			if (Log.isTraceEnabled()) Log.trace("no dcm-standards -> skipping");
			return;
		}

		List<Map<String, Object>> inCaptures = (List<Map<String, Object>>) inParams.get("dcm-standards");

		if (inCaptures.isEmpty()) {
			if (Log.isTraceEnabled()) Log.trace("empty dcm-standards -> skipping");
			return;
		}

		// The first capture serves as the header template, so only one instance number is consumed
		// for the whole multi-frame.
		Map<String, Object> capture = inCaptures.get(0);
		DicomObject dcmSty = getStudy(capture);
		DicomObject dcmMultiFrame = modify(capture, dcmSty);

		if (dcmMultiFrame != null) {

			// One frame per capture, in list order.
			dcmMultiFrame.putInt(Tag.NumberOfFrames, VR.IS, inCaptures.size());

			byte[][] jpegs = new byte[inCaptures.size()][];

			for (int i = 0; i < inCaptures.size(); i++) {

				// Copied into a final local so the anonymous handler can write into the right
				// slot.
				final int frame = i;

				// extract image data from dicom properly
				capture = inCaptures.get(i);
				byte[] dcmBytes = (byte[]) capture.get("dcm-standard");

				ByteArrayInputStream bin = new ByteArrayInputStream(dcmBytes);
				DicomInputStream din = null;
				try {
					din = new DicomInputStream(bin);
					DicomInputHandler handler = new DicomInputHandler() {

						@Override
						public boolean readValue(DicomInputStream in) throws IOException {

							// Keeps the bytes of each non-empty Item, i.e. an encapsulated
							// fragment; the zero-length offset table item is skipped. If a capture
							// holds several fragments, the last one read fills the frame. All
							// other elements are read normally.
							if (in.tag() == Tag.Item && in.valueLength() > 0) {
								jpegs[frame] = new byte[in.valueLength()];
								in.readFully(jpegs[frame]);
							} else {
								in.readValue(in);
							}
							return true;
						}
					};
					din.setHandler(handler);
					din.readDicomObject();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						din.close();
					} catch (Exception e) {
					}
				}
			}

			// Pixel data is removed so writeDicomFile does not emit it ahead of the encapsulated
			// frames appended by toBytes.
			dcmMultiFrame.remove(Tag.PixelSpacing); // remove obsolete data?
			dcmMultiFrame.remove(Tag.PixelData); // remove obsolete data?

			outParams.put("dcm-standard", toBytes(dcmMultiFrame, jpegs));
			outParams.put("instanceNr", dcmMultiFrame.getInt(Tag.InstanceNumber));
		}
	}

	/**
	 * Build a single frame image from the combined jpeg.
	 * 
	 * @param inParams
	 *            PNG (= dcm-standards), SC-dcm, SC-dcm, ...
	 * @param outParams
	 *            DCM (= dcm-standard), sc-dcm, sc-dcm, ...
	 */
	public void combineSingleFrame(Map<String, Object> inParams, Map<String, Object> outParams, int width, int height,
			byte[] jpegImage) {

		if (Log.isTraceEnabled()) Log.trace("COMBINE SingleFrame Instance");

		if (inParams.get("dcm-standards") == null) {
			if (Log.isTraceEnabled()) Log.trace("no dcm-standards -> skipping");
			return;
		}

		List<Map<String, Object>> inCaptures = (List<Map<String, Object>>) inParams.get("dcm-standards");

		if (inCaptures.isEmpty()) {
			if (Log.isTraceEnabled()) Log.trace("empty dcm-standards -> skipping");
			return;
		}

		// Only the first capture becomes the output instance; its header is reused around the
		// composite image.
		Map<String, Object> capture = inCaptures.get(0);

		DicomObject dcmSty = getStudy(capture);
		DicomObject dcm = modify(capture, dcmSty);

		if (dcm != null) {
			// Dimensions are set to the composite, e.g. 1024 by 768, not the tile the capture was
			// made from.
			dcm.putInt(Tag.Columns, VR.US, width);
			dcm.putInt(Tag.Rows, VR.US, height);
			dcm.remove(Tag.PixelData); // remove obsolete data?
			dcm.remove(Tag.PixelSpacing); // remove obsolete data?
			outParams.put("dcm-standard", toBytes(dcm, jpegImage));
			outParams.put("instanceNr", dcm.getInt(Tag.InstanceNumber));
		}
	}

	public void combineSingleFrames(Map<String, Object> inParams, Map<String, Object> outParams, int width, int height,
			byte[] jpegImage) {

		if (Log.isTraceEnabled()) Log.trace("COMBINE SingleFrame Instances");

		if (inParams.get("dcm-standards") == null) {
			if (Log.isTraceEnabled()) Log.trace("no dcm-standards -> skipping");
			return;
		}

		// The output list is installed before the empty check, so an empty input still yields an
		// empty "dcm-standards" result.
		List<Map<String, Object>> outCaptures = new ArrayList();
		outParams.put("dcm-standards", outCaptures);

		List<Map<String, Object>> inCaptures = (List<Map<String, Object>>) inParams.get("dcm-standards");

		if (inCaptures.isEmpty()) {
			if (Log.isTraceEnabled()) Log.trace("empty dcm-standards -> skipping");
			return;
		}

		Map<String, Object> capture = inCaptures.get(0);

		DicomObject dcmSty = getStudy(capture);
		DicomObject dcm = modify(capture, dcmSty);

		if (dcm != null) {
			dcm.putInt(Tag.Columns, VR.US, width);
			dcm.putInt(Tag.Rows, VR.US, height);
			dcm.remove(Tag.PixelData); // remove obsolete data?
			dcm.remove(Tag.PixelSpacing); // remove obsolete data?

			capture.put("dcm-standard", toBytes(dcm, jpegImage));
			capture.put("instanceNr", dcm.getInt(Tag.InstanceNumber));
		}

		// The result list holds just this one capture, whether or not it produced bytes.
		outCaptures.add(capture);
	}

	/**
	 * Take over study info from original study of first series. Set study to
	 * inherit this captures things.
	 * 
	 * @return dcm object with study info set
	 */
	protected DicomObject modify(Map<String, Object> result, DicomObject dcmSrc) {

		// Returns null when the capture carries no bytes; a parse failure in fromBytes is logged,
		// and null comes back from there.
		if (result.get("dcm-standard") == null) {
			if (Log.isTraceEnabled()) Log.trace("no dcm-standard -> skipping");
			return null;
		}

		// read SC back in to take over study info
		DicomObject dcmDst = fromBytes((byte[]) result.get("dcm-standard"));

		// copy some info from src to destination
		int[] tags = { Tag.AccessionNumber, Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate,
				Tag.PatientBirthTime, Tag.PatientAge, Tag.PatientSex, Tag.PatientWeight, Tag.IssuerOfPatientID,
				Tag.StudyID, Tag.StudyDescription, Tag.InstitutionName, Tag.StationName,
				Tag.ReferringPhysicianName, };

		// Tags absent in the source are left as they are in the capture.
		copyTags(dcmSrc, dcmDst, tags);

		// make own series...
		dcmDst.putString(Tag.SeriesInstanceUID, VR.UI, seriesInstanceUID);
		dcmDst.putDate(Tag.SeriesDate, VR.DA, seriesDate);
		dcmDst.putDate(Tag.SeriesTime, VR.TM, seriesDate);
		// Post-increment: the first instance made by a new series gets 1, the next 2.
		dcmDst.putInt(Tag.InstanceNumber, VR.IS, instanceNumber++);

		// also provide capture datetime, when added to series
		Date now = new Date();
		dcmDst.putDate(Tag.ContentDate, VR.DA, now);
		dcmDst.putDate(Tag.ContentTime, VR.TM, now);
		dcmDst.putDate(Tag.AcquisitionDate, VR.DA, now);
		dcmDst.putDate(Tag.AcquisitionTime, VR.TM, now);
		// Series number is written as an empty value.
		dcmDst.putString(Tag.SeriesNumber, VR.IS, "");

		return dcmDst;
	}

	private static final void copyTags(DicomObject src, DicomObject dst, int[] tags) {

		for (int i = 0; i < tags.length; i++)
			copyTag(src, dst, tags[i]);
	}

	/**
	 * dst.add places the source element into the destination, replacing any element with the same
	 * tag.
	 */
	private static final void copyTag(DicomObject src, DicomObject dst, int tag) {
		DicomElement e = src.get(tag);
		if (e == null)
			return;

		dst.add(e);
	}

	/**
	 * Expects a non-empty "instances" list; the first instance supplies the patient and study
	 * tags.
	 */
	private static final DicomObject getStudy(Map<String, Object> result) {
		List<IInstance> insts = (List<IInstance>) result.get("instances");
		return insts.get(0).getDicomObject();
	}

	/**
	 * Any failure is logged and yields null.
	 */
	private static final DicomObject fromBytes(byte[] data) {

		ByteArrayInputStream bin = new ByteArrayInputStream(data);

		try {
			DicomInputStream din = new DicomInputStream(bin);
			DicomObject dcmDst = din.readDicomObject();
			din.close();
			return dcmDst;
		} catch (Throwable th) {
			Log.error("Can not happen", th);
		}
		return null;
	}

	/**
	 * Serialises the object as a DICOM file; on failure, logs and returns null.
	 */
	private static final byte[] toBytes(DicomObject dcm) {

		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DicomOutputStream dOut = new DicomOutputStream(bOut);
			dOut.writeDicomFile(dcm);
			dOut.close();
			return bOut.toByteArray();
		} catch (Throwable th) {
			Log.error("Can not happen", th);
		}

		return null;
	}

	private static final byte[] toBytes(DicomObject dcm, byte[] jpegImage) {
		return toBytes(dcm, new byte[][] { jpegImage });
	}

	private static final byte[] toBytes(DicomObject dcm, byte[][] jpegImages) {

		try {
			// The buffer is sized to the total JPEG length plus 1000 bytes of headroom for the
			// header.
			int len = 0;
			for (int i = 0; i < jpegImages.length; i++)
				len += jpegImages[i].length;

			ByteArrayOutputStream bOut = new ByteArrayOutputStream(len + 1000);
			DicomOutputStream dOut = new DicomOutputStream(bOut);
			dOut.writeDicomFile(dcm);

			// encapsulated pixel data: empty offset table, then one item per frame
			dOut.writeHeader(Tag.PixelData, VR.OB, -1);
			dOut.writeHeader(Tag.Item, null, 0);

			for (int i = 0; i < jpegImages.length; i++) {

				byte[] jpegImage = jpegImages[i];
				int jpgLen = jpegImage.length;
				// Item lengths must be even: a 1001-byte JPEG gets length 1002 and one zero pad
				// byte.
				dOut.writeHeader(Tag.Item, null, (jpgLen + 1) & ~1);
				dOut.write(jpegImage, 0, jpgLen);
				if ((jpgLen & 1) != 0)
					dOut.write(0);
			}

			// Closes the undefined-length pixel data sequence.
			dOut.writeHeader(Tag.SequenceDelimitationItem, null, 0);
			dOut.close();
			return bOut.toByteArray();
		} catch (Throwable th) {
			Log.error("Can not happen", th);
		}

		return null;
	}

}
