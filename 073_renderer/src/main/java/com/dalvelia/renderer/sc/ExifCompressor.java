package com.dalvelia.renderer.sc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.io.DicomOutputStream;

/**
 * Encodes captured images: "raw" (RGB bytes row by row), "png", "pdf" (one page of the image's
 * size), "jpeg" and "jpeg-exif" (a JPEG that carries the DICOM header of the capture, explicit VR
 * little endian and deflated, in an APP1 segment after the JFIF segment, where DicomExtractor and
 * the JPEG transfer syntax read it).
 */
public class ExifCompressor {

	/**
	 * @param dcm header for "jpeg-exif", may be null
	 */
	public static byte[] compressData(String compression, BufferedImage img, DicomObject dcm) {
		try {
			return compress(compression, img, dcm);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static byte[] compress(String compression, BufferedImage img, DicomObject dcm) throws IOException {
		if ("raw".equals(compression)) {
			int w = img.getWidth();
			int h = img.getHeight();
			byte[] raw = new byte[w * h * 3];
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				img.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int i = (y * w + x) * 3;
					raw[i] = (byte) (row[x] >> 16);
					raw[i + 1] = (byte) (row[x] >> 8);
					raw[i + 2] = (byte) row[x];
				}
			}
			return raw;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("png".equals(compression)) {
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		if ("pdf".equals(compression)) {
			try (PDDocument doc = new PDDocument()) {
				PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(LosslessFactory.createFromImage(doc, img), 0, 0);
				}
				doc.save(out);
			}
			return out.toByteArray();
		}
		ImageIO.write(toRGB(img), "jpeg", out);
		byte[] jpeg = out.toByteArray();
		if ("jpeg-exif".equals(compression) && dcm != null) {
			jpeg = insertHeader(jpeg, dcm);
		}
		return jpeg;
	}

	protected static BufferedImage toRGB(BufferedImage img) {
		if (img.getType() == BufferedImage.TYPE_INT_RGB || img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
			return img;
		}
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D gc = rgb.createGraphics();
		gc.drawImage(img, 0, 0, null);
		gc.dispose();
		return rgb;
	}

	/**
	 * Puts an APP1 segment right after the JFIF segment (start of image, APP0).
	 */
	protected static byte[] insertHeader(byte[] jpeg, DicomObject dcm) throws IOException {
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DicomOutputStream dos = new DicomOutputStream(new DeflaterOutputStream(hdr));
		dos.writeDataset(dcm, UID.ExplicitVRLittleEndian);
		dos.close();
		byte[] data = hdr.toByteArray();
		int len = 2 + data.length;
		if (len > 0xFFFF) {
			return jpeg;
		}
		int pos = 4 + ((jpeg[4] & 0xFF) << 8 | jpeg[5] & 0xFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + len + 2);
		out.write(jpeg, 0, pos);
		out.write(0xFF);
		out.write(0xE1);
		out.write(len >> 8);
		out.write(len & 0xFF);
		out.write(data);
		out.write(jpeg, pos, jpeg.length - pos);
		return out.toByteArray();
	}
}
