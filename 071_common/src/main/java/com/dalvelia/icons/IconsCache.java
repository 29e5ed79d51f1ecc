package com.dalvelia.icons;

import com.dalvelia.thirdparty.svg.batik.BufferedImageTranscoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Renders SVG icons with Batik; the hover form has a light background behind the icon.
 */
public class IconsCache implements IIconsCache {

	protected static final Color HoverBackground = new Color(255, 255, 255, 96);

	protected final Map<ClassLoader, Map<String, String>> cache = new WeakHashMap<ClassLoader, Map<String, String>>();

	public String getEnabledAsString(ClassLoader loader, String path, String format) {
		return get(loader, path, format, null);
	}

	public String getHoverAsString(ClassLoader loader, String path, String format) {
		return get(loader, path, format, HoverBackground);
	}

	protected synchronized String get(ClassLoader loader, String path, String format, Color bgnd) {
		Map<String, String> icons = cache.get(loader);
		if (icons == null) {
			cache.put(loader, icons = new HashMap<String, String>());
		}
		String key = path + (bgnd != null ? " hover." : " enabled.") + format;
		String data = icons.get(key);
		if (data != null) {
			return data;
		}
		try (InputStream in = loader.getResourceAsStream(path)) {
			if (in == null) {
				System.out.println("Icon not found: " + path);
				return null;
			}
			data = "data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(encode(render(in, bgnd, -1, -1), format));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		icons.put(key, data);
		return data;
	}

	/**
	 * Renders an SVG image, in the given size where one is given (-1: as the image says).
	 */
	public static BufferedImage render(InputStream svg, Color bgnd, int width, int height) throws IOException {
		BufferedImageTranscoder transcoder = new BufferedImageTranscoder(bgnd);
		if (width > 0) {
			transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, (float) width);
		}
		if (height > 0) {
			transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, (float) height);
		}
		try {
			transcoder.transcode(new TranscoderInput(svg), null);
		} catch (TranscoderException e) {
			throw new IOException(e);
		}
		return transcoder.getBufferedImage();
	}

	/**
	 * Encodes the image in the ImageIO format ("png", "jpg", ...); for formats without alpha it is
	 * put on white.
	 */
	public static byte[] encode(BufferedImage img, String format) throws IOException {
		if (img.getColorModel().hasAlpha() && !"png".equals(format) && !"gif".equals(format)) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = rgb;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
