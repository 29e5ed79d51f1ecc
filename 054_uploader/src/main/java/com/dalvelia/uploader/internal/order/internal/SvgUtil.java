/*
 * Renders one PNG per code from an SVG template. The first $va$_code_$va$ marker is replaced by
 * the code, and the SVG is rasterized through BufferedImageTranscoder. A QR code, an optional
 * personal image and an optional order image are then drawn on top. The resulting ImageResources
 * are named "<code>.png" and match the list form PdfReplacer.addImg takes.
 */
package com.dalvelia.uploader.internal.order.internal;

import com.dalvelia.thirdparty.svg.batik.BufferedImageTranscoder;
import com.dalvelia.thirdparty.zxing.BarcodeUtil;
import com.dalvelia.utils.file.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;

public class SvgUtil {

	private static boolean fontsRegistered = false;

	/**
	 * Registers the bundled Liberation Mono fonts with AWT so SVG text can use them; the flag is
	 * set even when loading fails, so registration is never retried.
	 */
	public static void checkFonts() {
		if (fontsRegistered) {
			return;
		}
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, SvgUtil.class.getResourceAsStream("LiberationMono-Regular.ttf")));
			ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, SvgUtil.class.getResourceAsStream("LiberationMono-Bold.ttf")));
		} catch (IOException | FontFormatException e) {
			e.printStackTrace();
		}
		fontsRegistered = true;
	}

	public static List<ImageResource> create(InputStream templateIn, InputStream personalIn, BufferedImage order, List<String> codes) throws IOException {
		checkFonts();

		byte[] bytes = FileUtils.readFile(templateIn);
		String original = new String(bytes);
		// The template must contain the marker; otherwise indexOf gives -1 and substring throws.
		int start = original.indexOf("$va$_code_$va$");
		String prefix = original.substring(0, start);
		String suffix = original.substring(start + "$va$_code_$va$".length());

		List<ImageResource> resources = new ArrayList<ImageResource>();

		BufferedImage personal = personalIn != null
				? ImageIO.read(personalIn)
				: null;

		for (int i = 0; i < codes.size(); i++) {
			// Uppercase O becomes lowercase o in the SVG text, the QR URL and the file name alike.
			String code = codes.get(i).replace('O', 'o');
			String svg = prefix + code + suffix;
			ByteArrayInputStream svgIn = new ByteArrayInputStream(svg.getBytes());
			BufferedImage img = create(svgIn, Color.white);

			Graphics2D graphics = (Graphics2D) img.getGraphics();
			int barcodeWidth = 400;
			int barcodeHeight = 400;

			BufferedImage barcode = BarcodeUtil.writeQRCode("http://www.sticker-service.example/index.php?p=patients/wizard/&cd=" + code + "&pg=verify", barcodeWidth, barcodeHeight);
			// The 400x400 QR code sits 150 px from the right and top edges. The 800x400 personal
			// image sits 50 px to its left: at width 2000 it spans x 600 to 1400 and the QR code
			// spans 1450 to 1850.
			graphics.drawImage(barcode, img.getWidth() - barcodeWidth - 150, 150, barcodeWidth, barcodeHeight, null);
			if (personal != null) {
				graphics.drawImage(personal, img.getWidth() - 3 * barcodeWidth - 150 - 50, 150, 2 * barcodeWidth, barcodeHeight, null);
			}
            if (order != null) {
				// Drawn last, at the top-left corner and at its own size, so it covers anything
				// beneath it.
				graphics.drawImage(order, 0, 0, order.getWidth(), order.getHeight(), null);
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ImageIO.write(img, "png", output);
			byte[] pngBuffer = output.toByteArray();

			resources.add(new ImageResource(code + ".png", pngBuffer));
		}

		return resources;
	}

	/**
	 * Returns null when transcoding throws, after printing the stack trace.
	 */
	public static BufferedImage create(InputStream in, Color background) throws IOException {
		checkFonts();
		try {
			BufferedImageTranscoder imageTranscoder = new BufferedImageTranscoder(background);
			TranscoderInput input = new TranscoderInput(in);
			imageTranscoder.transcode(input, null);
			return imageTranscoder.getBufferedImage();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}
}
