package com.dalvelia.med.mammo.trafo;

import static com.dalvelia.renderer.img.RendererTestSupport.gray;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A right MLO view (Patient Orientation P\F, no Image Orientation) hung by the Mammography
 * protocol, whose display set shows it as P\F: the view is drawn as it was taken.
 */
class MammographyViewTest {

	static final String MG = "1.2.840.10008.5.1.4.1.1.1.2";

	@TempDir
	Path dir;

	@Test
	void mloViewRendersUpright() throws Exception {
		String ins = "1.2.826.0.1.3680043.9.7.25.1.1";
		DicomObject dcm = DataTestSupport.image("1.2.826.0.1.3680043.9.7.25", "1.2.826.0.1.3680043.9.7.25.1", ins);
		DcmConstr.putFileMetaInformation(dcm, MG, ins, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, MG);
		dcm.putString(Tag.Modality, VR.CS, "MG");
		dcm.putString(Tag.ImageLaterality, VR.CS, "R");
		dcm.putStrings(0x00200020, VR.CS, new String[] { "P", "F" });
		DicomObject view = new BasicDicomObject();
		view.putString(Tag.CodeValue, VR.SH, "R-10226");
		dcm.putSequence(Tag.ViewCodeSequence).addDicomObject(view);
		// rows 64, columns 32, value = row
		dcm.putInt(Tag.Rows, VR.US, 64);
		dcm.putInt(Tag.Columns, VR.US, 32);
		byte[] px = new byte[64 * 32 * 2];
		for (int i = 0; i < 64 * 32; i++)
			px[2 * i] = (byte) (i / 32);
		dcm.putBytes(Tag.PixelData, VR.OW, px);
		DataTestSupport.write(new File(dir.toFile(), "rmlo.dcm"), dcm);

		RendererTestSupport t = new RendererTestSupport("mammography-view");
		t.load(dir.toFile());
		assertEquals("Mammography", t.cont.getHangingProtocol().getString(Tag.HangingProtocolName));
		IRenderer ren = t.create(64, 128).get(0);
		BufferedImage img = t.paint(ren, 64, 128);
		assertTrue(gray(img, 32, 10) < gray(img, 32, 64) && gray(img, 32, 64) < gray(img, 32, 118),
				gray(img, 32, 10) + " " + gray(img, 32, 64) + " " + gray(img, 32, 118));
	}
}
