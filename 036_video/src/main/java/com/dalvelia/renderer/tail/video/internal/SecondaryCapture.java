package com.dalvelia.renderer.tail.video.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.renderer.sc.AbstractSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.video.VideoRenderer;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/**
 * This renderer can handle several downloads. The download for the original
 * content differs from the download for secondary captures. The download
 * with the parameter "downloadOriginal" returns the original video data,
 * while the normal download fetches the secondary capture.
 */
public class SecondaryCapture extends AbstractSecondaryCapture {

	protected VideoRenderer ren;

	public SecondaryCapture(VideoRenderer ren) {
		this.ren = ren;
	}

	@Override
	public Map<String, Object> capture(Map<String, Object> params) throws Exception {
		if (params.containsKey("downloadOriginal")) {
			// Locked on the map so the two entries are written together for others synchronized on
			// the same map.
			synchronized(params) {
				// The original video stream is returned instead of a rendered capture.
				params.put("movie", ren.getVideoStream());
				// The file name is the SOP Instance UID of the source instance with ".mpg"
				// appended.
				params.put("name", ren.getInstance().getDicomObject().getString(Tag.SOPInstanceUID) + ".mpg");
			}
			return params;
		} else {
			return super.capture(params);
		}
	}

	@Override
	protected byte[] captureRendition(Map<String, Object> params) throws Exception {
		// size must hold at least width then height, e.g. {800, 600}.
		int[] size = (int[])params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];
		byte[] mp4Cont = ren.getVideoStream();
		int frameNumber = ren.getCurrentFrame();

		// We use the library jcodec to extract a video frame from our mp4 video container.
		ByteBuffer bb = ByteBuffer.wrap(mp4Cont);
		// The channel covers the whole byte array, so the entire container must be in memory.
		ByteBufferSeekableByteChannel seek = new ByteBufferSeekableByteChannel(bb, mp4Cont.length);
		Picture real = FrameGrab.getFrameFromChannel(seek, frameNumber); // video library internal frame number
		BufferedImage rawImg = AWTUtil.toBufferedImage(real);
		Image drawImg = null;
		int drawWidth;
		int drawHeight;
		int drawX;
		int drawY;

		// An exact size match is drawn unscaled at the origin.
		if (rawImg.getWidth() == scWidth && rawImg.getHeight() == scHeight) {
			drawWidth = scWidth;
			drawHeight = scHeight;
			drawX = 0;
			drawY = 0;
			drawImg = rawImg;
		} else {
			// Fit inside the target while keeping aspect ratio, then center. For a 1920x1080 frame
			// in 800x600: fac = min(0.4167, 0.5556) = 0.4167, giving 800x450 drawn at (0, 75).
			double facWidth = (double)scWidth / rawImg.getWidth();
			double facHeight = (double)scHeight / rawImg.getHeight();
			double fac = Math.min(facWidth, facHeight);
			// Truncation to int can leave the scaled image a pixel short of the target edge.
			drawWidth = (int) (rawImg.getWidth() * fac);
			drawHeight = (int) (rawImg.getHeight() * fac);
			drawX = (scWidth - drawWidth) / 2;
			drawY = (scHeight - drawHeight) / 2;
			drawImg = rawImg.getScaledInstance(drawWidth, drawHeight, Image.SCALE_SMOOTH);
		}

		// Areas not covered by the letterboxed frame stay at the image's initial black.
		BufferedImage scImg = new BufferedImage(scWidth, scHeight, BufferedImage.TYPE_INT_RGB);
		scImg.getGraphics().drawImage(drawImg, drawX, drawY, drawWidth, drawHeight, null);
		// Only "jpeg-exif" gets the live DICOM header embedded; every other compression value
		// passes null.
		return ExifCompressor.compressData((String)params.get("compression"), scImg, "jpeg-exif".equals((String)params.get("compression")) ? captureSetLiveDicomHeader(params, new BasicDicomObject()) : null); // null=No header.
	}

	@Override
	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject dcm) {
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
		dcm.putStrings(Tag.ImageType, VR.CS, new String[]{"DERIVED", "SECONDARY"}); // Derived, which basically means it is no stored raw data.
		// A fresh UID on every call, so two captures of the same frame never share an instance
		// UID.
		dcm.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		return dcm;
	}

	@Override
	protected DicomObject captureStandardDicomHeader(Map<String, Object> params, DicomObject dcm) {
		String insUid = VaUIDUtils.createUID();
		Date now = new Date();
		// Study date and time are copied from the first instance only; an empty list throws
		// IndexOutOfBoundsException.
		IInstance inst = ((List<IInstance>)params.get("instances")).get(0);
		DicomObject ref = inst.getDicomObject();
		DcmConstr.putFileMetaInformation(dcm, UID.SecondaryCaptureImageStorage, UID.JPEGBaseline1);
		dcm.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		dcm.putString(Tag.SOPInstanceUID, VR.UI, insUid);
		dcm.putString(Tag.Modality, VR.CS, "OT"); // Other
		dcm.putString(Tag.ConversionType, VR.CS, "SI"); // Synthetic Image
		// YBR_FULL_422 with 3 samples matches the JPEG Baseline transfer syntax declared in the
		// file meta information.
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "YBR_FULL_422");
		dcm.putInt(Tag.PlanarConfiguration, VR.US, 0); // Samples are interleaved per pixel.
		dcm.putInt(Tag.BitsAllocated, VR.US, 8); // 8 bit per color sample allocated
		dcm.putInt(Tag.BitsStored, VR.US, 8); // 8 bit per color sample stored
		// HighBit must equal BitsStored minus one, 8 - 1 = 7.
		dcm.putInt(Tag.HighBit, VR.US, 7); // So the 7th bit is the highest used bit
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0); // Which means no signed values.
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 3); // 3 samples per pixel
		dcm.putDate(Tag.StudyDate, VR.DA, ref.getDate(Tag.StudyDate)); // Same as for the reference image.
		dcm.putDate(Tag.StudyTime, VR.TM, ref.getDate(Tag.StudyTime));
		dcm.putDate(Tag.InstanceCreationDate, VR.DA, now); // We set this to current date.
		dcm.putDate(Tag.InstanceCreationTime, VR.TM, now);
		return dcm;
	}

}
