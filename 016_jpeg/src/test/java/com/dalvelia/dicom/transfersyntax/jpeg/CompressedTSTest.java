package com.dalvelia.dicom.transfersyntax.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomTestData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.transfersyntax.jpeg.jpg.JpegBaselineTS;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressedTSTest {

	static final String SC = "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.5.1]\n(0008,0060) CS [OT]\n"
			+ "(0010,0020) LO [PAT-2]\n(0020,000d) UI [1.2.3.5]\n(0020,000e) UI [1.2.3.5.2]\n(0028,0010) US 8\n(0028,0011) US 16\n"
			+ "(0028,0103) US 0\n";
	static final String GRAY16 = SC + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0100) US 16\n(0028,0101) US 16\n(0028,0102) US 15";
	static final String GRAY8 = SC + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7";
	static final String RGB = SC + "(0028,0002) US 3\n(0028,0004) CS [RGB]\n(0028,0006) US 0\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7";

	@TempDir
	File dir;

	@BeforeAll
	static void init() throws Exception {
		DicomTestData.init();
	}

	/** 16 x 8 samples of bits bits, noisy, with the largest steps up and down. */
	static int[] samples(int n, int bits) {
		int[] v = new int[n];
		int s = 12345;
		for (int i = 0; i < n; i++) {
			s = s * 1103515245 + 12345;
			v[i] = (i * 517 + (s >>> 20)) & ((1 << bits) - 1);
		}
		v[1] = 0;
		v[2] = 1 << (bits - 1);
		v[3] = (1 << bits) - 1;
		v[4] = 0;
		return v;
	}

	static IInstance load(File f, String tsuid) throws Exception {
		IInstance inst = DicomTestData.load(DataBuilder.createRoot(), f).get(0);
		assertEquals(tsuid, inst.getDicomObject().getString(Tag.TransferSyntaxUID));
		return inst;
	}

	static int[] gray(IInstance inst) {
		short[] px = (short[]) inst.getPixelContainer().getPixels();
		int[] v = new int[px.length];
		for (int i = 0; i < px.length; i++)
			v[i] = px[i] & 0xffff;
		return v;
	}

	/** The header of a 16 x 8 gray secondary capture of bitsStored bits in 16, for encapsulated pixel data. */
	static DicomObject grayHeader(String sopInstanceUID, String seriesUID, int bitsStored) {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, sopInstanceUID);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.5");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
		dcm.putInt(Tag.Rows, VR.US, 8);
		dcm.putInt(Tag.Columns, VR.US, 16);
		dcm.putInt(Tag.SamplesPerPixel, VR.US, 1);
		dcm.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putInt(Tag.BitsStored, VR.US, bitsStored);
		dcm.putInt(Tag.HighBit, VR.US, bitsStored - 1);
		dcm.putInt(Tag.PixelRepresentation, VR.US, 0);
		return dcm;
	}

	@Test
	void jpegLosslessFirstOrderPrediction16Bit() throws Exception {
		int[] v = samples(128, 16);
		File f = DicomTestData.dcm(dir, GRAY16, "OW", DicomTestData.le16(v), "dcmcjpeg", "+e1");
		assertArrayEquals(v, gray(load(f, "1.2.840.10008.1.2.4.70")));
	}

	@Test
	void jpegLosslessPredictor7Rgb() throws Exception {
		int[] v = samples(128 * 3, 8);
		byte[] b = new byte[v.length];
		int[] rgb = new int[128];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
			rgb[i / 3] = rgb[i / 3] << 8 | v[i];
		}
		File f = DicomTestData.dcm(dir, RGB, "OB", b, "dcmcjpeg", "+el", "+sv", "7");
		assertArrayEquals(rgb, (int[]) load(f, "1.2.840.10008.1.2.4.57").getPixelContainer().getPixels());
	}

	/** A 14-bit frame (dcmtk writes only 8, 12 or 16 bits) whose differences are all 0, so every sample is 1 << 13. */
	@Test
	void jpegLosslessPredictor1Gray14Bit() throws Exception {
		byte[] jpg = new byte[] {
				(byte) 0xff, (byte) 0xd8,
				(byte) 0xff, (byte) 0xc3, 0, 11, 14, 0, 8, 0, 16, 1, 1, 0x11, 0,
				(byte) 0xff, (byte) 0xc4, 0, 20, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				(byte) 0xff, (byte) 0xda, 0, 8, 1, 1, 0, 1, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				(byte) 0xff, (byte) 0xd9 };
		File f = DicomTestData.encapsulated(dir, grayHeader("1.2.3.5.5", "1.2.3.5.6", 14), "1.2.840.10008.1.2.4.57", jpg);
		int[] v = new int[128];
		Arrays.fill(v, 1 << 13);
		assertArrayEquals(v, gray(load(f, "1.2.840.10008.1.2.4.57")));
	}

	@Test
	void jpegLs16BitTwoFrames() throws Exception {
		int[] v = samples(256, 16);
		File f = DicomTestData.dcm(dir, GRAY16 + "\n(0028,0008) IS [2]", "OW", DicomTestData.le16(v), "dcmcjpls");
		List<IInstance> frames = DicomTestData.load(DataBuilder.createRoot(), f);
		assertArrayEquals(Arrays.copyOf(v, 128), gray(frames.get(0)));
		assertArrayEquals(Arrays.copyOfRange(v, 128, 256), gray(frames.get(1)));
	}

	@Test
	void jpegLs16BitWithoutPresetParametersGetsThoseOfUncappedMaxval() throws Exception {
		int[] v = samples(128, 16);
		File f = DicomTestData.dcm(dir, GRAY16, "OW", DicomTestData.le16(v), "dcmcjpls", "+t1", "258", "+t2", "1027", "+t3", "4356");
		// the encoder's LSE segment becomes a comment (COM) of the same length
		byte[] b = Files.readAllBytes(f.toPath());
		int i = 0;
		while (!(b[i] == (byte) 0xff && b[i + 1] == (byte) 0xf8 && b[i + 2] == 0 && b[i + 3] == 13))
			i++;
		b[i + 1] = (byte) 0xfe;
		Files.write(f.toPath(), b);
		assertArrayEquals(v, gray(load(f, "1.2.840.10008.1.2.4.80")));
	}

	@Test
	void jpegBaseline() throws Exception {
		byte[] b = new byte[128];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i % 16 * 12 + i / 16 * 4);
		File f = DicomTestData.dcm(dir, GRAY8, "OB", b, "dcmcjpeg", "+eb", "+q", "95");
		int[] px = gray(load(f, "1.2.840.10008.1.2.4.50"));
		for (int i = 0; i < b.length; i++)
			assertTrue(Math.abs(px[i] - (b[i] & 0xff)) <= 6, "pixel " + i + ": " + px[i] + " for " + (b[i] & 0xff));
	}

	@Test
	void jpeg2000Lossless16Bit() throws Exception {
		int[] v = samples(128, 16);
		BufferedImage bi = new BufferedImage(16, 8, BufferedImage.TYPE_USHORT_GRAY);
		bi.getRaster().setSamples(0, 0, 16, 8, 0, v);
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam p = (J2KImageWriteParam) w.getDefaultWriteParam();
		p.setLossless(true);
		p.setWriteCodeStreamOnly(true);
		ByteArrayOutputStream j2k = new ByteArrayOutputStream();
		try (ImageOutputStream out = new MemoryCacheImageOutputStream(j2k)) {
			w.setOutput(out);
			w.write(null, new IIOImage(bi, null, null), p);
		}
		File f = DicomTestData.encapsulated(dir, grayHeader("1.2.3.5.3", "1.2.3.5.4", 16), "1.2.840.10008.1.2.4.90", j2k.toByteArray());
		assertArrayEquals(v, gray(load(f, "1.2.840.10008.1.2.4.90")));
	}

	@Test
	void splitKeepsEveryFragmentOfAFrame() throws Exception {
		byte[] a = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6};
		byte[] b = {7, 8, 9, 10};
		byte[] c = {(byte) 0xff, (byte) 0xd8, 11, 12, 13, 14, 15, 16};
		// empty offset table, frame 1 in fragments a and b, frame 2 in c, sequence delimiter
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		for (byte[] frag : new byte[][] {{}, a, b, c}) {
			items.write(new byte[] {(byte) 0xfe, (byte) 0xff, 0, (byte) 0xe0, (byte) frag.length, 0, 0, 0});
			items.write(frag);
		}
		items.write(new byte[] {(byte) 0xfe, (byte) 0xff, (byte) 0xdd, (byte) 0xe0, 0, 0, 0, 0});
		byte[] all = items.toByteArray();
		DicomObject dcm = new BasicDicomObject();
		dcm.putInt(Tag.NumberOfFrames, VR.IS, 2);
		List<byte[]> frames = new JpegBaselineTS().split(new ArrayList<byte[]>(Arrays.asList(all)), all.length, all.length, dcm);
		assertEquals(2, frames.size());
		assertEquals(12, frames.get(0)[12]);
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, Arrays.copyOfRange(frames.get(0), 16, 28));
		assertEquals(8, frames.get(1)[12]);
		assertArrayEquals(c, Arrays.copyOfRange(frames.get(1), 16, 24));
	}
}
