// Stand-in for the JPEG decoder slim.texture.io.JPEGDecoder, written for this project: decodes the
// whole image with ImageIO and hands it out row of MCUs by row of MCUs as RGBA bytes.
package slim.texture.io;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JPEGDecoder {

	private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0";

	private final InputStream in;
	private BufferedImage img;
	private int width = -1;
	private int height = -1;
	private int mcuRowHeight = 8;
	/** The first image row of the next row of MCUs. */
	private int nextRow;

	public JPEGDecoder(InputStream in) {
		this.in = in;
	}

	/** The width to decode to, instead of the one in the image. */
	public void overrideWidth(int width) {
		this.width = width;
	}

	/** The height to decode to, instead of the one in the image. */
	public void overrideHeight(int height) {
		this.height = height;
	}

	/**
	 * Decodes the image; the height of a row of MCUs is 8 times the largest vertical sampling
	 * factor of its components.
	 */
	public void startDecode() throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (!readers.hasNext())
			throw new IOException("No ImageIO reader for this JPEG stream");
		ImageReader reader = readers.next();
		try {
			reader.setInput(iis);
			img = reader.read(0);
			IIOMetadata meta = reader.getImageMetadata(0);
			if (meta != null && JPEG_METADATA.equals(meta.getNativeMetadataFormatName())) {
				Element sof = (Element) ((Element) meta.getAsTree(JPEG_METADATA))
						.getElementsByTagName("sof").item(0);
				NodeList comps = sof.getElementsByTagName("componentSpec");
				for (int i = 0; i < comps.getLength(); i++)
					mcuRowHeight = Math.max(mcuRowHeight, 8 * Integer.parseInt(
							((Element) comps.item(i)).getAttribute("VsamplingFactor")));
			}
		} finally {
			reader.dispose();
		}
		if (width < 0)
			width = img.getWidth();
		if (height < 0)
			height = img.getHeight();
	}

	public int getImageWidth() {
		return width;
	}

	public int getMCURowHeight() {
		return mcuRowHeight;
	}

	/**
	 * Writes the next numMCURows rows of MCUs into dst, stride bytes per image row, 4 bytes (R, G,
	 * B, 255) per pixel; what lies outside the decoded image is black.
	 */
	public void decodeRGB(ByteBuffer dst, int stride, int numMCURows) {
		int start = dst.position();
		for (int y = 0; y < numMCURows * mcuRowHeight && nextRow + y < height; y++) {
			dst.position(start + y * stride);
			for (int x = 0; x < width; x++) {
				int rgb = x < img.getWidth() && nextRow + y < img.getHeight()
						? img.getRGB(x, nextRow + y) : 0;
				dst.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF);
			}
		}
		nextRow += numMCURows * mcuRowHeight;
	}
}
