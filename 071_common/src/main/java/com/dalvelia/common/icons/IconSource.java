package com.dalvelia.common.icons;

import com.dalvelia.icons.IconsCache;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * The icons "icons/&lt;name&gt;.png|svg|gif|jpg" of the bundle of the concrete source (found with its
 * class loader).
 */
public class IconSource {

	protected static final String[] Types = { "png", "svg", "gif", "jpg" };

	/**
	 * @see IconProvider#getIcon(String, String, int, int, java.util.Map)
	 */
	public IconProvider.IconResource getIcon(String name, String mimeType, int width, int height) throws IOException {
		for (String type : Types) {
			try (InputStream in = getClass().getClassLoader().getResourceAsStream("icons/" + name + "." + type)) {
				if (in == null) {
					continue;
				}
				String format = (mimeType != null) ? IconProvider.mapMimeType(mimeType) : ("svg".equals(type) ? "png" : type);
				if (format.equals(type) && width < 0 && height < 0) {
					return new IconProvider.IconResource(mimeType(type), in.readAllBytes());
				}
				BufferedImage img = "svg".equals(type) ? IconsCache.render(in, null, width, height) : scale(ImageIO.read(in), width, height);
				return new IconProvider.IconResource(mimeType(format), IconsCache.encode(img, format));
			}
		}
		return null;
	}

	protected static String mimeType(String format) {
		return "jpg".equals(format) ? "image/jpeg" : "image/" + format;
	}

	/**
	 * Scales to the width and height given; with one of them -1 the aspect ratio is kept.
	 */
	protected static BufferedImage scale(BufferedImage img, int width, int height) {
		if (width < 0 && height < 0) {
			return img;
		}
		if (width < 0) {
			width = img.getWidth() * height / img.getHeight();
		}
		if (height < 0) {
			height = img.getHeight() * width / img.getWidth();
		}
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
}
