package com.dalvelia.dicom.video.sopclasshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomTestData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.video.transcoder.AVC;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoSOPClassHandlerTest {

	@TempDir
	File dir;

	@BeforeAll
	static void init() throws Exception {
		DicomTestData.init();
	}

	@Test
	void mp4VideoObjectGivesTheVideoWhoseFramesDecode() throws Exception {
		// three frames of gray 40, 120 and 200, H.264 in MP4
		File mp4 = new File(dir, "in.mp4");
		AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(mp4, 5);
		for (int i = 0; i < 3; i++) {
			BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = bi.getGraphics();
			g.setColor(new Color(40 + 80 * i, 40 + 80 * i, 40 + 80 * i));
			g.fillRect(0, 0, 64, 48);
			enc.encodeImage(bi);
		}
		enc.finish();

		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4.1"); // Video Photographic Image
		dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.8.1");
		dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.8");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.8.2");
		dcm.putString(Tag.PatientID, VR.LO, "PAT-4");
		File f = DicomTestData.encapsulated(dir, dcm, "1.2.840.10008.1.2.4.102", Files.readAllBytes(mp4.toPath()));

		IInstance inst = DicomTestData.load(DataBuilder.createRoot(), f).get(0);
		assertEquals("video", inst.getRendererType());
		File out = new File(dir, "out.mp4");
		Files.write(out.toPath(), (byte[]) inst.getPixelContainer().getPixels());
		BufferedImage frame = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(out, 2));
		assertEquals(200, frame.getRaster().getSample(32, 24, 0), 8);
	}

	@Test
	void baselineSpsWithPicOrderCountType2AndCroppingGivesFrameSize() throws Exception {
		// SPS of a 1920 x 1080 baseline stream from x264 (picture order count type 2, 1088 rows cropped by 8)
		int[] sps = { 0x67, 0x42, 0xc0, 0x28, 0xd9, 0x00, 0x78, 0x02, 0x27, 0xe5, 0xc0, 0x44, 0x00,
				0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, 0xc8, 0x3c, 0x60, 0xc9, 0x20 };
		byte[] b = new byte[sps.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) sps[i];
		AVC.NALU<?> nalu = AVC.create(7, b.length, 3, -1);
		nalu.initialize(b);
		AVC.SPS d = (AVC.SPS) nalu.d;
		assertEquals(1920, d.width);
		assertEquals(1080, d.height);
	}
}
